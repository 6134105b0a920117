/*
 * Gives typed access to the activity_asset_record layout: a LinearLayout root, eleven children
 * looked up by id, and the root again under a second field. inflate creates the tree and calls
 * bind. bind finds each child in turn and passes them all to the private constructor. If a child
 * is missing, bind throws a NullPointerException with the resource name of the first id it cannot
 * find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ActivityAssetRecordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout assetRecordActionBar;

  @NonNull
  public final LinearLayout assetRecordDetailsContainer;

  /**
   * Same object as rootView; bind takes it from the root itself, because a child lookup never
   * matches the root.
   */
  @NonNull
  public final LinearLayout assetRecordLayout;

  @NonNull
  public final LinearLayout assetRecordLocationCardsContainer;

  @NonNull
  public final ProgressBar assetRecordProgress;

  @NonNull
  public final NestedScrollView assetRecordScroll;

  /**
   * An AppCompat Toolbar; the binding only finds it and does not install it as an action bar.
   */
  @NonNull
  public final Toolbar assetRecordToolbar;

  @NonNull
  public final MaterialButton btnAssetRapidScan;

  @NonNull
  public final MaterialButton btnAssetScanRecord;

  @NonNull
  public final MaterialButton btnAssetUpdateLocation;

  @NonNull
  public final TextView textAssetRecordDetailsTitle;

  @NonNull
  public final TextView textAssetRecordEmpty;

  /**
   * Private, so bind is the only way to build an instance; every argument is stored as given.
   */
  private ActivityAssetRecordBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout assetRecordActionBar,
      @NonNull LinearLayout assetRecordDetailsContainer,
      @NonNull LinearLayout assetRecordLayout,
      @NonNull LinearLayout assetRecordLocationCardsContainer,
      @NonNull ProgressBar assetRecordProgress, @NonNull NestedScrollView assetRecordScroll,
      @NonNull Toolbar assetRecordToolbar, @NonNull MaterialButton btnAssetRapidScan,
      @NonNull MaterialButton btnAssetScanRecord, @NonNull MaterialButton btnAssetUpdateLocation,
      @NonNull TextView textAssetRecordDetailsTitle, @NonNull TextView textAssetRecordEmpty) {
    this.rootView = rootView;
    this.assetRecordActionBar = assetRecordActionBar;
    this.assetRecordDetailsContainer = assetRecordDetailsContainer;
    this.assetRecordLayout = assetRecordLayout;
    this.assetRecordLocationCardsContainer = assetRecordLocationCardsContainer;
    this.assetRecordProgress = assetRecordProgress;
    this.assetRecordScroll = assetRecordScroll;
    this.assetRecordToolbar = assetRecordToolbar;
    this.btnAssetRapidScan = btnAssetRapidScan;
    this.btnAssetScanRecord = btnAssetScanRecord;
    this.btnAssetUpdateLocation = btnAssetUpdateLocation;
    this.textAssetRecordDetailsTitle = textAssetRecordDetailsTitle;
    this.textAssetRecordEmpty = textAssetRecordEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAssetRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to inflate and calling addView separately keeps the returned view the layout
   * root; attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityAssetRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_asset_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be a LinearLayout that holds all eleven required ids.
   */
  @NonNull
  public static ActivityAssetRecordBinding bind(@NonNull View rootView) {
    int id;
    // id keeps the last id tried, so a break leaves the failing id for the error message.
    missingId: {
      id = R.id.asset_record_action_bar;
      LinearLayout assetRecordActionBar = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordActionBar == null) {
        break missingId;
      }

      id = R.id.asset_record_details_container;
      LinearLayout assetRecordDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordDetailsContainer == null) {
        break missingId;
      }

      // The root view itself is the asset record layout.
      LinearLayout assetRecordLayout = (LinearLayout) rootView;

      // The root cast above runs after two lookups. A root of another type fails with
      // ClassCastException only once the action bar and details container are found; otherwise the
      // missing-view error comes first.
      id = R.id.asset_record_location_cards_container;
      LinearLayout assetRecordLocationCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordLocationCardsContainer == null) {
        break missingId;
      }

      id = R.id.asset_record_progress;
      ProgressBar assetRecordProgress = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordProgress == null) {
        break missingId;
      }

      id = R.id.asset_record_scroll;
      NestedScrollView assetRecordScroll = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordScroll == null) {
        break missingId;
      }

      id = R.id.asset_record_toolbar;
      Toolbar assetRecordToolbar = ViewBindings.findChildViewById(rootView, id);
      if (assetRecordToolbar == null) {
        break missingId;
      }

      id = R.id.btn_asset_rapid_scan;
      MaterialButton btnAssetRapidScan = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetRapidScan == null) {
        break missingId;
      }

      id = R.id.btn_asset_scan_record;
      MaterialButton btnAssetScanRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetScanRecord == null) {
        break missingId;
      }

      id = R.id.btn_asset_update_location;
      MaterialButton btnAssetUpdateLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetUpdateLocation == null) {
        break missingId;
      }

      id = R.id.text_asset_record_details_title;
      TextView textAssetRecordDetailsTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRecordDetailsTitle == null) {
        break missingId;
      }

      id = R.id.text_asset_record_empty;
      TextView textAssetRecordEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRecordEmpty == null) {
        break missingId;
      }

      // The root is passed twice, so getRoot() and assetRecordLayout return the same LinearLayout.
      return new ActivityAssetRecordBinding(assetRecordLayout, assetRecordActionBar,
          assetRecordDetailsContainer, assetRecordLayout, assetRecordLocationCardsContainer,
          assetRecordProgress, assetRecordScroll, assetRecordToolbar, btnAssetRapidScan,
          btnAssetScanRecord, btnAssetUpdateLocation, textAssetRecordDetailsTitle,
          textAssetRecordEmpty);
    }
    // Example: a layout lacking the empty-state text fails after ten lookups succeed, with id
    // equal to R.id.text_asset_record_empty and its resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

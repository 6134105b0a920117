/*
 * Gives typed access to the activity_asset_rapid_scan layout: its LinearLayout root and
 * twenty-three child views. inflate builds the view tree from the layout and hands the root to
 * bind. bind looks up each required child by id in a fixed order and passes them all to the
 * private constructor. The first child it cannot find stops the lookups and raises a
 * NullPointerException naming that resource id, so a returned binding has every field set. All
 * fields are final and assigned once.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.journeyapps.barcodescanner.BarcodeView;
import com.sydadex.fastfield.R;

/**
 * Holds references only: each field is the same object as the view in the inflated tree, so
 * changing a field's view changes what is on screen directly.
 */
public final class ActivityAssetRapidScanBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, typed as LinearLayout because bind casts the root to
   * that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Camera barcode view from the imported journeyapps library; the binding only stores it and
   * starts or stops nothing.
   */
  @NonNull
  public final BarcodeView assetRapidScanBarcodeView;

  @NonNull
  public final LinearLayout assetRapidScanLocationSection;

  /**
   * Container that can host a fragment; the binding finds it but adds no fragment to it.
   */
  @NonNull
  public final FragmentContainerView assetRapidScanMap;

  @NonNull
  public final ProgressBar assetRapidScanProgress;

  @NonNull
  public final FrameLayout assetRapidScanScannerContainer;

  @NonNull
  public final MaterialButton btnAssetRapidScanAdjustLocation;

  @NonNull
  public final ImageButton btnAssetRapidScanDismissBanner;

  @NonNull
  public final MaterialButton btnAssetRapidScanDone;

  @NonNull
  public final CardView cardAssetRapidScanBanner;

  @NonNull
  public final ImageView imageAssetRapidScanBannerIcon;

  @NonNull
  public final ImageView imageAssetRapidScanStatusIcon;

  @NonNull
  public final LinearLayout layoutAssetRapidScanCapture;

  @NonNull
  public final LinearLayout layoutAssetRapidScanTargetField;

  @NonNull
  public final TextView textAssetRapidScanBannerStatus;

  @NonNull
  public final TextView textAssetRapidScanBannerSubtitle;

  @NonNull
  public final TextView textAssetRapidScanBannerTitle;

  @NonNull
  public final TextView textAssetRapidScanCapture;

  @NonNull
  public final TextView textAssetRapidScanCount;

  @NonNull
  public final TextView textAssetRapidScanInstruction;

  @NonNull
  public final TextView textAssetRapidScanStatusChip;

  @NonNull
  public final TextView textAssetRapidScanStatusCoordinates;

  @NonNull
  public final TextView textAssetRapidScanStatusTitle;

  @NonNull
  public final TextView textAssetRapidScanTargetField;

  /**
   * Private, so instances come only from bind; each argument is stored in the matching field, with
   * no checks beyond the null tests bind has already made.
   */
  private ActivityAssetRapidScanBinding(@NonNull LinearLayout rootView,
      @NonNull BarcodeView assetRapidScanBarcodeView,
      @NonNull LinearLayout assetRapidScanLocationSection,
      @NonNull FragmentContainerView assetRapidScanMap, @NonNull ProgressBar assetRapidScanProgress,
      @NonNull FrameLayout assetRapidScanScannerContainer,
      @NonNull MaterialButton btnAssetRapidScanAdjustLocation,
      @NonNull ImageButton btnAssetRapidScanDismissBanner,
      @NonNull MaterialButton btnAssetRapidScanDone, @NonNull CardView cardAssetRapidScanBanner,
      @NonNull ImageView imageAssetRapidScanBannerIcon,
      @NonNull ImageView imageAssetRapidScanStatusIcon,
      @NonNull LinearLayout layoutAssetRapidScanCapture,
      @NonNull LinearLayout layoutAssetRapidScanTargetField,
      @NonNull TextView textAssetRapidScanBannerStatus,
      @NonNull TextView textAssetRapidScanBannerSubtitle,
      @NonNull TextView textAssetRapidScanBannerTitle, @NonNull TextView textAssetRapidScanCapture,
      @NonNull TextView textAssetRapidScanCount, @NonNull TextView textAssetRapidScanInstruction,
      @NonNull TextView textAssetRapidScanStatusChip,
      @NonNull TextView textAssetRapidScanStatusCoordinates,
      @NonNull TextView textAssetRapidScanStatusTitle,
      @NonNull TextView textAssetRapidScanTargetField) {
    this.rootView = rootView;
    this.assetRapidScanBarcodeView = assetRapidScanBarcodeView;
    this.assetRapidScanLocationSection = assetRapidScanLocationSection;
    this.assetRapidScanMap = assetRapidScanMap;
    this.assetRapidScanProgress = assetRapidScanProgress;
    this.assetRapidScanScannerContainer = assetRapidScanScannerContainer;
    this.btnAssetRapidScanAdjustLocation = btnAssetRapidScanAdjustLocation;
    this.btnAssetRapidScanDismissBanner = btnAssetRapidScanDismissBanner;
    this.btnAssetRapidScanDone = btnAssetRapidScanDone;
    this.cardAssetRapidScanBanner = cardAssetRapidScanBanner;
    this.imageAssetRapidScanBannerIcon = imageAssetRapidScanBannerIcon;
    this.imageAssetRapidScanStatusIcon = imageAssetRapidScanStatusIcon;
    this.layoutAssetRapidScanCapture = layoutAssetRapidScanCapture;
    this.layoutAssetRapidScanTargetField = layoutAssetRapidScanTargetField;
    this.textAssetRapidScanBannerStatus = textAssetRapidScanBannerStatus;
    this.textAssetRapidScanBannerSubtitle = textAssetRapidScanBannerSubtitle;
    this.textAssetRapidScanBannerTitle = textAssetRapidScanBannerTitle;
    this.textAssetRapidScanCapture = textAssetRapidScanCapture;
    this.textAssetRapidScanCount = textAssetRapidScanCount;
    this.textAssetRapidScanInstruction = textAssetRapidScanInstruction;
    this.textAssetRapidScanStatusChip = textAssetRapidScanStatusChip;
    this.textAssetRapidScanStatusCoordinates = textAssetRapidScanStatusCoordinates;
    this.textAssetRapidScanStatusTitle = textAssetRapidScanStatusTitle;
    this.textAssetRapidScanTargetField = textAssetRapidScanTargetField;
  }

  /**
   * Returns the view that bind received, the root of the whole tree.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters from the XML get no
   * parent to be resolved against.
   */
  @NonNull
  public static ActivityAssetRapidScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent supplies layout parameters; the root is added to it only when attachToParent is
   * true, and in that case a null parent throws.
   */
  @NonNull
  public static ActivityAssetRapidScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view itself, so the returned view is
    // always the layout root and addView below is the one place attachment happens.
    View root = inflater.inflate(R.layout.activity_asset_rapid_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so if a required view is missing, the root has already
    // been added to the parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Can also wrap a view inflated elsewhere; the root must be a LinearLayout and contain every
   * required id, otherwise this throws.
   */
  @NonNull
  public static ActivityAssetRapidScanBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // failed, for the message below.
    int id;
    // Every failed lookup breaks out of this block; the block can only end normally through its
    // return, so falling past it means a view was missing.
    missingId: {
      // Lookups run in the same order as the field declarations, and only the first missing id is
      // reported even when several are absent.
      id = R.id.asset_rapid_scan_barcode_view;
      // findChildViewById searches the root's descendants, not the root itself; its generic result
      // is assigned unchecked, so a view of the wrong type under this id fails with
      // ClassCastException rather than the missing-view error.
      BarcodeView assetRapidScanBarcodeView = ViewBindings.findChildViewById(rootView, id);
      if (assetRapidScanBarcodeView == null) {
        break missingId;
      }

      id = R.id.asset_rapid_scan_location_section;
      LinearLayout assetRapidScanLocationSection = ViewBindings.findChildViewById(rootView, id);
      if (assetRapidScanLocationSection == null) {
        break missingId;
      }

      id = R.id.asset_rapid_scan_map;
      FragmentContainerView assetRapidScanMap = ViewBindings.findChildViewById(rootView, id);
      if (assetRapidScanMap == null) {
        break missingId;
      }

      id = R.id.asset_rapid_scan_progress;
      ProgressBar assetRapidScanProgress = ViewBindings.findChildViewById(rootView, id);
      if (assetRapidScanProgress == null) {
        break missingId;
      }

      id = R.id.asset_rapid_scan_scanner_container;
      FrameLayout assetRapidScanScannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetRapidScanScannerContainer == null) {
        break missingId;
      }

      id = R.id.btn_asset_rapid_scan_adjust_location;
      MaterialButton btnAssetRapidScanAdjustLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetRapidScanAdjustLocation == null) {
        break missingId;
      }

      id = R.id.btn_asset_rapid_scan_dismiss_banner;
      ImageButton btnAssetRapidScanDismissBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetRapidScanDismissBanner == null) {
        break missingId;
      }

      id = R.id.btn_asset_rapid_scan_done;
      MaterialButton btnAssetRapidScanDone = ViewBindings.findChildViewById(rootView, id);
      if (btnAssetRapidScanDone == null) {
        break missingId;
      }

      id = R.id.card_asset_rapid_scan_banner;
      CardView cardAssetRapidScanBanner = ViewBindings.findChildViewById(rootView, id);
      if (cardAssetRapidScanBanner == null) {
        break missingId;
      }

      id = R.id.image_asset_rapid_scan_banner_icon;
      ImageView imageAssetRapidScanBannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageAssetRapidScanBannerIcon == null) {
        break missingId;
      }

      id = R.id.image_asset_rapid_scan_status_icon;
      ImageView imageAssetRapidScanStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageAssetRapidScanStatusIcon == null) {
        break missingId;
      }

      id = R.id.layout_asset_rapid_scan_capture;
      LinearLayout layoutAssetRapidScanCapture = ViewBindings.findChildViewById(rootView, id);
      if (layoutAssetRapidScanCapture == null) {
        break missingId;
      }

      id = R.id.layout_asset_rapid_scan_target_field;
      LinearLayout layoutAssetRapidScanTargetField = ViewBindings.findChildViewById(rootView, id);
      if (layoutAssetRapidScanTargetField == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_banner_status;
      TextView textAssetRapidScanBannerStatus = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanBannerStatus == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_banner_subtitle;
      TextView textAssetRapidScanBannerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanBannerSubtitle == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_banner_title;
      TextView textAssetRapidScanBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanBannerTitle == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_capture;
      TextView textAssetRapidScanCapture = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanCapture == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_count;
      TextView textAssetRapidScanCount = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanCount == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_instruction;
      TextView textAssetRapidScanInstruction = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanInstruction == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_status_chip;
      TextView textAssetRapidScanStatusChip = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanStatusChip == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_status_coordinates;
      TextView textAssetRapidScanStatusCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanStatusCoordinates == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_status_title;
      TextView textAssetRapidScanStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanStatusTitle == null) {
        break missingId;
      }

      id = R.id.text_asset_rapid_scan_target_field;
      TextView textAssetRapidScanTargetField = ViewBindings.findChildViewById(rootView, id);
      if (textAssetRapidScanTargetField == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a missing child is reported before a
      // root of the wrong type.
      return new ActivityAssetRapidScanBinding((LinearLayout) rootView, assetRapidScanBarcodeView,
          assetRapidScanLocationSection, assetRapidScanMap, assetRapidScanProgress,
          assetRapidScanScannerContainer, btnAssetRapidScanAdjustLocation,
          btnAssetRapidScanDismissBanner, btnAssetRapidScanDone, cardAssetRapidScanBanner,
          imageAssetRapidScanBannerIcon, imageAssetRapidScanStatusIcon,
          layoutAssetRapidScanCapture, layoutAssetRapidScanTargetField,
          textAssetRapidScanBannerStatus, textAssetRapidScanBannerSubtitle,
          textAssetRapidScanBannerTitle, textAssetRapidScanCapture, textAssetRapidScanCount,
          textAssetRapidScanInstruction, textAssetRapidScanStatusChip,
          textAssetRapidScanStatusCoordinates, textAssetRapidScanStatusTitle,
          textAssetRapidScanTargetField);
    }
    // Example: if the first four lookups succeed and the scanner container is absent, id still
    // equals R.id.asset_rapid_scan_scanner_container, and getResourceName turns it into the full
    // package:id/name string used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so inflate and bind declare nothing and a layout mismatch surfaces only at
    // runtime, on the first inflation.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

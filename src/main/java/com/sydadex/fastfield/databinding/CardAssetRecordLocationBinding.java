/*
 * Wraps an asset location card layout whose root is a CardView, and exposes its title, details
 * container, map containers and map tap overlay as typed fields. The inflate overloads build the
 * view tree from card_asset_record_location and hand its root to bind. bind looks up each child by
 * id and either returns a fully populated binding or throws, naming the first id it could not
 * find. Callers keep the binding and reach views through its fields rather than repeating lookups.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class CardAssetRecordLocationBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout assetLocationCardDetailsContainer;

  @NonNull
  public final FrameLayout assetLocationCardMapContainer;

  @NonNull
  public final View assetLocationCardMapTapOverlay;

  @NonNull
  public final FrameLayout assetLocationCardMapViewContainer;

  @NonNull
  public final TextView textAssetLocationCardTitle;

  /**
   * Private so instances come only from bind, which has already null-checked every argument.
   */
  private CardAssetRecordLocationBinding(@NonNull CardView rootView,
      @NonNull LinearLayout assetLocationCardDetailsContainer,
      @NonNull FrameLayout assetLocationCardMapContainer,
      @NonNull View assetLocationCardMapTapOverlay,
      @NonNull FrameLayout assetLocationCardMapViewContainer,
      @NonNull TextView textAssetLocationCardTitle) {
    this.rootView = rootView;
    this.assetLocationCardDetailsContainer = assetLocationCardDetailsContainer;
    this.assetLocationCardMapContainer = assetLocationCardMapContainer;
    this.assetLocationCardMapTapOverlay = assetLocationCardMapTapOverlay;
    this.assetLocationCardMapViewContainer = assetLocationCardMapViewContainer;
    this.textAssetLocationCardTitle = textAssetLocationCardTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from the XML until a container
   * supplies them.
   */
  @NonNull
  public static CardAssetRecordLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardAssetRecordLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching so the inflater returns the layout's own root rather than
    // the parent. The parent is still given so layout params are built for it, and the root is
    // added by hand below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.card_asset_record_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardAssetRecordLocationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in a fixed order and each failure breaks out with id set to that lookup, so if
    // only the title is missing the message ends in :id/text_asset_location_card_title.
    missingId: {
      id = R.id.asset_location_card_details_container;
      LinearLayout assetLocationCardDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetLocationCardDetailsContainer == null) {
        break missingId;
      }

      id = R.id.asset_location_card_map_container;
      FrameLayout assetLocationCardMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetLocationCardMapContainer == null) {
        break missingId;
      }

      id = R.id.asset_location_card_map_tap_overlay;
      View assetLocationCardMapTapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (assetLocationCardMapTapOverlay == null) {
        break missingId;
      }

      id = R.id.asset_location_card_map_view_container;
      FrameLayout assetLocationCardMapViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetLocationCardMapViewContainer == null) {
        break missingId;
      }

      id = R.id.text_asset_location_card_title;
      TextView textAssetLocationCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (textAssetLocationCardTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CardView; any other root type fails here with a
      // ClassCastException.
      return new CardAssetRecordLocationBinding((CardView) rootView,
          assetLocationCardDetailsContainer, assetLocationCardMapContainer,
          assetLocationCardMapTapOverlay, assetLocationCardMapViewContainer,
          textAssetLocationCardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

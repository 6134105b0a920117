/*
 * Binds one row of asset location detail, a LinearLayout root with an icon image and a value text.
 * inflate builds the row from row_asset_location_detail, and bind finds both children by id. bind
 * returns the binding or throws with the name of the first absent id, checking the icon before the
 * value.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowAssetLocationDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView imageAssetLocationDetailIcon;

  @NonNull
  public final TextView textAssetLocationDetailValue;

  private RowAssetLocationDetailBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView imageAssetLocationDetailIcon,
      @NonNull TextView textAssetLocationDetailValue) {
    this.rootView = rootView;
    this.imageAssetLocationDetailIcon = imageAssetLocationDetailIcon;
    this.textAssetLocationDetailValue = textAssetLocationDetailValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAssetLocationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from the XML; a container it is
    // later added to must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAssetLocationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done after inflating with false so the returned view is the row itself, which
    // bind needs for its cast to LinearLayout; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.row_asset_location_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAssetLocationDetailBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // ViewBindings.findChildViewById searches the root's children and their subtrees, never the
    // root itself, so neither id is matched on the root view.
    missingId: {
      id = R.id.image_asset_location_detail_icon;
      AppCompatImageView imageAssetLocationDetailIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageAssetLocationDetailIcon == null) {
        break missingId;
      }

      id = R.id.text_asset_location_detail_value;
      TextView textAssetLocationDetailValue = ViewBindings.findChildViewById(rootView, id);
      if (textAssetLocationDetailValue == null) {
        break missingId;
      }

      return new RowAssetLocationDetailBinding((LinearLayout) rootView,
          imageAssetLocationDetailIcon, textAssetLocationDetailValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

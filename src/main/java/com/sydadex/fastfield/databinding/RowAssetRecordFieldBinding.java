/*
 * Binds a label and value row laid out in a LinearLayout, giving callers the two TextViews for one
 * field of an asset record. inflate builds the row from row_asset_record_field and passes its root
 * to bind, which requires both texts and throws naming the first missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowAssetRecordFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textAssetFieldLabel;

  @NonNull
  public final TextView textAssetFieldValue;

  /**
   * Private; bind is the only caller and has already null-checked both texts.
   */
  private RowAssetRecordFieldBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textAssetFieldLabel, @NonNull TextView textAssetFieldValue) {
    this.rootView = rootView;
    this.textAssetFieldLabel = textAssetFieldLabel;
    this.textAssetFieldValue = textAssetFieldValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAssetRecordFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAssetRecordFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding afterwards keeps the row as the view bind receives;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.row_asset_record_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAssetRecordFieldBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The label is looked up first, so when both texts are missing the message names
    // text_asset_field_label.
    missingId: {
      id = R.id.text_asset_field_label;
      TextView textAssetFieldLabel = ViewBindings.findChildViewById(rootView, id);
      if (textAssetFieldLabel == null) {
        break missingId;
      }

      id = R.id.text_asset_field_value;
      TextView textAssetFieldValue = ViewBindings.findChildViewById(rootView, id);
      if (textAssetFieldValue == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout, otherwise a ClassCastException is
      // thrown.
      return new RowAssetRecordFieldBinding((LinearLayout) rootView, textAssetFieldLabel,
          textAssetFieldValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

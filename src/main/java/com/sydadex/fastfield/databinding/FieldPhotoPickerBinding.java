/*
 * Binds the field_photo_picker layout, a ConstraintLayout root with an ImageButton and a TextView.
 * Inflating through either overload ends in bind, which finds both children by id and hands them
 * to the private constructor, throwing instead when one is missing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldPhotoPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton photoPicker;

  @NonNull
  public final TextView photoValue;

  private FieldPhotoPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton photoPicker, @NonNull TextView photoValue) {
    this.rootView = rootView;
    this.photoPicker = photoPicker;
    this.photoValue = photoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only for layout params; attaching is left to the next step,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.field_photo_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldPhotoPickerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // photoPicker is looked up before photoValue, so when both are missing the error names
    // photoPicker.
    missingId: {
      id = R.id.photoPicker;
      ImageButton photoPicker = ViewBindings.findChildViewById(rootView, id);
      if (photoPicker == null) {
        break missingId;
      }

      id = R.id.photoValue;
      TextView photoValue = ViewBindings.findChildViewById(rootView, id);
      if (photoValue == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ConstraintLayout.
      return new FieldPhotoPickerBinding((ConstraintLayout) rootView, photoPicker, photoValue);
    }
    // getResourceName gives the full resource name for id, so the exception text points at the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

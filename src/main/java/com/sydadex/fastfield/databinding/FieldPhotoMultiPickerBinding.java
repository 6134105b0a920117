/*
 * Binds the field_photo_multi_picker layout: a ConstraintLayout holding two ImageButtons and a
 * TextView. Callers get an instance from inflate or from bind on an existing view. bind resolves
 * the three children by id, and the private constructor stores them in fields that never change.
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

public final class FieldPhotoMultiPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton photoAdd;

  @NonNull
  public final TextView photoCount;

  @NonNull
  public final ImageButton photoEdit;

  private FieldPhotoMultiPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton photoAdd, @NonNull TextView photoCount,
      @NonNull ImageButton photoEdit) {
    this.rootView = rootView;
    this.photoAdd = photoAdd;
    this.photoCount = photoCount;
    this.photoEdit = photoEdit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets default layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the check below attaches on request, and a null parent with
    // attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.field_photo_multi_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldPhotoMultiPickerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // The order photoAdd, photoCount, photoEdit decides the reported id: if only photoEdit is
    // missing, the first two lookups pass and the message names photoEdit; if photoAdd is missing,
    // nothing else is checked.
    missingId: {
      id = R.id.photoAdd;
      ImageButton photoAdd = ViewBindings.findChildViewById(rootView, id);
      if (photoAdd == null) {
        break missingId;
      }

      id = R.id.photoCount;
      TextView photoCount = ViewBindings.findChildViewById(rootView, id);
      if (photoCount == null) {
        break missingId;
      }

      id = R.id.photoEdit;
      ImageButton photoEdit = ViewBindings.findChildViewById(rootView, id);
      if (photoEdit == null) {
        break missingId;
      }

      // Reached only after all three lookups returned views; the cast needs a ConstraintLayout
      // root.
      return new FieldPhotoMultiPickerBinding((ConstraintLayout) rootView, photoAdd, photoCount,
          photoEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

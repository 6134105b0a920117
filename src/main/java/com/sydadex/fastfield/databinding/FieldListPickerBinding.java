/*
 * Binds the field_list_picker layout, a ConstraintLayout with an ImageButton and a TextView. A
 * caller inflates through one of the inflate overloads or hands an existing view to bind. Either
 * way bind finds both children, and the private constructor keeps them in public final fields.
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

public final class FieldListPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton listPicker;

  @NonNull
  public final TextView listValue;

  private FieldListPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton listPicker, @NonNull TextView listValue) {
    this.rootView = rootView;
    this.listPicker = listPicker;
    this.listValue = listValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldListPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldListPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; when attachToParent is true the root is added below, so
    // a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.field_list_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldListPickerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // listPicker is checked first; when it is missing, the lookup of listValue is skipped and the
    // error names listPicker.
    missingId: {
      id = R.id.listPicker;
      ImageButton listPicker = ViewBindings.findChildViewById(rootView, id);
      if (listPicker == null) {
        break missingId;
      }

      id = R.id.listValue;
      TextView listValue = ViewBindings.findChildViewById(rootView, id);
      if (listValue == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast requires a ConstraintLayout root.
      return new FieldListPickerBinding((ConstraintLayout) rootView, listPicker, listValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

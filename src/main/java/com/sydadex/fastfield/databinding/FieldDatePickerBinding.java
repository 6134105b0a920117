/*
 * Binds the field_date_picker layout: a ConstraintLayout root holding an ImageButton and a
 * TextView. The inflate overloads inflate the layout and pass the root to bind. bind looks up both
 * children by id and builds the instance through the private constructor, or throws when one is
 * missing.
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

public final class FieldDatePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton datePicker;

  @NonNull
  public final TextView dateValue;

  private FieldDatePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton datePicker, @NonNull TextView dateValue) {
    this.rootView = rootView;
    this.datePicker = datePicker;
    this.dateValue = dateValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldDatePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldDatePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_date_picker, parent, false);
    // The inflater never attaches, so attachment happens here and only on request; parent must
    // then be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldDatePickerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // The button is looked up before the text, so when both are missing the error names
    // datePicker.
    missingId: {
      id = R.id.datePicker;
      ImageButton datePicker = ViewBindings.findChildViewById(rootView, id);
      if (datePicker == null) {
        break missingId;
      }

      id = R.id.dateValue;
      TextView dateValue = ViewBindings.findChildViewById(rootView, id);
      if (dateValue == null) {
        break missingId;
      }

      return new FieldDatePickerBinding((ConstraintLayout) rootView, datePicker, dateValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

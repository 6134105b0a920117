/*
 * Binds the field_location_picker layout: a ConstraintLayout root with an ImageButton and a
 * TextView. Each inflate overload ends in bind, which resolves both children by id. It constructs
 * the instance only when both exist, so neither public field is ever null.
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

public final class FieldLocationPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton locationPicker;

  @NonNull
  public final TextView locationValue;

  private FieldLocationPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton locationPicker, @NonNull TextView locationValue) {
    this.rootView = rootView;
    this.locationPicker = locationPicker;
    this.locationValue = locationValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent together with false lets the inflater build layout params suited to that
    // parent without attaching. The addView below attaches only on request and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.field_location_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldLocationPickerBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // locationPicker is resolved before locationValue, so if both are absent the error reports
    // locationPicker.
    missingId: {
      id = R.id.locationPicker;
      ImageButton locationPicker = ViewBindings.findChildViewById(rootView, id);
      if (locationPicker == null) {
        break missingId;
      }

      id = R.id.locationValue;
      TextView locationValue = ViewBindings.findChildViewById(rootView, id);
      if (locationValue == null) {
        break missingId;
      }

      // The cast assumes rootView is a ConstraintLayout and throws ClassCastException otherwise.
      return new FieldLocationPickerBinding((ConstraintLayout) rootView, locationPicker,
          locationValue);
    }
    // Only a break reaches this point, leaving id set to the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

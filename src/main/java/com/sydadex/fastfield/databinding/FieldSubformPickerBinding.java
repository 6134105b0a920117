/*
 * Binds an image button and two TextViews inside a ConstraintLayout-rooted layout. bind finds them
 * in order and returns a binding only when all three exist; otherwise it throws naming the first
 * absent id. The inflate overloads build the tree and optionally attach it before binding.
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

public final class FieldSubformPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton subformPicker;

  @NonNull
  public final TextView subformValue;

  @NonNull
  public final TextView txtSubformPickerFieldDescription;

  /**
   * Reachable only from bind, after all three lookups succeeded.
   */
  private FieldSubformPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton subformPicker, @NonNull TextView subformValue,
      @NonNull TextView txtSubformPickerFieldDescription) {
    this.rootView = rootView;
    this.subformPicker = subformPicker;
    this.subformValue = subformValue;
    this.txtSubformPickerFieldDescription = txtSubformPickerFieldDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSubformPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSubformPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when it is non-null; attaching waits for the check below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.field_subform_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSubformPickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If subformValue is missing, id was last set to R.id.subformValue, so the message names it,
    // and txt_subform_picker_field_description is never looked up.
    missingId: {
      id = R.id.subformPicker;
      ImageButton subformPicker = ViewBindings.findChildViewById(rootView, id);
      if (subformPicker == null) {
        break missingId;
      }

      id = R.id.subformValue;
      TextView subformValue = ViewBindings.findChildViewById(rootView, id);
      if (subformValue == null) {
        break missingId;
      }

      id = R.id.txt_subform_picker_field_description;
      TextView txtSubformPickerFieldDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtSubformPickerFieldDescription == null) {
        break missingId;
      }

      // subformValue and txtSubformPickerFieldDescription are both TextViews, so their argument
      // order matters even though swapping them would compile.
      return new FieldSubformPickerBinding((ConstraintLayout) rootView, subformPicker, subformValue,
          txtSubformPickerFieldDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

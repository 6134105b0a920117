/*
 * Holds the image button and value text of a ConstraintLayout-rooted layout. The inflate overloads
 * build the view tree, optionally add it to a parent, and defer to bind, which either finds both
 * children or throws with the name of the first one missing.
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

public final class FieldSignaturePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imgBtnSignaturePicker;

  @NonNull
  public final TextView signatureValue;

  private FieldSignaturePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imgBtnSignaturePicker, @NonNull TextView signatureValue) {
    this.rootView = rootView;
    this.imgBtnSignaturePicker = imgBtnSignaturePicker;
    this.signatureValue = signatureValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSignaturePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result is unattached and its root has no parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSignaturePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_signature_picker, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSignaturePickerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks imgBtnSignaturePicker before signatureValue; if both are absent, only
    // imgBtnSignaturePicker is reported because break leaves at the first failure.
    missingId: {
      id = R.id.imgBtnSignaturePicker;
      ImageButton imgBtnSignaturePicker = ViewBindings.findChildViewById(rootView, id);
      if (imgBtnSignaturePicker == null) {
        break missingId;
      }

      id = R.id.signatureValue;
      TextView signatureValue = ViewBindings.findChildViewById(rootView, id);
      if (signatureValue == null) {
        break missingId;
      }

      return new FieldSignaturePickerBinding((ConstraintLayout) rootView, imgBtnSignaturePicker,
          signatureValue);
    }
    // id is the last one assigned in the block, which is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the three text views of the field_computed_label layout, whose root is a
 * ConstraintLayout. Both inflate methods end in bind, which can also be called on a view inflated
 * elsewhere. bind finds each child by id and hands all of them to the private constructor, so an
 * instance exists only when every view was found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldComputedLabelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView txtComputedLabelPrefix;

  @NonNull
  public final TextView txtComputedLabelSuffix;

  @NonNull
  public final TextView txtComputedLabelValue;

  private FieldComputedLabelBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView txtComputedLabelPrefix, @NonNull TextView txtComputedLabelSuffix,
      @NonNull TextView txtComputedLabelValue) {
    this.rootView = rootView;
    this.txtComputedLabelPrefix = txtComputedLabelPrefix;
    this.txtComputedLabelSuffix = txtComputedLabelSuffix;
    this.txtComputedLabelValue = txtComputedLabelValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldComputedLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldComputedLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so adding the root happens only in the step below; a non-null
    // parent still lets the inflater build layout params for the root. With attachToParent true,
    // parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.field_computed_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldComputedLabelBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // A failed lookup breaks to the throw after this block, so the return is reached only when all
    // three views exist. Lookups run prefix, suffix, value: if prefix and value are both missing,
    // the message names the prefix.
    missingId: {
      id = R.id.txt_computed_label_prefix;
      TextView txtComputedLabelPrefix = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelPrefix == null) {
        break missingId;
      }

      id = R.id.txt_computed_label_suffix;
      TextView txtComputedLabelSuffix = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelSuffix == null) {
        break missingId;
      }

      id = R.id.txt_computed_label_value;
      TextView txtComputedLabelValue = ViewBindings.findChildViewById(rootView, id);
      if (txtComputedLabelValue == null) {
        break missingId;
      }

      // Throws ClassCastException when rootView is not a ConstraintLayout.
      return new FieldComputedLabelBinding((ConstraintLayout) rootView, txtComputedLabelPrefix,
          txtComputedLabelSuffix, txtComputedLabelValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

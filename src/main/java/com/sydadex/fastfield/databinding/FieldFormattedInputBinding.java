/*
 * Binds the field_formatted_input layout: a ConstraintLayout root containing an EditText and a
 * LinearLayout. Both inflate methods call bind on the fresh root, and bind can also wrap a view
 * that was already inflated. It resolves the two children by id before the private constructor
 * stores them.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldFormattedInputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editFormattedInputEntry;

  @NonNull
  public final LinearLayout layoutFormattedInputContent;

  private FieldFormattedInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editFormattedInputEntry,
      @NonNull LinearLayout layoutFormattedInputContent) {
    this.rootView = rootView;
    this.editFormattedInputEntry = editFormattedInputEntry;
    this.layoutFormattedInputContent = layoutFormattedInputContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldFormattedInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldFormattedInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false; attaching is left to the check below, which needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.field_formatted_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldFormattedInputBinding bind(@NonNull View rootView) {
    // id keeps the first view that could not be found, for the error message.
    int id;
    // The EditText is looked up first, so if both children are missing the error reports
    // edit_formatted_input_entry.
    missingId: {
      id = R.id.edit_formatted_input_entry;
      EditText editFormattedInputEntry = ViewBindings.findChildViewById(rootView, id);
      if (editFormattedInputEntry == null) {
        break missingId;
      }

      id = R.id.layout_formatted_input_content;
      LinearLayout layoutFormattedInputContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutFormattedInputContent == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout, or this cast throws ClassCastException.
      return new FieldFormattedInputBinding((ConstraintLayout) rootView, editFormattedInputEntry,
          layoutFormattedInputContent);
    }
    // Reached only through a break, with id holding the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

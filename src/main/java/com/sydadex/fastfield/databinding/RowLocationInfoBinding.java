/*
 * Inflates or binds the row_location_info layout and holds its ConstraintLayout root plus two
 * MaterialTextView children, found by the ID resources text_location_info_key and
 * text_location_info_value. The one-argument inflate calls the three-argument one, which calls
 * bind. bind constructs the binding only after both lookups succeed.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.sydadex.fastfield.R;

public final class RowLocationInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView textLocationInfoKey;

  @NonNull
  public final MaterialTextView textLocationInfoValue;

  private RowLocationInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView textLocationInfoKey,
      @NonNull MaterialTextView textLocationInfoValue) {
    this.rootView = rootView;
    this.textLocationInfoKey = textLocationInfoKey;
    this.textLocationInfoValue = textLocationInfoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLocationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from, and the row stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLocationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_location_info, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLocationInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // The key view is checked first, so when both views are missing the exception names
    // text_location_info_key.
    missingId: {
      id = R.id.text_location_info_key;
      MaterialTextView textLocationInfoKey = ViewBindings.findChildViewById(rootView, id);
      if (textLocationInfoKey == null) {
        break missingId;
      }

      id = R.id.text_location_info_value;
      MaterialTextView textLocationInfoValue = ViewBindings.findChildViewById(rootView, id);
      if (textLocationInfoValue == null) {
        break missingId;
      }

      return new RowLocationInfoBinding((ConstraintLayout) rootView, textLocationInfoKey,
          textLocationInfoValue);
    }
    // The resource name, of the form package:id/text_location_info_value, is appended to the
    // message so the missing view is named rather than given as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

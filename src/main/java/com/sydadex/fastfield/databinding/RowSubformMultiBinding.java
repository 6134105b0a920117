/*
 * Inflates or binds row_subform_multi and holds its LinearLayout root with an ImageView and a
 * TextView found by ID. inflate hands the row, attached or detached, to bind. bind checks the icon
 * first and the text second, and constructs the binding only when both are present.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowSubformMultiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView subFormIcon;

  @NonNull
  public final TextView subFormText;

  /**
   * The constructor is private, so instances come only from bind after every view has been found;
   * the fields are final and set once.
   */
  private RowSubformMultiBinding(@NonNull LinearLayout rootView, @NonNull ImageView subFormIcon,
      @NonNull TextView subFormText) {
    this.rootView = rootView;
    this.subFormIcon = subFormIcon;
    this.subFormText = subFormText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSubformMultiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSubformMultiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_subform_multi, parent, false);
    if (attachToParent) {
      // A non-null parent is required when attachToParent is true, because addView on null throws
      // a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSubformMultiBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.subFormIcon;
      ImageView subFormIcon = ViewBindings.findChildViewById(rootView, id);
      if (subFormIcon == null) {
        break missingId;
      }

      id = R.id.subFormText;
      TextView subFormText = ViewBindings.findChildViewById(rootView, id);
      if (subFormText == null) {
        break missingId;
      }

      return new RowSubformMultiBinding((LinearLayout) rootView, subFormIcon, subFormText);
    }
    // id holds whichever of the two IDs failed. Its resource name, of the form
    // package:id/subFormText, goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the field_acknowledgement layout's two required views, a MaterialButton and a TextView,
 * with a ConstraintLayout as root, to final fields. The inflate overloads build the tree and pass
 * its root to bind. bind checks ack_button first and ack_description second, throwing
 * NullPointerException for whichever is missing first.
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

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldAcknowledgementBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed MaterialButton, so a plain Button under this ID fails the assignment in bind with
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton ackButton;

  @NonNull
  public final TextView ackDescription;

  private FieldAcknowledgementBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton ackButton, @NonNull TextView ackDescription) {
    this.rootView = rootView;
    this.ackButton = ackButton;
    this.ackDescription = ackDescription;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldAcknowledgementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldAcknowledgementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's root, which bind needs, while parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.field_acknowledgement, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldAcknowledgementBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.ack_button;
      MaterialButton ackButton = ViewBindings.findChildViewById(rootView, id);
      if (ackButton == null) {
        break missingId;
      }

      id = R.id.ack_description;
      TextView ackDescription = ViewBindings.findChildViewById(rootView, id);
      if (ackDescription == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new FieldAcknowledgementBinding((ConstraintLayout) rootView, ackButton,
          ackDescription);
    }
    // With ack_button absent the message ends in id/ack_button, since lookups stop at the first
    // failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

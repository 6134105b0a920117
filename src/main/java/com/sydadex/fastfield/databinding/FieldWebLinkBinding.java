/*
 * Holds typed references into the field_web_link layout: an ImageButton and a TextView for the
 * link value. Inflation goes through the two inflate methods into bind, and code that already has
 * the root can call bind directly. bind finds each child by id and keeps them in public final
 * fields. It stops at the first child not found, throwing a NullPointerException with that child's
 * resource name.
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

public final class FieldWebLinkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imgWebLink;

  @NonNull
  public final TextView txtWebLinkValue;

  private FieldWebLinkBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton imgWebLink,
      @NonNull TextView txtWebLinkValue) {
    this.rootView = rootView;
    this.imgWebLink = imgWebLink;
    this.txtWebLinkValue = txtWebLinkValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldWebLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are created for the root and the view stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldWebLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout's root itself, which bind needs;
    // parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.field_web_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldWebLinkBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // img_webLink is checked first, so when both children are missing the error names
      // img_webLink.
      id = R.id.img_webLink;
      ImageButton imgWebLink = ViewBindings.findChildViewById(rootView, id);
      if (imgWebLink == null) {
        break missingId;
      }

      id = R.id.txt_webLinkValue;
      TextView txtWebLinkValue = ViewBindings.findChildViewById(rootView, id);
      if (txtWebLinkValue == null) {
        break missingId;
      }

      // Casting requires the root to be a ConstraintLayout; a different root type throws
      // ClassCastException.
      return new FieldWebLinkBinding((ConstraintLayout) rootView, imgWebLink, txtWebLinkValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the row_dispatch_attachment_list layout to a thumbnail ImageView and a comments TextView
 * under a ConstraintLayout root. Inflation passes through the inflate methods to bind, and code
 * holding an existing root can call bind directly. bind looks up the thumbnail and then the
 * comments view, keeping both in public final fields. It throws a NullPointerException naming the
 * first one it cannot find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowDispatchAttachmentListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgDispatchAttachmentThumbnail;

  @NonNull
  public final TextView txtDispatchAttachmentThumbnailComments;

  private RowDispatchAttachmentListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgDispatchAttachmentThumbnail,
      @NonNull TextView txtDispatchAttachmentThumbnailComments) {
    this.rootView = rootView;
    this.imgDispatchAttachmentThumbnail = imgDispatchAttachmentThumbnail;
    this.txtDispatchAttachmentThumbnailComments = txtDispatchAttachmentThumbnailComments;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container layout params are generated for the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root; attachToParent true requires
    // a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.row_dispatch_attachment_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDispatchAttachmentListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The thumbnail is checked before the comments view, so if both are missing the message
      // names imgDispatchAttachmentThumbnail.
      id = R.id.imgDispatchAttachmentThumbnail;
      ImageView imgDispatchAttachmentThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imgDispatchAttachmentThumbnail == null) {
        break missingId;
      }

      id = R.id.txtDispatchAttachmentThumbnailComments;
      TextView txtDispatchAttachmentThumbnailComments = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchAttachmentThumbnailComments == null) {
        break missingId;
      }

      // Both children were found; the root must be a ConstraintLayout or the cast throws
      // ClassCastException.
      return new RowDispatchAttachmentListBinding((ConstraintLayout) rootView,
          imgDispatchAttachmentThumbnail, txtDispatchAttachmentThumbnailComments);
    }
    // The numeric id is turned into its package:type/name resource string so the exception message
    // identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

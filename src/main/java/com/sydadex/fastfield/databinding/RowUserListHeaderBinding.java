/*
 * Wraps the views of the row_user_list_header layout. The inflate methods inflate the layout, add
 * it to the parent if asked, and then hand the root to bind. bind looks up the one required child
 * text view and wraps it and the root in a new instance. A missing child is reported as a
 * NullPointerException that names the resource ID.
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

public final class RowUserListHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, because bind passes the cast root view for both
   * constructor arguments.
   */
  @NonNull
  public final ConstraintLayout rowUserListHeader;

  @NonNull
  public final TextView txtUserListGroup;

  private RowUserListHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rowUserListHeader, @NonNull TextView txtUserListGroup) {
    this.rootView = rootView;
    this.rowUserListHeader = rowUserListHeader;
    this.txtUserListGroup = txtUserListGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowUserListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means layout parameters declared on the layout's root element are
    // not generated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowUserListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation, so the parent only supplies layout
    // parameters; attaching is done explicitly in the next step.
    View root = inflater.inflate(R.layout.row_user_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowUserListHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and falls through to the throw, with id
    // still holding the ID that was being looked up.
    missingId: {
      // Throws ClassCastException if the bound root is not a ConstraintLayout.
      ConstraintLayout rowUserListHeader = (ConstraintLayout) rootView;

      id = R.id.txtUserListGroup;
      TextView txtUserListGroup = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListGroup == null) {
        break missingId;
      }

      return new RowUserListHeaderBinding((ConstraintLayout) rootView, rowUserListHeader,
          txtUserListGroup);
    }
    // getResourceName returns the full "package:type/entry" form, so the message names the exact
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

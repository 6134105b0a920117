/*
 * Binds the row_user_list layout: a ConstraintLayout root with an image view and two TextViews.
 * The inflate overloads inflate the layout and hand it to bind, which finds the three children by
 * id. The root fills both rootView and rowUserList. A missing child ends bind with a
 * NullPointerException naming the first id not found, so a returned binding has every field set.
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

public final class RowUserListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgUserListIcon;

  /**
   * The same object as rootView: bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final ConstraintLayout rowUserList;

  @NonNull
  public final TextView txtUserListEmail;

  @NonNull
  public final TextView txtUserListName;

  private RowUserListBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgUserListIcon,
      @NonNull ConstraintLayout rowUserList, @NonNull TextView txtUserListEmail,
      @NonNull TextView txtUserListName) {
    this.rootView = rootView;
    this.imgUserListIcon = imgUserListIcon;
    this.rowUserList = rowUserList;
    this.txtUserListEmail = txtUserListEmail;
    this.txtUserListName = txtUserListName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowUserListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the row's own ConstraintLayout, whatever parent is
    // supplied.
    View root = inflater.inflate(R.layout.row_user_list, parent, false);
    // Setting attachToParent to true needs a non-null parent, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowUserListBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      // id is written before each lookup, so a break leaves it naming the view that was not found;
      // for example, a missing txtUserListEmail leaves id equal to R.id.txtUserListEmail.
      id = R.id.imgUserListIcon;
      ImageView imgUserListIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgUserListIcon == null) {
        break missingId;
      }

      // The cast comes between two lookups; a root that is not a ConstraintLayout throws
      // ClassCastException here, before the email and name views are looked up.
      ConstraintLayout rowUserList = (ConstraintLayout) rootView;

      id = R.id.txtUserListEmail;
      TextView txtUserListEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListEmail == null) {
        break missingId;
      }

      id = R.id.txtUserListName;
      TextView txtUserListName = ViewBindings.findChildViewById(rootView, id);
      if (txtUserListName == null) {
        break missingId;
      }

      // Only reached once all three lookups have returned non-null views.
      return new RowUserListBinding((ConstraintLayout) rootView, imgUserListIcon, rowUserList,
          txtUserListEmail, txtUserListName);
    }
    // Builds the exception text from the failing id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the views of the row_group_list layout: an icon, a group name label, and
 * the root ConstraintLayout. Both inflate overloads build the view tree and hand it to bind. bind
 * looks up each child by id and either wraps the views in a binding or throws, naming the first
 * missing id. getRoot returns the root ConstraintLayout.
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

public final class RowGroupListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgGroupsIcon;

  @NonNull
  public final ConstraintLayout rowUserList;

  @NonNull
  public final TextView txtGroupName;

  private RowGroupListBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgGroupsIcon,
      @NonNull ConstraintLayout rowUserList, @NonNull TextView txtGroupName) {
    this.rootView = rootView;
    this.imgGroupsIcon = imgGroupsIcon;
    this.rowUserList = rowUserList;
    this.txtGroupName = txtGroupName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params without adding the
    // view. The view is added below only when requested, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.row_group_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGroupListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.imgGroupsIcon;
      ImageView imgGroupsIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgGroupsIcon == null) {
        break missingId;
      }

      // The root itself is the rowUserList view, so this cast needs the inflated root to be a
      // ConstraintLayout. The same object is stored as both rootView and rowUserList.
      ConstraintLayout rowUserList = (ConstraintLayout) rootView;

      id = R.id.txtGroupName;
      TextView txtGroupName = ViewBindings.findChildViewById(rootView, id);
      if (txtGroupName == null) {
        break missingId;
      }

      return new RowGroupListBinding((ConstraintLayout) rootView, imgGroupsIcon, rowUserList,
          txtGroupName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

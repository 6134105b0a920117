/*
 * Wraps the row_group_list_header layout, exposing its root ConstraintLayout and the txtListGroup
 * label. inflate builds the view tree, optionally adds it to the parent, and passes it to bind.
 * bind checks that the single required child exists before constructing the binding.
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

public final class RowGroupListHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout rowGroupListHeader;

  @NonNull
  public final TextView txtListGroup;

  private RowGroupListHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout rowGroupListHeader, @NonNull TextView txtListGroup) {
    this.rootView = rootView;
    this.rowGroupListHeader = rowGroupListHeader;
    this.txtListGroup = txtListGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGroupListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGroupListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets suitable layout params. It is attached separately
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.row_group_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGroupListHeaderBinding bind(@NonNull View rootView) {
    // The root doubles as rowGroupListHeader, so both fields hold the same object. A root that is
    // not a ConstraintLayout fails with ClassCastException here.
    ConstraintLayout rowGroupListHeader = (ConstraintLayout) rootView;

    int id = R.id.txtListGroup;
    TextView txtListGroup = ViewBindings.findChildViewById(rootView, id);
    if (txtListGroup == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new RowGroupListHeaderBinding((ConstraintLayout) rootView, rowGroupListHeader,
        txtListGroup);
  }
}

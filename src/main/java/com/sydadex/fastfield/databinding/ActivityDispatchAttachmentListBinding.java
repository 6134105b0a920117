/*
 * Holds the root ConstraintLayout and three child views of the activity_dispatch_attachment_list
 * layout: a toolbar, an app bar and a RecyclerView. Either inflate overload builds the layout and
 * passes it to bind, which looks up each child by id and only then calls the private constructor,
 * so a returned binding never holds a null view. The first id that is not found ends the lookup
 * and is reported by resource name in a NullPointerException.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.sydadex.fastfield.R;

public final class ActivityDispatchAttachmentListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar dispatchAttachmentActivityToolbar;

  @NonNull
  public final AppBarLayout dispatchAttachmentAppBar;

  @NonNull
  public final RecyclerView recyclerViewDispatchAttachmentList;

  /**
   * The constructor is private, and bind calls it only after all three lookups succeed.
   */
  private ActivityDispatchAttachmentListBinding(@NonNull ConstraintLayout rootView,
      @NonNull Toolbar dispatchAttachmentActivityToolbar,
      @NonNull AppBarLayout dispatchAttachmentAppBar,
      @NonNull RecyclerView recyclerViewDispatchAttachmentList) {
    this.rootView = rootView;
    this.dispatchAttachmentActivityToolbar = dispatchAttachmentActivityToolbar;
    this.dispatchAttachmentAppBar = dispatchAttachmentAppBar;
    this.recyclerViewDispatchAttachmentList = recyclerViewDispatchAttachmentList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDispatchAttachmentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, and parent only supplies layout params. Attachment happens
    // below through addView, which throws a NullPointerException if attachToParent is true and
    // parent is null.
    View root = inflater.inflate(R.layout.activity_dispatch_attachment_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDispatchAttachmentListBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    missingId: {
      // The children are checked in the order toolbar, app bar, list. A layout with neither the
      // toolbar nor the list reports only the toolbar id.
      id = R.id.dispatch_attachment_activity_toolbar;
      Toolbar dispatchAttachmentActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (dispatchAttachmentActivityToolbar == null) {
        break missingId;
      }

      id = R.id.dispatch_attachment_app_bar;
      AppBarLayout dispatchAttachmentAppBar = ViewBindings.findChildViewById(rootView, id);
      if (dispatchAttachmentAppBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewDispatchAttachmentList;
      RecyclerView recyclerViewDispatchAttachmentList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDispatchAttachmentList == null) {
        break missingId;
      }

      // Casting the root throws a ClassCastException if the layout's top view is not a
      // ConstraintLayout.
      return new ActivityDispatchAttachmentListBinding((ConstraintLayout) rootView,
          dispatchAttachmentActivityToolbar, dispatchAttachmentAppBar,
          recyclerViewDispatchAttachmentList);
    }
    // The break lands here with id still set to the id whose lookup failed, so the message names
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

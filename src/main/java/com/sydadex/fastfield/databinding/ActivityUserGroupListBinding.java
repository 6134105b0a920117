/*
 * Wraps the activity_user_group_list layout in typed references to its progress bar, list, app bar
 * and toolbar. Both inflate overloads build the view tree from the layout resource and pass its
 * root to bind. bind looks up each child by id and stores them with the root in one object whose
 * fields never change. Any caller that binds an already-inflated root goes through the same
 * checks, so a layout lacking one of the four ids fails here rather than on first use.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sydadex.fastfield.R;

public final class ActivityUserGroupListBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the supplied root to ConstraintLayout, so the layout's outer
   * element has to be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearProgressIndicator progressUserGroupListLoad;

  @NonNull
  public final RecyclerView recyclerViewUserGroupList;

  @NonNull
  public final AppBarLayout userGroupListActivityAppBar;

  @NonNull
  public final Toolbar userGroupListActivityToolbar;

  private ActivityUserGroupListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearProgressIndicator progressUserGroupListLoad,
      @NonNull RecyclerView recyclerViewUserGroupList,
      @NonNull AppBarLayout userGroupListActivityAppBar, @NonNull Toolbar userGroupListActivityToolbar) {
    this.rootView = rootView;
    this.progressUserGroupListLoad = progressUserGroupListLoad;
    this.recyclerViewUserGroupList = recyclerViewUserGroupList;
    this.userGroupListActivityAppBar = userGroupListActivityAppBar;
    this.userGroupListActivityToolbar = userGroupListActivityToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attachToParent is true. Passing parent still lets its
    // layout parameters be built for the root, and adding by hand below means bind gets the
    // layout's own root rather than the parent that inflate would otherwise return.
    View root = inflater.inflate(R.layout.activity_user_group_list, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserGroupListBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The lookups run in this order and stop at the first miss. If the list is absent, id still
    // holds R.id.recyclerViewUserGroupList when the block is left, and the app bar and toolbar are
    // never looked up.
    missingId: {
      id = R.id.progressUserGroupListLoad;
      LinearProgressIndicator progressUserGroupListLoad = ViewBindings.findChildViewById(rootView, id);
      if (progressUserGroupListLoad == null) {
        break missingId;
      }

      id = R.id.recyclerViewUserGroupList;
      RecyclerView recyclerViewUserGroupList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUserGroupList == null) {
        break missingId;
      }

      id = R.id.user_group_list_activity_app_bar;
      AppBarLayout userGroupListActivityAppBar = ViewBindings.findChildViewById(rootView, id);
      if (userGroupListActivityAppBar == null) {
        break missingId;
      }

      id = R.id.user_group_list_activity_toolbar;
      Toolbar userGroupListActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (userGroupListActivityToolbar == null) {
        break missingId;
      }

      return new ActivityUserGroupListBinding((ConstraintLayout) rootView,
          progressUserGroupListLoad, recyclerViewUserGroupList, userGroupListActivityAppBar,
          userGroupListActivityToolbar);
    }
    // getResourceName gives the full package:type/entry name of the id, so the message shows which
    // view is missing rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

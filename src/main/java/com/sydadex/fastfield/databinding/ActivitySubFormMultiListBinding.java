/*
 * Maps the activity_sub_form_multi_list layout, rooted at a CoordinatorLayout, onto one object
 * with a non-null field per required view. The inflate methods inflate that layout and pass the
 * root to bind, and bind accepts any root inflated from it. bind finds five children by id, uses a
 * cast of the root itself for the layoutSubformStart field, and builds the instance only when
 * every lookup succeeds. When a child is missing, bind throws with the name of the first id not
 * found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivitySubFormMultiListBinding implements ViewBinding {
  /**
   * Root passed to bind, cast to CoordinatorLayout; getRoot returns it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activitySubFormMultiListBottomBar;

  @NonNull
  public final BottomNavigationView activitySubFormMultiListBottomNavigation;

  @NonNull
  public final FloatingActionButton fabSubFormMultiListAddInstance;

  /**
   * Same object as rootView, filled in bind by casting the root rather than by a lookup.
   */
  @NonNull
  public final CoordinatorLayout layoutSubformStart;

  @NonNull
  public final ListView listSubFormMultiItems;

  @NonNull
  public final Toolbar subFormMultiListActivityToolbar;

  /**
   * Only bind calls this, after all five lookups have returned views, so every argument is
   * non-null.
   */
  private ActivitySubFormMultiListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activitySubFormMultiListBottomBar,
      @NonNull BottomNavigationView activitySubFormMultiListBottomNavigation,
      @NonNull FloatingActionButton fabSubFormMultiListAddInstance,
      @NonNull CoordinatorLayout layoutSubformStart, @NonNull ListView listSubFormMultiItems,
      @NonNull Toolbar subFormMultiListActivityToolbar) {
    this.rootView = rootView;
    this.activitySubFormMultiListBottomBar = activitySubFormMultiListBottomBar;
    this.activitySubFormMultiListBottomNavigation = activitySubFormMultiListBottomNavigation;
    this.fabSubFormMultiListAddInstance = fabSubFormMultiListAddInstance;
    this.layoutSubformStart = layoutSubformStart;
    this.listSubFormMultiItems = listSubFormMultiItems;
    this.subFormMultiListActivityToolbar = subFormMultiListActivityToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent; the root is not attached and gets no container layout params.
   */
  @NonNull
  public static ActivitySubFormMultiListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubFormMultiListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false makes the inflater return the layout's own root, which bind casts; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_sub_form_multi_list, parent, false);
    // A true attachToParent requires a non-null parent, otherwise addView throws
    // NullPointerException before bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubFormMultiListBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the block
    // and its id is reported.
    int id;
    // If the list view is missing, the three earlier lookups and the root cast have already run,
    // id holds R.id.listSubFormMultiItems at the break, and the toolbar is never searched.
    missingId: {
      id = R.id.activity_sub_form_multi_list_bottom_bar;
      BottomAppBar activitySubFormMultiListBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormMultiListBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_sub_form_multi_list_bottom_navigation;
      BottomNavigationView activitySubFormMultiListBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormMultiListBottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab_sub_form_multi_list_add_instance;
      FloatingActionButton fabSubFormMultiListAddInstance = ViewBindings.findChildViewById(rootView, id);
      if (fabSubFormMultiListAddInstance == null) {
        break missingId;
      }

      // findChildViewById looks only beneath the root, hence the cast; id is left unchanged, and a
      // ClassCastException here is not turned into the missing-view error.
      CoordinatorLayout layoutSubformStart = (CoordinatorLayout) rootView;

      id = R.id.listSubFormMultiItems;
      ListView listSubFormMultiItems = ViewBindings.findChildViewById(rootView, id);
      if (listSubFormMultiItems == null) {
        break missingId;
      }

      id = R.id.sub_form_multi_list_activity_toolbar;
      Toolbar subFormMultiListActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (subFormMultiListActivityToolbar == null) {
        break missingId;
      }

      // The root is cast again here and stored as rootView, the same object as layoutSubformStart.
      return new ActivitySubFormMultiListBinding((CoordinatorLayout) rootView,
          activitySubFormMultiListBottomBar, activitySubFormMultiListBottomNavigation,
          fabSubFormMultiListAddInstance, layoutSubformStart, listSubFormMultiItems,
          subFormMultiListActivityToolbar);
    }
    // getResourceName turns the failed id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed, non-null access to the views of the activity_sub_form layout, whose root is a
 * CoordinatorLayout. Both inflate methods inflate that layout and hand its root to bind, which can
 * also be called on a root inflated elsewhere. bind finds seven children by id in a fixed order
 * and then reuses the root as the subformActivityContainer field. The instance is built only when
 * every lookup succeeds; otherwise bind throws with the name of the first missing id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivitySubFormBinding implements ViewBinding {
  /**
   * Root given to bind, cast to CoordinatorLayout; getRoot returns it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomAppBar activitySubFormBottomBar;

  @NonNull
  public final BottomNavigationView activitySubFormBottomNavigation;

  @NonNull
  public final FloatingActionButton fabSubFormAddInstance;

  @NonNull
  public final FloatingActionButton fabSubOcrLabelScan;

  @NonNull
  public final LinearLayout layoutSubForm;

  @NonNull
  public final NestedScrollView scrollViewSubForm;

  @NonNull
  public final Toolbar subFormActivityToolbar;

  /**
   * Same object as rootView: it is the cast root, not a child found by id.
   */
  @NonNull
  public final CoordinatorLayout subformActivityContainer;

  /**
   * Only bind calls this, and only after all seven lookups have returned views.
   */
  private ActivitySubFormBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomAppBar activitySubFormBottomBar,
      @NonNull BottomNavigationView activitySubFormBottomNavigation,
      @NonNull FloatingActionButton fabSubFormAddInstance,
      @NonNull FloatingActionButton fabSubOcrLabelScan, @NonNull LinearLayout layoutSubForm,
      @NonNull NestedScrollView scrollViewSubForm, @NonNull Toolbar subFormActivityToolbar,
      @NonNull CoordinatorLayout subformActivityContainer) {
    this.rootView = rootView;
    this.activitySubFormBottomBar = activitySubFormBottomBar;
    this.activitySubFormBottomNavigation = activitySubFormBottomNavigation;
    this.fabSubFormAddInstance = fabSubFormAddInstance;
    this.fabSubOcrLabelScan = fabSubOcrLabelScan;
    this.layoutSubForm = layoutSubForm;
    this.scrollViewSubForm = scrollViewSubForm;
    this.subFormActivityToolbar = subFormActivityToolbar;
    this.subformActivityContainer = subformActivityContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so nothing is attached and the root gets no parent layout params.
   */
  @NonNull
  public static ActivitySubFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false keeps the returned view as the CoordinatorLayout root that bind casts;
    // the parent only lends layout params.
    View root = inflater.inflate(R.layout.activity_sub_form, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws NullPointerException
    // before bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubFormBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the block
    // and its id is reported.
    int id;
    // id is reassigned before each search so that a break leaves it on the failed one; with
    // layoutSubForm missing, the four earlier lookups succeed, R.id.layoutSubForm is reported, and
    // the scroll view and toolbar are never searched.
    missingId: {
      id = R.id.activity_sub_form_bottom_bar;
      // findChildViewById searches the root's children and their descendants but never the root
      // itself.
      BottomAppBar activitySubFormBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormBottomBar == null) {
        break missingId;
      }

      id = R.id.activity_sub_form_bottom_navigation;
      BottomNavigationView activitySubFormBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activitySubFormBottomNavigation == null) {
        break missingId;
      }

      id = R.id.fab_sub_form_add_instance;
      // Both floating buttons share a type, so only their ids tell them apart; swapping the ids in
      // the layout would swap these fields without any error.
      FloatingActionButton fabSubFormAddInstance = ViewBindings.findChildViewById(rootView, id);
      if (fabSubFormAddInstance == null) {
        break missingId;
      }

      id = R.id.fab_sub_ocr_label_scan;
      FloatingActionButton fabSubOcrLabelScan = ViewBindings.findChildViewById(rootView, id);
      if (fabSubOcrLabelScan == null) {
        break missingId;
      }

      id = R.id.layoutSubForm;
      LinearLayout layoutSubForm = ViewBindings.findChildViewById(rootView, id);
      if (layoutSubForm == null) {
        break missingId;
      }

      id = R.id.scrollViewSubForm;
      NestedScrollView scrollViewSubForm = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewSubForm == null) {
        break missingId;
      }

      id = R.id.sub_form_activity_toolbar;
      Toolbar subFormActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (subFormActivityToolbar == null) {
        break missingId;
      }

      // Runs after the last lookup, so a missing child is always reported before this cast; it
      // throws ClassCastException if the root is not a CoordinatorLayout.
      CoordinatorLayout subformActivityContainer = (CoordinatorLayout) rootView;

      return new ActivitySubFormBinding((CoordinatorLayout) rootView, activitySubFormBottomBar,
          activitySubFormBottomNavigation, fabSubFormAddInstance, fabSubOcrLabelScan, layoutSubForm,
          scrollViewSubForm, subFormActivityToolbar, subformActivityContainer);
    }
    // Converts the failed id into its package:type/entry resource name so the exception message
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

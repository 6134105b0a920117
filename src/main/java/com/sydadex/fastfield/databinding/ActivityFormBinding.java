/*
 * Holds direct references to the views of the form screen layout, whose root is a
 * CoordinatorLayout. Callers either inflate R.layout.activity_form through inflate, or pass an
 * already inflated root to bind. Both paths end in bind, which looks up each required view by id
 * and throws at the first one absent, naming that id's resource. The root also serves as
 * formActivityLayout, so that field and getRoot return the same object.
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
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.R;

public final class ActivityFormBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomNavigationView activityFormBottomNavigation;

  @NonNull
  public final BottomAppBar activityMainBottomBar;

  @NonNull
  public final FloatingActionButton fabFormSubmit;

  @NonNull
  public final ExtendedFloatingActionButton fabFormTaskInfo;

  @NonNull
  public final FloatingActionButton fabOcrLabelScan;

  @NonNull
  public final CoordinatorLayout formActivityLayout;

  @NonNull
  public final Toolbar formActivityToolbar;

  @NonNull
  public final LinearLayout layoutFormActivity;

  @NonNull
  public final NestedScrollView scrollViewFormActivity;

  private ActivityFormBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomNavigationView activityFormBottomNavigation,
      @NonNull BottomAppBar activityMainBottomBar, @NonNull FloatingActionButton fabFormSubmit,
      @NonNull ExtendedFloatingActionButton fabFormTaskInfo,
      @NonNull FloatingActionButton fabOcrLabelScan, @NonNull CoordinatorLayout formActivityLayout,
      @NonNull Toolbar formActivityToolbar, @NonNull LinearLayout layoutFormActivity,
      @NonNull NestedScrollView scrollViewFormActivity) {
    this.rootView = rootView;
    this.activityFormBottomNavigation = activityFormBottomNavigation;
    this.activityMainBottomBar = activityMainBottomBar;
    this.fabFormSubmit = fabFormSubmit;
    this.fabFormTaskInfo = fabFormTaskInfo;
    this.fabOcrLabelScan = fabOcrLabelScan;
    this.formActivityLayout = formActivityLayout;
    this.formActivityToolbar = formActivityToolbar;
    this.layoutFormActivity = layoutFormActivity;
    this.scrollViewFormActivity = scrollViewFormActivity;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Same instance as formActivityLayout.
    return rootView;
  }

  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout parameters are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false and adds the view afterwards, so bind receives the layout root
    // rather than the parent. Passing true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFormBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this order and bind fails on the first miss, so the error names only one id
      // even when several views are absent.
      id = R.id.activity_form_bottom_navigation;
      BottomNavigationView activityFormBottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (activityFormBottomNavigation == null) {
        break missingId;
      }

      id = R.id.activity_main_bottom_bar;
      BottomAppBar activityMainBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (activityMainBottomBar == null) {
        break missingId;
      }

      id = R.id.fab_form_submit;
      FloatingActionButton fabFormSubmit = ViewBindings.findChildViewById(rootView, id);
      if (fabFormSubmit == null) {
        break missingId;
      }

      id = R.id.fab_form_task_info;
      ExtendedFloatingActionButton fabFormTaskInfo = ViewBindings.findChildViewById(rootView, id);
      if (fabFormTaskInfo == null) {
        break missingId;
      }

      id = R.id.fab_ocr_label_scan;
      FloatingActionButton fabOcrLabelScan = ViewBindings.findChildViewById(rootView, id);
      if (fabOcrLabelScan == null) {
        break missingId;
      }

      // No lookup here; the root itself is cast, and a root of any other type throws
      // ClassCastException.
      CoordinatorLayout formActivityLayout = (CoordinatorLayout) rootView;

      id = R.id.form_activity_toolbar;
      Toolbar formActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (formActivityToolbar == null) {
        break missingId;
      }

      id = R.id.layoutFormActivity;
      LinearLayout layoutFormActivity = ViewBindings.findChildViewById(rootView, id);
      if (layoutFormActivity == null) {
        break missingId;
      }

      id = R.id.scrollViewFormActivity;
      NestedScrollView scrollViewFormActivity = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewFormActivity == null) {
        break missingId;
      }

      return new ActivityFormBinding((CoordinatorLayout) rootView, activityFormBottomNavigation,
          activityMainBottomBar, fabFormSubmit, fabFormTaskInfo, fabOcrLabelScan,
          formActivityLayout, formActivityToolbar, layoutFormActivity, scrollViewFormActivity);
    }
    // getResourceName turns the numeric id into its full resource name for the message. This line
    // is reached only through a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

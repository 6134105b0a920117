/*
 * Gives typed access to the views of the activity_library_detail layout: a toolbar, a tab layout
 * with two tab items, a frame container, a bottom navigation bar, a status-bar spacer view and the
 * root LinearLayout. Each inflate overload ends in the four-argument inflate, which hands
 * R.layout.activity_library_detail to ViewDataBinding.inflateInternal. Each bind overload ends in
 * the two-argument bind, which attaches to an already inflated view tree. Overloads without a
 * component argument fill it in with DataBindingUtil.getDefaultComponent(). The concrete subclass
 * finds the views and passes them to the protected constructor, which stores them in final fields.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.sydadex.fastfield.R;

public abstract class ActivityLibraryDetailBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout activityLibraryDetailTabs;

  @NonNull
  public final TabItem inboxTabGroupTasks;

  @NonNull
  public final TabItem inboxTabMyTasks;

  @NonNull
  public final LinearLayout libraryDetailActivityLayout;

  @NonNull
  public final BottomNavigationView libraryDetailBottomNavigation;

  @NonNull
  public final FrameLayout libraryDetailContainer;

  @NonNull
  public final View libraryDetailStatusBarProtection;

  @NonNull
  public final Toolbar libraryDetailToolbar;

  /**
   * Each view argument is stored as given; _localFieldCount tells ViewDataBinding how many
   * observable fields to track, and the subclass passes 0.
   */
  protected ActivityLibraryDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout activityLibraryDetailTabs, TabItem inboxTabGroupTasks, TabItem inboxTabMyTasks,
      LinearLayout libraryDetailActivityLayout, BottomNavigationView libraryDetailBottomNavigation,
      FrameLayout libraryDetailContainer, View libraryDetailStatusBarProtection,
      Toolbar libraryDetailToolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activityLibraryDetailTabs = activityLibraryDetailTabs;
    this.inboxTabGroupTasks = inboxTabGroupTasks;
    this.inboxTabMyTasks = inboxTabMyTasks;
    this.libraryDetailActivityLayout = libraryDetailActivityLayout;
    this.libraryDetailBottomNavigation = libraryDetailBottomNavigation;
    this.libraryDetailContainer = libraryDetailContainer;
    this.libraryDetailStatusBarProtection = libraryDetailStatusBarProtection;
    this.libraryDetailToolbar = libraryDetailToolbar;
  }

  @NonNull
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root that is not attached to any parent, so the caller must add binding.getRoot()
    // to the screen itself, for example through setContentView.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means no parent layout params are applied to the
    // inflated root.
    return inflate(inflater, null, false, component);
  }

  @NonNull
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true the inflated views are added to root, but the binding still refers
    // to the layout's own views.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The binding object is created by the data binding library for this layout id, so the layout
    // file and this class must stay in step.
    return ViewDataBinding.<ActivityLibraryDetailBinding>inflateInternal(inflater, R.layout.activity_library_detail, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLibraryDetailBinding bind(@NonNull View view) {
    // The view must be the root of an inflated activity_library_detail layout, because the lookup
    // at the two-argument bind is keyed by that layout id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryDetailBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only when the layout id resolves to a binding of this class.
    return (ActivityLibraryDetailBinding)bind(component, view, R.layout.activity_library_detail);
  }
}

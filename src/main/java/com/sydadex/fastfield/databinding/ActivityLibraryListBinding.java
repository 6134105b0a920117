/*
 * Gives typed access to the views of the activity_library_list layout: a toolbar with a logo, a
 * card with a clock image, two status texts and a row of break and check-in buttons with a loading
 * indicator, a fragment container, a bottom navigation bar and a status-bar spacer view. Each
 * inflate overload ends in the four-argument inflate, which hands R.layout.activity_library_list
 * to ViewDataBinding.inflateInternal. Each bind overload ends in the two-argument bind, which
 * attaches to an already inflated tree. Overloads without a component use
 * DataBindingUtil.getDefaultComponent(). The concrete subclass finds the fourteen views and passes
 * them to the protected constructor, which stores them in final fields.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.sydadex.fastfield.R;

/**
 * The root LinearLayout has no public field here; only views the subclass maps by id are exposed.
 */
public abstract class ActivityLibraryListBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton btnCheckInOut;

  @NonNull
  public final MaterialButton btnEndBreak;

  @NonNull
  public final MaterialButton btnStartBreak;

  @NonNull
  public final ImageView headerLogo;

  @NonNull
  public final ImageView imgCheckInOutClock;

  @NonNull
  public final BottomNavigationView libraryBottomNavigation;

  /**
   * The fragment container keeps its own child fragments; this field only refers to the container
   * view.
   */
  @NonNull
  public final FragmentContainerView libraryList;

  @NonNull
  public final CardView libraryListCardView;

  @NonNull
  public final View libraryListStatusBarProtection;

  @NonNull
  public final Toolbar libraryListToolbar;

  @NonNull
  public final LinearLayout libraryListUserStatusButtons;

  @NonNull
  public final LoadingIndicator loadingCheckInOut;

  @NonNull
  public final TextView txtCheckInOut;

  @NonNull
  public final TextView txtCheckInOutStatus;

  /**
   * Views are stored as given; _localFieldCount tells ViewDataBinding how many observable fields
   * to track, and the subclass passes 0.
   */
  protected ActivityLibraryListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnCheckInOut, MaterialButton btnEndBreak, MaterialButton btnStartBreak,
      ImageView headerLogo, ImageView imgCheckInOutClock,
      BottomNavigationView libraryBottomNavigation, FragmentContainerView libraryList,
      CardView libraryListCardView, View libraryListStatusBarProtection, Toolbar libraryListToolbar,
      LinearLayout libraryListUserStatusButtons, LoadingIndicator loadingCheckInOut,
      TextView txtCheckInOut, TextView txtCheckInOutStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCheckInOut = btnCheckInOut;
    this.btnEndBreak = btnEndBreak;
    this.btnStartBreak = btnStartBreak;
    this.headerLogo = headerLogo;
    this.imgCheckInOutClock = imgCheckInOutClock;
    this.libraryBottomNavigation = libraryBottomNavigation;
    this.libraryList = libraryList;
    this.libraryListCardView = libraryListCardView;
    this.libraryListStatusBarProtection = libraryListStatusBarProtection;
    this.libraryListToolbar = libraryListToolbar;
    this.libraryListUserStatusButtons = libraryListUserStatusButtons;
    this.loadingCheckInOut = loadingCheckInOut;
    this.txtCheckInOut = txtCheckInOut;
    this.txtCheckInOutStatus = txtCheckInOutStatus;
  }

  @NonNull
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields an unattached root, so the caller must add binding.getRoot() to the screen, for
    // example through setContentView.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means no parent layout params are applied to the root.
    return inflate(inflater, null, false, component);
  }

  @NonNull
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated views are added to root, while the binding still refers
    // to the layout's own views.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The binding object is created by the data binding library for this layout id, so the layout
    // file and this class must stay in step.
    return ViewDataBinding.<ActivityLibraryListBinding>inflateInternal(inflater, R.layout.activity_library_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLibraryListBinding bind(@NonNull View view) {
    // The view must be the root of an inflated activity_library_list layout, since the lookup is
    // keyed by that layout id.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLibraryListBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only when the layout id resolves to a binding of this class.
    return (ActivityLibraryListBinding)bind(component, view, R.layout.activity_library_list);
  }
}

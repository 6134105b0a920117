/*
 * Base data-binding class for the activity_drawing layout: it declares references to six views and
 * a DrawingViewModel variable, and it leaves setViewmodel abstract for a subclass to implement.
 * Every inflate and bind overload ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind
 * with R.layout.activity_drawing. The overloads without a component argument supply
 * DataBindingUtil.getDefaultComponent() in its place. The view model is held in mViewmodel and
 * read back through getViewmodel.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;
import com.sydadex.fastfield.views.PanZoomView;

public abstract class ActivityDrawingBinding extends ViewDataBinding {
  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final DrawingView drawView;

  @NonNull
  public final Toolbar drawingActivityToolbar;

  @NonNull
  public final FrameLayout drawingFrameContainer;

  @NonNull
  public final PanZoomView imageStack;

  @NonNull
  public final AppCompatImageView imageView;

  /**
   * This field stays null until a subclass's setViewmodel assigns it, and getViewmodel returns it
   * as is.
   */
  @Bindable
  protected DrawingViewModel mViewmodel;

  /**
   * The binding component, root and _localFieldCount go unchanged to ViewDataBinding. The six
   * views are stored once and never reassigned.
   */
  protected ActivityDrawingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull BottomNavigationView bottomNavigation, @NonNull DrawingView drawView,
      @NonNull Toolbar drawingActivityToolbar, @NonNull FrameLayout drawingFrameContainer,
      @NonNull PanZoomView imageStack, @NonNull AppCompatImageView imageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomNavigation = bottomNavigation;
    this.drawView = drawView;
    this.drawingActivityToolbar = drawingActivityToolbar;
    this.drawingFrameContainer = drawingFrameContainer;
    this.imageStack = imageStack;
    this.imageView = imageView;
  }

  public abstract void setViewmodel(@Nullable DrawingViewModel viewmodel);

  @Nullable
  public DrawingViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Unlike the view-binding classes above, this class forwards attachToRoot to inflateInternal
    // rather than attaching through a separate addView call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityDrawingBinding>inflateInternal(inflater, R.layout.activity_drawing, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and no attachment, using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root and false are passed, which matches the two-argument inflate path.
    return ViewDataBinding.<ActivityDrawingBinding>inflateInternal(inflater, R.layout.activity_drawing, null, false, component);
  }

  @NonNull
  public static ActivityDrawingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDrawingBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind is given this layout's id, and its ViewDataBinding result is cast to this
    // type.
    return (ActivityDrawingBinding)bind(component, view, R.layout.activity_drawing);
  }
}

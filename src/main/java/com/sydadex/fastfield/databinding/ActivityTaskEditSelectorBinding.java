/*
 * Holds typed references to the views of the task edit selector layout so callers can reach them
 * without doing their own lookups. Either inflate overload builds the layout and passes its root
 * to bind, and bind can also be called directly on a root that is already inflated. bind resolves
 * each required child by ID in a fixed order, then builds the instance. The fields are set once in
 * the private constructor and never reassigned, so one instance describes exactly one inflated
 * view tree.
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
import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ActivityTaskEditSelectorBinding implements ViewBinding {
  /**
   * The root is kept private and returned by getRoot with its concrete ConstraintLayout type, and
   * it is the same object as taskEditSelectorActivityLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTaskEditSelectAdd;

  @NonNull
  public final ConstraintLayout layoutTaskEditSelectFooter;

  @NonNull
  public final RecyclerView recyclerViewTaskEditSelectList;

  @NonNull
  public final AppBarLayout taskEditSelectorActivityAppBar;

  /**
   * This field is set from a cast of the root rather than from a lookup, so it always refers to
   * the same view as rootView.
   */
  @NonNull
  public final ConstraintLayout taskEditSelectorActivityLayout;

  @NonNull
  public final Toolbar taskEditSelectorActivityToolbar;

  private ActivityTaskEditSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTaskEditSelectAdd,
      @NonNull ConstraintLayout layoutTaskEditSelectFooter,
      @NonNull RecyclerView recyclerViewTaskEditSelectList,
      @NonNull AppBarLayout taskEditSelectorActivityAppBar,
      @NonNull ConstraintLayout taskEditSelectorActivityLayout,
      @NonNull Toolbar taskEditSelectorActivityToolbar) {
    this.rootView = rootView;
    this.btnTaskEditSelectAdd = btnTaskEditSelectAdd;
    this.layoutTaskEditSelectFooter = layoutTaskEditSelectFooter;
    this.recyclerViewTaskEditSelectList = recyclerViewTaskEditSelectList;
    this.taskEditSelectorActivityAppBar = taskEditSelectorActivityAppBar;
    this.taskEditSelectorActivityLayout = taskEditSelectorActivityLayout;
    this.taskEditSelectorActivityToolbar = taskEditSelectorActivityToolbar;
  }

  /**
   * The return type is narrowed from the View that the ViewBinding interface declares, so callers
   * get ConstraintLayout methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskEditSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot set to false lets the inflater create layout parameters
    // from parent without adding the view, and the add below happens only when attachToParent is
    // true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_task_edit_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskEditSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its ID into id before searching, so a break out of this labelled block
    // leaves id naming the first missing view in the order below; with the button present and the
    // footer absent, for example, the block stops at the second lookup.
    missingId: {
      id = R.id.btnTaskEditSelectAdd;
      // The lookup's result type is inferred from the variable, so a view of another class under
      // this ID fails with ClassCastException here rather than returning null.
      MaterialButton btnTaskEditSelectAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskEditSelectAdd == null) {
        break missingId;
      }

      id = R.id.layoutTaskEditSelectFooter;
      ConstraintLayout layoutTaskEditSelectFooter = ViewBindings.findChildViewById(rootView, id);
      if (layoutTaskEditSelectFooter == null) {
        break missingId;
      }

      id = R.id.recyclerViewTaskEditSelectList;
      RecyclerView recyclerViewTaskEditSelectList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTaskEditSelectList == null) {
        break missingId;
      }

      id = R.id.task_edit_selector_activity_app_bar;
      AppBarLayout taskEditSelectorActivityAppBar = ViewBindings.findChildViewById(rootView, id);
      if (taskEditSelectorActivityAppBar == null) {
        break missingId;
      }

      // The root is used directly because the lookup helper searches its children, and this cast
      // throws ClassCastException if the layout root is not a ConstraintLayout.
      ConstraintLayout taskEditSelectorActivityLayout = (ConstraintLayout) rootView;

      id = R.id.task_edit_selector_activity_toolbar;
      Toolbar taskEditSelectorActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskEditSelectorActivityToolbar == null) {
        break missingId;
      }

      return new ActivityTaskEditSelectorBinding((ConstraintLayout) rootView,
          btnTaskEditSelectAdd, layoutTaskEditSelectFooter, recyclerViewTaskEditSelectList,
          taskEditSelectorActivityAppBar, taskEditSelectorActivityLayout,
          taskEditSelectorActivityToolbar);
    }
    // Reached only through a break: getResourceName turns the int ID into its package:type/entry
    // name, so the footer example above yields a message ending in id/layoutTaskEditSelectFooter.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

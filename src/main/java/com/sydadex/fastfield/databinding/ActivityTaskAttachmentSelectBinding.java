/*
 * Gives typed access to the views of the task attachment selection screen: an app bar and toolbar,
 * an attachment list, a message label, a no-files label, and a footer with a done button. Both
 * inflate overloads build the layout and pass its root to bind. bind looks up each child by id in
 * a fixed order and throws on the first one that is absent, naming it. The root ConstraintLayout
 * is held twice, privately for getRoot and publicly as taskAttachmentSelectActivityLayout, and
 * every reference is set once in the private constructor.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public final class ActivityTaskAttachmentSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarTaskAttachmentSelect;

  @NonNull
  public final MaterialButton btnTaskAttachmentDone;

  @NonNull
  public final ConstraintLayout layoutTaskAttachmentFooter;

  @NonNull
  public final RecyclerView recyclerViewTaskAttachmentList;

  @NonNull
  public final ConstraintLayout taskAttachmentSelectActivityLayout;

  @NonNull
  public final Toolbar taskAttachmentSelectActivityToolbar;

  @NonNull
  public final TextView txtTaskAttachmentMessage;

  @NonNull
  public final TextView txtTaskAttachmentNoFiles;

  private ActivityTaskAttachmentSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarTaskAttachmentSelect,
      @NonNull MaterialButton btnTaskAttachmentDone,
      @NonNull ConstraintLayout layoutTaskAttachmentFooter,
      @NonNull RecyclerView recyclerViewTaskAttachmentList,
      @NonNull ConstraintLayout taskAttachmentSelectActivityLayout,
      @NonNull Toolbar taskAttachmentSelectActivityToolbar,
      @NonNull TextView txtTaskAttachmentMessage, @NonNull TextView txtTaskAttachmentNoFiles) {
    this.rootView = rootView;
    this.appBarTaskAttachmentSelect = appBarTaskAttachmentSelect;
    this.btnTaskAttachmentDone = btnTaskAttachmentDone;
    this.layoutTaskAttachmentFooter = layoutTaskAttachmentFooter;
    this.recyclerViewTaskAttachmentList = recyclerViewTaskAttachmentList;
    this.taskAttachmentSelectActivityLayout = taskAttachmentSelectActivityLayout;
    this.taskAttachmentSelectActivityToolbar = taskAttachmentSelectActivityToolbar;
    this.txtTaskAttachmentMessage = txtTaskAttachmentMessage;
    this.txtTaskAttachmentNoFiles = txtTaskAttachmentNoFiles;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides layout params; when attachToParent is true it must be non-null, or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_task_attachment_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskAttachmentSelectBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so a missing view can be reported by name.
    int id;
    // On success the method returns from inside this labeled block; the code after it runs only
    // after a break, with id naming the failed lookup.
    missingId: {
      id = R.id.app_bar_task_attachment_select;
      AppBarLayout appBarTaskAttachmentSelect = ViewBindings.findChildViewById(rootView, id);
      if (appBarTaskAttachmentSelect == null) {
        break missingId;
      }

      id = R.id.btnTaskAttachmentDone;
      // The generic lookup result is cast to the declared type at this assignment, so a view of
      // another class under this id throws ClassCastException instead of the missing-view error.
      MaterialButton btnTaskAttachmentDone = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskAttachmentDone == null) {
        break missingId;
      }

      id = R.id.layoutTaskAttachmentFooter;
      ConstraintLayout layoutTaskAttachmentFooter = ViewBindings.findChildViewById(rootView, id);
      if (layoutTaskAttachmentFooter == null) {
        break missingId;
      }

      id = R.id.recyclerViewTaskAttachmentList;
      RecyclerView recyclerViewTaskAttachmentList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTaskAttachmentList == null) {
        break missingId;
      }

      // The cast sits between lookups. A root that is not a ConstraintLayout throws
      // ClassCastException only after the first four views are found, and before the toolbar and
      // both text views are checked.
      ConstraintLayout taskAttachmentSelectActivityLayout = (ConstraintLayout) rootView;

      id = R.id.task_attachment_select_activity_toolbar;
      Toolbar taskAttachmentSelectActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentSelectActivityToolbar == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachmentMessage;
      TextView txtTaskAttachmentMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachmentMessage == null) {
        break missingId;
      }

      id = R.id.txtTaskAttachmentNoFiles;
      TextView txtTaskAttachmentNoFiles = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskAttachmentNoFiles == null) {
        break missingId;
      }

      // rootView is cast again here, so getRoot and taskAttachmentSelectActivityLayout return the
      // same view.
      return new ActivityTaskAttachmentSelectBinding((ConstraintLayout) rootView,
          appBarTaskAttachmentSelect, btnTaskAttachmentDone, layoutTaskAttachmentFooter,
          recyclerViewTaskAttachmentList, taskAttachmentSelectActivityLayout,
          taskAttachmentSelectActivityToolbar, txtTaskAttachmentMessage, txtTaskAttachmentNoFiles);
    }
    // For example, a layout without the done button reaches this point with id still equal to
    // R.id.btnTaskAttachmentDone, which gives a message ending in
    // com.sydadex.fastfield:id/btnTaskAttachmentDone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

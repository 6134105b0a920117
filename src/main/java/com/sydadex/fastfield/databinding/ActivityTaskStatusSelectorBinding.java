/*
 * Binds the task status selector layout, a LinearLayout root holding a toolbar, a message text
 * view and a fragment container. Either inflate overload creates the layout and passes its root to
 * bind. bind resolves the three children by ID in order and throws an error naming the first one
 * that is absent. The root itself is never looked up, only cast once every lookup has passed.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityTaskStatusSelectorBinding implements ViewBinding {
  /**
   * The root is kept private, and no public field refers to it here, so getRoot is the only way to
   * reach it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar taskStatusSelectorActivityToolbar;

  @NonNull
  public final TextView txtTaskSelectorMessage;

  /**
   * The binding holds the container view only, not any fragment placed in it.
   */
  @NonNull
  public final FragmentContainerView viewTaskSelectActivityFragContainer;

  private ActivityTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull Toolbar taskStatusSelectorActivityToolbar, @NonNull TextView txtTaskSelectorMessage,
      @NonNull FragmentContainerView viewTaskSelectActivityFragContainer) {
    this.rootView = rootView;
    this.taskStatusSelectorActivityToolbar = taskStatusSelectorActivityToolbar;
    this.txtTaskSelectorMessage = txtTaskSelectorMessage;
    this.viewTaskSelectActivityFragContainer = viewTaskSelectActivityFragContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attachToRoot set to false, so it is attached only by the add
    // below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_task_status_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskStatusSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so that after a break it names the absent view. With the
    // toolbar and message present but the container absent, the error names
    // viewTaskSelectActivityFragContainer.
    missingId: {
      id = R.id.task_status_selector_activity_toolbar;
      Toolbar taskStatusSelectorActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskStatusSelectorActivityToolbar == null) {
        break missingId;
      }

      id = R.id.txtTaskSelectorMessage;
      TextView txtTaskSelectorMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtTaskSelectorMessage == null) {
        break missingId;
      }

      id = R.id.viewTaskSelectActivityFragContainer;
      FragmentContainerView viewTaskSelectActivityFragContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewTaskSelectActivityFragContainer == null) {
        break missingId;
      }

      // The root is cast only after all three lookups pass, so a root of another type fails here
      // with ClassCastException rather than with the missing-view error.
      return new ActivityTaskStatusSelectorBinding((LinearLayout) rootView,
          taskStatusSelectorActivityToolbar, txtTaskSelectorMessage,
          viewTaskSelectActivityFragContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

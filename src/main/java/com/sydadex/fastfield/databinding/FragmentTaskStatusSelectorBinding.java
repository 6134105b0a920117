/*
 * Binds the fragment_task_status_selector layout, a LinearLayout root around one RecyclerView.
 * Both inflate methods end in bind, which finds the RecyclerView by id and stores it with the root
 * in a binding. If the RecyclerView is not found, bind throws a NullPointerException that names
 * its resource.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FragmentTaskStatusSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewTaskStatusList;

  private FragmentTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewTaskStatusList) {
    this.rootView = rootView;
    this.recyclerViewTaskStatusList = recyclerViewTaskStatusList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root rather than parent;
    // attachToParent true requires parent to be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_task_status_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTaskStatusSelectorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // With only one required child, a failure here always reports recyclerViewTaskStatusList.
      id = R.id.recyclerViewTaskStatusList;
      RecyclerView recyclerViewTaskStatusList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTaskStatusList == null) {
        break missingId;
      }

      // The root given to bind must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentTaskStatusSelectorBinding((LinearLayout) rootView,
          recyclerViewTaskStatusList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

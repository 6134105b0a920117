/*
 * Binds the row_task_status_selector layout: a LinearLayout root holding one MaterialButton. The
 * inflate overloads inflate the layout and pass it to bind, which finds the button by id before
 * building the binding. If the button is absent, bind throws a NullPointerException naming that
 * id, so a returned binding always has btnTaskStatusSelector set.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class RowTaskStatusSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found in bind under R.id.btnTaskStatusSelector, somewhere beneath the root rather than as the
   * root itself.
   */
  @NonNull
  public final MaterialButton btnTaskStatusSelector;

  private RowTaskStatusSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnTaskStatusSelector) {
    this.rootView = rootView;
    this.btnTaskStatusSelector = btnTaskStatusSelector;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskStatusSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the LinearLayout itself; a non-null parent is then used only
    // for addView and the layout params.
    View root = inflater.inflate(R.layout.row_task_status_selector, parent, false);
    // Requires a non-null parent when attachToParent is true; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTaskStatusSelectorBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnTaskStatusSelector;
      // The lookup searches below the root, so a root that itself carried this id would still
      // count as missing.
      MaterialButton btnTaskStatusSelector = ViewBindings.findChildViewById(rootView, id);
      if (btnTaskStatusSelector == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RowTaskStatusSelectorBinding((LinearLayout) rootView, btnTaskStatusSelector);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

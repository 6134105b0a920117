/*
 * Binds the field_list_picker_inline layout, a ConstraintLayout root around a single RecyclerView.
 * The inflate overloads inflate the layout and pass its root to bind, which resolves the
 * RecyclerView by id and builds the instance.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldListPickerInlineBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerListPickerInline;

  private FieldListPickerInlineBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerListPickerInline) {
    this.rootView = rootView;
    this.recyclerListPickerInline = recyclerListPickerInline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldListPickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps default layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldListPickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done only by the addView below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.field_list_picker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldListPickerInlineBinding bind(@NonNull View rootView) {
    // With only one child there is a single check, so no labeled block is needed to remember which
    // id failed.
    int id = R.id.recyclerListPickerInline;
    RecyclerView recyclerListPickerInline = ViewBindings.findChildViewById(rootView, id);
    if (recyclerListPickerInline == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Throws ClassCastException if rootView is not a ConstraintLayout.
    return new FieldListPickerInlineBinding((ConstraintLayout) rootView,
        recyclerListPickerInline);
  }
}

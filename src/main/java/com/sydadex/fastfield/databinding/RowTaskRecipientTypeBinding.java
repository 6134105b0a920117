/*
 * Binds the row_task_recipient_type layout, whose root is itself a TextView, so the binding holds
 * just that one view and returns it from getRoot. The inflate overloads and bind do no child
 * lookups, because the layout has no children to find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sydadex.fastfield.R;

public final class RowTaskRecipientTypeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private RowTaskRecipientTypeBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowTaskRecipientTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowTaskRecipientTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_task_recipient_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowTaskRecipientTypeBinding bind(@NonNull View rootView) {
    // With no lookups to fail first, a null view is rejected here explicitly, with only the
    // parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given view is not a TextView.
    return new RowTaskRecipientTypeBinding((TextView) rootView);
  }
}

/*
 * Binds the row_checkbox_listpicker_inline layout, a LinearLayout root containing one CheckBox.
 * Both inflate methods pass the inflated root to bind, which finds the CheckBox by id and returns
 * a binding holding it with the root. If the CheckBox is absent, bind throws a
 * NullPointerException naming its resource.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowCheckboxListpickerInlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxListpicker;

  private RowCheckboxListpickerInlineBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxListpicker) {
    this.rootView = rootView;
    this.checkboxListpicker = checkboxListpicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root given to bind, typed as LinearLayout.
    return rootView;
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; attaching happens through addView, which needs
    // parent non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.row_checkbox_listpicker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCheckboxListpickerInlineBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // With a single required child, any failure reports checkboxListpicker.
      id = R.id.checkboxListpicker;
      CheckBox checkboxListpicker = ViewBindings.findChildViewById(rootView, id);
      if (checkboxListpicker == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root; any other root type throws ClassCastException.
      return new RowCheckboxListpickerInlineBinding((LinearLayout) rootView, checkboxListpicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or binds the row_listpicker_inline layout and keeps its LinearLayout root together with
 * the single RadioButton found by ID, so callers can read the field instead of looking the button
 * up again. inflate hands the row to bind, which throws before construction if the button is
 * absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowListpickerInlineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioListpicker;

  private RowListpickerInlineBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioListpicker) {
    this.rootView = rootView;
    this.radioListpicker = radioListpicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowListpickerInlineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowListpickerInlineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps root as the inflated row rather than the parent, which is what bind
    // expects; the parent only supplies layout params.
    View root = inflater.inflate(R.layout.row_listpicker_inline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowListpickerInlineBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.radioListpicker;
      RadioButton radioListpicker = ViewBindings.findChildViewById(rootView, id);
      if (radioListpicker == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root, so any other root type throws ClassCastException.
      return new RowListpickerInlineBinding((LinearLayout) rootView, radioListpicker);
    }
    // With only one lookup in the block, id here is always the ID of radioListpicker.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

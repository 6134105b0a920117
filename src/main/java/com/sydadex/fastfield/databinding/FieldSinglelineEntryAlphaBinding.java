/*
 * Wraps a ConstraintLayout-rooted layout around its single EditText so callers read and write the
 * entry through editSingleLineEntryAlpha. inflate creates the root and passes it to bind, which
 * resolves the EditText or throws with its resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldSinglelineEntryAlphaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editSingleLineEntryAlpha;

  private FieldSinglelineEntryAlphaBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editSingleLineEntryAlpha) {
    this.rootView = rootView;
    this.editSingleLineEntryAlpha = editSingleLineEntryAlpha;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given for layout params while attaching is left to the branch below, so
    // attachToParent true with a null parent ends in a NullPointerException at addView.
    View root = inflater.inflate(R.layout.field_singleline_entry_alpha, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSinglelineEntryAlphaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.edit_single_line_entry_alpha;
      EditText editSingleLineEntryAlpha = ViewBindings.findChildViewById(rootView, id);
      // A null here means the layout under rootView lacks edit_single_line_entry_alpha; control
      // skips the constructor and goes to the throw.
      if (editSingleLineEntryAlpha == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, else this cast throws ClassCastException.
      return new FieldSinglelineEntryAlphaBinding((ConstraintLayout) rootView,
          editSingleLineEntryAlpha);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

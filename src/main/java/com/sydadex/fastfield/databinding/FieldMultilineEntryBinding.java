/*
 * Binds the field_multiline_entry layout, a ConstraintLayout root holding one EditText. The
 * inflate overloads pass the new root to bind, which finds the EditText by id and wraps both views
 * in an instance.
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

public final class FieldMultilineEntryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editMultilineEntry;

  private FieldMultilineEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText editMultilineEntry) {
    this.rootView = rootView;
    this.editMultilineEntry = editMultilineEntry;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldMultilineEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldMultilineEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; the addView below does so on request and throws
    // NullPointerException when parent is null.
    View root = inflater.inflate(R.layout.field_multiline_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldMultilineEntryBinding bind(@NonNull View rootView) {
    // Set before the lookup, so the throw after the block can name the id that failed.
    int id;
    // A null lookup breaks out and falls through to the throw; otherwise the return leaves the
    // method.
    missingId: {
      id = R.id.edit_multiline_entry;
      EditText editMultilineEntry = ViewBindings.findChildViewById(rootView, id);
      if (editMultilineEntry == null) {
        break missingId;
      }

      return new FieldMultilineEntryBinding((ConstraintLayout) rootView, editMultilineEntry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

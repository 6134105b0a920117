/*
 * Binds a ConstraintLayout-rooted layout to a MaterialButton and a line View, checking both exist
 * when the binding is built, so the public fields are never null afterwards.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class FieldSectionEndBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSectionEndAdd;

  @NonNull
  public final View viewSectionEndLine;

  private FieldSectionEndBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSectionEndAdd, @NonNull View viewSectionEndLine) {
    this.rootView = rootView;
    this.btnSectionEndAdd = btnSectionEndAdd;
    this.viewSectionEndLine = viewSectionEndLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldSectionEndBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldSectionEndBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; attachment happens only in the branch below.
    View root = inflater.inflate(R.layout.field_section_end, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldSectionEndBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labeled block replaces nested ifs: every failed lookup jumps past the return to the shared
    // throw, and id is updated before each lookup so that throw names the right view, for example
    // viewSectionEndLine when the button was found but the line was not.
    missingId: {
      id = R.id.btn_section_end_add;
      MaterialButton btnSectionEndAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnSectionEndAdd == null) {
        break missingId;
      }

      id = R.id.viewSectionEndLine;
      View viewSectionEndLine = ViewBindings.findChildViewById(rootView, id);
      if (viewSectionEndLine == null) {
        break missingId;
      }

      // Casting the root ties this binding to layouts rooted in a ConstraintLayout.
      return new FieldSectionEndBinding((ConstraintLayout) rootView, btnSectionEndAdd,
          viewSectionEndLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

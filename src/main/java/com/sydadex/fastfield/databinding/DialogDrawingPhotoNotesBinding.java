/*
 * Binds the dialog_drawing_photo_notes layout: a single TextInputLayout inside a LinearLayout
 * root. inflate builds the tree and calls bind, which finds the input by id and throws with its
 * resource name if it is absent.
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

import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class DialogDrawingPhotoNotesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The one child this binding exposes; it is a TextInputLayout, so the text field sits inside it
   * rather than being this view.
   */
  @NonNull
  public final TextInputLayout drawingNotes;

  private DialogDrawingPhotoNotesBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout drawingNotes) {
    this.rootView = rootView;
    this.drawingNotes = drawingNotes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the result is the layout's LinearLayout even when a parent is
    // given; attachToParent then adds it manually and needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_drawing_photo_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDrawingPhotoNotesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // With only one lookup, a failure here always reports R.id.drawing_notes.
    missingId: {
      id = R.id.drawing_notes;
      TextInputLayout drawingNotes = ViewBindings.findChildViewById(rootView, id);
      if (drawingNotes == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new DialogDrawingPhotoNotesBinding((LinearLayout) rootView, drawingNotes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

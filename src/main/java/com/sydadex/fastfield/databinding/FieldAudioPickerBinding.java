/*
 * Binds the field_audio_picker layout's ImageButton and TextView, held in a ConstraintLayout root,
 * to final fields. inflate builds the tree and hands the root to bind. bind finds audioPicker,
 * then audioValue, and throws NullPointerException naming the first ID missing.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldAudioPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * An ImageButton, so a plain Button or ImageView under this ID throws ClassCastException in
   * bind.
   */
  @NonNull
  public final ImageButton audioPicker;

  @NonNull
  public final TextView audioValue;

  private FieldAudioPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton audioPicker, @NonNull TextView audioValue) {
    this.rootView = rootView;
    this.audioPicker = audioPicker;
    this.audioValue = audioValue;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldAudioPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the tree detached, with no parent to supply layout params to its root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldAudioPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return this layout's root rather than the parent,
    // which is what bind expects.
    View root = inflater.inflate(R.layout.field_audio_picker, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldAudioPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.audioPicker;
      ImageButton audioPicker = ViewBindings.findChildViewById(rootView, id);
      if (audioPicker == null) {
        break missingId;
      }

      id = R.id.audioValue;
      TextView audioValue = ViewBindings.findChildViewById(rootView, id);
      if (audioValue == null) {
        break missingId;
      }

      // Casting to ConstraintLayout throws ClassCastException if bind gets a root of another type.
      return new FieldAudioPickerBinding((ConstraintLayout) rootView, audioPicker, audioValue);
    }
    // id holds the ID whose lookup failed; a missing audioValue gives a message ending in
    // id/audioValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

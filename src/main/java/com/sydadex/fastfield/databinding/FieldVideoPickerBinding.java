/*
 * Gives typed access to the field_video_picker layout's ImageButton and value TextView. The
 * inflate methods create the views from the layout and hand the root to bind, which resolves both
 * children. bind returns a binding holding them alongside the root. A child that cannot be found
 * ends binding with a NullPointerException carrying its resource name.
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

public final class FieldVideoPickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton videoPicker;

  @NonNull
  public final TextView videoValue;

  private FieldVideoPickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton videoPicker, @NonNull TextView videoValue) {
    this.rootView = rootView;
    this.videoPicker = videoPicker;
    this.videoValue = videoValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root given to bind, typed as ConstraintLayout instead of plain View.
    return rootView;
  }

  @NonNull
  public static FieldVideoPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldVideoPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here; attachment happens through addView,
    // which needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.field_video_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldVideoPickerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // videoPicker is checked before videoValue, so when both are missing the reported name is
      // videoPicker's.
      id = R.id.videoPicker;
      ImageButton videoPicker = ViewBindings.findChildViewById(rootView, id);
      if (videoPicker == null) {
        break missingId;
      }

      id = R.id.videoValue;
      TextView videoValue = ViewBindings.findChildViewById(rootView, id);
      if (videoValue == null) {
        break missingId;
      }

      // The root passed to bind must be a ConstraintLayout, or this cast throws ClassCastException
      // after both lookups succeed.
      return new FieldVideoPickerBinding((ConstraintLayout) rootView, videoPicker, videoValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

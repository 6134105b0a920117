/*
 * Binds the photo multi capture layout, which exposes only its root and no child views. bind
 * rejects a null view and casts the root to LinearLayout. Both inflate overloads feed a freshly
 * inflated tree into bind.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sydadex.fastfield.R;

public final class ActivityPhotoMultiCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityPhotoMultiCaptureBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated unattached so that bind gets the layout root. With attachToParent true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_photo_multi_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoMultiCaptureBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout fails here with ClassCastException. No child view is
    // checked, so any layout with such a root binds.
    return new ActivityPhotoMultiCaptureBinding((LinearLayout) rootView);
  }
}

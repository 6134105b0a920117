/*
 * Gives typed access to the views of the photo capture view layout, so callers avoid repeated id
 * lookups. Either inflate overload builds the view tree and hands its root to bind. bind finds the
 * image and toolbar among the root's children, reuses the root as the layout field, and builds the
 * instance only if both lookups succeed. A built instance holds fixed references and nothing else.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoCaptureViewBinding implements ViewBinding {
  /**
   * This is the same object as photoCaptureViewActivityLayout, because bind passes the root for
   * both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgPhotoCaptured;

  @NonNull
  public final LinearLayout photoCaptureViewActivityLayout;

  @NonNull
  public final Toolbar photoCaptureViewActivityToolbar;

  private ActivityPhotoCaptureViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgPhotoCaptured, @NonNull LinearLayout photoCaptureViewActivityLayout,
      @NonNull Toolbar photoCaptureViewActivityToolbar) {
    this.rootView = rootView;
    this.imgPhotoCaptured = imgPhotoCaptured;
    this.photoCaptureViewActivityLayout = photoCaptureViewActivityLayout;
    this.photoCaptureViewActivityToolbar = photoCaptureViewActivityToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the returned tree is detached and gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the inflater returns the layout root rather than the
    // parent, and bind always receives the root. Attaching happens afterwards, only when asked.
    View root = inflater.inflate(R.layout.activity_photo_capture_view, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoCaptureViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.imgPhotoCaptured;
      ImageView imgPhotoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgPhotoCaptured == null) {
        break missingId;
      }

      // No lookup is needed, since the root itself is the layout. The cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout photoCaptureViewActivityLayout = (LinearLayout) rootView;

      id = R.id.photo_capture_view_activity_toolbar;
      Toolbar photoCaptureViewActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (photoCaptureViewActivityToolbar == null) {
        break missingId;
      }

      return new ActivityPhotoCaptureViewBinding((LinearLayout) rootView, imgPhotoCaptured,
          photoCaptureViewActivityLayout, photoCaptureViewActivityToolbar);
    }
    // The name reads package:type/entry, for example
    // com.sydadex.fastfield:id/imgPhotoCaptured.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

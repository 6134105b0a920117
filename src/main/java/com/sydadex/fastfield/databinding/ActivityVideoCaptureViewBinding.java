/*
 * Gives typed access to the activity_video_capture_view layout: an image button, a caption text
 * view, a toolbar, and the outer LinearLayout. inflate builds the tree and delegates to bind,
 * which finds the three children by id. bind then reuses the root itself as the layout field, so
 * only three lookups can fail.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityVideoCaptureViewBinding implements ViewBinding {
  /**
   * Same object as videoCaptureLayout; both come from the one cast of the root in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton imgVideoCaptured;

  @NonNull
  public final TextView txtVideoCaptured;

  @NonNull
  public final Toolbar videoCaptureActivityToolbar;

  /**
   * Not looked up by id: it is the root view cast to LinearLayout, so it is always identical to
   * getRoot().
   */
  @NonNull
  public final LinearLayout videoCaptureLayout;

  private ActivityVideoCaptureViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton imgVideoCaptured, @NonNull TextView txtVideoCaptured,
      @NonNull Toolbar videoCaptureActivityToolbar, @NonNull LinearLayout videoCaptureLayout) {
    this.rootView = rootView;
    this.imgVideoCaptured = imgVideoCaptured;
    this.txtVideoCaptured = txtVideoCaptured;
    this.videoCaptureActivityToolbar = videoCaptureActivityToolbar;
    this.videoCaptureLayout = videoCaptureLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is left to the addView call, and
    // only when attachToParent is true, in which case parent must not be null.
    View root = inflater.inflate(R.layout.activity_video_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCaptureViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Lookups go image button, text view, toolbar; a miss on the text view, for instance, leaves
    // id at R.id.txt_video_captured for the message below.
    missingId: {
      id = R.id.imgVideoCaptured;
      ImageButton imgVideoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgVideoCaptured == null) {
        break missingId;
      }

      id = R.id.txt_video_captured;
      TextView txtVideoCaptured = ViewBindings.findChildViewById(rootView, id);
      if (txtVideoCaptured == null) {
        break missingId;
      }

      id = R.id.video_capture_activity_toolbar;
      Toolbar videoCaptureActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (videoCaptureActivityToolbar == null) {
        break missingId;
      }

      // The root is the layout's outer LinearLayout, so no search is needed. A root of another
      // type throws ClassCastException here instead of the missing-view error.
      LinearLayout videoCaptureLayout = (LinearLayout) rootView;

      return new ActivityVideoCaptureViewBinding((LinearLayout) rootView, imgVideoCaptured,
          txtVideoCaptured, videoCaptureActivityToolbar, videoCaptureLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

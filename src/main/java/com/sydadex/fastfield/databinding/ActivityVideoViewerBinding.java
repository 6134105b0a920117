/*
 * Binds the activity_video_viewer layout to fields for its app bar, video view, toolbar and the
 * outer ConstraintLayout. Both inflate overloads end in bind. bind finds three children by id and
 * takes the fourth field straight from the root. A missing child aborts with a
 * NullPointerException that names its resource id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.sydadex.fastfield.R;

public final class ActivityVideoViewerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final VideoView videoViewer;

  @NonNull
  public final Toolbar videoViewerActivityToolbar;

  /**
   * Holds the root itself, so it and getRoot() return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout videoViewerLayout;

  private ActivityVideoViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull VideoView videoViewer,
      @NonNull Toolbar videoViewerActivityToolbar, @NonNull ConstraintLayout videoViewerLayout) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.videoViewer = videoViewer;
    this.videoViewerActivityToolbar = videoViewerActivityToolbar;
    this.videoViewerLayout = videoViewerLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout parameters; because attachToRoot is
    // false the call returns the layout's root, which bind requires.
    View root = inflater.inflate(R.layout.activity_video_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Looks up app bar, then video view, then toolbar; the first absent one ends the search with
    // id set to its resource id.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.videoViewer;
      VideoView videoViewer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewer == null) {
        break missingId;
      }

      id = R.id.video_viewer_activity_toolbar;
      Toolbar videoViewerActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (videoViewerActivityToolbar == null) {
        break missingId;
      }

      // Taken from the root rather than searched for. The later constructor call casts the same
      // object again, so both arguments refer to one view.
      ConstraintLayout videoViewerLayout = (ConstraintLayout) rootView;

      return new ActivityVideoViewerBinding((ConstraintLayout) rootView, appBarLayout, videoViewer,
          videoViewerActivityToolbar, videoViewerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

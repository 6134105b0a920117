/*
 * Binds the photo zoom layout: a root LinearLayout holding a nested layout, a WebView and a
 * toolbar. bind looks up these three children in a fixed order and stops at the first one that is
 * absent. Unlike the capture and listing bindings, the layout field here is a child found by id,
 * not the root reused. The instance keeps only these final references.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoZoomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by searching under the root, so this is a view separate from rootView.
   */
  @NonNull
  public final LinearLayout layoutActivityPhotoZoom;

  @NonNull
  public final WebView photoViewer;

  @NonNull
  public final Toolbar photoZoomActivityToolbar;

  private ActivityPhotoZoomBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutActivityPhotoZoom, @NonNull WebView photoViewer,
      @NonNull Toolbar photoZoomActivityToolbar) {
    this.rootView = rootView;
    this.layoutActivityPhotoZoom = layoutActivityPhotoZoom;
    this.photoViewer = photoViewer;
    this.photoZoomActivityToolbar = photoZoomActivityToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation gives bind the layout root. The addView below then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_photo_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoZoomBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.layout_activity_photo_zoom;
      LinearLayout layoutActivityPhotoZoom = ViewBindings.findChildViewById(rootView, id);
      if (layoutActivityPhotoZoom == null) {
        break missingId;
      }

      // Reached only after the nested layout was found. Each step overwrites id, so a failure
      // reports exactly the lookup that returned null.
      id = R.id.photoViewer;
      WebView photoViewer = ViewBindings.findChildViewById(rootView, id);
      if (photoViewer == null) {
        break missingId;
      }

      id = R.id.photo_zoom_activity_toolbar;
      Toolbar photoZoomActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (photoZoomActivityToolbar == null) {
        break missingId;
      }

      // The root is cast only here, after all three searches. A root that is not a LinearLayout
      // still runs every lookup and then fails with ClassCastException.
      return new ActivityPhotoZoomBinding((LinearLayout) rootView, layoutActivityPhotoZoom,
          photoViewer, photoZoomActivityToolbar);
    }
    // For example, with the WebView absent, id holds R.id.photoViewer and the message ends in
    // id/photoViewer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

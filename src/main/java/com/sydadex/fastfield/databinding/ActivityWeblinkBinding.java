/*
 * Exposes the activity_weblink layout as a close button, a WebView and the outer LinearLayout.
 * inflate creates the tree and hands it to bind, which finds the button and WebView by id and uses
 * the root as the layout field. If either child is absent, bind throws a NullPointerException
 * naming that id.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityWeblinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeWebLink;

  @NonNull
  public final LinearLayout webLinkLayout;

  @NonNull
  public final WebView weblinkViewer;

  private ActivityWeblinkBinding(@NonNull LinearLayout rootView, @NonNull Button closeWebLink,
      @NonNull LinearLayout webLinkLayout, @NonNull WebView weblinkViewer) {
    this.rootView = rootView;
    this.closeWebLink = closeWebLink;
    this.webLinkLayout = webLinkLayout;
    this.weblinkViewer = weblinkViewer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWeblinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWeblinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate returns the layout root rather than parent because attachToRoot is false; any
    // attaching happens in the following addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_weblink, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWeblinkBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The close button is checked first, so a layout missing both children reports
    // R.id.closeWebLink.
    missingId: {
      id = R.id.closeWebLink;
      Button closeWebLink = ViewBindings.findChildViewById(rootView, id);
      if (closeWebLink == null) {
        break missingId;
      }

      // This cast sits between the two lookups, so a root that is not a LinearLayout throws
      // ClassCastException before the WebView is ever searched for.
      LinearLayout webLinkLayout = (LinearLayout) rootView;

      id = R.id.weblinkViewer;
      WebView weblinkViewer = ViewBindings.findChildViewById(rootView, id);
      if (weblinkViewer == null) {
        break missingId;
      }

      return new ActivityWeblinkBinding((LinearLayout) rootView, closeWebLink, webLinkLayout,
          weblinkViewer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

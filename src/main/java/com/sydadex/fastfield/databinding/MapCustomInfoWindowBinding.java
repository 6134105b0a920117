/*
 * Binds the map_custom_info_window layout, a LinearLayout root holding a badge ImageView and title
 * and snippet TextViews. The inflate methods build the views and hand the root to bind, which
 * resolves the three children by id in a fixed order. bind returns a binding that keeps them next
 * to the root. The first child not found stops binding with a NullPointerException carrying its
 * resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class MapCustomInfoWindowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView mapCustomInfoBadge;

  @NonNull
  public final TextView mapCustomInfoSnippet;

  @NonNull
  public final TextView mapCustomInfoTitle;

  private MapCustomInfoWindowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView mapCustomInfoBadge, @NonNull TextView mapCustomInfoSnippet,
      @NonNull TextView mapCustomInfoTitle) {
    this.rootView = rootView;
    this.mapCustomInfoBadge = mapCustomInfoBadge;
    this.mapCustomInfoSnippet = mapCustomInfoSnippet;
    this.mapCustomInfoTitle = mapCustomInfoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapCustomInfoWindowBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params from a container and remains detached for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapCustomInfoWindowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root bind expects; attachToParent
    // true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.map_custom_info_window, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapCustomInfoWindowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order is badge, snippet, then title, so if snippet and title are both missing the error
      // names map_custom_info_snippet.
      id = R.id.map_custom_info_badge;
      ImageView mapCustomInfoBadge = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoBadge == null) {
        break missingId;
      }

      id = R.id.map_custom_info_snippet;
      TextView mapCustomInfoSnippet = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoSnippet == null) {
        break missingId;
      }

      id = R.id.map_custom_info_title;
      TextView mapCustomInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (mapCustomInfoTitle == null) {
        break missingId;
      }

      // All three children were found; the root must be a LinearLayout or the cast throws
      // ClassCastException.
      return new MapCustomInfoWindowBinding((LinearLayout) rootView, mapCustomInfoBadge,
          mapCustomInfoSnippet, mapCustomInfoTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

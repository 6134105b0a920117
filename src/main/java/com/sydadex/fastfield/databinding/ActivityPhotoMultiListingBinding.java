/*
 * Gives typed access to the list, toolbar and root layout of the photo multi listing layout. The
 * inflate overloads build the tree and pass its root to bind. bind finds the list and then the
 * toolbar among the root's children and aliases the root as the layout field. It throws a
 * NullPointerException naming the first view it cannot find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ActivityPhotoMultiListingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Filled by bind. A view with this id that is not a ListView makes the assignment in bind throw
   * ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final ListView listPhotoMultiItems;

  @NonNull
  public final LinearLayout photoMultiListingActivityLayout;

  @NonNull
  public final Toolbar photoMultiListingActivityToolbar;

  private ActivityPhotoMultiListingBinding(@NonNull LinearLayout rootView,
      @NonNull ListView listPhotoMultiItems, @NonNull LinearLayout photoMultiListingActivityLayout,
      @NonNull Toolbar photoMultiListingActivityToolbar) {
    this.rootView = rootView;
    this.listPhotoMultiItems = listPhotoMultiItems;
    this.photoMultiListingActivityLayout = photoMultiListingActivityLayout;
    this.photoMultiListingActivityToolbar = photoMultiListingActivityToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the result is detached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not the parent. Attaching
    // is done afterwards when requested, and then parent must not be null.
    View root = inflater.inflate(R.layout.activity_photo_multi_listing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoMultiListingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.listPhotoMultiItems;
      ListView listPhotoMultiItems = ViewBindings.findChildViewById(rootView, id);
      if (listPhotoMultiItems == null) {
        break missingId;
      }

      // The root serves as this field directly, and the cast fails with ClassCastException if the
      // root is another type.
      LinearLayout photoMultiListingActivityLayout = (LinearLayout) rootView;

      id = R.id.photo_multi_listing_activity_toolbar;
      Toolbar photoMultiListingActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (photoMultiListingActivityToolbar == null) {
        break missingId;
      }

      return new ActivityPhotoMultiListingBinding((LinearLayout) rootView, listPhotoMultiItems,
          photoMultiListingActivityLayout, photoMultiListingActivityToolbar);
    }
    // If the list is absent, id still holds R.id.listPhotoMultiItems here, so the message names
    // that entry and the toolbar is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

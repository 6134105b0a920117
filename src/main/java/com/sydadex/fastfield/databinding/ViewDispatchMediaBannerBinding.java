/*
 * Binds a dispatch media banner layout, a CardView root with a title text, a detail text and a
 * retry button. inflate builds it from view_dispatch_media_banner and passes the root to bind.
 * bind collects the button and texts by id and reuses the root card for one more field. It returns
 * a binding, or throws with the name of the first id it could not find.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;

public final class ViewDispatchMediaBannerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton btnDispatchMediaBannerRetry;

  /**
   * Holds the root card itself, assigned in bind without an id lookup, so changes through this
   * field and through getRoot() affect one view.
   */
  @NonNull
  public final CardView layoutDispatchMediaBanner;

  @NonNull
  public final TextView txtDispatchMediaBannerDetail;

  @NonNull
  public final TextView txtDispatchMediaBannerTitle;

  private ViewDispatchMediaBannerBinding(@NonNull CardView rootView,
      @NonNull MaterialButton btnDispatchMediaBannerRetry,
      @NonNull CardView layoutDispatchMediaBanner,
      @NonNull TextView txtDispatchMediaBannerDetail,
      @NonNull TextView txtDispatchMediaBannerTitle) {
    this.rootView = rootView;
    this.btnDispatchMediaBannerRetry = btnDispatchMediaBannerRetry;
    this.layoutDispatchMediaBanner = layoutDispatchMediaBanner;
    this.txtDispatchMediaBannerDetail = txtDispatchMediaBannerDetail;
    this.txtDispatchMediaBannerTitle = txtDispatchMediaBannerTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDispatchMediaBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDispatchMediaBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then attaches by hand so bind gets the banner card rather than the
    // parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_dispatch_media_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDispatchMediaBannerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run button, detail, title; the first null ends the block with id still set to that
    // lookup.
    missingId: {
      id = R.id.btn_dispatch_media_banner_retry;
      MaterialButton btnDispatchMediaBannerRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDispatchMediaBannerRetry == null) {
        break missingId;
      }

      // Taken by casting the root rather than by findChildViewById, which searches only below the
      // root, so no null check is needed and id is left unchanged here.
      CardView layoutDispatchMediaBanner = (CardView) rootView;

      id = R.id.txt_dispatch_media_banner_detail;
      TextView txtDispatchMediaBannerDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchMediaBannerDetail == null) {
        break missingId;
      }

      id = R.id.txt_dispatch_media_banner_title;
      TextView txtDispatchMediaBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDispatchMediaBannerTitle == null) {
        break missingId;
      }

      return new ViewDispatchMediaBannerBinding((CardView) rootView, btnDispatchMediaBannerRetry,
          layoutDispatchMediaBanner, txtDispatchMediaBannerDetail, txtDispatchMediaBannerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

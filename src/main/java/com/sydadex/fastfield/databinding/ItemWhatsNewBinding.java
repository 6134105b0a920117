/*
 * Binds the item_whats_new layout to typed fields: an image, content and heading text views, and
 * the content ConstraintLayout. Inflation runs through the inflate methods into bind, which
 * resolves the three children by id. bind also reuses the root itself as the content layout. A
 * child that cannot be found ends binding with a NullPointerException naming it.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class ItemWhatsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView imgWhatsNewImage;

  /**
   * Refers to the same object as rootView, since bind assigns the root to both.
   */
  @NonNull
  public final ConstraintLayout layoutWhatsNewContent;

  @NonNull
  public final AppCompatTextView txtWhatsNewContent;

  @NonNull
  public final AppCompatTextView txtWhatsNewPageHeading;

  private ItemWhatsNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView imgWhatsNewImage,
      @NonNull ConstraintLayout layoutWhatsNewContent,
      @NonNull AppCompatTextView txtWhatsNewContent,
      @NonNull AppCompatTextView txtWhatsNewPageHeading) {
    this.rootView = rootView;
    this.imgWhatsNewImage = imgWhatsNewImage;
    this.layoutWhatsNewContent = layoutWhatsNewContent;
    this.txtWhatsNewContent = txtWhatsNewContent;
    this.txtWhatsNewPageHeading = txtWhatsNewPageHeading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWhatsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWhatsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attachment is done by addView below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_whats_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWhatsNewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The image is checked first, then content text, then heading; if the image and heading are
      // both absent, the message names imgWhatsNewImage.
      id = R.id.imgWhatsNewImage;
      AppCompatImageView imgWhatsNewImage = ViewBindings.findChildViewById(rootView, id);
      if (imgWhatsNewImage == null) {
        break missingId;
      }

      // The content layout is the root view itself, so it takes no lookup and cannot be missing; a
      // non-ConstraintLayout root throws ClassCastException here before the remaining lookups.
      ConstraintLayout layoutWhatsNewContent = (ConstraintLayout) rootView;

      id = R.id.txtWhatsNewContent;
      AppCompatTextView txtWhatsNewContent = ViewBindings.findChildViewById(rootView, id);
      if (txtWhatsNewContent == null) {
        break missingId;
      }

      id = R.id.txtWhatsNewPageHeading;
      AppCompatTextView txtWhatsNewPageHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtWhatsNewPageHeading == null) {
        break missingId;
      }

      // rootView and layoutWhatsNewContent are passed as the same view, so getRoot() and
      // layoutWhatsNewContent return one object.
      return new ItemWhatsNewBinding((ConstraintLayout) rootView, imgWhatsNewImage,
          layoutWhatsNewContent, txtWhatsNewContent, txtWhatsNewPageHeading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

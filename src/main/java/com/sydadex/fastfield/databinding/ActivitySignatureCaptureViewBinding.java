/*
 * Binds the views of the activity_signature_capture_view layout into one object with typed,
 * non-null fields. A caller either inflates the layout through one of the two inflate methods,
 * which both end in bind, or passes an already inflated root straight to bind. bind looks up six
 * children by id and reuses the root itself for a seventh field, then hands them all to the
 * private constructor, so every instance holds a complete set of views. If any of the six ids is
 * absent from the tree, bind throws and no instance is created.
 */
package com.sydadex.fastfield.databinding;

import android.gesture.GestureOverlayView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.sydadex.fastfield.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivitySignatureCaptureViewBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgSignatureBox;

  @NonNull
  public final ImageView imgSignatureCaptured;

  @NonNull
  public final AppBarLayout signatureCaptureActivityAppbar;

  @NonNull
  public final Toolbar signatureCaptureActivityToolbar;

  @NonNull
  public final ConstraintLayout signatureCaptureContentLayout;

  /**
   * Same object as rootView: bind fills it by casting the root rather than by an id lookup, so it
   * can never cause the missing-view error.
   */
  @NonNull
  public final ConstraintLayout signatureCaptureLayout;

  @NonNull
  public final GestureOverlayView signaturePad;

  /**
   * Called only from bind, after every lookup has returned a view, so no argument reaching here is
   * null.
   */
  private ActivitySignatureCaptureViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgSignatureBox, @NonNull ImageView imgSignatureCaptured,
      @NonNull AppBarLayout signatureCaptureActivityAppbar,
      @NonNull Toolbar signatureCaptureActivityToolbar,
      @NonNull ConstraintLayout signatureCaptureContentLayout,
      @NonNull ConstraintLayout signatureCaptureLayout, @NonNull GestureOverlayView signaturePad) {
    this.rootView = rootView;
    this.imgSignatureBox = imgSignatureBox;
    this.imgSignatureCaptured = imgSignatureCaptured;
    this.signatureCaptureActivityAppbar = signatureCaptureActivityAppbar;
    this.signatureCaptureActivityToolbar = signatureCaptureActivityToolbar;
    this.signatureCaptureContentLayout = signatureCaptureContentLayout;
    this.signatureCaptureLayout = signatureCaptureLayout;
    this.signaturePad = signaturePad;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivitySignatureCaptureViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignatureCaptureViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent false makes the inflater return the layout's own root, which bind
    // needs; the parent only supplies layout params. Attaching is left to the addView below, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_signature_capture_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignatureCaptureViewBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one ends the block
    // and its id is reported.
    int id;
    // The block can only be left normally by the return at its end, so reaching the code after it
    // means some lookup failed and id still holds that lookup's id.
    missingId: {
      // For example, if img_signature_box is present but imgSignatureCaptured is not, id is left
      // at R.id.imgSignatureCaptured and the error names that view.
      id = R.id.img_signature_box;
      ImageView imgSignatureBox = ViewBindings.findChildViewById(rootView, id);
      if (imgSignatureBox == null) {
        break missingId;
      }

      id = R.id.imgSignatureCaptured;
      ImageView imgSignatureCaptured = ViewBindings.findChildViewById(rootView, id);
      if (imgSignatureCaptured == null) {
        break missingId;
      }

      id = R.id.signature_capture_activity_appbar;
      AppBarLayout signatureCaptureActivityAppbar = ViewBindings.findChildViewById(rootView, id);
      if (signatureCaptureActivityAppbar == null) {
        break missingId;
      }

      id = R.id.signature_capture_activity_toolbar;
      Toolbar signatureCaptureActivityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (signatureCaptureActivityToolbar == null) {
        break missingId;
      }

      id = R.id.signature_capture_content_layout;
      ConstraintLayout signatureCaptureContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (signatureCaptureContentLayout == null) {
        break missingId;
      }

      // findChildViewById searches the root's children and their descendants, not the root itself,
      // so the root's own field is taken by a cast; this throws ClassCastException if the root is
      // not a ConstraintLayout.
      ConstraintLayout signatureCaptureLayout = (ConstraintLayout) rootView;

      id = R.id.signaturePad;
      GestureOverlayView signaturePad = ViewBindings.findChildViewById(rootView, id);
      if (signaturePad == null) {
        break missingId;
      }

      return new ActivitySignatureCaptureViewBinding((ConstraintLayout) rootView, imgSignatureBox,
          imgSignatureCaptured, signatureCaptureActivityAppbar, signatureCaptureActivityToolbar,
          signatureCaptureContentLayout, signatureCaptureLayout, signaturePad);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // shows a readable id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

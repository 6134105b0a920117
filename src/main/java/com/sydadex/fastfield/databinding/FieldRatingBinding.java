/*
 * Binds a ConstraintLayout-rooted layout to its one LinearLayout child, exposed as ratingView. The
 * one-argument inflate delegates with no parent, the three-argument one inflates and optionally
 * attaches, and both pass the root to bind for the lookup.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class FieldRatingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout ratingView;

  private FieldRatingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout ratingView) {
    this.rootView = rootView;
    this.ratingView = ratingView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FieldRatingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FieldRatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.field_rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FieldRatingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.ratingView;
      // findChildViewById searches below rootView; a null result breaks out to the throw, carrying
      // this id into the message.
      LinearLayout ratingView = ViewBindings.findChildViewById(rootView, id);
      if (ratingView == null) {
        break missingId;
      }

      // The root is cast, so a layout whose root is not a ConstraintLayout fails here with
      // ClassCastException.
      return new FieldRatingBinding((ConstraintLayout) rootView, ratingView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

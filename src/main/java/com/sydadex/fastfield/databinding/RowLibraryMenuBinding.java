/*
 * Inflates the row_library_menu layout, or takes one already inflated, and returns one object
 * holding its ConstraintLayout root and seven child views found by ID. Both inflate overloads end
 * in bind. bind looks the views up in a fixed order and calls the private constructor only after
 * every lookup succeeds, so a returned instance never holds a null view. Callers keep the instance
 * and read its fields instead of searching the view tree again.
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

public final class RowLibraryMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView sectionCountPrimary;

  @NonNull
  public final AppCompatTextView sectionCountSecondary;

  @NonNull
  public final AppCompatTextView sectionDescription;

  @NonNull
  public final AppCompatImageView sectionIcon;

  @NonNull
  public final AppCompatTextView sectionText;

  @NonNull
  public final AppCompatTextView sectionTextGroupCountLabel;

  @NonNull
  public final AppCompatTextView sectionTextMainCountLabel;

  /**
   * The constructor is private, so bind is the only way to create an instance; each field is set
   * once here.
   */
  private RowLibraryMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView sectionCountPrimary,
      @NonNull AppCompatTextView sectionCountSecondary,
      @NonNull AppCompatTextView sectionDescription, @NonNull AppCompatImageView sectionIcon,
      @NonNull AppCompatTextView sectionText,
      @NonNull AppCompatTextView sectionTextGroupCountLabel,
      @NonNull AppCompatTextView sectionTextMainCountLabel) {
    this.rootView = rootView;
    this.sectionCountPrimary = sectionCountPrimary;
    this.sectionCountSecondary = sectionCountSecondary;
    this.sectionDescription = sectionDescription;
    this.sectionIcon = sectionIcon;
    this.sectionText = sectionText;
    this.sectionTextGroupCountLabel = sectionTextGroupCountLabel;
    this.sectionTextMainCountLabel = sectionTextMainCountLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params from and the row stays
    // detached, so attaching it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because with true it would return the parent
    // instead of the row, and bind needs the row itself. The parent is still passed so that the
    // layout params match its type.
    View root = inflater.inflate(R.layout.row_library_menu, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryMenuBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so the first missing view can be reported.
    int id;
    // A failed lookup breaks out of this block with id still holding that view's ID. The lookup
    // order decides which view is named: if sectionIcon and sectionText are both absent,
    // sectionIcon is checked first and reported.
    missingId: {
      id = R.id.sectionCountPrimary;
      AppCompatTextView sectionCountPrimary = ViewBindings.findChildViewById(rootView, id);
      if (sectionCountPrimary == null) {
        break missingId;
      }

      id = R.id.sectionCountSecondary;
      AppCompatTextView sectionCountSecondary = ViewBindings.findChildViewById(rootView, id);
      if (sectionCountSecondary == null) {
        break missingId;
      }

      id = R.id.sectionDescription;
      AppCompatTextView sectionDescription = ViewBindings.findChildViewById(rootView, id);
      if (sectionDescription == null) {
        break missingId;
      }

      id = R.id.sectionIcon;
      AppCompatImageView sectionIcon = ViewBindings.findChildViewById(rootView, id);
      if (sectionIcon == null) {
        break missingId;
      }

      id = R.id.sectionText;
      AppCompatTextView sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.sectionTextGroupCountLabel;
      AppCompatTextView sectionTextGroupCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextGroupCountLabel == null) {
        break missingId;
      }

      id = R.id.sectionTextMainCountLabel;
      AppCompatTextView sectionTextMainCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (sectionTextMainCountLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout, so bind on a root of another type
      // throws ClassCastException.
      return new RowLibraryMenuBinding((ConstraintLayout) rootView, sectionCountPrimary,
          sectionCountSecondary, sectionDescription, sectionIcon, sectionText,
          sectionTextGroupCountLabel, sectionTextMainCountLabel);
    }
    // getResourceName turns the numeric ID into a name of the form package:id/sectionIcon, so the
    // message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

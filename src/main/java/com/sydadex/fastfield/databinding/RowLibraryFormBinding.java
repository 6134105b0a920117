/*
 * Binds the row_library_form layout, a CardView holding a form icon, a form name and a
 * last-updated label, to typed fields. Either inflate overload creates the tree and delegates to
 * bind. bind resolves the three children in order and throws a NullPointerException naming the
 * first absent id. getRoot returns the CardView.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class RowLibraryFormBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imgFormLibraryIcon;

  @NonNull
  public final TextView txtFormLibraryFormName;

  @NonNull
  public final TextView txtFormLibraryLastUpdated;

  private RowLibraryFormBinding(@NonNull CardView rootView, @NonNull ImageView imgFormLibraryIcon,
      @NonNull TextView txtFormLibraryFormName, @NonNull TextView txtFormLibraryLastUpdated) {
    this.rootView = rootView;
    this.imgFormLibraryIcon = imgFormLibraryIcon;
    this.txtFormLibraryFormName = txtFormLibraryFormName;
    this.txtFormLibraryLastUpdated = txtFormLibraryLastUpdated;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowLibraryFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowLibraryFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so only the layout params come from parent. The view is
    // added afterwards only when asked, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.row_library_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowLibraryFormBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.imgFormLibraryIcon;
      ImageView imgFormLibraryIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgFormLibraryIcon == null) {
        break missingId;
      }

      id = R.id.txtFormLibraryFormName;
      TextView txtFormLibraryFormName = ViewBindings.findChildViewById(rootView, id);
      if (txtFormLibraryFormName == null) {
        break missingId;
      }

      id = R.id.txtFormLibraryLastUpdated;
      TextView txtFormLibraryLastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (txtFormLibraryLastUpdated == null) {
        break missingId;
      }

      // All three lookups succeeded at this point. The root must be a CardView, or this cast
      // throws ClassCastException.
      return new RowLibraryFormBinding((CardView) rootView, imgFormLibraryIcon,
          txtFormLibraryFormName, txtFormLibraryLastUpdated);
    }
    // id still holds the value set just before the failed lookup. For example, if the name label
    // is absent it is R.id.txtFormLibraryFormName, so that resource name goes in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

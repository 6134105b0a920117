/*
 * Binds a pending form row, a CardView holding two images and two texts named for an icon, a
 * chevron, a name and a subtitle, to typed fields. inflate builds the tree from row_pending_form,
 * and bind looks up the four children by id. bind returns a binding only when all are found, and
 * otherwise throws with the resource name of the first absent id.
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

public final class RowPendingFormBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imgPendingFormChevron;

  @NonNull
  public final ImageView imgPendingFormIcon;

  @NonNull
  public final TextView txtPendingFormName;

  @NonNull
  public final TextView txtPendingFormSubtitle;

  /**
   * Private so a binding exists only after bind has confirmed all four views.
   */
  private RowPendingFormBinding(@NonNull CardView rootView,
      @NonNull ImageView imgPendingFormChevron, @NonNull ImageView imgPendingFormIcon,
      @NonNull TextView txtPendingFormName, @NonNull TextView txtPendingFormSubtitle) {
    this.rootView = rootView;
    this.imgPendingFormChevron = imgPendingFormChevron;
    this.imgPendingFormIcon = imgPendingFormIcon;
    this.txtPendingFormName = txtPendingFormName;
    this.txtPendingFormSubtitle = txtPendingFormSubtitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPendingFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row, since this form passes a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPendingFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the card itself as the returned view; when attachToParent is true it is
    // added to parent afterwards, which must then be non-null.
    View root = inflater.inflate(R.layout.row_pending_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPendingFormBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Order is chevron, icon, name, subtitle; a row lacking only txtPendingFormSubtitle passes
    // three checks and then throws naming that id.
    missingId: {
      id = R.id.imgPendingFormChevron;
      ImageView imgPendingFormChevron = ViewBindings.findChildViewById(rootView, id);
      if (imgPendingFormChevron == null) {
        break missingId;
      }

      id = R.id.imgPendingFormIcon;
      ImageView imgPendingFormIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgPendingFormIcon == null) {
        break missingId;
      }

      id = R.id.txtPendingFormName;
      TextView txtPendingFormName = ViewBindings.findChildViewById(rootView, id);
      if (txtPendingFormName == null) {
        break missingId;
      }

      id = R.id.txtPendingFormSubtitle;
      TextView txtPendingFormSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtPendingFormSubtitle == null) {
        break missingId;
      }

      // The root must be a CardView or this cast throws a ClassCastException.
      return new RowPendingFormBinding((CardView) rootView, imgPendingFormChevron, imgPendingFormIcon,
          txtPendingFormName, txtPendingFormSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

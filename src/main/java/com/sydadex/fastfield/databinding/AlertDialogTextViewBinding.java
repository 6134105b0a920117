/*
 * Binds the alert_dialog_text_view layout to a divider-like view and two text views under a
 * ConstraintLayout. inflate builds the tree and defers to bind. bind finds the three children by
 * id and returns them with the root. If any is absent, it throws a NullPointerException carrying
 * that id's resource name.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class AlertDialogTextViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as plain View, so the lookup accepts whatever view type the layout gives this id.
   */
  @NonNull
  public final View alertDialogTextviewHr;

  @NonNull
  public final TextView alertDialogTextviewHtml;

  @NonNull
  public final TextView alertDialogTextviewText;

  private AlertDialogTextViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull View alertDialogTextviewHr, @NonNull TextView alertDialogTextviewHtml,
      @NonNull TextView alertDialogTextviewText) {
    this.rootView = rootView;
    this.alertDialogTextviewHr = alertDialogTextviewHr;
    this.alertDialogTextviewHtml = alertDialogTextviewHtml;
    this.alertDialogTextviewText = alertDialogTextviewText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertDialogTextViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertDialogTextViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The optional parent only supplies layout parameters for the root; the manual addView below
    // attaches it when asked.
    View root = inflater.inflate(R.layout.alert_dialog_text_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertDialogTextViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Checks the view, then the HTML text view, then the plain text view; the first null leaves id
    // pointing at it for the error.
    missingId: {
      id = R.id.alert_dialog_textview_hr;
      View alertDialogTextviewHr = ViewBindings.findChildViewById(rootView, id);
      if (alertDialogTextviewHr == null) {
        break missingId;
      }

      id = R.id.alert_dialog_textview_html;
      TextView alertDialogTextviewHtml = ViewBindings.findChildViewById(rootView, id);
      if (alertDialogTextviewHtml == null) {
        break missingId;
      }

      id = R.id.alert_dialog_textview_text;
      TextView alertDialogTextviewText = ViewBindings.findChildViewById(rootView, id);
      if (alertDialogTextviewText == null) {
        break missingId;
      }

      // Every lookup succeeded. The cast requires the inflated root to be a ConstraintLayout.
      return new AlertDialogTextViewBinding((ConstraintLayout) rootView, alertDialogTextviewHr,
          alertDialogTextviewHtml, alertDialogTextviewText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the dialog_sso_config_title layout: a ConstraintLayout root with a cancel ImageButton and
 * a title TextView. inflate builds the tree and hands it to bind. bind finds the two children,
 * reuses the root as dlgSsoConfigTitle, and throws with the id of the first child not found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogSsoConfigTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDlgSsoConfigCancel;

  /**
   * The same object as rootView and getRoot, not a separate child view.
   */
  @NonNull
  public final ConstraintLayout dlgSsoConfigTitle;

  @NonNull
  public final TextView txtDlgSsoConfigTitle;

  private DialogSsoConfigTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDlgSsoConfigCancel, @NonNull ConstraintLayout dlgSsoConfigTitle,
      @NonNull TextView txtDlgSsoConfigTitle) {
    this.rootView = rootView;
    this.btnDlgSsoConfigCancel = btnDlgSsoConfigCancel;
    this.dlgSsoConfigTitle = dlgSsoConfigTitle;
    this.txtDlgSsoConfigTitle = txtDlgSsoConfigTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSsoConfigTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSsoConfigTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the inflater return this ConstraintLayout rather than parent; attachToParent
    // true then relies on parent being non-null.
    View root = inflater.inflate(R.layout.dialog_sso_config_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSsoConfigTitleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_dlg_sso_config_cancel;
      ImageButton btnDlgSsoConfigCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDlgSsoConfigCancel == null) {
        break missingId;
      }

      // dlgSsoConfigTitle is taken from the root itself instead of searched for, so this step
      // cannot reach the missing-view exception; a root that is not a ConstraintLayout fails here
      // with ClassCastException.
      ConstraintLayout dlgSsoConfigTitle = (ConstraintLayout) rootView;

      id = R.id.txt_dlg_sso_config_title;
      TextView txtDlgSsoConfigTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDlgSsoConfigTitle == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument, so both fields end up pointing
      // at it.
      return new DialogSsoConfigTitleBinding((ConstraintLayout) rootView, btnDlgSsoConfigCancel,
          dlgSsoConfigTitle, txtDlgSsoConfigTitle);
    }
    // Only the cancel button or the title text can be named here, e.g.
    // "com.sydadex.fastfield:id/txt_dlg_sso_config_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

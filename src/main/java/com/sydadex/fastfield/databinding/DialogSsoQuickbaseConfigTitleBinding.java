/*
 * Binds the dialog_sso_quickbase_config_title layout, a ConstraintLayout root with one cancel
 * ImageButton. inflate passes the new tree to bind. bind finds the button, reuses the root as
 * dlgSsoConfigTitle, and throws naming the button's id if it is absent.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogSsoQuickbaseConfigTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDlgSsoQuickbaseConfigCancel;

  /**
   * Refers to the root view itself, so this field and getRoot return the same object.
   */
  @NonNull
  public final ConstraintLayout dlgSsoConfigTitle;

  private DialogSsoQuickbaseConfigTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDlgSsoQuickbaseConfigCancel,
      @NonNull ConstraintLayout dlgSsoConfigTitle) {
    this.rootView = rootView;
    this.btnDlgSsoQuickbaseConfigCancel = btnDlgSsoQuickbaseConfigCancel;
    this.dlgSsoConfigTitle = dlgSsoConfigTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSsoQuickbaseConfigTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSsoQuickbaseConfigTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return this root, not parent, so bind receives the
    // ConstraintLayout; attachToParent true then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_sso_quickbase_config_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSsoQuickbaseConfigTitleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_dlg_sso_quickbase_config_cancel;
      ImageButton btnDlgSsoQuickbaseConfigCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDlgSsoQuickbaseConfigCancel == null) {
        break missingId;
      }

      // Taken from the root instead of searched for, so it never triggers the missing-view path;
      // the cast throws ClassCastException for a root of another type.
      ConstraintLayout dlgSsoConfigTitle = (ConstraintLayout) rootView;

      // The single lookup succeeded, so both arguments are non-null, and the root is passed twice,
      // once as rootView and once as dlgSsoConfigTitle.
      return new DialogSsoQuickbaseConfigTitleBinding((ConstraintLayout) rootView,
          btnDlgSsoQuickbaseConfigCancel, dlgSsoConfigTitle);
    }
    // id can only be btn_dlg_sso_quickbase_config_cancel here, giving
    // "com.sydadex.fastfield:id/btn_dlg_sso_quickbase_config_cancel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

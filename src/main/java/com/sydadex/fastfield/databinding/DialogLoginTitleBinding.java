/*
 * Wraps the dialog_login_title layout, whose ConstraintLayout root holds a cancel ImageButton and
 * a title TextView. bind finds the two children, throws with the name of the first one missing,
 * and then builds the binding. inflate creates the tree and feeds it to bind.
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

public final class DialogLoginTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDlgLoginCancel;

  /**
   * The same object that rootView and getRoot() return: the root itself, not a child.
   */
  @NonNull
  public final ConstraintLayout dlgLoginTitle;

  @NonNull
  public final TextView txtDlgLoginTitle;

  private DialogLoginTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDlgLoginCancel, @NonNull ConstraintLayout dlgLoginTitle,
      @NonNull TextView txtDlgLoginTitle) {
    this.rootView = rootView;
    this.btnDlgLoginCancel = btnDlgLoginCancel;
    this.dlgLoginTitle = dlgLoginTitle;
    this.txtDlgLoginTitle = txtDlgLoginTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_login_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginTitleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_dlg_login_cancel;
      ImageButton btnDlgLoginCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDlgLoginCancel == null) {
        break missingId;
      }

      // Taken straight from the root rather than looked up, because findChildViewById searches
      // only below rootView and would not match it. This step cannot fail, so id is left unchanged
      // and only the two children can ever be reported missing.
      ConstraintLayout dlgLoginTitle = (ConstraintLayout) rootView;

      id = R.id.txt_dlg_login_title;
      TextView txtDlgLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDlgLoginTitle == null) {
        break missingId;
      }

      // rootView is cast twice, once for the root field and once for dlgLoginTitle above, so both
      // refer to one ConstraintLayout. A root of another type throws ClassCastException at the
      // earlier cast.
      return new DialogLoginTitleBinding((ConstraintLayout) rootView, btnDlgLoginCancel,
          dlgLoginTitle, txtDlgLoginTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

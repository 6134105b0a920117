/*
 * Wraps the dialog_login layout, a ScrollView root holding username and password inputs, two
 * switches and two buttons. The TextInputLayout views and the TextInputEditText views are held as
 * separate fields, each found by its own id. inflate produces the tree and calls bind, which looks
 * up all eight views and throws on the first one missing. A returned binding therefore has every
 * field set.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class DialogLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * btnLogin is typed MaterialButton while btnResetPassword is a plain Button. bind's lookup is
   * generic and unchecked, so each field's type must match the actual widget class in the layout,
   * or the assignment of the found view throws ClassCastException.
   */
  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final Button btnResetPassword;

  @NonNull
  public final TextInputEditText editTextLoginPassword;

  @NonNull
  public final TextInputEditText editTextLoginUsername;

  @NonNull
  public final SwitchCompat switchRememberLogin;

  @NonNull
  public final SwitchCompat switchWorkOffline;

  @NonNull
  public final TextInputLayout txtLoginPassword;

  @NonNull
  public final TextInputLayout txtLoginUsername;

  private DialogLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull Button btnResetPassword, @NonNull TextInputEditText editTextLoginPassword,
      @NonNull TextInputEditText editTextLoginUsername, @NonNull SwitchCompat switchRememberLogin,
      @NonNull SwitchCompat switchWorkOffline, @NonNull TextInputLayout txtLoginPassword,
      @NonNull TextInputLayout txtLoginUsername) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnResetPassword = btnResetPassword;
    this.editTextLoginPassword = editTextLoginPassword;
    this.editTextLoginUsername = editTextLoginUsername;
    this.switchRememberLogin = switchRememberLogin;
    this.switchWorkOffline = switchWorkOffline;
    this.txtLoginPassword = txtLoginPassword;
    this.txtLoginUsername = txtLoginUsername;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed for layout parameters only; attachment happens separately, so the result
    // wraps this layout's ScrollView rather than the parent.
    View root = inflater.inflate(R.layout.dialog_login, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, from btnLogin to txtLoginUsername. id is overwritten before each
    // one, so if several views are missing the message names the earliest, for example
    // btnResetPassword when it and txtLoginUsername are both absent.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnResetPassword;
      Button btnResetPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPassword == null) {
        break missingId;
      }

      // findChildViewById searches each child's whole subtree, so a view is found however deeply
      // it is nested below the root.
      id = R.id.editTextLoginPassword;
      TextInputEditText editTextLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextLoginPassword == null) {
        break missingId;
      }

      id = R.id.editTextLoginUsername;
      TextInputEditText editTextLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (editTextLoginUsername == null) {
        break missingId;
      }

      id = R.id.switchRememberLogin;
      SwitchCompat switchRememberLogin = ViewBindings.findChildViewById(rootView, id);
      if (switchRememberLogin == null) {
        break missingId;
      }

      id = R.id.switchWorkOffline;
      SwitchCompat switchWorkOffline = ViewBindings.findChildViewById(rootView, id);
      if (switchWorkOffline == null) {
        break missingId;
      }

      id = R.id.txtLoginPassword;
      TextInputLayout txtLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginPassword == null) {
        break missingId;
      }

      id = R.id.txtLoginUsername;
      TextInputLayout txtLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginUsername == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type throws ClassCastException before a
      // binding is returned.
      return new DialogLoginBinding((ScrollView) rootView, btnLogin, btnResetPassword,
          editTextLoginPassword, editTextLoginUsername, switchRememberLogin, switchWorkOffline,
          txtLoginPassword, txtLoginUsername);
    }
    // getResourceName gives the full name, package:id/entry, for the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

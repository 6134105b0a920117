/*
 * Wraps the dialog_kiosk_login layout, a LinearLayout root with one EditText for the kiosk
 * password. inflate builds the tree and hands it to bind, which finds that field and throws if it
 * is absent, so a built instance always holds both views.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogKioskLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText kioskPassword;

  /**
   * Private, so instances come only from bind, which has already checked both arguments.
   */
  private DialogKioskLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText kioskPassword) {
    this.rootView = rootView;
    this.kioskPassword = kioskPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogKioskLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogKioskLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters; attaching is done separately below
    // so that bind gets the LinearLayout rather than the parent.
    View root = inflater.inflate(R.layout.dialog_kiosk_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogKioskLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.kioskPassword;
      EditText kioskPassword = ViewBindings.findChildViewById(rootView, id);
      if (kioskPassword == null) {
        break missingId;
      }

      return new DialogKioskLoginBinding((LinearLayout) rootView, kioskPassword);
    }
    // Reached only through the break, with id still set to kioskPassword's id, so the message
    // names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Inflates or wraps the dialog_settings_password layout and holds typed references to its
 * LinearLayout root and its one EditText. Both inflate overloads end in bind, which looks up the
 * EditText under the root and then either builds the binding or throws naming the missing id, so a
 * binding never exists with a null field.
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

public final class DialogSettingsPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText settingsPassword;

  private DialogSettingsPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull EditText settingsPassword) {
    this.rootView = rootView;
    this.settingsPassword = settingsPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, so it returns the inflated root rather than parent, while
    // parent still supplies the root's layout params; attachToParent true then needs a non-null
    // parent for addView.
    View root = inflater.inflate(R.layout.dialog_settings_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.settings_password;
      EditText settingsPassword = ViewBindings.findChildViewById(rootView, id);
      if (settingsPassword == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a LinearLayout.
      return new DialogSettingsPasswordBinding((LinearLayout) rootView, settingsPassword);
    }
    // id still holds the lookup that failed, so the message reads like "Missing required view with
    // ID: com.sydadex.fastfield:id/settings_password".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

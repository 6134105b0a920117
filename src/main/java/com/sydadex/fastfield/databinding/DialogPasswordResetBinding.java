/*
 * Wraps the dialog_password_reset layout, a ScrollView root with a username field, a message text,
 * an error text, an error layout, and yes and no buttons. inflate builds the tree and calls bind.
 * bind looks up all six children and throws a NullPointerException naming the first one missing,
 * and only then builds the binding, so every field is set.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogPasswordResetBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * noReset and yesReset are plain Button views; the binding holds them and attaches no listeners.
   */
  @NonNull
  public final Button noReset;

  @NonNull
  public final TextView passwordResetError;

  /**
   * Held apart from passwordResetError, with each found by its own id.
   */
  @NonNull
  public final LinearLayout passwordResetErrorLayout;

  @NonNull
  public final TextView resetMessage;

  @NonNull
  public final EditText usernameReset;

  @NonNull
  public final Button yesReset;

  private DialogPasswordResetBinding(@NonNull ScrollView rootView, @NonNull Button noReset,
      @NonNull TextView passwordResetError, @NonNull LinearLayout passwordResetErrorLayout,
      @NonNull TextView resetMessage, @NonNull EditText usernameReset, @NonNull Button yesReset) {
    this.rootView = rootView;
    this.noReset = noReset;
    this.passwordResetError = passwordResetError;
    this.passwordResetErrorLayout = passwordResetErrorLayout;
    this.resetMessage = resetMessage;
    this.usernameReset = usernameReset;
    this.yesReset = yesReset;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordResetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done apart from inflation so that bind receives the ScrollView, not the parent.
    View root = inflater.inflate(R.layout.dialog_password_reset, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordResetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order no_reset, password_reset_error, password_reset_error_layout,
    // reset_message, username_reset, yes_reset. id is reassigned before each one, so if
    // username_reset and yes_reset are both missing, the message names username_reset.
    missingId: {
      id = R.id.no_reset;
      Button noReset = ViewBindings.findChildViewById(rootView, id);
      if (noReset == null) {
        break missingId;
      }

      id = R.id.password_reset_error;
      TextView passwordResetError = ViewBindings.findChildViewById(rootView, id);
      if (passwordResetError == null) {
        break missingId;
      }

      id = R.id.password_reset_error_layout;
      LinearLayout passwordResetErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordResetErrorLayout == null) {
        break missingId;
      }

      id = R.id.reset_message;
      TextView resetMessage = ViewBindings.findChildViewById(rootView, id);
      if (resetMessage == null) {
        break missingId;
      }

      id = R.id.username_reset;
      EditText usernameReset = ViewBindings.findChildViewById(rootView, id);
      if (usernameReset == null) {
        break missingId;
      }

      id = R.id.yes_reset;
      Button yesReset = ViewBindings.findChildViewById(rootView, id);
      if (yesReset == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a ScrollView.
      return new DialogPasswordResetBinding((ScrollView) rootView, noReset, passwordResetError,
          passwordResetErrorLayout, resetMessage, usernameReset, yesReset);
    }
    // getResourceName turns the int id into the package:id/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

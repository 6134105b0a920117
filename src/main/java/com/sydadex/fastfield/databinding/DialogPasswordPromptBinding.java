/*
 * Binds the password prompt dialog layout, a ScrollView root holding an input layout, its edit
 * text and an error text, so dialog code can read the input and show errors through fields.
 * inflate creates the tree from dialog_password_prompt, and bind resolves each view by id. bind
 * returns a binding only when all three views are present, and otherwise throws with the resource
 * name of the first missing one.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class DialogPasswordPromptBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView passwordPromptError;

  @NonNull
  public final TextInputEditText passwordPromptInput;

  @NonNull
  public final TextInputLayout passwordPromptLayout;

  /**
   * Reached only through bind, so every field is non-null once a binding exists.
   */
  private DialogPasswordPromptBinding(@NonNull ScrollView rootView,
      @NonNull TextView passwordPromptError, @NonNull TextInputEditText passwordPromptInput,
      @NonNull TextInputLayout passwordPromptLayout) {
    this.rootView = rootView;
    this.passwordPromptError = passwordPromptError;
    this.passwordPromptInput = passwordPromptInput;
    this.passwordPromptLayout = passwordPromptLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPasswordPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPasswordPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added explicitly, so bind always receives the
    // ScrollView itself; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_password_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPasswordPromptBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Checked in the order error, input, layout; if both input and layout are absent, only
    // password_prompt_input is named.
    missingId: {
      id = R.id.password_prompt_error;
      TextView passwordPromptError = ViewBindings.findChildViewById(rootView, id);
      if (passwordPromptError == null) {
        break missingId;
      }

      id = R.id.password_prompt_input;
      TextInputEditText passwordPromptInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordPromptInput == null) {
        break missingId;
      }

      id = R.id.password_prompt_layout;
      TextInputLayout passwordPromptLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordPromptLayout == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails this cast with a ClassCastException.
      return new DialogPasswordPromptBinding((ScrollView) rootView, passwordPromptError,
          passwordPromptInput, passwordPromptLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

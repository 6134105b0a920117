/*
 * Binds the dialog_sso_configure layout: a ConstraintLayout holding a continue button, a
 * TextInputLayout and TextInputEditText for the code, a description text and two guidelines. Both
 * inflate overloads funnel into bind. bind checks six ids in a fixed order and then either builds
 * the binding or throws naming the first id that was not found.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.R;

public final class DialogSsoConfigureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSsoConfigContinue;

  @NonNull
  public final TextInputEditText editTxtSsoConfigCode;

  /**
   * Guidelines only shape the layout, but bind still treats them as required, so removing one from
   * the layout makes binding fail.
   */
  @NonNull
  public final Guideline guidelineSsoConfigL;

  @NonNull
  public final Guideline guidelineSsoConfigR;

  /**
   * Holds the TextInputLayout, while editTxtSsoConfigCode holds the TextInputEditText; the two are
   * separate objects found by separate ids.
   */
  @NonNull
  public final TextInputLayout txtSsoConfigCode;

  @NonNull
  public final TextView txtSsoEntryDescription;

  private DialogSsoConfigureBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSsoConfigContinue, @NonNull TextInputEditText editTxtSsoConfigCode,
      @NonNull Guideline guidelineSsoConfigL, @NonNull Guideline guidelineSsoConfigR,
      @NonNull TextInputLayout txtSsoConfigCode, @NonNull TextView txtSsoEntryDescription) {
    this.rootView = rootView;
    this.btnSsoConfigContinue = btnSsoConfigContinue;
    this.editTxtSsoConfigCode = editTxtSsoConfigCode;
    this.guidelineSsoConfigL = guidelineSsoConfigL;
    this.guidelineSsoConfigR = guidelineSsoConfigR;
    this.txtSsoConfigCode = txtSsoConfigCode;
    this.txtSsoEntryDescription = txtSsoEntryDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSsoConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSsoConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false returns the layout root itself for bind, while still
    // giving it parent's layout params.
    View root = inflater.inflate(R.layout.dialog_sso_configure, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSsoConfigureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btn_sso_config_continue;
      MaterialButton btnSsoConfigContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnSsoConfigContinue == null) {
        break missingId;
      }

      // Resource ids here mix styles, such as editTxtSsoConfigCode beside btn_sso_config_continue;
      // field names are camel-case forms, so search the layout by the R.id name, not the field
      // name.
      id = R.id.editTxtSsoConfigCode;
      TextInputEditText editTxtSsoConfigCode = ViewBindings.findChildViewById(rootView, id);
      if (editTxtSsoConfigCode == null) {
        break missingId;
      }

      id = R.id.guideline_sso_config_l;
      // The Guideline type comes from the assignment like the others; a view with this id of
      // another class fails with ClassCastException, not the missing-view message.
      Guideline guidelineSsoConfigL = ViewBindings.findChildViewById(rootView, id);
      if (guidelineSsoConfigL == null) {
        break missingId;
      }

      id = R.id.guideline_sso_config_r;
      Guideline guidelineSsoConfigR = ViewBindings.findChildViewById(rootView, id);
      if (guidelineSsoConfigR == null) {
        break missingId;
      }

      id = R.id.txtSsoConfigCode;
      TextInputLayout txtSsoConfigCode = ViewBindings.findChildViewById(rootView, id);
      if (txtSsoConfigCode == null) {
        break missingId;
      }

      id = R.id.txt_sso_entry_description;
      TextView txtSsoEntryDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtSsoEntryDescription == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null; the root cast throws
      // ClassCastException if bind is given a root of another type.
      return new DialogSsoConfigureBinding((ConstraintLayout) rootView, btnSsoConfigContinue,
          editTxtSsoConfigCode, guidelineSsoConfigL, guidelineSsoConfigR, txtSsoConfigCode,
          txtSsoEntryDescription);
    }
    // Names the first view missing in lookup order, e.g.
    // "com.sydadex.fastfield:id/guideline_sso_config_l".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

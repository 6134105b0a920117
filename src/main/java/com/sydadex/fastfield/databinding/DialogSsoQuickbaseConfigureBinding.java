/*
 * Binds the views of the dialog_sso_quickbase_configure layout to typed final fields, so callers
 * reach them without repeated lookups. Either inflate overload builds the view tree and hands its
 * root to bind. bind finds eight required views by ID, stops at the first one absent with a
 * NullPointerException naming it, and otherwise passes them all to the private constructor. The
 * instance keeps the root ConstraintLayout and exposes it through getRoot; every field is set once
 * and there is no other state.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

public final class DialogSsoQuickbaseConfigureBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and returned by getRoot with its ConstraintLayout type
   * rather than plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSsoQuickbaseConfigContinue;

  @NonNull
  public final Button btnSsoQuickbaseLearn;

  /**
   * Despite the similar names, this is the TextInputEditText while txtSsoQuickbaseEmail is a
   * TextInputLayout, so pick the field by its type.
   */
  @NonNull
  public final TextInputEditText editTxtSsoQuickbaseEmail;

  /**
   * The two guidelines only position other views, yet bind still requires both; removing either
   * from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guidelineSsoQbConfigL;

  @NonNull
  public final Guideline guidelineSsoQbConfigR;

  @NonNull
  public final ImageView imgDlgSsoQuickbaseConfigTitle;

  @NonNull
  public final TextInputLayout txtSsoQuickbaseEmail;

  @NonNull
  public final TextView txtSsoQuickbaseEntryDescription;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument reaches it as null.
   */
  private DialogSsoQuickbaseConfigureBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSsoQuickbaseConfigContinue, @NonNull Button btnSsoQuickbaseLearn,
      @NonNull TextInputEditText editTxtSsoQuickbaseEmail, @NonNull Guideline guidelineSsoQbConfigL,
      @NonNull Guideline guidelineSsoQbConfigR, @NonNull ImageView imgDlgSsoQuickbaseConfigTitle,
      @NonNull TextInputLayout txtSsoQuickbaseEmail,
      @NonNull TextView txtSsoQuickbaseEntryDescription) {
    this.rootView = rootView;
    this.btnSsoQuickbaseConfigContinue = btnSsoQuickbaseConfigContinue;
    this.btnSsoQuickbaseLearn = btnSsoQuickbaseLearn;
    this.editTxtSsoQuickbaseEmail = editTxtSsoQuickbaseEmail;
    this.guidelineSsoQbConfigL = guidelineSsoQbConfigL;
    this.guidelineSsoQbConfigR = guidelineSsoQbConfigR;
    this.imgDlgSsoQuickbaseConfigTitle = imgDlgSsoQuickbaseConfigTitle;
    this.txtSsoQuickbaseEmail = txtSsoQuickbaseEmail;
    this.txtSsoQuickbaseEntryDescription = txtSsoQuickbaseEntryDescription;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSsoQuickbaseConfigureBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout params from, and
    // the result is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSsoQuickbaseConfigureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false lets parent supply layout params without adding the view, so the
    // call returns the inflated root itself and bind gets that root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_sso_quickbase_configure, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView, so a true
    // flag needs a real parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSsoQuickbaseConfigureBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_sso_quickbase_config_continue;
      // findChildViewById returns whatever type the assignment asks for, so a view with this ID
      // but another class fails here with ClassCastException instead of yielding null.
      MaterialButton btnSsoQuickbaseConfigContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnSsoQuickbaseConfigContinue == null) {
        break missingId;
      }

      id = R.id.btn_sso_quickbase_learn;
      Button btnSsoQuickbaseLearn = ViewBindings.findChildViewById(rootView, id);
      if (btnSsoQuickbaseLearn == null) {
        break missingId;
      }

      id = R.id.editTxtSsoQuickbaseEmail;
      TextInputEditText editTxtSsoQuickbaseEmail = ViewBindings.findChildViewById(rootView, id);
      if (editTxtSsoQuickbaseEmail == null) {
        break missingId;
      }

      id = R.id.guideline_sso_qb_config_l;
      Guideline guidelineSsoQbConfigL = ViewBindings.findChildViewById(rootView, id);
      if (guidelineSsoQbConfigL == null) {
        break missingId;
      }

      id = R.id.guideline_sso_qb_config_r;
      Guideline guidelineSsoQbConfigR = ViewBindings.findChildViewById(rootView, id);
      if (guidelineSsoQbConfigR == null) {
        break missingId;
      }

      id = R.id.img_dlg_sso_quickbase_config_title;
      ImageView imgDlgSsoQuickbaseConfigTitle = ViewBindings.findChildViewById(rootView, id);
      if (imgDlgSsoQuickbaseConfigTitle == null) {
        break missingId;
      }

      id = R.id.txtSsoQuickbaseEmail;
      TextInputLayout txtSsoQuickbaseEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtSsoQuickbaseEmail == null) {
        break missingId;
      }

      id = R.id.txt_sso_quickbase_entry_description;
      TextView txtSsoQuickbaseEntryDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtSsoQuickbaseEntryDescription == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new DialogSsoQuickbaseConfigureBinding((ConstraintLayout) rootView,
          btnSsoQuickbaseConfigContinue, btnSsoQuickbaseLearn, editTxtSsoQuickbaseEmail,
          guidelineSsoQbConfigL, guidelineSsoQbConfigR, imgDlgSsoQuickbaseConfigTitle,
          txtSsoQuickbaseEmail, txtSsoQuickbaseEntryDescription);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name, so a missing learn button gives a message ending in
    // id/btn_sso_quickbase_learn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

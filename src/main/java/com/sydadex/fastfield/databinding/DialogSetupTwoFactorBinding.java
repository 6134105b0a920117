/*
 * Binds the dialog_setup_two_factor layout, a ScrollView holding checkboxes, buttons, text fields,
 * an image and a country picker, to 31 typed fields. Either inflate overload creates the view tree
 * and passes it to bind. bind looks up each child id in turn and then either fills every field
 * through the private constructor or stops at the first missing id and throws. Callers then read
 * the public final fields directly; nothing in the class changes after construction.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.hbb20.CountryCodePicker;
import com.sydadex.fastfield.R;

public final class DialogSetupTwoFactorBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot, whose ScrollView return type narrows the View that
   * ViewBinding declares.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox backupCodeSetup;

  @NonNull
  public final TextView backupCodes;

  @NonNull
  public final LinearLayout backupCodesLayout;

  @NonNull
  public final TextView backupCodesTxt;

  @NonNull
  public final TextView backupTextError;

  /**
   * The class sets no listeners, text or visibility on these views; it only keeps the references
   * bind found.
   */
  @NonNull
  public final EditText editTextCarrierNumber;

  @NonNull
  public final Button generateBackupCodes;

  @NonNull
  public final EditText googleAuthCode;

  @NonNull
  public final LinearLayout googleAuthCodeLayout;

  @NonNull
  public final TextView googleAuthInvalid;

  @NonNull
  public final LinearLayout googleAuthLayout;

  @NonNull
  public final CheckBox googleAuthSetup;

  @NonNull
  public final TextView googleAuthStep1;

  @NonNull
  public final TextView googleAuthStep2;

  @NonNull
  public final TextView googleAuthStep3;

  @NonNull
  public final TextView googleAuthValid;

  @NonNull
  public final Button googleAuthValidate;

  @NonNull
  public final TextView googleCode;

  @NonNull
  public final ImageView googleQrCode;

  /**
   * The country picker is found the same way as the platform widgets; bind only needs it to be a
   * View with the sms_text_ccp id.
   */
  @NonNull
  public final CountryCodePicker smsTextCcp;

  @NonNull
  public final EditText smsTextCode;

  @NonNull
  public final TextView smsTextError;

  @NonNull
  public final LinearLayout smsTextLayout;

  @NonNull
  public final CheckBox smsTextSetup;

  @NonNull
  public final Button smsTextSubmit;

  @NonNull
  public final TextView smsTextValid;

  @NonNull
  public final Button smsTextValidate;

  @NonNull
  public final TextView smsTitle;

  @NonNull
  public final Button twoFactorAuthCancel;

  @NonNull
  public final Button twoFactorAuthLogin;

  @NonNull
  public final TextView txtSetupTwoFactor;

  /**
   * Private, so instances only come from bind after every lookup has succeeded; the arguments
   * follow the same alphabetical order as the fields.
   */
  private DialogSetupTwoFactorBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox backupCodeSetup, @NonNull TextView backupCodes,
      @NonNull LinearLayout backupCodesLayout, @NonNull TextView backupCodesTxt,
      @NonNull TextView backupTextError, @NonNull EditText editTextCarrierNumber,
      @NonNull Button generateBackupCodes, @NonNull EditText googleAuthCode,
      @NonNull LinearLayout googleAuthCodeLayout, @NonNull TextView googleAuthInvalid,
      @NonNull LinearLayout googleAuthLayout, @NonNull CheckBox googleAuthSetup,
      @NonNull TextView googleAuthStep1, @NonNull TextView googleAuthStep2,
      @NonNull TextView googleAuthStep3, @NonNull TextView googleAuthValid,
      @NonNull Button googleAuthValidate, @NonNull TextView googleCode,
      @NonNull ImageView googleQrCode, @NonNull CountryCodePicker smsTextCcp,
      @NonNull EditText smsTextCode, @NonNull TextView smsTextError,
      @NonNull LinearLayout smsTextLayout, @NonNull CheckBox smsTextSetup,
      @NonNull Button smsTextSubmit, @NonNull TextView smsTextValid,
      @NonNull Button smsTextValidate, @NonNull TextView smsTitle,
      @NonNull Button twoFactorAuthCancel, @NonNull Button twoFactorAuthLogin,
      @NonNull TextView txtSetupTwoFactor) {
    // Plain assignments with no checks; the non-null guarantee comes entirely from bind.
    this.rootView = rootView;
    this.backupCodeSetup = backupCodeSetup;
    this.backupCodes = backupCodes;
    this.backupCodesLayout = backupCodesLayout;
    this.backupCodesTxt = backupCodesTxt;
    this.backupTextError = backupTextError;
    this.editTextCarrierNumber = editTextCarrierNumber;
    this.generateBackupCodes = generateBackupCodes;
    this.googleAuthCode = googleAuthCode;
    this.googleAuthCodeLayout = googleAuthCodeLayout;
    this.googleAuthInvalid = googleAuthInvalid;
    this.googleAuthLayout = googleAuthLayout;
    this.googleAuthSetup = googleAuthSetup;
    this.googleAuthStep1 = googleAuthStep1;
    this.googleAuthStep2 = googleAuthStep2;
    this.googleAuthStep3 = googleAuthStep3;
    this.googleAuthValid = googleAuthValid;
    this.googleAuthValidate = googleAuthValidate;
    this.googleCode = googleCode;
    this.googleQrCode = googleQrCode;
    this.smsTextCcp = smsTextCcp;
    this.smsTextCode = smsTextCode;
    this.smsTextError = smsTextError;
    this.smsTextLayout = smsTextLayout;
    this.smsTextSetup = smsTextSetup;
    this.smsTextSubmit = smsTextSubmit;
    this.smsTextValid = smsTextValid;
    this.smsTextValidate = smsTextValidate;
    this.smsTitle = smsTitle;
    this.twoFactorAuthCancel = twoFactorAuthCancel;
    this.twoFactorAuthLogin = twoFactorAuthLogin;
    this.txtSetupTwoFactor = txtSetupTwoFactor;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the very ScrollView that bind received, so changes made through it show in the
    // dialog.
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent, so the root gets no parent-derived layout params and
   * is left detached.
   */
  @NonNull
  public static DialogSetupTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSetupTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the ScrollView itself instead of parent, which bind needs;
    // parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.dialog_setup_two_factor, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so that case requires a non-null parent.
      parent.addView(root);
    }
    // bind runs after any addView, so a missing-view failure leaves the new root already attached
    // to parent.
    return bind(root);
  }

  /**
   * Works on any root inflated elsewhere; it does no inflating, and calling it twice on one tree
   * gives two bindings that share the same view objects.
   */
  @NonNull
  public static DialogSetupTwoFactorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in alphabetical field order and stop at the first miss; with several views
    // absent only the earliest is reported, e.g. if both backup_codes and sms_title are missing
    // the message names backup_codes.
    missingId: {
      id = R.id.backup_code_setup;
      // findChildViewById takes its return type from the assignment, so a view with this id but of
      // another class fails with ClassCastException here instead of reaching the missing-view
      // message.
      CheckBox backupCodeSetup = ViewBindings.findChildViewById(rootView, id);
      if (backupCodeSetup == null) {
        break missingId;
      }

      // Each step assigns id before its lookup; keeping that order is what lets the exception name
      // the view that was actually not found.
      id = R.id.backup_codes;
      TextView backupCodes = ViewBindings.findChildViewById(rootView, id);
      if (backupCodes == null) {
        break missingId;
      }

      id = R.id.backup_codes_layout;
      LinearLayout backupCodesLayout = ViewBindings.findChildViewById(rootView, id);
      if (backupCodesLayout == null) {
        break missingId;
      }

      id = R.id.backup_codes_txt;
      TextView backupCodesTxt = ViewBindings.findChildViewById(rootView, id);
      if (backupCodesTxt == null) {
        break missingId;
      }

      id = R.id.backup_text_error;
      TextView backupTextError = ViewBindings.findChildViewById(rootView, id);
      if (backupTextError == null) {
        break missingId;
      }

      id = R.id.editText_carrierNumber;
      EditText editTextCarrierNumber = ViewBindings.findChildViewById(rootView, id);
      if (editTextCarrierNumber == null) {
        break missingId;
      }

      id = R.id.generate_backup_codes;
      Button generateBackupCodes = ViewBindings.findChildViewById(rootView, id);
      if (generateBackupCodes == null) {
        break missingId;
      }

      id = R.id.google_auth_code;
      EditText googleAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthCode == null) {
        break missingId;
      }

      id = R.id.google_auth_code_layout;
      LinearLayout googleAuthCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthCodeLayout == null) {
        break missingId;
      }

      id = R.id.google_auth_invalid;
      TextView googleAuthInvalid = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthInvalid == null) {
        break missingId;
      }

      // Every id is searched from rootView rather than from an enclosing layout such as
      // google_auth_layout, so a view only has to lie somewhere below the root.
      id = R.id.google_auth_layout;
      LinearLayout googleAuthLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthLayout == null) {
        break missingId;
      }

      id = R.id.google_auth_setup;
      CheckBox googleAuthSetup = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthSetup == null) {
        break missingId;
      }

      id = R.id.google_auth_step1;
      TextView googleAuthStep1 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep1 == null) {
        break missingId;
      }

      id = R.id.google_auth_step2;
      TextView googleAuthStep2 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep2 == null) {
        break missingId;
      }

      id = R.id.google_auth_step3;
      TextView googleAuthStep3 = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthStep3 == null) {
        break missingId;
      }

      id = R.id.google_auth_valid;
      TextView googleAuthValid = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthValid == null) {
        break missingId;
      }

      id = R.id.google_auth_validate;
      Button googleAuthValidate = ViewBindings.findChildViewById(rootView, id);
      if (googleAuthValidate == null) {
        break missingId;
      }

      id = R.id.google_code;
      TextView googleCode = ViewBindings.findChildViewById(rootView, id);
      if (googleCode == null) {
        break missingId;
      }

      id = R.id.google_qr_code;
      ImageView googleQrCode = ViewBindings.findChildViewById(rootView, id);
      if (googleQrCode == null) {
        break missingId;
      }

      id = R.id.sms_text_ccp;
      CountryCodePicker smsTextCcp = ViewBindings.findChildViewById(rootView, id);
      if (smsTextCcp == null) {
        break missingId;
      }

      id = R.id.sms_text_code;
      EditText smsTextCode = ViewBindings.findChildViewById(rootView, id);
      if (smsTextCode == null) {
        break missingId;
      }

      id = R.id.sms_text_error;
      TextView smsTextError = ViewBindings.findChildViewById(rootView, id);
      if (smsTextError == null) {
        break missingId;
      }

      id = R.id.sms_text_layout;
      LinearLayout smsTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (smsTextLayout == null) {
        break missingId;
      }

      id = R.id.sms_text_setup;
      CheckBox smsTextSetup = ViewBindings.findChildViewById(rootView, id);
      if (smsTextSetup == null) {
        break missingId;
      }

      id = R.id.sms_text_submit;
      Button smsTextSubmit = ViewBindings.findChildViewById(rootView, id);
      if (smsTextSubmit == null) {
        break missingId;
      }

      id = R.id.sms_text_valid;
      TextView smsTextValid = ViewBindings.findChildViewById(rootView, id);
      if (smsTextValid == null) {
        break missingId;
      }

      id = R.id.sms_text_validate;
      Button smsTextValidate = ViewBindings.findChildViewById(rootView, id);
      if (smsTextValidate == null) {
        break missingId;
      }

      id = R.id.sms_title;
      TextView smsTitle = ViewBindings.findChildViewById(rootView, id);
      if (smsTitle == null) {
        break missingId;
      }

      // The cancel and login buttons are required like every other view; the layout cannot drop
      // them without bind failing.
      id = R.id.two_factor_auth_cancel;
      Button twoFactorAuthCancel = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorAuthCancel == null) {
        break missingId;
      }

      id = R.id.two_factor_auth_login;
      Button twoFactorAuthLogin = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorAuthLogin == null) {
        break missingId;
      }

      // Last lookup; if only txt_setup_two_factor is absent, all thirty earlier views were found
      // but still no binding is returned.
      id = R.id.txt_setup_two_factor;
      TextView txtSetupTwoFactor = ViewBindings.findChildViewById(rootView, id);
      if (txtSetupTwoFactor == null) {
        break missingId;
      }

      // All 31 lookups succeeded, so every argument is non-null; the cast throws
      // ClassCastException if the root passed to bind is not a ScrollView.
      return new DialogSetupTwoFactorBinding((ScrollView) rootView, backupCodeSetup, backupCodes,
          backupCodesLayout, backupCodesTxt, backupTextError, editTextCarrierNumber,
          generateBackupCodes, googleAuthCode, googleAuthCodeLayout, googleAuthInvalid,
          googleAuthLayout, googleAuthSetup, googleAuthStep1, googleAuthStep2, googleAuthStep3,
          googleAuthValid, googleAuthValidate, googleCode, googleQrCode, smsTextCcp, smsTextCode,
          smsTextError, smsTextLayout, smsTextSetup, smsTextSubmit, smsTextValid, smsTextValidate,
          smsTitle, twoFactorAuthCancel, twoFactorAuthLogin, txtSetupTwoFactor);
    }
    // The name comes from the last id assigned, e.g. "com.sydadex.fastfield:id/sms_text_ccp".
    // The exception is a NullPointerException even though no null was dereferenced.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the twelve required views of the dialog_two_factor layout, whose top view is a ScrollView,
 * to typed final fields. Either inflate overload creates the tree and passes its root to bind.
 * bind resolves the IDs in alphabetical order, throws NullPointerException naming the first one
 * absent, and calls the private constructor only when all are found. The three RadioButtons and
 * the RadioGroup are separate fields, so a caller can query the group or address a single option
 * directly.
 */
package com.sydadex.fastfield.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydadex.fastfield.R;

public final class DialogTwoFactorBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView; bind casts the root to this type, so the layout's top
   * view must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton backupCode;

  @NonNull
  public final Button btnRequestNewCode;

  @NonNull
  public final Button btnSubmitAuthCode;

  @NonNull
  public final Button btnTwoFactorCancel;

  @NonNull
  public final RadioButton googleAuth;

  @NonNull
  public final TextView remainingTime;

  @NonNull
  public final RadioButton smsText;

  @NonNull
  public final EditText twoFactorCode;

  @NonNull
  public final LinearLayout twoFactorErrorLayout;

  @NonNull
  public final RadioGroup twoFactorType;

  @NonNull
  public final TextView txtTwoFactorError;

  @NonNull
  public final TextView txtTwoFactorTitle;

  /**
   * Arguments follow the order of the lookups in bind, and each is a view already found, so none
   * is null.
   */
  private DialogTwoFactorBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton backupCode, @NonNull Button btnRequestNewCode,
      @NonNull Button btnSubmitAuthCode, @NonNull Button btnTwoFactorCancel,
      @NonNull RadioButton googleAuth, @NonNull TextView remainingTime,
      @NonNull RadioButton smsText, @NonNull EditText twoFactorCode,
      @NonNull LinearLayout twoFactorErrorLayout, @NonNull RadioGroup twoFactorType,
      @NonNull TextView txtTwoFactorError, @NonNull TextView txtTwoFactorTitle) {
    this.rootView = rootView;
    this.backupCode = backupCode;
    this.btnRequestNewCode = btnRequestNewCode;
    this.btnSubmitAuthCode = btnSubmitAuthCode;
    this.btnTwoFactorCancel = btnTwoFactorCancel;
    this.googleAuth = googleAuth;
    this.remainingTime = remainingTime;
    this.smsText = smsText;
    this.twoFactorCode = twoFactorCode;
    this.twoFactorErrorLayout = twoFactorErrorLayout;
    this.twoFactorType = twoFactorType;
    this.txtTwoFactorError = txtTwoFactorError;
    this.txtTwoFactorTitle = txtTwoFactorTitle;
  }

  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTwoFactorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller adds getRoot() wherever the dialog needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTwoFactorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the new root and not the parent, which is
    // what bind must receive.
    View root = inflater.inflate(R.layout.dialog_two_factor, parent, false);
    // A true flag with a null parent throws NullPointerException here, so callers pass both or
    // neither.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTwoFactorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.backup_code;
      // The assignment casts whatever view has this ID to RadioButton, so a view of another class
      // throws ClassCastException rather than breaking to the error below.
      RadioButton backupCode = ViewBindings.findChildViewById(rootView, id);
      if (backupCode == null) {
        break missingId;
      }

      id = R.id.btn_request_new_code;
      Button btnRequestNewCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestNewCode == null) {
        break missingId;
      }

      id = R.id.btn_submit_auth_code;
      Button btnSubmitAuthCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitAuthCode == null) {
        break missingId;
      }

      id = R.id.btn_two_factor_cancel;
      Button btnTwoFactorCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnTwoFactorCancel == null) {
        break missingId;
      }

      id = R.id.google_auth;
      RadioButton googleAuth = ViewBindings.findChildViewById(rootView, id);
      if (googleAuth == null) {
        break missingId;
      }

      id = R.id.remaining_time;
      TextView remainingTime = ViewBindings.findChildViewById(rootView, id);
      if (remainingTime == null) {
        break missingId;
      }

      id = R.id.sms_text;
      RadioButton smsText = ViewBindings.findChildViewById(rootView, id);
      if (smsText == null) {
        break missingId;
      }

      id = R.id.two_factor_code;
      EditText twoFactorCode = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorCode == null) {
        break missingId;
      }

      id = R.id.two_factor_error_layout;
      LinearLayout twoFactorErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorErrorLayout == null) {
        break missingId;
      }

      id = R.id.two_factor_type;
      // Looked up on its own ID like the other views; bind does not check that the RadioButtons
      // sit inside this group.
      RadioGroup twoFactorType = ViewBindings.findChildViewById(rootView, id);
      if (twoFactorType == null) {
        break missingId;
      }

      id = R.id.txt_two_factor_error;
      TextView txtTwoFactorError = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorError == null) {
        break missingId;
      }

      id = R.id.txt_two_factor_title;
      TextView txtTwoFactorTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTwoFactorTitle == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException if the view given to bind has another type,
      // even when all twelve children were found.
      return new DialogTwoFactorBinding((ScrollView) rootView, backupCode, btnRequestNewCode,
          btnSubmitAuthCode, btnTwoFactorCancel, googleAuth, remainingTime, smsText, twoFactorCode,
          twoFactorErrorLayout, twoFactorType, txtTwoFactorError, txtTwoFactorTitle);
    }
    // Only a break reaches this line, with id still holding the last ID tried; for example a
    // missing remaining_time view gives a message ending in id/remaining_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

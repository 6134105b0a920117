/*
 * Builds a dialog, closable only through its own buttons, where the user turns three sign-in
 * methods on and off: an authenticator app enrolled through a secret and QR code, SMS codes sent
 * to a verified phone number, and backup codes. onCreateDialog first fetches the account's current
 * settings with TwoFactorTask, then binds each checkbox and button to a small AsyncTask that calls
 * LibraryUtils off the main thread, and finally calls the show/hide helpers to match the fetched
 * flags. Most tasks are waited on with get(), so each click handler reads its result inline; only
 * SMS code validation reports back through onPostExecute. The mGoogleCode, mSmsCode and
 * isBackupCodesActive flags are shared by the handlers, helpers and tasks. In login mode a Login
 * button hands the stored credentials back to the host activity.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.hbb20.CountryCodePicker;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.utility.LibraryUtils;

import java.lang.ref.WeakReference;

import static com.sydadex.fastfield.utility.Utilities.isNetworkAvailable;
import static com.sydadex.fastfield.utility.Utilities.logError;
import static com.sydadex.fastfield.utility.Utilities.logException;
import static com.sydadex.fastfield.utility.Utilities.logRemote;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

/**
 * Host activities must implement TwoFactorSetupDialogListener, which onAttach enforces by casting
 * the context; newInstance is the way to supply the credentials and mode this dialog reads back in
 * onCreateDialog.
 */
public class TwoFactorSetupDialogFragment extends DialogFragment {
    /**
     * Also used by the static nested task classes when they log, except ValidateSMSCodeTask, which
     * declares its own tag.
     */
    private static final String TAG = "TwoFactorSetupDialogFra";

    /**
     * Called only by the Login button, which exists in login mode, passing back the user name and
     * password that were given to newInstance.
     */
    public interface TwoFactorSetupDialogListener {
        void onTwoFactorLoginClick(String username, String password);
    }

    /**
     * Set in onAttach from the host context; the Login button is its only user.
     */
    private TwoFactorSetupDialogListener mListener;
    /**
     * True while the authenticator app is active on the account: loaded from the settings fetch,
     * set by a successful code validation, and cleared by removal or
     * googleAuthenticationUnChecked. Unchecking the box asks for a server delete only while this
     * is true.
     */
    private Boolean mGoogleCode = false;
    /**
     * True while SMS codes are active: loaded from the settings fetch, set by ValidateSMSCodeTask
     * on success, and cleared by removal or smsTextAuthenticationUnChecked. Unchecking the box
     * asks for a server delete only while this is true.
     */
    private Boolean mSmsCode = false;
    /**
     * Read once at the end of onCreateDialog to choose the initial backup-code layout;
     * backupAuthenticationUnChecked clears it.
     */
    private Boolean isBackupCodesActive = false;
    private String mUserName;
    private String mPassword;
    /**
     * Trailing digits of the verified phone number from the settings fetch, shown behind asterisks
     * by smsTextAuthenticationChecked.
     */
    private String mSmsLastFour = "";
    /**
     * Chooses between the login layout (Login button, no backup section, Cancel) and the settings
     * layout (Done only); loginReady does nothing unless this is true.
     */
    private Boolean mFromLogin = false;
    /**
     * Kept as a field because loginReady enables it after a method is validated, outside
     * onCreateDialog where it is bound.
     */
    private Button login;
    private LinearLayout mGoogleAuthLayout;
    private LinearLayout mSMSTextLayout;
    private LinearLayout mGoogleAuthCodeLayout;
    private LinearLayout mBackupCodesLayout;
    private CheckBox mGoogleAuthCheckBox;
    private CheckBox mSMSCheckBox;
    private CheckBox mBackupCodeCheckBox;
    private EditText mGoogleAuthCodeEdit;
    private EditText mSMSTextCodeEdit;
    private TextView mSMSTextValidTxt;
    private TextView mSMSTextErrorTxt;
    private TextView mBackupTextErrorTxt;
    private Button mGoogleAuthValidateBtn;
    private Button mSMSTextValidateBtn;
    private Button mSMSTxtSubmitBtn;
    private Button mGenerateBackupCodesBtn;
    private TextView mGoogleAuthStep1Txt;
    private TextView mGoogleAuthStep2Txt;
    private TextView mGoogleAuthStep3Txt;
    private TextView mGoogleAuthValidTxt;
    private TextView mGoogleAuthInvalidTxt;
    private TextView mGoogleCodeTxt;
    private TextView mBackupCodesTxt;
    private TextView mBackupCodesMsg;
    private ImageView mGoogleQRCode;
    private CountryCodePicker mCountryCodePicker;
    private EditText mEditTextCarrierNumber;
    private TextView mSmsTitle;

    /**
     * Public no-argument constructor, as the framework needs one to re-create the fragment; values
     * are passed through newInstance instead.
     */
    public TwoFactorSetupDialogFragment() {
    }

    /**
     * Puts the credentials and mode in the argument bundle, which the framework keeps with the
     * fragment across re-creation; onCreateDialog reads them back under the same three keys.
     */
    public static TwoFactorSetupDialogFragment newInstance(String userName, String password, boolean fromLogin) {
        TwoFactorSetupDialogFragment frag = new TwoFactorSetupDialogFragment();
        Bundle args = new Bundle();
        args.putString("userName", userName);
        args.putString("password", password);
        args.putBoolean("fromLogin", fromLogin);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host implements the callback interface
        try {
            // Keep the TwoFactorSetupDialogListener so we can send events to the host
            mListener = (TwoFactorSetupDialogListener) activity;
        } catch (ClassCastException e) {
            // Logs the original failure, then throws a new exception whose message names the host,
            // so the crash shows which class lacks the interface.
            logException(e);
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(String.format("%s must implement TwoFactorSetupDialogListener", activity.toString()));
        }
    }
    /**
     * Builds the whole dialog in one pass: read arguments, fetch current settings, set the layout,
     * bind views and listeners, set up the mode-specific buttons, then apply the fetched flags
     * through the state helpers. Several listeners refer to views bound later in this method; that
     * works because their handlers only run after the dialog is returned and shown.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments the credentials stay null and mFromLogin stays false, so the dialog
        // opens in settings mode.
        if (getArguments() != null) {
            mUserName = getArguments().getString("userName");
            mPassword = getArguments().getString("password");
            mFromLogin = getArguments().getBoolean("fromLogin");
        }

        // execute().get() waits on the calling thread until the settings call finishes, so the
        // flags are known before any view is set up.
        TwoFactorTask twoFactorTask = new TwoFactorTask(getActivity());
        AuthenticateResult result = null;
        try {
            result = twoFactorTask.execute().get();
        } catch (Exception e) {
            logRemote(TAG, "twoFactorSetting error");
            logError(TAG, String.format("twoFactorSetting error %s", e.getMessage()));
        }
        // If the fetch threw or returned null, all three flags keep their false defaults and every
        // method opens unchecked.
        if (result != null) {
            mGoogleCode = result.getHasGA();
            mSmsCode = result.getHasSMS();
            isBackupCodesActive = result.getHasBU();
            mSmsLastFour = result.getSmsLastFour();
        }
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.dialog_setup_two_factor);
        dialog.setTitle(R.string.two_factor_setup);
        // Called on the fragment, so back presses and outside taps do not close the dialog; it
        // closes through the Cancel/Done or Login buttons.
        setCancelable(false);

        mGoogleAuthLayout = dialog.findViewById(R.id.google_auth_layout);
        mGoogleAuthCodeLayout = dialog.findViewById(R.id.google_auth_code_layout);
        mSMSTextLayout = dialog.findViewById(R.id.sms_text_layout);
        mBackupCodesLayout = dialog.findViewById(R.id.backup_codes_layout);

        mGoogleAuthCheckBox = dialog.findViewById(R.id.google_auth_setup);
        // Checking fetches a secret and QR code from the server and shows the enrolment steps;
        // unchecking either just hides the section or, when the authenticator is active on the
        // server, asks for confirmation before deleting it.
        mGoogleAuthCheckBox.setOnClickListener(view -> {
            if (mGoogleAuthCheckBox.isChecked()) {
                try {
                    GetGoogleAuthenticatorTask getGoogleAuthenticatorTask = new GetGoogleAuthenticatorTask(getActivity());
                    GoogleAuthenticatorResult googleAuthenticatorResult = getGoogleAuthenticatorTask.execute().get();
                    // A null result keeps whatever code and image were shown before, but the
                    // enrolment steps are still revealed.
                    if (googleAuthenticatorResult != null) {
                        mGoogleCodeTxt.setText(googleAuthenticatorResult.getGoogleCode());
                        mGoogleQRCode.setImageBitmap(googleAuthenticatorResult.getGoogleQRcode());
                    }
                    googleAuthenticationCheckedNotValid();
                } catch (Exception e) {
                    // On any failure the box stays checked and the retrieval error is shown inside
                    // the section.
                    mGoogleAuthCheckBox.setChecked(true);
                    mGoogleAuthInvalidTxt.setText(R.string.google_auth_retrieval_error);
                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                }
            } else {
                // Only an authenticator active on the server needs a delete call; a box that was
                // checked but never validated is simply hidden.
                if (mGoogleCode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.google_auth_removal_prompt);
                    // No re-checks the box, since the click has already cleared it.
                    builder.setNegativeButton(R.string.no_uc, (dialogInterface, i) -> mGoogleAuthCheckBox.setChecked(true));
                    builder.setMessage(R.string.google_auth_removal_confirmation);
                    builder.setPositiveButton(R.string.yes_uc, (dialogInterface, i) -> {
                        Boolean success = false;
                        try {
                            RemoveGoogleAuthenticatorTask removeGoogleAuthenticatorTask = new RemoveGoogleAuthenticatorTask(getActivity());
                            success = removeGoogleAuthenticatorTask.execute().get();
                            // Success clears the flag and the typed code and hides the section; a
                            // false result or an exception re-checks the box and shows the removal
                            // error.
                            if (success) {
                                mGoogleCode = false;
                                mGoogleAuthCodeEdit.setText("");
                                googleAuthenticationUnChecked();
                            } else {
                                mGoogleAuthCheckBox.setChecked(true);
                                mGoogleAuthInvalidTxt.setText(R.string.google_auth_removal_error);
                                mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            mGoogleAuthCheckBox.setChecked(true);
                            mGoogleAuthInvalidTxt.setText(R.string.google_auth_removal_error);
                            mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.show();
                } else {
                    googleAuthenticationUnChecked();
                }
            }
        });
        mSMSCheckBox = dialog.findViewById(R.id.sms_text_setup);
        // Checking only reveals the phone-entry section; nothing is sent until Submit is pressed.
        mSMSCheckBox.setOnClickListener(view -> {
            if (mSMSCheckBox.isChecked()) {
                mSMSTextLayout.setVisibility(View.VISIBLE);
            } else {
                // An SMS method active on the server is deleted only after the user confirms.
                if (mSmsCode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.sms_remove_phone_prompt);
                    // No re-checks the box and shows the section again, undoing the hide that
                    // follows the prompt.
                    builder.setNegativeButton(R.string.no_uc, (dialog1, which) -> {
                        mSMSCheckBox.setChecked(true);
                        mSMSTextLayout.setVisibility(View.VISIBLE);
                    });
                    builder.setMessage(R.string.sms_remove_confirmation);
                    builder.setPositiveButton(R.string.yes_uc, (dialog1, which) -> {
                        Boolean success = false;
                        try {
                            RemoveSMSAuthenticatorTask removeSMSAuthenticatorTask = new RemoveSMSAuthenticatorTask(getActivity());
                            success = removeSMSAuthenticatorTask.execute().get();
                            // Success resets the flag and both input fields and returns the
                            // section to its phone-entry state; failure or an exception re-checks
                            // the box, reveals the section and shows the delete error.
                            if (success) {
                                mSmsCode = false;
                                mSMSTextCodeEdit.setText("");
                                mEditTextCarrierNumber.setText("");
                                smsTextAuthenticationUnChecked();
                            } else {
                                mSMSCheckBox.setChecked(true);
                                mSMSTextLayout.setVisibility(View.VISIBLE);
                                mSMSTextErrorTxt.setText(R.string.sms_error_deleting);
                                mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            mSMSCheckBox.setChecked(true);
                            mSMSTextLayout.setVisibility(View.VISIBLE);
                            mSMSTextErrorTxt.setText(R.string.sms_error_deleting);
                            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.show();
                }

                // Runs on every uncheck, including right after the prompt is shown, so the section
                // is hidden while the user decides.
                mSMSTextLayout.setVisibility(View.GONE);
            }
        });
        mBackupCodeCheckBox = dialog.findViewById(R.id.backup_code_setup);
        // Checking generates a new set of codes at once and shows them with a save reminder; the
        // section is shown even when generation fails, so the error text is visible.
        mBackupCodeCheckBox.setOnClickListener(view -> {
            if (mBackupCodeCheckBox.isChecked()) {
                if(isNetworkAvailable()) {
                    try {
                        GenerateBackupCodesTask generateBackupCodesTask = new GenerateBackupCodesTask(getActivity());
                        String backupCodes = generateBackupCodesTask.execute().get();
                        // A null or blank result counts as a generation failure.
                        if (!stringIsBlank(backupCodes)) {
                            mBackupCodesMsg.setText(R.string.backup_codes_save_someplace_safe);
                            mBackupCodesMsg.setVisibility(View.VISIBLE);
                            mBackupCodesTxt.setText(backupCodes);
                            mBackupCodesTxt.setVisibility(View.VISIBLE);
                            mBackupTextErrorTxt.setText("");
                            mBackupTextErrorTxt.setVisibility(View.GONE);
                        } else {
                            mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        logException(e);
                        logError(TAG, String.format("Exception in setOnClickListener(), mBackupCodeCheckBox : %s", e.getMessage()));
                        mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_create);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
                mBackupCodesLayout.setVisibility(View.VISIBLE);
            } else {
                // Without a network no prompt is shown; only the no-network text is set.
                if(isNetworkAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.backup_codes_removal_prompt);
                    // No calls backupAuthenticationChecked to re-check the box and reshow the
                    // section hidden right after the prompt appeared.
                    builder.setNegativeButton(R.string.no_uc, (dialog1, which) -> backupAuthenticationChecked());
                    builder.setMessage(R.string.backup_codes_removal_confirmation);
                    builder.setPositiveButton(R.string.yes_uc, (dialog1, which) -> {
                        Boolean success = false;
                        try {
                            RemoveBackupCodesTask removeBackupCodesTask = new RemoveBackupCodesTask(getActivity());
                            success = removeBackupCodesTask.execute().get();
                            // Success clears the shown codes and messages while the box stays
                            // unchecked; failure or an exception re-checks it and shows the delete
                            // error.
                            if (success) {
                                mBackupCodesMsg.setText("");
                                mBackupCodesMsg.setVisibility(View.GONE);
                                mBackupCodesTxt.setText("");
                                mBackupCodesTxt.setVisibility(View.GONE);
                                mBackupTextErrorTxt.setText("");
                                mBackupTextErrorTxt.setVisibility(View.GONE);
                            } else {
                                backupAuthenticationChecked();
                                mBackupTextErrorTxt.setText(R.string.backup_codes_error_deleting);
                                mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            logException(e);
                            logError(TAG, String.format("Exception in setOnClickListener(), mBackupCodeCheckBox : %s", e.getMessage()));
                            backupAuthenticationChecked();
                            mBackupTextErrorTxt.setText(R.string.backup_codes_error_deleting);
                            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    });
                    builder.show();
                } else {
                    mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_delete);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
                // Runs on every uncheck, whether or not a prompt was shown, so the box reads
                // unchecked and the section is hidden until the user answers.
                backupAuthenticationUnChecked();
            }
        });

        mGoogleAuthCodeEdit = dialog.findViewById(R.id.google_auth_code);
        mGoogleAuthValidateBtn = dialog.findViewById(R.id.google_auth_validate);
        // Validate starts disabled at half opacity (alpha 128 of 255) until the text watcher sees
        // enough characters.
        mGoogleAuthValidateBtn.setEnabled(false);
        mGoogleAuthValidateBtn.getBackground().setAlpha(128);
        mGoogleAuthValidTxt = dialog.findViewById(R.id.google_auth_valid);
        mGoogleAuthInvalidTxt = dialog.findViewById(R.id.google_auth_invalid);

        mGoogleAuthStep1Txt = dialog.findViewById(R.id.google_auth_step1);
        mGoogleAuthStep2Txt = dialog.findViewById(R.id.google_auth_step2);
        mGoogleAuthStep3Txt = dialog.findViewById(R.id.google_auth_step3);
        mGoogleQRCode = dialog.findViewById(R.id.google_qr_code);
        mGoogleCodeTxt = dialog.findViewById(R.id.google_code);

        mGoogleAuthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ready once the field holds at least six characters: "12345" keeps Validate
                // disabled at alpha 128, "123456" enables it at full alpha 255; longer input also
                // counts as ready.
                Boolean ready = mGoogleAuthCodeEdit.getText().toString().length() >= 6;
                if (ready) {
                    mGoogleAuthValidateBtn.getBackground().setAlpha(255);
                } else {
                    mGoogleAuthValidateBtn.getBackground().setAlpha(128);
                }
                mGoogleAuthValidateBtn.setEnabled(ready);
            }
        });
        // Sends the typed code for checking. Success marks the authenticator active, collapses the
        // section to its valid message and lets loginReady update Login; a false result and an
        // exception show different error texts.
        mGoogleAuthValidateBtn.setOnClickListener(view -> {
            if(isNetworkAvailable()) {
                try {
                    ValidateGoogleAuthTask validateGoogleAuthTask = new ValidateGoogleAuthTask(getActivity());
                    String value = mGoogleAuthCodeEdit.getText().toString();
                    Boolean success = validateGoogleAuthTask.execute(value).get();
                    if (success) {
                        mGoogleCode = true;
                        googleAuthenticationCheckedValid();
                        loginReady();
                    } else {
                        mGoogleAuthInvalidTxt.setText(R.string.google_auth_invalid_code_entered);
                        mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    logException(e);
                    logError(TAG, String.format("Exception in setOnClickListener(), googleAuthenticationCheckedValid : %s", e.getMessage()));
                    mGoogleAuthInvalidTxt.setText(R.string.google_auth_error_validating);
                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                }
            } else {
                mGoogleAuthInvalidTxt.setText(R.string.google_auth_no_network_on_validate);
                mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
            }
        });
        mCountryCodePicker = dialog.findViewById(R.id.sms_text_ccp);
        mSMSTextValidateBtn = dialog.findViewById(R.id.sms_text_validate);
        mSMSTextCodeEdit = dialog.findViewById(R.id.sms_text_code);
        mSMSTextValidTxt = dialog.findViewById(R.id.sms_text_valid);
        mSMSTextErrorTxt = dialog.findViewById(R.id.sms_text_error);
        mSmsTitle = dialog.findViewById(R.id.sms_title);
        mEditTextCarrierNumber = dialog.findViewById(R.id.editText_carrierNumber);

        // Linking the number field lets the picker build the full number with the selected
        // country's calling code.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextCarrierNumber);
        // These countries are listed first, and the picker may choose a starting country from the
        // device's detected location.
        mCountryCodePicker.setCountryPreference("US,GB,NZ,AU");
        mCountryCodePicker.setAutoDetectedCountry(true);
        // Blank codes are ignored with no message. Unlike the other buttons, this task is not
        // waited on: ValidateSMSCodeTask updates the fragment and error text from onPostExecute,
        // so the catch here only covers failures while starting it.
        mSMSTextValidateBtn.setOnClickListener(view -> {
            if(isNetworkAvailable()) {
                String value = mSMSTextCodeEdit.getText().toString();
                if (!stringIsBlank(value)) {
                    try {
                        ValidateSMSCodeTask validateSMSCodeTask = new ValidateSMSCodeTask(getActivity(),
                                TwoFactorSetupDialogFragment.this, mSMSTextErrorTxt);
                        validateSMSCodeTask.execute(value);
                    } catch (Exception e) {
                        logException(e);
                        logError(TAG, String.format("Exception in setOnClickListener(), mSMSTextValidateBtn : %s", e.getMessage()));
                        mSMSTextErrorTxt.setText(R.string.sms_error_validating_code);
                        mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mSMSTextErrorTxt.setText(R.string.sms_no_network_on_code_validation);
                mSMSTextErrorTxt.setVisibility(View.VISIBLE);
            }
        });
        mSMSTxtSubmitBtn = dialog.findViewById(R.id.sms_text_submit);
        // Sends the full number, plus sign and country code before the typed digits; on success
        // the code field and its Validate button appear for the second step. A blank number is
        // ignored with no message.
        mSMSTxtSubmitBtn.setOnClickListener(view -> {
            if(isNetworkAvailable()) {
                String phoneNumber = mCountryCodePicker.getFullNumberWithPlus();
                if (!stringIsBlank(phoneNumber)) {
                    try {
                        ValidateSMSPhoneNumberTask validateTask = new ValidateSMSPhoneNumberTask(getActivity());
                        Boolean success = validateTask.execute(phoneNumber).get();
                        if (success) {
                            mSMSTextValidateBtn.setVisibility(View.VISIBLE);
                            mSMSTextCodeEdit.setVisibility(View.VISIBLE);
                            mSMSTextErrorTxt.setText("");
                            mSMSTextErrorTxt.setVisibility(View.GONE);
                        } else {
                            mSMSTextErrorTxt.setText(R.string.sms_invalid_phone_number);
                            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        logException(e);
                        logError(TAG, String.format("Exception in setOnClickListener(), mSMSTxtSubmitBtn : %s", e.getMessage()));
                        mSMSTextErrorTxt.setText(R.string.sms_error_validating_phone_number);
                        mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mSMSTextErrorTxt.setText(R.string.sms_no_network_on_phone_validation);
                mSMSTextErrorTxt.setVisibility(View.VISIBLE);
            }
        });
        mGenerateBackupCodesBtn = dialog.findViewById(R.id.generate_backup_codes);
        // Repeats the generation done when the backup box is checked, so the user can get fresh
        // codes while the box stays checked; it does not change isBackupCodesActive.
        mGenerateBackupCodesBtn.setOnClickListener(view -> {
            if(isNetworkAvailable()) {
                try {
                    GenerateBackupCodesTask generateBackupCodesTask = new GenerateBackupCodesTask(getActivity());
                    String backupCodes = generateBackupCodesTask.execute().get();
                    if (!stringIsBlank(backupCodes)) {
                        mBackupCodesMsg.setText(R.string.backup_codes_save_someplace_safe);
                        mBackupCodesMsg.setVisibility(View.VISIBLE);
                        mBackupCodesTxt.setText(backupCodes);
                        mBackupCodesTxt.setVisibility(View.VISIBLE);
                        mBackupTextErrorTxt.setText("");
                        mBackupTextErrorTxt.setVisibility(View.GONE);
                    } else {
                        mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    logException(e);
                    logError(TAG, String.format("Exception in setOnClickListener(), mGenerateBackupCodesBtn : %s", e.getMessage()));
                    mBackupTextErrorTxt.setText(R.string.backup_codes_error_generating);
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
            } else {
                mBackupTextErrorTxt.setText(R.string.backup_codes_no_network_on_create);
                mBackupTextErrorTxt.setVisibility(View.VISIBLE);
            }

        });
        // Bound after the listeners that use them; those listeners only run once this method has
        // returned.
        mBackupTextErrorTxt = dialog.findViewById(R.id.backup_text_error);
        mBackupCodesMsg = dialog.findViewById(R.id.backup_codes_txt);
        mBackupCodesTxt = dialog.findViewById(R.id.backup_codes);
        // Centers the platform title view when the dialog window provides one.
        TextView title = dialog.findViewById(android.R.id.title);
        if (title != null) {
            title.setGravity(Gravity.CENTER);
        }
        Button cancel = dialog.findViewById(R.id.two_factor_auth_cancel);
        login = dialog.findViewById(R.id.two_factor_auth_login);
        // Both buttons must be present in the layout; otherwise no close or login handler is set
        // and the mode-specific setup is skipped.
        if (cancel != null && login != null) {
            cancel.setOnClickListener(view -> {
                // Dismisses only while the host activity is alive, not during finishing or after
                // destruction.
                if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    dialog.dismiss();
                }
            });
            login.setOnClickListener(view -> {
                // The host is notified before the dismissal check, so the callback fires even when
                // the activity is finishing.
                mListener.onTwoFactorLoginClick(mUserName, mPassword);
                if(getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    dialog.dismiss();
                }
            });
            // Login mode hides the backup section and shows Login disabled until loginReady finds
            // a checked method, with the close button reading Cancel; settings mode shows only
            // Done.
            if (mFromLogin) {
                mBackupCodeCheckBox.setVisibility(View.GONE);
                mBackupCodesLayout.setVisibility(View.GONE);
                login.setVisibility(View.VISIBLE);
                login.getBackground().setAlpha(128);
                login.setEnabled(false);
                cancel.setText(R.string.cancel);
            } else {
                login.setVisibility(View.GONE);
                cancel.setText(R.string.done);
            }
        }
        // The fetched flags are applied last, once every view the helpers touch has been bound.
        if (mGoogleCode) {
            mGoogleAuthCheckBox.setChecked(true);
            googleAuthenticationCheckedValid();
        } else {
            googleAuthenticationUnChecked();
        }
        if (mSmsCode) {
            mSMSCheckBox.setChecked(true);
            smsTextAuthenticationChecked();
        } else {
            smsTextAuthenticationUnChecked();
        }
        // Unlike the two branches above, backupAuthenticationChecked checks its own box.
        if(isBackupCodesActive) {
            backupAuthenticationChecked();
        } else {
            backupAuthenticationUnChecked();
        }
        return dialog;
    }

    /**
     * Called after a successful authenticator or SMS code validation and acts only in login mode;
     * Login is enabled when either box is checked, so SMS validated with the authenticator
     * unchecked still gives ready true and full alpha.
     */
    private void loginReady()
    {
        if(mFromLogin) {
            boolean ready = mSMSCheckBox.isChecked() || mGoogleAuthCheckBox.isChecked();
            if (ready) {
                login.getBackground().setAlpha(255);
            } else {
                login.getBackground().setAlpha(128);
            }
            login.setEnabled(ready);
        }
    }

    /**
     * Active state: of the authenticator section only the valid message is left, with enrolment
     * steps, secret text, QR image and code entry hidden.
     */
    private void googleAuthenticationCheckedValid() {
        mGoogleAuthValidTxt.setVisibility(View.VISIBLE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.GONE);
        mGoogleAuthStep2Txt.setVisibility(View.GONE);
        mGoogleAuthStep3Txt.setVisibility(View.GONE);
        mGoogleCodeTxt.setVisibility(View.GONE);
        mGoogleQRCode.setVisibility(View.GONE);
        mGoogleAuthCodeLayout.setVisibility(View.GONE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Enrolment state: shows the three steps, the secret text, the QR image and the code-entry
     * row, and clears both result messages.
     */
    private void googleAuthenticationCheckedNotValid() {
        mGoogleAuthValidTxt.setVisibility(View.GONE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep2Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep3Txt.setVisibility(View.VISIBLE);
        mGoogleCodeTxt.setVisibility(View.VISIBLE);
        mGoogleQRCode.setVisibility(View.VISIBLE);
        mGoogleAuthCodeLayout.setVisibility(View.VISIBLE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flag and hides the section but leaves the checkbox as it is, so callers undoing a
     * removal re-check it themselves.
     */
    private void googleAuthenticationUnChecked() {
        mGoogleCode = false;
        mGoogleAuthLayout.setVisibility(View.GONE);
    }

    /**
     * Verified state: hides every phone-entry and code-entry control and shows only the verified
     * line inside the visible section.
     */
    private void smsTextAuthenticationChecked() {
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mEditTextCarrierNumber.setVisibility(View.GONE);
        mCountryCodePicker.setVisibility(View.GONE);
        mSmsTitle.setVisibility(View.GONE);
        mSMSTxtSubmitBtn.setVisibility(View.GONE);
        // With last digits "1234" this reads the verified_and_active text followed by " :
        // **********1234", ten asterisks before the digits.
        mSMSTextValidTxt.setText(String.format("%s : **********%s",
                getString(R.string.verified_and_active),
                mSmsLastFour));
        mSMSTextValidTxt.setVisibility(View.VISIBLE);
        mSMSTextLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the SMS section to its phone-entry step with every field and message cleared, then
     * hides the whole section, so a later check reveals it in that state.
     */
    private void smsTextAuthenticationUnChecked() {
        mSmsCode = false;
        mEditTextCarrierNumber.setText("");
        mEditTextCarrierNumber.setVisibility(View.VISIBLE);
        mSMSTxtSubmitBtn.setVisibility(View.VISIBLE);
        mCountryCodePicker.setVisibility(View.VISIBLE);
        mSmsTitle.setVisibility(View.VISIBLE);
        mSMSTextCodeEdit.setText("");
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setText("");
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextValidTxt.setText("");
        mSMSTextValidTxt.setVisibility(View.GONE);
        mSMSTextLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the checkbox as well as the layout, so both the initial setup and the undo paths need
     * only this call.
     */
    private void backupAuthenticationChecked() {
        mBackupCodeCheckBox.setChecked(true);
        mBackupCodesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flag, unchecks the box and hides the section in one step.
     */
    private void backupAuthenticationUnChecked() {
        isBackupCodesActive = false;
        mBackupCodeCheckBox.setChecked(false);
        mBackupCodesLayout.setVisibility(View.GONE);
    }

    /**
     * Checks the full phone number in the background for the Submit handler, which waits with
     * get(). An exception inside the call is logged and yields false, so the handler shows the
     * invalid-number text rather than its own error branch.
     */
    private static class ValidateSMSPhoneNumberTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        ValidateSMSPhoneNumberTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                // Expects the number as the first parameter; the cast sits inside the try, so a
                // missing or non-string parameter also yields false.
                String value = (String) params[0];
                LibraryUtils libraryUtils = new LibraryUtils();
                success = libraryUtils.validateSMSPhoneNumber(value);
            } catch (Exception e) {
                logError(TAG, String.format("ValidateSMSPhoneNumberTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }
    }

    /**
     * Checks the SMS code without being waited on; it holds the fragment directly and the error
     * view through a weak reference, and applies the result on the main thread in onPostExecute.
     */
    private static class ValidateSMSCodeTask extends AsyncTask<Object, String, Boolean> {
        private static final String TAG = "ValidateSMSCodeTask";
        private final WeakReference<Context> context;
        private final WeakReference<TextView> mTxtSmsError;
        private final TwoFactorSetupDialogFragment fragment;

        ValidateSMSCodeTask(Context context, TwoFactorSetupDialogFragment theFragment, TextView txtSmsError) {
            this.context = new WeakReference<>(context);
            mTxtSmsError = new WeakReference<>(txtSmsError);
            fragment = theFragment;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                String value = (String) params[0];
                LibraryUtils libraryUtils = new LibraryUtils();
                // An exception from the call is logged and the task reports false, which shows the
                // invalid-code text.
                success = libraryUtils.validateSMSCode(value);
            } catch (Exception e) {
                logError(TAG, String.format("doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success: mark SMS active, switch to the masked verified state, clear the error
            // text, then let loginReady update the Login button.
            if (success) {
                fragment.mSmsCode = true;
                fragment.smsTextAuthenticationChecked();
                mTxtSmsError.get().setText("");
                mTxtSmsError.get().setVisibility(View.GONE);
                fragment.loginReady();
            } else {
                mTxtSmsError.get().setText(R.string.sms_invalid_code);
                mTxtSmsError.get().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the authenticator code in the background for the Validate handler, which waits with
     * get(); an exception from the call yields false and the invalid-code text.
     */
    private static class ValidateGoogleAuthTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> contex;

        ValidateGoogleAuthTask(Context context) {
            contex = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            // The cast sits outside the try, so a missing or non-string parameter throws out of
            // the task and reaches the handler's catch, which shows the validation-error text.
            String value = (String) params[0];
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                success = libraryUtils.validateGoogleAuthenticator(value);
            } catch (Exception e) {
                logError(TAG, String.format("googleAuthValidateTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }
    }
    /**
     * Fetches the authenticator secret and QR image; any exception yields null, which the checkbox
     * handler treats as nothing new to show.
     */
    private static class GetGoogleAuthenticatorTask extends AsyncTask<Object, String, GoogleAuthenticatorResult> {
        private final WeakReference<Context> context;

        GetGoogleAuthenticatorTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected GoogleAuthenticatorResult doInBackground(Object... params) {
            GoogleAuthenticatorResult googleAuthenticatorResult = null;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                googleAuthenticatorResult = libraryUtils.getGoogleAuthenticator();
            } catch (Exception e) {
                logError(TAG, String.format("removeGoogleAuthenticator() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return googleAuthenticatorResult;
        }
    }

    /**
     * Deletes the authenticator on the server; an exception yields false, so the handler re-checks
     * the box and shows the removal error.
     */
    private static class RemoveGoogleAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveGoogleAuthenticatorTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                success = libraryUtils.deleteGoogleAuthenticator();
            } catch (Exception e) {
                logError(TAG, String.format("removeGoogleAuthenticator() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }
    }

    /**
     * Deletes the SMS method on the server; an exception yields false, leading to the same
     * re-check and error text as a refused delete.
     */
    private static class RemoveSMSAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveSMSAuthenticatorTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                success = libraryUtils.deleteSMSAuthentication();
            } catch (Exception e) {
                logError(TAG, String.format("RemoveSMSAuthenticatorTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }
    }

    /**
     * Fetches the account's current two-factor settings once while the dialog is built; an
     * exception yields null, which leaves every method unchecked.
     */
    private static class TwoFactorTask extends AsyncTask<Object, String, AuthenticateResult> {
        private final WeakReference<Context> context;

        TwoFactorTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            AuthenticateResult authenticateResult = null;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                authenticateResult = libraryUtils.twoFactorSetting();
            } catch (Exception e) {
                logError(TAG, String.format("TwoFactorTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return authenticateResult;
        }

    }

    /**
     * Deletes the backup codes on the server; an exception yields false, so the handler re-checks
     * the box and shows the delete error.
     */
    private static class RemoveBackupCodesTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;

        RemoveBackupCodesTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                success = libraryUtils.deleteBackupCodes();
            } catch (Exception e) {
                logError(TAG, String.format("RemoveBackupCodesTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return success;
        }
    }

    /**
     * Asks the server for a new set of backup codes and returns them as one string; an exception
     * yields null, which both callers treat like a blank result.
     */
    private static class GenerateBackupCodesTask extends AsyncTask<Object, String, String> {
        private final WeakReference<Context> context;

        GenerateBackupCodesTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Object... params) {
            String backupCodes = null;
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                backupCodes = libraryUtils.generateBackupCodes();
            } catch (Exception e) {
                logError(TAG, String.format("GenerateBackupCodesTask() doInBackground : Exception  %s", e.getMessage()));
                logException(e);
            }
            return backupCodes;
        }
    }
}

/*
 * Shows a two-factor code entry dialog. It either completes a login with the entered code or
 * passes the code to a host that is switching accounts. onCreateDialog reads the factory
 * arguments, wires the method radio group and the resend, submit and cancel buttons, then selects
 * a starting method; the three method helpers share the code field, the countdown label, the
 * resend button and the single mCountDownTimer. In login mode, submit runs AuthenticateTask, whose
 * background step stores an error number on the fragment; onPostExecute uses it to keep the dialog
 * open or to dismiss it and report to TwoFactorDialogListener. In switch mode, the code goes to
 * TwoFactorSwitchListener and the host answers through showInvalidCodeError() or
 * dismissAfterSuccess(), while ResendCodeTask requests a new code and restarts the SMS countdown
 * when it succeeds.
 */
package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class TwoFactorDialogFragment extends DialogFragment
{
    private static final String    TAG = "TwoFactorDialogFragment";

    /**
     * Keys for the argument bundle written by the two factory methods and read back in
     * onCreateDialog and onAttach; a key absent from the bundle reads back as null for strings and
     * false for booleans.
     */
    private static final String    USERNAME = "username";
    private static final String    PASSWORD = "password";
    private static final String    HAS_GOOGLE_CODE = "hasGoogleCode";
    private static final String    HAS_SMS = "hasSms";
    private static final String    HAS_BACKUP_CODE = "hasBackupCode";
    private static final String    ORG_ID = "orgId";
    private static final String    IS_SWITCH_ACCOUNT = "isSwitchAccount";

    private String                 mUsername;
    private String                 mPassword;
    /**
     * Code read from the field at the moment submit is clicked; empty until the first submit.
     */
    private String                 mCode = "";
    /**
     * Outcome number written by AuthenticateTask.doInBackground: 0 for no error, 1008 when a
     * two-factor code is still required, 1011 when setup is needed, 1010 for an expired password
     * and 1004 for a GatekeeperException.
     */
    private int                    mAuthenticateError = 0;
    private String                 mAuthenticateErrorMessage = "";
    /**
     * Result of the last authenticate() call, handed unchanged to the listener on the dismiss
     * path.
     */
    private AuthenticateResult     mResult;
    /**
     * Set by ResendCodeTask.onPostExecute to choose between showing the error layout and
     * restarting the SMS countdown.
     */
    private Boolean                mIsResendError = false;

    private Button                 mBtnResend;
    /**
     * Methods the account offers; they decide which radio buttons stay visible and which one is
     * selected first.
     */
    private Boolean                mHasGoogleCode = false;
    private Boolean                mHasSmsCode = false;
    private Boolean                mHasBackupCode = false;
    private String                 mOrgId;
    /**
     * True only when built by newInstanceForSwitchAccount; it picks the listener type onAttach
     * casts the host to and where submit and cancel go.
     */
    private boolean                mIsSwitchAccount = false;
    /**
     * These views are found in onCreateDialog and are null before it runs, which is why
     * showInvalidCodeError checks for null.
     */
    private LinearLayout           errorLayout;
    private EditText               mEditTextCode = null;
    private TextView               mTxtErrorMessages = null;
    private TextView               mTxtTimeRemaining = null;
    /**
     * One field holds the countdown; each method helper cancels the current timer before
     * smsTextAuthentication starts a replacement, so an old timer does not keep writing the label.
     */
    private CountDownTimer         mCountDownTimer = null;

    /**
     * Shared singleton, used here for string lookups.
     */
    private GlobalState            mGlobalState;

    /**
     * onAttach assigns only one of these two, depending on the switch-account flag.
     */
    private TwoFactorDialogListener mListener;
    private TwoFactorSwitchListener mSwitchListener;

    /**
     * Kept argument-free so the framework can recreate the fragment; all inputs arrive through
     * setArguments.
     */
    public TwoFactorDialogFragment()
    {
        mGlobalState = GlobalState.getInstance();
    }

    public static TwoFactorDialogFragment newInstance(String cUsername,
                                                      String cPassword,
                                                      boolean hasGoogleCode,
                                                      boolean hasSms,
                                                      boolean hasBackupCode)
    {
        // Inputs go into the arguments bundle rather than fields, so they are still available
        // after the fragment is recreated.
        TwoFactorDialogFragment fragment = new TwoFactorDialogFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, cUsername);
        args.putString(PASSWORD, cPassword);
        args.putBoolean(HAS_GOOGLE_CODE, hasGoogleCode);
        args.putBoolean(HAS_SMS, hasSms);
        args.putBoolean(HAS_BACKUP_CODE, hasBackupCode);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Account-switch mode: the entered code goes to the host's TwoFactorSwitchListener instead of
     * being used for a login here, and the host reports the outcome through showInvalidCodeError()
     * or dismissAfterSuccess().
     */
    public static TwoFactorDialogFragment newInstanceForSwitchAccount(String cUsername,
                                                                      boolean hasGoogleCode,
                                                                      boolean hasSms,
                                                                      boolean hasBackupCode,
                                                                      String orgId)
    {
        // No password is stored in this mode, so mPassword reads back as null; the org id and the
        // switch flag are added instead.
        TwoFactorDialogFragment fragment = new TwoFactorDialogFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, cUsername);
        args.putBoolean(HAS_GOOGLE_CODE, hasGoogleCode);
        args.putBoolean(HAS_SMS, hasSms);
        args.putBoolean(HAS_BACKUP_CODE, hasBackupCode);
        args.putString(ORG_ID, orgId);
        args.putBoolean(IS_SWITCH_ACCOUNT, true);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments are copied into fields before any view is wired, because the visibility and
        // starting selection below depend on the has-code flags.
        if (getArguments() != null)
        {
            mUsername = getArguments().getString(USERNAME);
            mPassword = getArguments().getString(PASSWORD);
            mHasGoogleCode = getArguments().getBoolean(HAS_GOOGLE_CODE);
            mHasSmsCode = getArguments().getBoolean(HAS_SMS);
            mHasBackupCode = getArguments().getBoolean(HAS_BACKUP_CODE);
            mOrgId = getArguments().getString(ORG_ID);
            mIsSwitchAccount = getArguments().getBoolean(IS_SWITCH_ACCOUNT);
        }

        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.dialog_two_factor);
        final RadioButton googleAuthButton = (RadioButton) dialog.findViewById(R.id.google_auth);
        final RadioButton smsTextButton = (RadioButton) dialog.findViewById(R.id.sms_text);
        final RadioButton backupCodeButton = (RadioButton) dialog.findViewById(R.id.backup_code);
        errorLayout = (LinearLayout) dialog.findViewById(R.id.two_factor_error_layout);

        RadioGroup twoTypeGroup = (RadioGroup) dialog.findViewById(R.id.two_factor_type);

        // Each method change runs the matching helper, which clears the code field and sets up or
        // stops the countdown; an id other than the three buttons is ignored.
        twoTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int newId)
            {
                if (newId == R.id.google_auth)
                {
                    googleAuthentication();
                }
                else if (newId == R.id.sms_text)
                {
                    smsTextAuthentication();
                }
                else if (newId == R.id.backup_code)
                {
                    backupAuthentication();
                }
            }
        });

        mBtnResend = (Button)dialog.findViewById(R.id.btn_request_new_code);
        //noinspection Convert2Lambda
        mBtnResend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a network, the no-network message is shown and no task starts.
                if (Utilities.isNetworkAvailable())
                {
                    try
                    {
                        // Hides any earlier error so only the outcome of this request is visible.
                        errorLayout.setVisibility(View.GONE);
                        // The outcome is shown by ResendCodeTask.onPostExecute once the request
                        // has finished.
                        new ResendCodeTask(TwoFactorDialogFragment.this).execute();
                    } catch (Exception e)
                    {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), resendCode : %s", e.getMessage()));
                        mTxtErrorMessages.setText(R.string.auth_code_request_error_mgs);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mTxtErrorMessages.setText(R.string.auth_code_request_no_network);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Submit starts disabled and half transparent (alpha 128 of 255) until the watcher below
        // sees at least six characters.
        final Button btnSubmitAuthCode = (Button)dialog.findViewById(R.id.btn_submit_auth_code);
        btnSubmitAuthCode.setEnabled(false);
        btnSubmitAuthCode.getBackground().setAlpha(128);
        //noinspection Convert2Lambda
        btnSubmitAuthCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Utilities.isNetworkAvailable())
                {
                    mCode = mEditTextCode.getText().toString();
                    // In switch mode the host verifies the code and answers through
                    // showInvalidCodeError() or dismissAfterSuccess(), so no task runs here.
                    if (mIsSwitchAccount)
                    {
                        mSwitchListener.onTwoFactorSwitchCodeSubmit(mCode);
                        return;
                    }
                    try
                    {
                        // The dialog is passed so the task can dismiss it on a final outcome;
                        // username, password and code reach doInBackground as params 0, 1 and 2,
                        // in that order.
                        new AuthenticateTask(TwoFactorDialogFragment.this, dialog).execute(mUsername, mPassword,mCode);
                    }
                    catch (Exception e)
                    {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Exception in setOnClickListener(), sendCode : %s", e.getMessage()));
                        mTxtErrorMessages.setText(R.string.auth_code_validation_error);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTxtErrorMessages.setText(R.string.auth_code_request_no_network);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnTwoFactorCancel = (Button) dialog.findViewById(R.id.btn_two_factor_cancel);
        //noinspection Convert2Lambda
        btnTwoFactorCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The timer is stopped first so its ticks stop updating the label once the dialog
                // is closing.
                if (mCountDownTimer != null) mCountDownTimer.cancel();
                // Dismissal and the cancel callbacks run only while the host activity is alive;
                // otherwise the click does nothing further.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed())
                {
                    dialog.dismiss();
                    if (mIsSwitchAccount)
                    {
                        mSwitchListener.onTwoFactorSwitchCancel();
                        return;
                    }
                    // In login mode the host is cast to StartActivity; for a host of another type
                    // the ClassCastException is only logged, and the dismissal above is the only
                    // effect.
                    try
                    {
                        ((StartActivity) getActivity()).onLoginCancelClick();
                    }
                    catch (Exception ce)
                    {
                        Utilities.logError(TAG, String.format("cancel click: %s", ce.getMessage()));
                    }
                }
            }
        });

        mEditTextCode = (EditText) dialog.findViewById(R.id.two_factor_code);
        //noinspection Convert2Lambda
        mEditTextCode.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Any edit hides the current error message.
                errorLayout.setVisibility(View.GONE);
                boolean btnEnabled = false;
                // Six characters is the threshold: "12345" keeps submit disabled and at alpha 128,
                // while "123456" or longer enables it at full opacity; only the length is checked,
                // not whether the characters are digits.
                if (mEditTextCode.getText().toString().length() >= 6) btnEnabled = true;
                if (btnEnabled)
                {
                    btnSubmitAuthCode.getBackground().setAlpha(255);
                } else
                {
                    btnSubmitAuthCode.getBackground().setAlpha(128);
                }
                btnSubmitAuthCode.setEnabled(btnEnabled);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        mTxtTimeRemaining = (TextView) dialog.findViewById(R.id.remaining_time);
        mTxtErrorMessages = (TextView) dialog.findViewById(R.id.txt_two_factor_error);

        // Options the account lacks are hidden so they cannot be picked.
        if (!mHasGoogleCode) {googleAuthButton.setVisibility(View.GONE);}
        if (!mHasBackupCode) {backupCodeButton.setVisibility(View.GONE);}
        if (!mHasSmsCode) {smsTextButton.setVisibility(View.GONE);}

        // This runs after every view lookup because the helpers write mEditTextCode,
        // mTxtTimeRemaining and mBtnResend. The preference order is googleAuthentication, then
        // SMS, then backup, and the last branch is taken even when all three flags are false.
        if (mHasGoogleCode)
        {
            googleAuthButton.setChecked(true);
            googleAuthentication();
        }
        else if (mHasSmsCode)
        {
            // This branch only checks the button and makes no direct call to
            // smsTextAuthentication(), so here the countdown is started only through the radio
            // group listener.
            smsTextButton.setChecked(true);
        }
        else
        {
            backupCodeButton.setChecked(true);
            backupAuthentication();
        }

        return dialog;
    }

    /**
     * This method has no countdown: the label shows fixed validity text, any timer is cancelled,
     * and resend is hidden because it is shown only in SMS mode.
     */
    private void googleAuthentication()
    {
        // Clearing the field also fires the text watcher, which hides errors and disables submit.
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText(R.string.google_auth_code_valid_time);
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        mBtnResend.setVisibility(View.GONE);
    }

    /**
     * Resets the label to zero and replaces any running timer with a fresh five-minute one.
     * ResendCodeTask also calls this after a successful resend, so each new code restarts the full
     * countdown.
     */
    private void smsTextAuthentication()
    {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText(String.format("%s : 00:00",mGlobalState.getString(R.string.time_remaining)));
        if (mCountDownTimer != null) {mCountDownTimer.cancel(); mCountDownTimer = null;}
        mCountDownTimer = newTimer();
        mBtnResend.setVisibility(View.VISIBLE);
    }

    /**
     * Backup codes get no countdown, so any timer is cancelled and dropped, and resend is hidden.
     */
    private void backupAuthentication()
    {
        mEditTextCode.setText("");
        mTxtTimeRemaining.setText(R.string.backup_codes_enter_provided);
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mBtnResend.setVisibility(View.GONE);
    }

    /**
     * The timer runs 300000 ms (five minutes), ticks every 1000 ms and is returned already
     * started.
     */
    private CountDownTimer newTimer()
    {
        return new CountDownTimer(300000, 1000)
        {
            @Override
            public void onTick(long l)
            {
                // Integer division turns the remaining milliseconds into minutes and leftover
                // seconds: for 125000 ms, min = 125000/60/1000 = 2 and sec = (125000 -
                // 120000)/1000 = 5, which shows as 2:05.
                long min = ((l/60)/1000);
                long sec = ((l - (min*60*1000))/1000);
                mTxtTimeRemaining.setText(String.format("     %s: %s:%s", mGlobalState.getString(R.string.time_remaining), min, String.format("%02d", sec)));
            }

            @Override
            public void onFinish()
            {
                // On expiry the field is cleared, so through the watcher submit is disabled, and
                // the label shows the expired message.
                mEditTextCode.setText("");
                mTxtTimeRemaining.setText(R.string.auth_code_expired);
            }
        }.start();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The factory sets the arguments before attach, so the flag can be read here. Switch-mode
        // hosts must implement TwoFactorSwitchListener and other hosts TwoFactorDialogListener; a
        // mismatch is rethrown with the host's name, so it surfaces at attach rather than at the
        // first callback.
        if (getArguments() != null && getArguments().getBoolean(IS_SWITCH_ACCOUNT))
        {
            try
            {
                mSwitchListener = (TwoFactorSwitchListener) context;
            } catch (ClassCastException e)
            {
                Utilities.logException(e);
                String msg = String.format("%s must implement TwoFactorSwitchListener", context.toString());
                throw new ClassCastException(msg);
            }
            // Returning here leaves mListener unassigned in switch mode.
            return;
        }

        try
        {
            mListener = (TwoFactorDialogListener) context;
        } catch (ClassCastException e)
        {
            Utilities.logException(e);
            String msg = String.format("%s must implement TwoFactorDialogListener", context.toString());
            throw new ClassCastException(msg);
        }
    }

    /**
     * The activity that creates an instance of this dialog fragment
     * must implement this interface in order to receive event callbacks.
     */
    public interface TwoFactorDialogListener
    {
        void onTwoFactorClickResult(AuthenticateResult result);
    }

    /**
     * The host of an account-switch dialog (newInstanceForSwitchAccount) must implement this
     * interface: it receives the entered code and the cancel.
     */
    public interface TwoFactorSwitchListener
    {
        void onTwoFactorSwitchCodeSubmit(String code);
        void onTwoFactorSwitchCancel();
    }

    /**
     * Account-switch mode: the submitted code was rejected. Clears the field and shows the
     * invalid-code message, keeping the dialog open for another code.
     */
    public void showInvalidCodeError()
    {
        // Returns quietly if called before the dialog's views exist.
        if (mTxtErrorMessages == null) return;
        mTxtErrorMessages.setText(R.string.invalid_code_entered);
        // Clearing the field disables submit until a new six-character code is typed.
        mEditTextCode.setText("");
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Account-switch mode: the switch went through, so the dialog closes.
     */
    public void dismissAfterSuccess()
    {
        // dismissAllowingStateLoss lets the host close the dialog even after its state has been
        // saved, where a plain dismiss would throw.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        dismissAllowingStateLoss();
    }

    /**
     * Asks the server to send a new code for mUsername. The weak reference keeps this task from
     * holding the fragment in memory while the request runs.
     */
    private static class ResendCodeTask extends AsyncTask<Object, String, GatekeeperResult>
    {
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private final SharedProgressDialog progressDialog;
        private final GlobalState mGlobalState;

        ResendCodeTask(TwoFactorDialogFragment context)
        {
            progressDialog = SharedProgressDialog.getInstance();
            twoFactorDialogFragment = new WeakReference<>(context);
            mGlobalState = GlobalState.getInstance();
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            // Shows the first string passed to publishProgress on the shared progress dialog.
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the request and shows the shared progress dialog over
            // the host activity.
            progressDialog.showProgress(twoFactorDialogFragment.get().getActivity(), mGlobalState.getString(R.string.requesting_auth_code) );
        }

        @Override
        protected GatekeeperResult doInBackground(Object... params)
        {
            GatekeeperResult result = null;
            GatekeeperApiClient apiClient;

            String strUrl = String.format("%sapi/resendcode", GatekeeperApiClient.getBaseUrl());
            // JSONObject.quote escapes the username and wraps it in quotes, so a name such as a"b
            // is sent as "a\"b" and the body stays valid JSON.
            String userJson = String.format("{ \"username\" : %s }", JSONObject.quote(twoFactorDialogFragment.get().mUsername));
            try {
                apiClient = GatekeeperApiClient.getInstance();
                // Any exception from the client leaves result null.
                result = apiClient.httpPostOrPut(strUrl, "POST", userJson, "ResendCodeTask:doInBackground()");
            } catch(Exception e)
            {
                // result stays null; onPostExecute reports the failure
            }
            return result;
        }

        @Override
        protected void onPostExecute(GatekeeperResult gatekeeperResult)
        {
            // The progress dialog is hidden only while the activity is present and not finishing.
            if(twoFactorDialogFragment.get().getActivity() == null || twoFactorDialogFragment.get().getActivity().isFinishing())
            {
            }
            else {
            	progressDialog.hideProgress();
            }

            // Reset on each run so an earlier failure does not carry over.
            twoFactorDialogFragment.get().mIsResendError = false;
            if (gatekeeperResult != null)
            {
                // Any status other than 200 counts as a failure, and the server's error text is
                // shown.
                if ( gatekeeperResult.getCode() != 200 )
                {
                    twoFactorDialogFragment.get().mIsResendError = true;
                    twoFactorDialogFragment.get().mTxtErrorMessages.setText(gatekeeperResult.getError());
                }
            }
            else
            {
                // A null result, meaning the request threw, gets the generic request-error
                // message.
                twoFactorDialogFragment.get().mIsResendError = true;
                twoFactorDialogFragment.get().mTxtErrorMessages.setText(R.string.auth_code_request_error_mgs);
            }

            if (twoFactorDialogFragment.get().mIsResendError)
            {
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // On success SMS mode is set up again: the field is cleared and a new five-minute
                // countdown starts.
                twoFactorDialogFragment.get().smsTextAuthentication();
            }
        }
    }

    /**
     * Sends username, password and code to LibraryUtils.authenticate in the background, then on
     * the UI thread either keeps the dialog open for another try or dismisses it and reports the
     * result.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult>
    {
        private final GlobalState mGlobalState;
        private final WeakReference<TwoFactorDialogFragment> twoFactorDialogFragment;
        private final Dialog mDialog;

        AuthenticateTask(TwoFactorDialogFragment context, Dialog dialog)
        {
            twoFactorDialogFragment = new WeakReference<>(context);
            mDialog = dialog;
            mGlobalState = GlobalState.getInstance();
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params)
        {
            // Error state is reset before the call. These fields live on the fragment and are read
            // in onPostExecute, which AsyncTask runs on the UI thread after this method returns.
            twoFactorDialogFragment.get().mAuthenticateError = 0;
            twoFactorDialogFragment.get().mAuthenticateErrorMessage = "";

            String username = (String) params[0];
            String password = (String) params[1];
            String twoFactorCode = (String) params[2];

            try
            {
                LibraryUtils libraryUtils = new LibraryUtils();

                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");
                // The result is stored on the fragment, so the returned value and the object given
                // to the listener are the same.
                twoFactorDialogFragment.get().mResult = libraryUtils.authenticate(username, password, twoFactorCode);
                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()");
                // Each known result code is mapped to an error number and message; the numbers are
                // what onPostExecute branches on.
                if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR)

                {
                    twoFactorDialogFragment.get().mAuthenticateError = 1008;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Code";
                }
                else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP)
                {
                    twoFactorDialogFragment.get().mAuthenticateError = 1011;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Need Two Factor Authorization Setup";
                }
                else if (twoFactorDialogFragment.get().mResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED)
                {
                    Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + " code, password expired");
                    twoFactorDialogFragment.get().mAuthenticateError = 1010;
                    twoFactorDialogFragment.get().mAuthenticateErrorMessage = "Password is Expired";
                }
                else
                {
                    // Any result code not matched above counts as no error and leads to the
                    // dismiss path.
                    twoFactorDialogFragment.get().mAuthenticateError = 0;
                }
            }
            catch (GatekeeperException ge)
            {
                // Only GatekeeperException is caught, and mResult is not assigned on this path.
                twoFactorDialogFragment.get().mAuthenticateError = 1004;
            }

            return twoFactorDialogFragment.get().mResult;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result)
        {
            super.onPostExecute(result);

            // 1008 and 1004 are handled as retryable failures here and keep the dialog open; 1008
            // also clears the code. Every other value, including 0, goes through the
            // dismiss-and-report path below.
            if (twoFactorDialogFragment.get().mAuthenticateError == 1008)
            {
                // 1008 means the server still wants a two-factor code, which is reported as an
                // invalid code with the field cleared for another attempt.
                twoFactorDialogFragment.get().mTxtErrorMessages.setText(R.string.invalid_code_entered);
                twoFactorDialogFragment.get().mEditTextCode.setText("");
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            }
            else if (twoFactorDialogFragment.get().mAuthenticateError == 1004)
            {
                // 1004 keeps the entered code so the same code can be submitted again.
                twoFactorDialogFragment.get().mTxtErrorMessages.setText(R.string.auth_code_validation_error);
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // Final path: hide errors, stop the countdown, and dismiss only while the activity
                // is present, not finishing and not destroyed.
                twoFactorDialogFragment.get().errorLayout.setVisibility(View.GONE);
                if (twoFactorDialogFragment.get().mCountDownTimer != null) twoFactorDialogFragment.get().mCountDownTimer.cancel();
                if (twoFactorDialogFragment.get() == null)
                {
                }
                else
                {
                    if (twoFactorDialogFragment.get().getActivity() == null)
                    {
                    }
                    else if (twoFactorDialogFragment.get().getActivity().isFinishing())
                    {
                    }
                    else if (twoFactorDialogFragment.get().getActivity().isDestroyed())
                    {
                    }
                    else mDialog.dismiss();
                }

                // The listener gets the full result, so the host can act on its code, including
                // the setup-needed and expired-password cases this dialog does not handle itself.
                twoFactorDialogFragment.get().mListener.onTwoFactorClickResult(twoFactorDialogFragment.get().mResult);

                // This flag is set on every outcome other than 1008 and 1004.
                mGlobalState.setHasTwoFactor(true);
            }
        }
    }
}

/*
 * Shows a login dialog that collects a username and password, can restore remembered credentials
 * and offers a work-offline switch. It reports each outcome to the host activity through
 * LoginDialogListener. onAttach requires the host to implement that interface, and onCreateDialog
 * inflates the views and reads preferences from GlobalState. Button clicks then go to
 * onLoginClicked, onLoginCancelClick or the password-reset dialog. Remembered credentials are
 * saved or cleared only when Login is pressed with both fields filled.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

public class LoginDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "LoginDialogFragment";
    private EditText mUsername;
    private EditText mPassword;
    private TextInputLayout mTxtLayoutPwd;
    private SwitchCompat mSwitchRememberLogin;

    // The activity that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface LoginDialogListener {
        void onLoginCancelClick();
        void onLoginCredentialsEmptyClick();
        /**
         * Receives the username lowercased and trimmed, and the password as typed.
         */
        void onLoginClick(String username, String password);
    }

    // Use this instance of the interface to deliver action events
    private LoginDialogListener mListener;

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_login, null);
        builder.setView(dialogView);
        // Custom dialog title
        View dialogTitle = inflater.inflate(R.layout.dialog_login_title, (ViewGroup) dialogView, false);
        builder.setCustomTitle(dialogTitle);
        // Hook up cancel button in title
        ImageButton cancelButton = dialogTitle.findViewById(R.id.btn_dlg_login_cancel);
        // The cancel control sits in the custom title view, not in the dialog's button bar.
        cancelButton.setOnClickListener(this::onLoginCancelClick);
        // Just underline button to make it look like a link
        Button btnResetPassword = dialogView.findViewById(R.id.btnResetPassword);
        btnResetPassword.setPaintFlags(btnResetPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The reset dialog is prefilled with the trimmed username.
        btnResetPassword.setOnClickListener(btnReset -> showPasswordResetDialog(getString(R.string.do_you_want_to_reset_your_pwd)));
        // Other views
        mUsername = dialogView.findViewById(R.id.editTextLoginUsername);
        mPassword = dialogView.findViewById(R.id.editTextLoginPassword);
        mTxtLayoutPwd = dialogView.findViewById(R.id.txtLoginPassword);
        mPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void afterTextChanged(Editable arg0) {
				// Once the password is emptied, the end icon goes back to the visibility toggle. A
				// restored password shows the clear-text icon instead until then.
				if (mPassword.length() == 0) {
					mTxtLayoutPwd.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
				}
			}
		});
        mSwitchRememberLogin = dialogView.findViewById(R.id.switchRememberLogin);
        // Must run after the username, password, layout and remember-switch fields are assigned,
        // because it writes to all of them.
        initPersistedLogin();
        SwitchCompat switchWorkOffline = dialogView.findViewById(R.id.switchWorkOffline);
        SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
        boolean workOffline = GlobalState.getInstance().isWorkOffline();
        boolean hasLoggedIn = prefs.getBoolean("hasLoggedIn", false);
        boolean ssoUrlBlank = Utilities.stringIsBlank(GlobalState.getInstance().getSsoAdminPortalBaseUrl());
        // The switch shows only if the user works offline or has logged in before, and no SSO
        // admin portal URL is set. For example, hasLoggedIn true with a portal URL hides it.
        if ((workOffline || hasLoggedIn) && ssoUrlBlank) {
            switchWorkOffline.setChecked(workOffline);
            switchWorkOffline.setOnCheckedChangeListener((cb, isChecked) -> {
                // The offline mode changes in GlobalState as soon as the switch is toggled, before
                // any login; the message appears only when it is turned on.
                GlobalState.getInstance().setWorkOffline(isChecked);
                if (isChecked) {
                    // Show message
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(R.string.working_offline);
                    builder2.setMessage(R.string.work_offline_message);
                    builder2.setPositiveButton(R.string.ok, (dialog, which) -> {
                    });
                    builder2.show();
                }
            });
        } else {
            switchWorkOffline.setVisibility(View.GONE); // Never logged in, or an SSO portal is set
        }
        // Login button
        MaterialButton btnLogin = dialogView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this::onLoginClicked);
        // Create the AlertDialog object and return it
        AlertDialog dlg = builder.create();
        Window dlgWindow = dlg.getWindow();
        if (dlgWindow != null)
        {
            // Give the dialog window the same rounded background as the dialog
            dlgWindow.getDecorView().setBackgroundResource(R.drawable.round_corners_background);
        }
        return dlg;
    }

    private void showPasswordResetDialog(String warningMessage) {
        PasswordResetDialogFragment passwordResetDialog = PasswordResetDialogFragment.newInstance(mUsername.getText().toString().trim(), warningMessage);
        // The reset dialog is shown only while this fragment is attached to a fragment manager.
        if  (isAdded()) {
            passwordResetDialog.show(getParentFragmentManager(), "passwordReset");
        }
    }

    private void persistLoginChecked(Boolean checked) {
        Utilities.logInfo(TAG, String.format("onCheckedChanged: %s", checked));
        if (getActivity() != null) {
            if (checked) {
                // Stores the trimmed username, which is not lowercased, and the untrimmed
                // password.
                LibraryUtils.persistLoginSet(mUsername.getText().toString().trim(), mPassword.getText().toString());
            } else {
                LibraryUtils.persistLoginClear();
            }
        }
    }

    private void initPersistedLogin() {
        if (getActivity() != null) {
            SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
            // Reads the "loginPersisted", "loginUser" and "loginPass" preference keys.
            boolean loginPersisted = prefs.getBoolean("loginPersisted", false);
            if (loginPersisted) {
                mSwitchRememberLogin.setChecked(true);
                mUsername.setText(prefs.getString("loginUser", null));
                mPassword.setText(prefs.getString("loginPass", null));
                if (mPassword.length() > 0) {
                    mTxtLayoutPwd.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Check that our parent activity implements the needed interface
        try {
            // Instantiate the LoginDialogListener so we can send events to the host
            mListener = (LoginDialogListener) context;
        } catch (ClassCastException ex) {
            Utilities.logException(ex);
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(String.format("%s must implement LoginDialogListener", context));
        }
    }

    private void onLoginClicked(View view) {
        // SSO state is reset before every login attempt when either SSO URL exists.
        if (Utilities.singleSignOnUrlExists() || !Utilities.stringIsBlank(GlobalState.getInstance().getSsoAdminPortalBaseUrl())) {
            Utilities.resetSso();
        }
        // Only raw lengths are checked, so whitespace-only input passes. For example, a username
        // of " Bob " reaches onLoginClick as "bob".
        if (mUsername.getText().length() > 0 && mPassword.getText().length() > 0) {
            persistLoginChecked(mSwitchRememberLogin.isChecked());
            mListener.onLoginClick(mUsername.getText().toString().toLowerCase().trim(), mPassword.getText().toString());
        } else {
            // Username or password missing
            mListener.onLoginCredentialsEmptyClick();
        }
    }

    private void onLoginCancelClick(View ignoredView) {
        // The dialog is cancelled first, then the host is told.
        if (getDialog() != null) {
            getDialog().cancel();
        }
        mListener.onLoginCancelClick();
    }
}

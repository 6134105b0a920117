/*
 * Dialog fragment that asks for an SSO organization code and reports the result to its host
 * activity through SsoConfigDialogListener. onAttach casts the host to that interface, so a host
 * that does not implement it makes attach throw. onCreateDialog inflates the body and a custom
 * title holding the cancel button, then builds the dialog only while the host is alive. Continue
 * checks connectivity, then that a code was entered; it dismisses and hands the code on only when
 * both pass, and otherwise shows an alert and leaves the dialog open.
 */
package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.sydadex.fastfield.utility.Utilities;

@SuppressWarnings("FieldCanBeLocal")
public class SsoConfigDialogFragment extends AppCompatDialogFragment {

    /**
     * Stays null if the host was finishing or destroyed when onCreateDialog ran, and then that
     * method returns null.
     */
    private AlertDialog mSsoConfigDialog;
    private TextInputEditText mEditTextSSOCode;
    /**
     * Assigned in onAttach; both button handlers call it after checking that the host is alive.
     */
    private SsoConfigDialogListener mListener;

    private final static String LOG_TAG = "SsoConfigDialogFragment";

    public interface SsoConfigDialogListener {
        void onSsoConfigContinueClick(String code);
        void onSsoConfigCancelClick();
    }

    // Lifecycle Event Overrides

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate( R.layout.dialog_sso_configure, null );
        builder.setView( v );
        // Inflated with the body as parent only for layout parameters; attachToRoot is false, so
        // it is not added to the body.
        View tv = inflater.inflate( R.layout.dialog_sso_config_title, (ViewGroup)v, false );
        builder.setCustomTitle(tv);

        mEditTextSSOCode = v.findViewById( R.id.editTxtSsoConfigCode );
        Button btnSsoConfigContinue = v.findViewById( R.id.btn_sso_config_continue );
        // The cancel button is in the title layout, so it is looked up in tv and not in v.
        ImageButton btnSsoConfigCancel = tv.findViewById( R.id.btn_dlg_sso_config_cancel );

        btnSsoConfigCancel.setOnClickListener( this::onCancelClicked );

        if ( mEditTextSSOCode != null ) {
            mEditTextSSOCode.addTextChangedListener( new TextWatcher() {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {
                    // intentional no-op
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
                    // intentional no-op
                }

                @Override
                public void afterTextChanged( Editable s ) {
                    if ( btnSsoConfigContinue != null ) {
                        if (mEditTextSSOCode.length() > 0) {
                            btnSsoConfigContinue.setEnabled(true);
                        } else {
                            btnSsoConfigContinue.setEnabled(true);
                        }
                    }
                }
            });
        }

        if ( btnSsoConfigContinue != null ) {
            btnSsoConfigContinue.setOnClickListener( this::onContinueClicked );
        }

        FragmentActivity parentActivity = getActivity();
        // The dialog is created and shown only while the host is alive and not finishing.
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            mSsoConfigDialog = builder.create();

            Window dialogWindow = mSsoConfigDialog.getWindow();
            if ( dialogWindow != null ) {
                View decorView = dialogWindow.getDecorView();
                decorView.setBackgroundResource(R.drawable.round_corners_background);
            }

            mSsoConfigDialog.show();
        }

        return mSsoConfigDialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (SsoConfigDialogListener) context;
        } catch ( ClassCastException e ) {
            Utilities.logException( e );
            // Rethrown with a readable message, so attaching to a host that does not implement the
            // listener fails.
            throw new ClassCastException( String.format( "%s must implement SsoConfigDialogListener", context ) );
        }
    }

    private void onContinueClicked( View btnContinue ) {
        FragmentActivity parentActivity = getActivity();
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            // Validate device connectivity
            //
            if ( !Utilities.deviceHasConnectivity() ) {
                AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity);
                alert.setTitle(R.string.sso_validation_no_internet);
                alert.setCancelable(false);
                alert.setMessage(R.string.sso_validation_no_internet_msg);
                alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // close dialog
                });

                parentActivity = getActivity();
                // The host is checked again just before showing the alert.
                if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
                    alert.show();
                }
            } else {
                String ssoCode = null;
                if (mEditTextSSOCode != null && mEditTextSSOCode.getText() != null) {
                    ssoCode = mEditTextSSOCode.getText().toString();
                }

                // A null code, meaning the text could not be read, and any text stringIsBlank
                // reports as blank both lead to the alert instead of the listener.
                if (!Utilities.stringIsBlank(ssoCode)) {
                    // Dismisses the dialog first and then hands the code to the host.
                    mSsoConfigDialog.dismiss();
                    mListener.onSsoConfigContinueClick(ssoCode);

                } else {
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(parentActivity);
                    alert2.setTitle(R.string.sso_no_org_code_entered);
                    alert2.setCancelable(false);
                    alert2.setMessage(R.string.sso_no_org_code_entered_msg);
                    alert2.setPositiveButton(R.string.ok, (dialog, which) -> {
                        // close dialog

                    });

                    parentActivity = getActivity();
                    if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
                        alert2.show();
                    }
                }
            }
        }
    }

    private void onCancelClicked( View btnCancel ) {
        FragmentActivity parentActivity = getActivity();
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            // cancel() instead of dismiss(), followed by the host's cancel callback.
            mSsoConfigDialog.cancel();
            mListener.onSsoConfigCancelClick();
        }
    }
}

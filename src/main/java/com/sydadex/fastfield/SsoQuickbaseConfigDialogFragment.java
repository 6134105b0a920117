/*
 * Dialog fragment that asks for an email address for SSO sign-in and reports the result to its
 * host activity through SsoQuickbaseConfigDialogListener. onAttach casts the host to that
 * interface and throws if the host does not implement it. onCreateDialog inflates the body and a
 * custom title, wires continue, cancel and a learn-more button, and builds the dialog only while
 * the host is alive. Continue checks connectivity, then that an email was entered, before
 * dismissing and handing the email to the host; otherwise it shows an alert and leaves the dialog
 * open. Learn-more opens a web page in whatever app handles it.
 */
package com.sydadex.fastfield;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

@SuppressWarnings("FieldCanBeLocal")
public class SsoQuickbaseConfigDialogFragment extends AppCompatDialogFragment {

    /**
     * Stays null if the host was finishing or destroyed during onCreateDialog, and then
     * onCreateDialog returns null.
     */
    private AlertDialog mSsoQuickbaseConfigDialog;
    private TextInputEditText mEditTextQuickbaseEmail;
    /**
     * Assigned in onAttach; the continue and cancel handlers call it only after checking that the
     * host is alive.
     */
    private SsoQuickbaseConfigDialogListener mListener;

    private final static String LOG_TAG = "SsoQuickbaseConfigDialogFragment";

    public interface SsoQuickbaseConfigDialogListener {
        void onSsoQuickbaseConfigContinueClick(String email);
        void onSsoQuickbaseConfigCancelClick();
    }

    // Lifecycle Event Overrides

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate( R.layout.dialog_sso_quickbase_configure, null );
        builder.setView( v );
        // Inflated against the body for layout parameters only, and not attached to it.
        View tv = inflater.inflate( R.layout.dialog_sso_quickbase_config_title, (ViewGroup)v, false );
        builder.setCustomTitle(tv);

        mEditTextQuickbaseEmail = v.findViewById( R.id.editTxtSsoQuickbaseEmail );
        Button btnSsoQbConfigContinue = v.findViewById( R.id.btn_sso_quickbase_config_continue );
        Button btnSsoQbLearn = v.findViewById( R.id.btn_sso_quickbase_learn );
        // The cancel button is looked up in the title view tv, because that is where it lives.
        ImageButton btnSsoConfigCancel = tv.findViewById( R.id.btn_dlg_sso_quickbase_config_cancel );

        // Learn-more and cancel are wired directly. Continue is wired further down, only if its
        // button was found.
        btnSsoQbLearn.setOnClickListener( this::onQuickbaseFastFieldLearnClick );
        btnSsoConfigCancel.setOnClickListener( this::onCancelClicked );

        if ( mEditTextQuickbaseEmail != null ) {
            mEditTextQuickbaseEmail.addTextChangedListener( new TextWatcher() {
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
                    if ( btnSsoQbConfigContinue != null ) {
                        if (mEditTextQuickbaseEmail.length() > 0) {
                            btnSsoQbConfigContinue.setEnabled(true);
                        } else {
                            btnSsoQbConfigContinue.setEnabled(true);
                        }
                    }
                }
            });
        }

        if ( btnSsoQbConfigContinue != null ) {
            btnSsoQbConfigContinue.setOnClickListener( this::onContinueClicked );
        }

        FragmentActivity parentActivity = getActivity();
        // The dialog is built, given rounded-corner window styling and shown only while the host
        // is alive.
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            mSsoQuickbaseConfigDialog = builder.create();

            Window dialogWindow = mSsoQuickbaseConfigDialog.getWindow();
            if ( dialogWindow != null ) {
                View decorView = dialogWindow.getDecorView();
                decorView.setBackgroundResource(R.drawable.round_corners_background);
            }

            mSsoQuickbaseConfigDialog.show();
        }

        return mSsoQuickbaseConfigDialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (SsoQuickbaseConfigDialogListener) context;
        } catch ( ClassCastException e ) {
            Utilities.logException( e );
            // Turns a host that does not implement the listener into a ClassCastException with a
            // readable message.
            throw new ClassCastException( String.format( "%s must implement SsoQuickbaseConfigDialogListener", context ) );
        }
    }

    private void onContinueClicked( View btnContinue ) {
        FragmentActivity parentActivity = getActivity();
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            // Validate device connectivity
            //
            if ( !Utilities.deviceHasConnectivity() ) {
                AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity);
                alert.setTitle(R.string.logging_in_no_internet);
                alert.setCancelable(false);
                alert.setMessage(R.string.logging_in_no_internet_msg);
                alert.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // close dialog
                });

                parentActivity = getActivity();
                // The host is checked again right before showing the alert.
                if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
                    alert.show();
                }
            } else {
                String email = null;
                if (mEditTextQuickbaseEmail != null && mEditTextQuickbaseEmail.getText() != null) {
                    email = mEditTextQuickbaseEmail.getText().toString();
                }

                // An email that is null or that stringIsBlank reports as blank never reaches the
                // listener.
                if (!Utilities.stringIsBlank(email)) {
                    // Dismisses the dialog before handing the email to the host.
                    mSsoQuickbaseConfigDialog.dismiss();
                    mListener.onSsoQuickbaseConfigContinueClick(email);

                } else {
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(parentActivity);
                    // A blank email shows an alert built from the sso_no_org_code_entered strings
                    // and keeps the dialog open for another try.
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
            // Cancels the dialog, then notifies the host through its cancel callback.
            mSsoQuickbaseConfigDialog.cancel();
            mListener.onSsoQuickbaseConfigCancelClick();
        }
    }

    private void onQuickbaseFastFieldLearnClick( View btnQuickbaseFastFieldLearn ) {
        FragmentActivity parentActivity = getActivity();
        if ( parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed() ) {
            Intent urlIntent = new Intent( Intent.ACTION_VIEW );
            urlIntent.setData( Uri.parse( "https://www.quickbase.com/blog/quickbase-and-fastfield-forms" ) );
            // Starts the view intent only if an activity resolves for it, so on a device with no
            // handler the button does nothing instead of throwing ActivityNotFoundException.
            if ( urlIntent.resolveActivity( GlobalState.getInstance().getPackageManager() ) != null ) {
                startActivity( urlIntent );
            }
        }
    }
}

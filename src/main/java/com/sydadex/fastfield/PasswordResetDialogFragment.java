/*
 * Dialog that asks for a username and sends a password-reset request for it to the Gatekeeper
 * server. onCreateDialog builds the view, enables the Yes button once the entry has at least six
 * characters, and on Yes starts PasswordResetTask if the network is available. The task shows a
 * shared progress dialog and POSTs the username as a JSON email field. In its onPostExecute it
 * stores whether the request failed in mResetError, then calls showResetResult. That method either
 * confirms the reset with a separate alert and dismisses this dialog, or shows an error in this
 * dialog's error row.
 */
package com.sydadex.fastfield;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class PasswordResetDialogFragment extends DialogFragment {

    private static final String TAG = "PasswordResetDialogFrag";

    private String                  mUsername;					// user name passed to us
    /**
     * Written by PasswordResetTask.onPostExecute, which sets it true when the request failed or
     * returned no result; read by showResetResult to pick between confirmation and error.
     */
    private Boolean					mResetError             = false;
    private TextView                mErrorMessages          = null;
    private EditText                mUsernameEdit           = null;
    private Button                  mYesButton              = null;
    /**
     * Error row, hidden whenever the user edits the username or presses Yes again, and shown with
     * a message on any failure.
     */
    private LinearLayout            mErrorLayout;

    // Use the factory method to create a dialog instance.
    public static PasswordResetDialogFragment newInstance( String username, String message ) {

        // Arguments go in a Bundle so they survive fragment recreation; onCreateDialog reads them
        // back.
        PasswordResetDialogFragment fragment = new PasswordResetDialogFragment();

        // Pass data values back to us
        Bundle args = new Bundle();
        args.putString( "username", username );
        args.putString( "message",    message );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public AppCompatDialog onCreateDialog( Bundle savedInstanceState ) {

        String message = null;
        // Without arguments, mUsername and message stay null, so the message field shows no text
        // and the username box starts empty.
        if ( this.getArguments() != null ) {
            // Get back arguments
            mUsername = getArguments().getString( "username" );
            message = getArguments().getString( "message" );
        }

        AppCompatDialog dialog = new AppCompatDialog( getActivity() );
        dialog.setContentView( R.layout.dialog_password_reset );
        dialog.setTitle( R.string.reset_password );

        // Set property on dialog
        dialog.setCancelable( false );

        mErrorLayout = ( LinearLayout )dialog.findViewById( R.id.password_reset_error_layout );

        // Set message TextView
        TextView messageTextField = ( TextView )dialog.findViewById( R.id.reset_message );
        if ( messageTextField != null ) {
            messageTextField.setText( message );
        }

        mErrorMessages = ( TextView )dialog.findViewById( R.id.password_reset_error );

        // Yes, send password reset
        mYesButton = ( Button )dialog.findViewById( R.id.yes_reset );
        if ( mYesButton != null ) {

            // The username is read from the edit box at click time rather than from the argument,
            // so whatever the user has typed is what gets sent.
            mYesButton.setOnClickListener( v -> {

                mErrorLayout.setVisibility( View.GONE );
                if ( Utilities.isNetworkAvailable() ) {

                    mUsername = mUsernameEdit.getText().toString();

                    try {
                        // Send password reset to our Gatekeeper server; onPostExecute shows the outcome
                        new PasswordResetDialogFragment.PasswordResetTask( this ).execute( mUsername, getActivity() );
                    } catch ( Exception e ) {
                        // Only a failure to start the task lands here; failures of the request
                        // itself come back through onPostExecute.
                        mResetError = true;
                        Utilities.logException( e );
                        Utilities.logError( TAG, String.format( "Exception in setOnClickListener(), PasswordResetTask() : %s", e.getMessage() ) );
                        mErrorMessages.setText( R.string.reset_password_error );
                        mErrorLayout.setVisibility( View.VISIBLE );
                    }
                } else {
                    // No network, display error message
                    mErrorMessages.setText( R.string.reset_pwd_no_network );
                    mErrorLayout.setVisibility( View.VISIBLE );
                }
            });
        }

        // Enable the reset button only once the username is long enough
        mUsernameEdit = ( EditText )dialog.findViewById( R.id.username_reset );

        // The watcher is attached before the prefill below, so setting a passed username triggers
        // it and sets the button state; with no username, the button keeps its state from the
        // layout until the first edit.
        mUsernameEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mErrorLayout.setVisibility( View.GONE );
                // Six characters is the threshold: five or fewer disables Yes and dims its
                // background to alpha 128 of 255, and six or more restores full opacity.
                boolean enabled = mUsernameEdit.getText().toString().length() >= 6;
                // Adjust opacity of password reset background
                if ( enabled ) {
                    mYesButton.getBackground().setAlpha( 255 );
                } else {
                    mYesButton.getBackground().setAlpha( 128 );    // 50%
                }
                mYesButton.setEnabled( enabled );
            }
        } );

        if ( !Utilities.stringIsBlank( mUsername ) ) {
            // Pre-populate username
            mUsernameEdit.setText( mUsername );
        }

        // No, don't send password reset
        Button noButton = ( Button )dialog.findViewById( R.id.no_reset);
        // No closes the dialog without sending anything.
        noButton.setOnClickListener( v -> dialog.dismiss() );

        // Center title just like other confirmation dialogs
        TextView title = ( TextView ) dialog.findViewById( android.R.id.title );
        // Centers the dialog's title view when the platform layout provides one.
        if ( title != null ) {
            title.setGravity( Gravity.CENTER );
        }

        return dialog;
    }

    // Shows the outcome of a finished reset request
    private void showResetResult() {

        // Check whether we encountered any errors
        // during the reset process:

        if ( !mResetError ) {

            // On success a separate alert confirms that the email was sent and this dialog is
            // dismissed; if showing the alert throws, the send error appears in the error row
            // instead.
            try {
                // Confirm that the reset email was sent
                new AlertDialog.Builder( getActivity() )
                        .setTitle( R.string.reset_email_sent )
                        .setMessage( R.string.reset_email_sent_msg )
                        .setPositiveButton( android.R.string.ok, ( dialog1, which ) -> {
                        })
                        .setIcon( android.R.drawable.ic_dialog_email )
                        .show();

                dismiss();
            } catch ( Exception e ) {
                Utilities.logException( e );
                Utilities.logError( TAG, String.format( "Exception in setOnClickListener(), sendCode : %s", e.getMessage() ) );
                mErrorMessages.setText( R.string.reset_pwd_send_error );
                mErrorLayout.setVisibility( View.VISIBLE );
            }
        } else {
            // A failed request keeps the dialog open with the error shown, so the user can retry.
            mErrorMessages.setText( R.string.reset_pwd_send_error );
            mErrorLayout.setVisibility( View.VISIBLE );
        }
    }

    // Sends the password reset request in the background
    private static class PasswordResetTask extends AsyncTask < Object, String, GatekeeperResult > {

        /**
         * Shared progress dialog instance, shown in onPreExecute, updated from onProgressUpdate
         * and hidden in onPostExecute.
         */
        private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        private final WeakReference < PasswordResetDialogFragment > passwordResetDialogFragment;

        PasswordResetTask( PasswordResetDialogFragment dialogFragment ) {
            this.passwordResetDialogFragment = new WeakReference <PasswordResetDialogFragment>( dialogFragment );
        }

        @Override
        protected void onProgressUpdate( String... text ) {
            progressDialog.updateProgressMessage( text[ 0 ] );
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, and uses the fragment to get its activity
            // and the progress string.
            progressDialog.showProgress( passwordResetDialogFragment.get().getActivity(), passwordResetDialogFragment.get().getString( R.string.resetting_password ) );
        }

        @Override
        protected GatekeeperResult doInBackground( Object... params ) {

            String      username            = ( String )params[ 0 ];
            String      endpoint            = GatekeeperApiClient.getBaseUrl();
            String      apiDomain           = "api/user/resetpass";
            // The base URL and the path are joined with no separator, so any slash between them
            // must come from the base URL.
            String      urlString           = String.format( "%s%s", endpoint, apiDomain );

            String body = String.format( "{ \"email\" : %s }", JSONObject.quote( username ) );

            try {
                // Any exception yields null, which onPostExecute treats as a failure.
                return GatekeeperApiClient.getInstance().httpPostOrPut( urlString, "POST", body, "PasswordResetTask:doInBackground()" );
            } catch ( Exception e ) {
                // A failed request is reported as a null result
            }

            return null;
        }

        @Override
        protected void onPostExecute( GatekeeperResult result ) {

            // Hides the progress dialog only while the fragment is attached to an activity that is
            // not finishing.
            if ( passwordResetDialogFragment.get().isAdded() && passwordResetDialogFragment.get().getActivity() != null && !passwordResetDialogFragment.get().getActivity().isFinishing() ) {
                progressDialog.hideProgress();
            }

            //no error
            passwordResetDialogFragment.get().mResetError = !( result != null && result.getCode() <= 201 );
            // showResetResult runs only while the fragment is attached, because it uses
            // getActivity and dismiss.
            if ( passwordResetDialogFragment.get().isAdded() ) {
                passwordResetDialogFragment.get().showResetResult();
            }
        }
    }
}

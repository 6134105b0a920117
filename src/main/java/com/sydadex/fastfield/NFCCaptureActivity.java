/*
 * Lets the user fill one form field from an NFC text tag and hands the value back to the calling
 * activity as a result. onCreate reads the field key and current value from the launching intent,
 * builds the foreground-dispatch inputs, and wires the Cancel and Clear buttons. onResume and
 * onPause switch foreground dispatch on and off. A scanned tag arrives through onNewIntent,
 * NdefReaderTask reads its text off the UI thread, and its onPostExecute sets the result with code
 * FIELD_NFC_CODE and finishes. On a device with no NFC adapter a dialog lets the user type the
 * value instead, and the rest of setup is skipped.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Activity for capturing NFC data
 */

public class NFCCaptureActivity extends AppCompatActivity {

    private static final String TAG = "NFCCaptureActivity";

    /**
     * Only NDEF intents of this MIME type are passed to the reader in onNewIntent; NDEF intents
     * with any other type are logged and ignored.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";

    private NfcAdapter mNfcAdapter;

    /**
     * Status line that shows whether NFC is on, and later the text read from a tag just before the
     * activity finishes.
     */
    private TextView mTextCaptured;

    /**
     * Built once in onCreate and passed to enableForegroundDispatch on every onResume; stays null
     * when the device has no NFC adapter, because onCreate returns before building it.
     */
    private IntentFilter[] mIntentFilters;

    /**
     * Intent the NFC system fills with tag extras and sends back to this activity.
     */
    private PendingIntent mPendingIntent;

    /**
     * Tech lists handed to foreground dispatch together with the intent filters.
     */
    private String[][] mNFCTechLists;

// These are copied from the prev activity, restore them here after nfc 
// capture stores its data
    private String mFieldKey;
    private String mFieldValue;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Enable edge-to-edge
        WindowCompat.enableEdgeToEdge( getWindow() );
        setContentView( R.layout.activity_nfccapture );

        // The caller passes the field's key and its current value; both stay null if the activity
        // was launched without extras, and every result intent echoes the key back.
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            mFieldKey = extras.getString( "fieldKey" );
            mFieldValue = (String)extras.get( "fieldValueString" );
        }

        // Toolbar Code
        Toolbar toolbar = ( Toolbar )findViewById( R.id.nfc_capture_activity_toolbar );
        setSupportActionBar( toolbar );

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            toolbar.setTitle( R.string.nfc_capture );

            // Set text color on toolbar
            toolbar.setTitleTextColor( Color.WHITE );
        }

        // Apply window insets to toolbar to prevent overlap with status bar and navigation bar
        ViewCompat.setOnApplyWindowInsetsListener( toolbar, ( v, insets ) -> {
            Insets systemBars = insets.getInsets( WindowInsetsCompat.Type.systemBars() );
            // Pads left, top and right by the system bar sizes so the toolbar clears the status
            // bar under edge-to-edge, and keeps the toolbar's own bottom padding.
            v.setPadding( systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom() );
            return insets;
        } );

        // For edge-to-edge on older Android versions (API < 26), we still need to set the navigation bar color
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Make the navigation bar transparent for edge-to-edge
            getWindow().setNavigationBarColor( Color.TRANSPARENT );

            // Set light navigation bar icons
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR );
        }
        else {
            // For older Android versions, set a solid background color for the navigation bar
            getWindow().setNavigationBarColor( Color.BLACK );
        }

        mTextCaptured = ( TextView )findViewById( R.id.txt_nfc_captured );
        final TextView txtCurrent = ( TextView )findViewById( R.id.txtCurrent );
        final Button btnCancel = ( Button )findViewById( R.id.cancelNFC );
        final Button btnClear = ( Button )findViewById( R.id.clearNFC );

        // A null adapter means the device has no NFC hardware, so a manual-entry dialog takes the
        // place of tag reading and onCreate returns before any dispatch setup; this is why
        // onResume and onPause test for null.
        mNfcAdapter = NfcAdapter.getDefaultAdapter( this );
        if ( mNfcAdapter == null ) {

            Toast.makeText( this, R.string.nfc_no_device_support, Toast.LENGTH_LONG ).show();

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.nfc_reader_not_detected );
                builder.setMessage( R.string.you_may_manually_enter_a_value );

                // The box is prefilled with the current value when that value is not blank, so
                // pressing OK without edits returns the old value.
                final EditText input = new EditText( this );
                builder.setCancelable( false );
                builder.setView( input );

            if ( !Utilities.stringIsBlank( mFieldValue ) ) {
                input.setText( mFieldValue );
            }

            // Set positive listener
            builder.setPositiveButton( R.string.ok, ( dialog, which ) -> {

                String responseValueString = input.getText().toString();

                Intent returnIntent = new Intent();
                returnIntent.putExtra( "fieldKey",          mFieldKey );
                returnIntent.putExtra( "fieldValueString",  responseValueString );
                // Typed text is returned with the same FIELD_NFC_CODE and the same two extras that
                // a scanned tag produces.
                setResult( Constants.FIELD_NFC_CODE, returnIntent );

                finish();
            } );

            // Set cancel listener
            builder.setNegativeButton( R.string.cancel_uc, ( dialog, which ) -> {
                // Cancel, finish w/o a return value
                finish();
            } );

            builder.show();
            // Setup stops here; either dialog button then finishes the activity.
            return;
        }

        // An adapter that is present but switched off still gets foreground dispatch; only the
        // status message differs.
        if ( !mNfcAdapter.isEnabled() ) {
            mTextCaptured.setText( R.string.nfc_is_disabled );
        }
        else {
            mTextCaptured.setText( R.string.nfc_place_device_near_tag );
        }

        // A non-blank value is shown as the current_value string, a space, then the value; a null
        // or whitespace-only value leaves the line empty.
        if ( mFieldValue != null && mFieldValue.trim().isEmpty() == false ) {
            txtCurrent.setText( String.format( "%s %s",
                    getString( R.string.current_value ),
                    mFieldValue ) );
        }
        else {
            txtCurrent.setText( "" );
        }

        // From API 31 every PendingIntent has to state its mutability. Foreground dispatch fills
        // the tag extras into this intent, so it must be FLAG_MUTABLE; earlier versions keep 0.
        int pendingIntentFlagValue = 0;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            pendingIntentFlagValue = PendingIntent.FLAG_MUTABLE;
        }

        // FLAG_ACTIVITY_SINGLE_TOP makes a tag intent that arrives while this activity is on top
        // come back to this same instance through onNewIntent, rather than starting a new copy.
        mPendingIntent = PendingIntent.getActivity( this, 0, new Intent( this, getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ), pendingIntentFlagValue );

        IntentFilter ndef = new IntentFilter( NfcAdapter.ACTION_NDEF_DISCOVERED );

        try {
            ndef.addDataType( "*/*" );    /* Handles all MIME based dispatches.
                                        You should specify only the ones that you need. */
            mIntentFilters = new IntentFilter[]{ ndef, };
        }
        catch ( Exception e ) {
            // If adding the data type fails, the error is logged and mIntentFilters stays null.
            Utilities.logException( e );
            Utilities.logError( TAG, e.toString() );
        }

        mNFCTechLists = new String[][]{ new String[]{ NfcF.class.getName() } };

        // Cancel hands back the original value unchanged, with RESULT_CANCELED.
        btnCancel.setOnClickListener( v -> {

            Intent returnIntent = new Intent();
            returnIntent.putExtra( "fieldKey",          mFieldKey );
            returnIntent.putExtra( "fieldValueString",  mFieldValue );
            setResult( Activity.RESULT_CANCELED, returnIntent );

            finish();
        } );

        // Clear asks for confirmation first and shows the value that is about to be removed.
        btnClear.setOnClickListener( v -> {
            // Prompt the user to make sure he wants to clear this value
            AlertDialog.Builder builder = new AlertDialog.Builder( NFCCaptureActivity.this );

            builder.setTitle( R.string.deleting_nfc_value );
            builder.setMessage( String.format( "%s (%s)", getString( R.string.nfc_value_delete_prompt ), mFieldValue ) );

            // Set listener to confirm pick
            builder.setPositiveButton( R.string.ok, ( dialog, which ) -> {

                Intent returnIntent = new Intent();
                returnIntent.putExtra( "fieldKey",          mFieldKey );
                // The result carries only the field key and no value string, under FIELD_NFC_CODE.
                returnIntent.removeExtra( "fieldValueString" );
                setResult( Constants.FIELD_NFC_CODE, returnIntent );

                // Finish this fragment
                finish();
            } );
            // Set negative listener/button for cancel
            builder.setNegativeButton( R.string.cancel_uc, ( dialog, which ) -> {
                // do nothing
            } );

            builder.show();
        } );
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( mNfcAdapter != null ) {
            // Gives this activity first claim on tag intents while it is in the foreground;
            // onPause undoes it, and the two calls must stay paired because foreground dispatch
            // may only be enabled while the activity is resumed.
            mNfcAdapter.enableForegroundDispatch( this, mPendingIntent, mIntentFilters, mNFCTechLists );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if ( mNfcAdapter != null ) {
            mNfcAdapter.disableForegroundDispatch( this );
        }
    }

    @Override
    public void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);

        String action  = intent.getAction();
        // Text tags arrive as NDEF_DISCOVERED with MIME type text/plain; parsing happens off the
        // UI thread in NdefReaderTask.
        if ( NfcAdapter.ACTION_NDEF_DISCOVERED.equals( action ) ) {
            String type = intent.getType();
            if ( MIME_TEXT_PLAIN.equals( type ) ) {

                Tag tag = ( Tag )intent.getParcelableExtra( NfcAdapter.EXTRA_TAG );
                new NdefReaderTask( this ).execute( tag );
            }
            else {
                Utilities.logInfo( TAG, String.format( "Wrong mime type: %s", type ) );
            }
        }
        else if ( NfcAdapter.ACTION_TECH_DISCOVERED.equals( action ) ) {

            // For a tech-discovered tag the reader runs once, and only if the tag lists the Ndef
            // technology.
            Tag tag = ( Tag )intent.getParcelableExtra( NfcAdapter.EXTRA_TAG );
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String techItem : techList) {
                if (searchedTech.equals(techItem)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Background task for reading the data. Do not block the UI thread while reading.
     */
    private static class NdefReaderTask extends AsyncTask < Tag, Void, String > {

        /**
         * Weak reference, so a pending read does not keep a closed activity alive; onPostExecute
         * drops the result if the activity has been collected.
         */
        WeakReference < NFCCaptureActivity > activity;

        NdefReaderTask( NFCCaptureActivity browserActivity ) {

            activity = new WeakReference < NFCCaptureActivity >( browserActivity );
        }

        @Override
        protected String doInBackground( Tag... params ) {
            Tag tag = params[ 0 ];

            // Returns null when the tag has no NDEF support or no cached message; onPostExecute
            // ignores null, and the activity keeps waiting for another tag.
            Ndef ndef = Ndef.get( tag );
            if ( ndef == null ) {
                // NDEF is not supported by this Tag.
                return null;
            }

            // The cached message is the one read when the tag was discovered, so no connection to
            // the tag is opened here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if ( ndefMessage == null ) {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();
            for ( NdefRecord ndefRecord : records ) {

                // Only well-known Text records qualify, and the first one that decodes wins; a
                // record with an unsupported encoding is logged and the loop moves on to the next
                // record.
                if ( ( ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN ) && ( Arrays.equals( ndefRecord.getType(), NdefRecord.RTD_TEXT ) ) ) {

                    try {
                        return readText( ndefRecord );
                    }
                    catch ( UnsupportedEncodingException e ) {
                        Utilities.logException( e );
                        Utilities.logError( TAG, String.format( "Unsupported Encoding: %s", e.getMessage() ) );
                    }
                }
            }

            return null;
        }

        /**
         * Example: a status byte of 0x02 has bit 7 clear, so the text is UTF-8, and its low six
         * bits give a language length of 2, so the text starts at index 3 and runs for
         * payload.length minus 3 bytes; the language code is skipped and not returned.
         */
        private String readText( NdefRecord record ) throws UnsupportedEncodingException {

            /*
             * See NFC forum specification for "Text Record Type Definition" at 3.2.1
             *
             * bit_7 defines encoding
             * bit_6 reserved for future use, must be 0
             * bit_5..0 length of IANA language code
             */

            byte[] payload = record.getPayload();

            // Get the Text Encoding
            String textEncoding = ( ( payload[ 0 ] & 128 ) == 0 ) ? "UTF-8" : "UTF-16";

            // Get the Language Code
            int languageCodeLength = payload[ 0 ] & 0x3F;

            // e.g. "en"

            // Get the Text
            return new String( payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding );
        }

        @Override
        protected void onPostExecute( String result ) {
            // A null result leaves the activity open; a good result is shown, returned as the
            // field value under FIELD_NFC_CODE, and then the activity finishes.
            if ( ( activity.get() != null ) && ( result != null ) ) {

                activity.get().mTextCaptured.setText( String.format( "%s: %s", activity.get().getString( R.string.read_content ), result ) );

                // Update field then return
                Intent returnIntent = new Intent();
                returnIntent.putExtra( "fieldKey", activity.get().mFieldKey );
                returnIntent.putExtra( "fieldValueString", result );
                activity.get().setResult( Constants.FIELD_NFC_CODE, returnIntent );

                activity.get().finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle item selection
        switch ( item.getItemId() ) {
            // The toolbar's up arrow finishes without setting any result.
            case android.R.id.home:
                // Return to form activity
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
}

/*
 * Runs a continuous camera decode and finishes on the first decoded text, returning it with the
 * field key it was launched with. mResultSent ties the callback to onResume: once it is set, later
 * decodes are dropped and the camera is not resumed while the activity closes. The scanner view is
 * resumed in onResume and paused in onPause, so the camera runs only while this screen is in the
 * foreground. The window draws edge to edge, so the toolbar takes the top and side system bar
 * insets as padding.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sydadex.fastfield.utility.Constants;

/**
 * Scans one barcode/QR code with the camera for a barcode field.
 * Extras in: fieldKey, fieldValueString. Result: Constants.FIELD_BARCODE_CODE with fieldKey and
 * fieldValueString (the scanned text); back/up gives RESULT_CANCELED.
 */
public class BarCodeScanActivity extends AppCompatActivity {
    private static final String TAG = "BarCodeScanActivity";

    private DecoratedBarcodeView mBarcodeView;
    private String mFieldKey;
    /**
     * Set once, by the first accepted decode, and never reset.
     */
    private boolean mResultSent = false;

    private final BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // decodeContinuous may deliver several results back to back; only the first counts
            if (mResultSent || result == null || result.getText() == null) {
                return;
            }
            mResultSent = true;
            // Pausing stops the camera before finish, so no more frames are decoded while the
            // activity closes.
            mBarcodeView.pause();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("fieldKey", mFieldKey);
            returnIntent.putExtra("fieldValueString", result.getText());
            setResult(Constants.FIELD_BARCODE_CODE, returnIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_bar_code_scan);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When there are no extras, fieldKey stays null and null is returned with the result.
            mFieldKey = extras.getString("fieldKey");
        }

        Toolbar toolbar = findViewById(R.id.bar_code_scan_activity_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.barcode_scan);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The bottom padding is kept, because only the toolbar's top and sides meet the system
            // bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
            return insets;
        });

        mBarcodeView = findViewById(R.id.bar_code_scan_view);
        // This only registers the callback. Frames are decoded once onResume resumes the view.
        mBarcodeView.decodeContinuous(mBarcodeCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a result has been sent, returning to the foreground does not restart the camera.
        if (!mResultSent) {
            mBarcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns RESULT_CANCELED with no data, so the field keeps its value.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

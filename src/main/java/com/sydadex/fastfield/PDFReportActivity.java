package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Has no layout of its own. It hands a PDF to an external viewer and closes, or explains that no
 * viewer is available.
 */
public class PDFReportActivity extends AppCompatActivity {

    private final static String TAG = "PDFReportActivity";
    private String mPdfFilePath = "";
    private boolean isPdfDisplayed = false;
    private boolean isErrorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mPdfFilePath = b.getString("pdfFilePath");
            isPdfDisplayed = displayPDFReport(mPdfFilePath);
        }

        // Stays open only while a dialog explains why the PDF could not be shown. That covers a
        // blank path or missing file as well as a missing viewer.
        if (isPdfDisplayed || (!isErrorShown && Utilities.stringIsBlank(mPdfFilePath)) || isFinishing() || isDestroyed()) {
            finish();
        } else if (!isErrorShown) {

            Utilities.logInfo(TAG, String.format("onCreate: No PDF Viewer Detected During View Request. " +
                    "Notifying user to install one. PDF Path: %s", mPdfFilePath));

            //if pdf viewer not installed, present a dialog telling the user to go install one
            AlertDialog.Builder builder = new AlertDialog.Builder(PDFReportActivity.this);
            // Not cancelable, so OK, which finishes the activity, is the only way out.
            builder.setCancelable(false);
            builder.setIcon(R.drawable.warning);
            builder.setTitle(getString(R.string.pdf_viewer_unavailable));
            builder.setMessage(getString(R.string.pdf_viewer_unavailable_msg));

            // positive button
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                //exit this view on click of the OK button
                finish();
            });
            // Create the alert dialog
            AlertDialog dialog = builder.create();
            // Display the alert dialog on interface
            if (!isFinishing() && !isDestroyed())
                dialog.show();
        }
    }

    /**
     * Returns true only when a viewer activity was started. A blank path or a missing file shows
     * an error dialog and returns false.
     */
    public boolean displayPDFReport(String pdfPath) {
        Intent intent;
        try {
            //verify the file is provided by the caller
            if (Utilities.stringIsBlank(pdfPath)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.pdf_report_error);
                builder.setMessage(R.string.pdf_report_open_error_msg);

                builder.setCancelable(false);
                // positive button
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                    //exit this view on click of the OK button
                    finish();
                });

                // Show the alert dialog
                builder.show();
                isErrorShown = true;
                //return false since no file path was given
                return false;
            } else {
                //verify the file exists before granting perms to share and displaying viewer
                File pdfFile = new File(pdfPath);

                //if it doesn't exist, inform the user
                if (!pdfFile.exists()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.pdf_report_error);
                    builder.setMessage(R.string.pdf_report_open_error_msg);

                    builder.setCancelable(false);
                    // positive button
                    builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                        //exit this view on click of the OK button
                        finish();
                    });

                    // Show the alert dialog
                    builder.show();
                    isErrorShown = true;
                    //return false since the file does not exist
                    return false;
                }


                //the FileProvider authority is the application id followed by ".provider"
                Uri fileUri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        pdfFile);

                intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type lets the system choose an app that handles PDFs.
                intent.setDataAndType(fileUri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The read grant lets the viewer open the content URI without needing storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                    //indicate a viewer was found, and the activity started
                    return true;
                } catch (ActivityNotFoundException anfe) {
                    //a viewer is not installed
                    return false;
                }
            }
        } catch (Exception exc) {
            // This also catches FileProvider refusing a file outside its configured paths. The
            // result is treated like a failed display.
            Utilities.logException(exc);
            Utilities.logError(TAG, exc.getMessage());
            return false;
        }
    }
}

/*
 * Shows the PDF whose path arrives in the "pdfFilePath" intent extra in an embedded PDFView, and
 * offers a share action for the same file. A blank path or a missing file each bring up a
 * different non-cancelable error alert instead of loading. onPause frees the viewer and finishes
 * the activity, so leaving the screen always ends it and the report must be opened again. The
 * page-change and load-complete callbacks only do nothing or log.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class ReportDefaultActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = "ReportDefaultActivity";
    private PDFView mPdfView;
    /**
     * Starts empty so the blank-path check in onCreate takes the error branch when no extras are
     * passed.
     */
    private String pdfFilePath = "";
    public static final int MIN_PDF_SIZE = 2000;

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo(TAG, "onPause");
        // The viewer is freed before finish(), so no rendered pages outlive the screen once it
        // leaves the foreground.
        mPdfView.recycle();
        this.finish();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {}

    @Override
    public void loadComplete(int nbPages) {
        Utilities.logInfo(TAG, "PDFViewer loadComplete");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_default);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle("Form Report");
        }

        mPdfView = (PDFView) findViewById(R.id.pdfView_default_report);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pdfFilePath = extras.getString("pdfFilePath");
        }

        try {
            if ( !Utilities.stringIsBlank(pdfFilePath)) {

                File manualPDF = new File(pdfFilePath);
                // The path is logged remotely before the existence check, so failed opens are
                // recorded too.
                Utilities.logRemote(TAG, "Request to use internal PDF viewer; File: " + pdfFilePath);

                if (manualPDF.exists()) {
                    mPdfView.fromFile(manualPDF)
                            .defaultPage(1)
                            .showMinimap(false)
                            .load();
                }
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportDefaultActivity.this);
                    // The alert cannot be dismissed by tapping outside, and its OK handler does
                    // nothing, so the screen stays open with an empty viewer behind it.
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("FORM PDF REPORT - ERROR OPENING FILE");
                    alertDialog.setMessage("Error opening PDF report. Please verify that this form has not been deleted on the server.");
                    alertDialog.setPositiveButton("OK",
                            (dialog, which) -> {
                            });
                    alertDialog.show();

                }
            } else {
                // This branch covers a missing or blank path, as opposed to a path whose file is
                // gone.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ReportDefaultActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setTitle("FORM PDF REPORT - ERROR");
                alertDialog.setMessage("Error opening PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.");
                alertDialog.setPositiveButton("OK",
                        (dialog, which) -> {
                        });
                alertDialog.show();
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("onCreate: %s", e.getMessage()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up arrow simply closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        } else if (id == R.id.menu_report_action_share) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                File reportPDF = new File(pdfFilePath);
                // The authority is the app package name plus ".provider" and must match a
                // FileProvider declared for the app; FileProvider throws IllegalArgumentException
                // if the file lies outside its configured paths, which the catch below logs.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportPDF);

                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(shareIntent);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("onOptionsItemSelected: %s", e.getMessage()));
            }
        }

        // The share branch also falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}

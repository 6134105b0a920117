/*
 * Maps the extension of the path in the launch extras to a MIME type and a display label, then
 * asks the system to open the file in another app. onCreate runs that mapping first so that
 * displayFile and both dialogs read the chosen mimeType and fileExtensionUpper. displayFile
 * reports whether a viewer started through its return value, and whether it already raised the
 * error dialog through isFileErrorShown. onCreate combines the two to choose between the no-viewer
 * dialog and finishing at once.
 */
package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Hands a file to an external viewer through a FileProvider URI and then finishes. It stays open
 * only to show the "no viewer" or file error dialog, whose OK button finishes it.
 */
public class FileViewActivity extends AppCompatActivity {
    private static final String TAG = "FileViewActivity";

    /**
     * Stays empty when the launch intent has no extras, so onCreate then skips both dialogs and
     * finishes straight away.
     */
    private String filePath = "";
    /**
     * True once startActivity returned, or threw something other than ActivityNotFoundException;
     * onCreate then finishes without any dialog.
     */
    private boolean isFileDisplayed = false;
    /**
     * Set by showFileErrorDialog before it shows; while true, onCreate neither shows the no-viewer
     * dialog nor finishes, leaving that to the error dialog's OK button.
     */
    private boolean isFileErrorShown = false;

    /**
     * Both defaults are overwritten by the switch whenever extras exist; without extras neither is
     * read, because displayFile is never called.
     */
    private String mimeType = "application/pdf";
    private String fileExtensionUpper = "Unknown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filePath = extras.getString("fileDirectoryPath");
            // The case labels include the leading dot, and lower-casing lets ".JPG" and ".jpg"
            // reach the same case.
            final String fileExtensionLower = Utilities.getFileExtension(filePath).toLowerCase();

            //Default MIME type is application/pdf
            switch (fileExtensionLower) {
                case ".eml":
                    mimeType = "message/rfc822";
                    fileExtensionUpper = "EML";
                    break;
                case ".jpg":
                case ".jpeg":
                    mimeType = "image/jpeg";
                    fileExtensionUpper = "JPG";
                    break;
                case ".png":
                    mimeType = "image/png";
                    fileExtensionUpper = "PNG";
                    break;
                case ".pdf":
                    mimeType = "application/pdf";
                    fileExtensionUpper = "PDF";
                    break;
                // Any other extension, such as ".docx", is still sent as application/pdf, while
                // the dialogs label it "Unknown".
                default:
                    mimeType = "application/pdf";
                    fileExtensionUpper = "Unknown";
                    break;
            }

            // Must run after the switch, since displayFile reads mimeType and its error dialog
            // reads fileExtensionUpper.
            isFileDisplayed = displayFile(filePath);
        }

        // When displayFile has shown its error dialog, that dialog's OK button finishes the
        // activity instead. A viewer that started goes to finish().
        if (!isFileDisplayed && !isFileErrorShown && !Utilities.stringIsBlank(filePath) && !isFinishing() && !isDestroyed()) {
            Utilities.logInfo(TAG, String.format("onCreate: No native viewer detected during view request. Notifying user to install one. File Path: %s", filePath));

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.warning);

            builder.setTitle(getString(R.string.file_viewer_unavailable, fileExtensionUpper));
            builder.setMessage(getString(R.string.file_viewer_unavailable_msg, fileExtensionUpper));
            // Because setCancelable(false) blocks back presses and outside taps, this button is
            // the only way out while the dialog is up.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                finish();
            });

            final AlertDialog dialog = builder.create();
            // Checked again right before show, since showing a dialog on a finishing or destroyed
            // activity can fail.
            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        }
        else if (!isFileErrorShown) {
            finish();
        }
    }

    //Attempt to fire an intent to view supported file type contents; returns false if no supporting viewer was found
    public boolean displayFile(String pdfFilePath) {
        // Stays false on a blank path, a missing file, no matching viewer, or any exception while
        // building the URI; every one of these except the missing viewer also raises the error
        // dialog.
        boolean viewerFound = false;

        try {
            if (Utilities.stringIsBlank(pdfFilePath)) {
                showFileErrorDialog();
            }
            else {
                final File file = new File(pdfFilePath);
                if (file.exists()) {
                    // The authority is the package name plus ".provider" and must match the app's
                    // declared FileProvider; getUriForFile throws IllegalArgumentException for a
                    // file outside its configured paths, and the outer catch turns that into the
                    // error dialog.
                    final Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Grants the receiving viewer read access to the content URI; without it the
                    // viewer could not open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        startActivity(intent);
                        viewerFound = true;
                    }
                    catch (ActivityNotFoundException e) {
                        //No file viewing activity could be found on the device
                    }
                    catch (Exception e) {
                        //A viewer exists but failed to start
                        viewerFound = true;
                        Utilities.logException(e);
                        Utilities.logError(TAG, e.getMessage());
                    }
                }
                else {
                    showFileErrorDialog();
                }
            }
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, e.getMessage());
            showFileErrorDialog();
        }

        return viewerFound;
    }

    private void showFileErrorDialog() {
        // Set before showing so that onCreate, which checks the flag after displayFile returns,
        // leaves finishing to this dialog's OK button.
        isFileErrorShown = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.file_view_error);
        builder.setMessage(getString(R.string.file_view_error_msg, fileExtensionUpper));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> finish());
        builder.show();
    }
}

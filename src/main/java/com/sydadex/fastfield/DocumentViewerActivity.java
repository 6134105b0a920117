/*
 * Resolves a document to a local file and hands its path to FileViewActivity, downloading it first
 * when needed. onCreate picks one of three routes from the intent extras: with allowDeviceUpload
 * "true" it looks in the current form's media directory and falls back to the key route; with a
 * non-empty media key it looks in the download cache and otherwise downloads into that cache on a
 * background task; else it uses the given media path as is. Each route accepts only names ending
 * in pdf, png, jpg, jpeg or eml, and otherwise shows a dialog whose button finishes the activity.
 * The activity finishes itself on every pause, so starting the viewer ends it.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class DocumentViewerActivity extends AppCompatActivity {
    private static final String TAG = "DocumentViewerActivity";

    private String mMediaKey;
    private String mMediaPath;
    /**
     * One shared instance; the download task gets the same object, so showing, updating and hiding
     * all act on one dialog.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        // The local route reads the current form's media directory, so missing form state is dealt
        // with first; the handler may finish the activity, which is why isFinishing is checked
        // right after.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            mMediaKey = b.getString("mediaKey");
            mMediaPath = b.getString("mediaPath");
            String allowDeviceUpload = b.getString("allowDeviceUpload");
            // Compared ignoring case, so "TRUE" also picks the local route; an absent or other
            // value falls through to the key check.
            if (allowDeviceUpload != null && allowDeviceUpload.equalsIgnoreCase("true")) {
                loadLocalDocumentByMediaKey();
            } else if (mMediaKey != null && !mMediaKey.isEmpty()) {
                //use the cached file if it exists, otherwise download from s3
                loadDocumentByMediaKey();
            } else {
                // Reached when the flag is not "true" and the key is null or empty.
                loadDocumentByMediaPath();
            }
        }
        else
        {
            Utilities.logError(TAG, "Intent Extras Null in onCreate");
            // Reports invalid global state to the caller before finishing, since there is nothing
            // to show.
            setResult(Constants.RESULT_GLOBAL_STATE_INVALID);

            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo(TAG, "onPause");
        // Any pause ends the activity, including the one caused by starting FileViewActivity or by
        // the download finishing after the user left.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        GlobalState state = GlobalState.getInstance();

        // Only the submission id of the current form is saved, under "currentFormInstanceId".
        if (state.currentForm != null) { outState.putString("currentFormInstanceId", state.currentForm.getSubmissionId()); }

        super.onSaveInstanceState(outState);
    }

    private void loadLocalDocumentByMediaKey()
    {
        try
        {
            //verify whether media file type is pdf, png, image, eml
            if (!mMediaKey.toLowerCase().endsWith("pdf") && !mMediaKey.toLowerCase().endsWith("png") && !mMediaKey.toLowerCase().endsWith("jpg") && !mMediaKey.toLowerCase().endsWith("jpeg") && !mMediaKey.toLowerCase().endsWith("eml")) {
                // The suffixes are matched on the lower-cased key without a dot, e.g. "Scan.JPG"
                // passes as "scan.jpg".
                showInvalidFileTypeDialogAndExit();
                return;
            }
            String mediaDirectory = GlobalState.getInstance().currentForm.mediaDirectory();
            // The path joins the current form's media directory and the key with the platform
            // separator.
            mMediaPath = String.format("%s%s%s", mediaDirectory, File.separator, mMediaKey);
            //check whether file exists in local else load from cloud
            File mediaFile = new File(mMediaPath);
            if (mediaFile.exists()) {
                viewDocument();
            } else {
                // Not found in the form folder, so the key route runs, which checks the type again
                // and may download into the download cache.
                loadDocumentByMediaKey();
            }
        }
        catch(Exception ex)
        {
            // Any exception is only logged; the activity stays open with nothing shown.
            Utilities.logException(ex);
        }
    }

    private void loadDocumentByMediaKey()
    {
        try
        {
            //verify whether media file type is pdf, png, image, eml
            if (!mMediaKey.toLowerCase().endsWith("pdf") && !mMediaKey.toLowerCase().endsWith("png") && !mMediaKey.toLowerCase().endsWith("jpg") && !mMediaKey.toLowerCase().endsWith("jpeg") && !mMediaKey.toLowerCase().endsWith("eml")) {
                showInvalidFileTypeDialogAndExit();
                return;
            }
            // The download cache directory is read here for the lookup and again as the download
            // destination below.
            String mediaDirectory = Utilities.getDownloadCacheStorageDirectory();
            mMediaPath = String.format("%s%s%s", mediaDirectory, File.separator, mMediaKey);
            //check whether file exists in local else load from cloud
            File mediaFile = new File(mMediaPath);
            if (mediaFile.exists()) {
                viewDocument();
            } else {
                // Arguments go in the order key, then directory, matching the casts in
                // doInBackground.
                new AmazonDownloadFileTask(this, progressDialog).execute(mMediaKey, Utilities.getDownloadCacheStorageDirectory());
            }
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
        }
    }

    private void loadDocumentByMediaPath() {
        try {
            if (mMediaPath != null) {
                // The same five suffixes are tested against the whole lower-cased path.
                if (mMediaPath.toLowerCase().endsWith("pdf") || mMediaPath.toLowerCase().endsWith("png") || mMediaPath.toLowerCase().endsWith("jpg") || mMediaPath.toLowerCase().endsWith("jpeg") || mMediaPath.toLowerCase().endsWith("eml")) {
                    File mediaFile = new File(mMediaPath);
                    if (mediaFile.exists()) {
                        viewDocument();
                    } else {
                        // A missing file is only logged; no dialog appears and the activity waits
                        // until it is paused.
                        Utilities.logError(TAG, String.format("Media file not found, but should exist: %s", mMediaPath));
                    }
                } else {
                    showInvalidFileTypeDialogAndExit();
                }
            }
            else
            {
                Utilities.logInfo(TAG, "loadDocumentByMediaPat - mMediaPath is null");
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    private void viewDocument() {
        try {
            Bundle mediaBundle = new Bundle();
            mediaBundle.putString("fileDirectoryPath", mMediaPath);
            // Only the resolved path is passed on, under the "fileDirectoryPath" extra.
            Intent intent = new Intent(getApplicationContext(), FileViewActivity.class);
            intent.putExtras(mediaBundle);
            startActivity(intent);
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    private void showInvalidFileTypeDialogAndExit() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false)
                .setTitle(R.string.cannot_open_document)
                .setMessage(R.string.only_specified_files_can_be_previewed)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // Dismissing is guarded, but the activity is finished whether or not the guard
                    // passes.
                    if (!isFinishing() && !isDestroyed()) {
                        dialog.dismiss();
                    }

                    DocumentViewerActivity.this.finish();
                });
        AlertDialog invalidFileTypeDialog = dialogBuilder.create();
        // Not shown when the activity is already finishing or destroyed, so the dialog has no
        // window to attach to and nothing waits on it.
        if (!isFinishing() && !isDestroyed()) {
            invalidFileTypeDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            // Hides the shared dialog if a download is still running when the activity goes away,
            // e.g. after onPause finished it.
            progressDialog.hideProgress();
        }

        super.onDestroy();
    }

    /**
     * Static and holding the activity weakly, so a running download does not keep a finished
     * activity alive.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<DocumentViewerActivity> documentViewerActivity;
        private final SharedProgressDialog progressDialog;

        AmazonDownloadFileTask(DocumentViewerActivity activity, SharedProgressDialog progressDialog) {
            documentViewerActivity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
        }

        protected void onProgressUpdate(String... progress) {
            // Replaces the dialog text with the first progress value passed.
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog only while the activity exists and is not finishing.
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts.
            progressDialog.showProgress(documentViewerActivity.get(), documentViewerActivity.get().getString(R.string.downloading_file));
        }

        @Override
        protected Boolean doInBackground(Object... arguments)
        {
            Boolean success;
            String mediaKey = (String)arguments[0];
            String destDirectory = (String)arguments[1];
            GatekeeperApiClient client = GatekeeperApiClient.getInstance();
            client.downloadS3File(mediaKey, destDirectory);
            // Success is judged by the file now existing, e.g. key "a.pdf" in "/cache" checks
            // "/cache/a.pdf", not by anything the client returns.
            success = new File(String.format("%s%s%s", destDirectory, File.separator, mediaKey)).exists();

            return success;
        }

        protected void onPostExecute(Boolean result) {
            // When the activity is gone or finishing the result is dropped, and the dialog is left
            // for onDestroy to hide.
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();
                if (result != null && result) {
                    documentViewerActivity.get().viewDocument();
                } else {
                    Utilities.logError(TAG, "Media file download failed");
                }
            }
        }
    }
}

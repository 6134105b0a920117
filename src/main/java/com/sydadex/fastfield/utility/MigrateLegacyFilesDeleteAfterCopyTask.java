/*
 * Deletes the legacy external storage directory on a background thread once its files have been
 * copied, behind a progress dialog that this task owns. onPreExecute builds the dialog, and
 * doInBackground posts one message with the file count and then deletes the tree. Afterwards
 * onPostExecute or onCancelled dismisses the dialog and calls legacyMigrationComplete(true) on the
 * start activity.
 */
package com.sydadex.fastfield.utility;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Deletes the legacy external storage files after they have been copied to scoped storage
 *
 */
public class MigrateLegacyFilesDeleteAfterCopyTask extends AsyncTask<Void, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesDelet";
    private final WeakReference<StartActivity> mStartActivity;
    private ProgressDialog progressDialog;

    public MigrateLegacyFilesDeleteAfterCopyTask(StartActivity startActivity) {
        mStartActivity = new WeakReference<>(startActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // With no live activity the task cancels itself before any work starts, so onCancelled
        // runs instead of onPostExecute.
        if(mStartActivity == null || mStartActivity.get() == null || mStartActivity.get().isFinishing()){
            cancel(true);
            return;
        }

        if(!isCancelled()){
            progressDialog = new ProgressDialog(mStartActivity.get());
            progressDialog.setMessage(mStartActivity.get().getString(R.string.legacy_storage_cleaning));
            progressDialog.setCancelable(false);
            // The dialog ignores the back key, so this button is the only way to stop the task;
            // cancel(true) interrupts the worker and the task finishes through onCancelled.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mStartActivity.get().getString(R.string.cancel), (dialog, which) -> {
                cancel(true);

                if(mStartActivity.get() != null && !mStartActivity.get().isFinishing() && !mStartActivity.get().isDestroyed())
                    dialog.dismiss();
            });

            if(mStartActivity.get() != null && !mStartActivity.get().isFinishing() && !mStartActivity.get().isDestroyed())
                progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if(progressDialog != null)
            progressDialog.setMessage(values[0]);

        super.onProgressUpdate(values);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Success is reported even though nothing was deleted, but after a cancel onPostExecute is
        // skipped anyway.
        if(isCancelled())
            return true;

        try {
            String legacyPath = Utilities.getLegacyExternalFileStorageDirectoryPath();
            // The message has three parts separated by spaces: the cleaning text, then 42 for a
            // directory that holds 42 files, then the app-files text.
            publishProgress(String.format("%s %s %s", mStartActivity.get().getString(R.string.legacy_storage_cleaning_up),
                    Utilities.getFilesCount(new File(legacyPath)), mStartActivity.get().getString(R.string.legacy_storage_cleaning_up_app_files)));
            Utilities.deleteDirectory(new File(legacyPath));
        }
        catch (Exception ex){
            // Failures are logged and returned as false instead of escaping the worker thread.
            Utilities.logError(TAG, String.format("doInBackground: %s", ex.getMessage()));
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(result) {
            Utilities.logInfo(TAG, "onPostExecute: Legacy file migration delete successfully completed.");
        }

        // Both results end the same way; only the log line above depends on result.
        if(mStartActivity.get() == null || mStartActivity.get().isFinishing() || mStartActivity.get().isDestroyed())
            return;

        progressDialog.dismiss();
        mStartActivity.get().legacyMigrationComplete(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(mStartActivity.get() == null || mStartActivity.get().isFinishing() || mStartActivity.get().isDestroyed())
            return;

        progressDialog.dismiss();
        mStartActivity.get().legacyMigrationComplete(true);
    }
}

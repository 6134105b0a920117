/*
 * Copies the files in the legacy external storage directory into the app's scoped storage on a
 * background thread, then asks the user what to do with the originals. A shared progress dialog is
 * shown in onPreExecute and updated from doInBackground. doInBackground counts files before and
 * after the copy and stores any error text in mErrorMsg. onPostExecute hides the dialog and shows
 * either a cleanup choice, which may start MigrateLegacyFilesDeleteAfterCopyTask, or an error
 * dialog that offers retry or skip. The activity is held weakly and checked before UI work.
 */
package com.sydadex.fastfield.utility;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Copies legacy external storage files to the app's scoped storage
 *
 */
public class MigrateLegacyFilesToScopedStorageTask extends AsyncTask<Object, String, Boolean> {

    private static final String TAG = "MigrateLegacyFilesToSco";
    private final WeakReference<StartActivity> mStartActivity;
    /**
     * The dialog is a process-wide singleton, so other code that shows progress shares this same
     * dialog and its message.
     */
    private final SharedProgressDialog sharedProgressDialog = SharedProgressDialog.getInstance();
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes values set in
     * doInBackground visible there.
     */
    private String mErrorMsg = "";

    public MigrateLegacyFilesToScopedStorageTask(StartActivity startActivity) {
        mStartActivity = new WeakReference<>(startActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sharedProgressDialog.showProgress(mStartActivity.get(), String.format("%s %s", mStartActivity.get().getString(R.string.legacy_migration_migrating), mStartActivity.get().getString(R.string.legacy_migration_migrating_app_files)));
    }

    @Override
    protected void onProgressUpdate(String... values) {
        sharedProgressDialog.updateProgressMessage(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean successful = false;
        // No copy starts when the activity is already gone, and the task reports failure.
        if(mStartActivity.get() == null || mStartActivity.get().isFinishing() || mStartActivity.get().isDestroyed())
            return successful;

        try{
            String legacyPath = Utilities.getLegacyExternalFileStorageDirectoryPath();
            int preCopyLegacyDirectoryFileCount = Utilities.getFilesCount(new File(legacyPath));
            publishProgress(String.format("%s %s %s", mStartActivity.get().getString(R.string.legacy_migration_migrating), preCopyLegacyDirectoryFileCount, mStartActivity.get().getString(R.string.legacy_migration_migrating_app_files)));
            Utilities.copyLegacyFilesToScopedStorage();

            // Counts the whole internal storage directory after the copy, so any files already in
            // it are included in the total.
            int postCopyInternalStorageDirectoryFileCount = Utilities.getFilesCount(new File(Utilities.getInternalStorageDirectory()));
            Utilities.logInfo(TAG, String.format("doInBackground - legacyFileCount: %s, scopedStorageFileCount = %s", preCopyLegacyDirectoryFileCount, postCopyInternalStorageDirectoryFileCount));

            // Success needs at least one legacy file and a scoped count at least as high. For
            // example, 10 before and 12 after passes, 10 and 9 fails, and 0 before always fails. A
            // failed count sets the mismatch text, but only while the activity is alive.
            if(preCopyLegacyDirectoryFileCount > 0 && postCopyInternalStorageDirectoryFileCount >= preCopyLegacyDirectoryFileCount)
                successful = true;
            else{
                if(mStartActivity.get() != null && !mStartActivity.get().isFinishing() && !mStartActivity.get().isDestroyed())
                    mErrorMsg = mStartActivity.get().getString(R.string.legacy_migration_file_count_mismatch);
            }
        }
        catch (Exception ex){
            // The exception text is shown to the user later; a null message prints as null through
            // String.format.
            mErrorMsg = ex.getMessage();
            Utilities.logError(TAG, String.format("doInBackground: %s", ex.getMessage()));
        }

        return successful;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Nothing is shown once the activity is gone, because the alert dialogs below need it as
        // their context.
        if(mStartActivity.get() == null || mStartActivity.get().isFinishing() || mStartActivity.get().isDestroyed())
            return;

        sharedProgressDialog.hideProgress();
        if(result) {

            Utilities.logInfo(TAG, "File migration copy successful. Proceeding to file cleanup choices...");
            // Cleanup asks a second time before deleting. Confirming starts the delete task, which
            // reports completion itself, while keeping the files at either step calls
            // legacyMigrationComplete(true) directly.
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle(R.string.update_complete)
                    .setMessage(String.format("%s '%s', %s",
                            mStartActivity.get().getString(R.string.legacy_migration_complete_msg),
                            Utilities.getLegacyExternalFileStorageDirectoryPath(),
                            mStartActivity.get().getString(R.string.legacy_migration_complete_msg_contd)))
                    .setPositiveButton(R.string.cleanup_uc, (dialog, which) -> {
                        // Ask for confirmation before deleting the legacy files
                        new AlertDialog.Builder(mStartActivity.get())
                                .setCancelable(false)
                                .setTitle(R.string.confirm_file_delete)
                                .setMessage(R.string.legacy_storage_cleanup_confirm)
                                .setPositiveButton(R.string.cleanup_uc, (dialog1, which1) -> new MigrateLegacyFilesDeleteAfterCopyTask(mStartActivity.get()).execute())
                                .setNegativeButton(R.string.keep_uc, (dialog12, which12) -> {
                                    Utilities.logInfo(TAG, "onPostExecute - User is canceling delete and keeping files.");
                                    cancel(true);
                                    // Keeping the files still ends the migration, passing true
                                    // just as the cleanup path does.
                                    mStartActivity.get().legacyMigrationComplete(true);
                                })
                                .show();
                    })
                    .setNegativeButton(R.string.keep_uc, (dialog, which) ->
                            mStartActivity.get().legacyMigrationComplete(true))
                    .show();

        } else {
            // The dialog quotes the legacy path and mErrorMsg. Try again reports false to the
            // activity, and Skip calls legacyMigrationErrorSkip.
            Utilities.logInfo(TAG, "Migration file copy failed. See previous error logs. Showing quit and try again message.");

            // Show error message to users, allow for retry
            new AlertDialog.Builder(mStartActivity.get())
                    .setCancelable(false)
                    .setTitle(R.string.legacy_migration_error)
                    .setMessage(String.format("%s '%s' %s '%s'.\n\n%s",
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg),
                            Utilities.getLegacyExternalFileStorageDirectoryPath(),
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg1),
                            mErrorMsg,
                            mStartActivity.get().getString(R.string.legacy_migration_error_msg2)))
                    .setPositiveButton(R.string.try_again, (dialog, which) ->
                            mStartActivity.get().legacyMigrationComplete(false))
                    .setNegativeButton(R.string.skip_migration, (dialog, which) ->
                            mStartActivity.get().legacyMigrationErrorSkip())
                    .show();
        }
    }

    /**
     * Cancelling before completion skips onPostExecute, so the shared dialog is hidden here; no
     * callback reaches the activity.
     */
    @Override
    protected void onCancelled() {
        // Hide the shared progress dialog while the activity is still alive
        if(mStartActivity.get() == null || mStartActivity.get().isFinishing())
            return;

        sharedProgressDialog.hideProgress();
    }
}

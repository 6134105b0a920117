/*
 * Uploads every saved form instance whose status is SYNC on a background thread. For each form it
 * uploads the media files in sorted order and then submits the form data. It stops at the first
 * failure. When a media upload fails and the file is still on disk, the failing file's 1-based
 * position is written to errorFile.txt in the form's media directory. A later run resumes from
 * that file, and the error file is deleted once the form data submits. Failures are mapped from
 * HTTP status codes to an ErrorType and kept in fields. onPostExecute reads those fields on the
 * main thread to pick an alert dialog, or refreshes the form lists on success.
 */
package com.sydadex.fastfield;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * AsyncTask that takes no meaningful parameters, publishes progress as strings and returns whether
 * the whole sync succeeded. Every UI call checks that the weakly held activity is still present
 * and neither finishing nor destroyed. This lets the task outlive its screen without touching a
 * dead window.
 */
@SuppressWarnings("WeakerAccess")
public class SyncPendingFormsResultTask extends AsyncTask<Object,String, Boolean> {

    private final static String TAG = "SyncPendingFormsResultT";

    /**
     * Failure category chosen in doInBackground and switched on in onPostExecute. It starts as
     * OTHER, and only the catch blocks change it. A generic exception or a submit that returns
     * false therefore leaves OTHER, which falls to the default dialog.
     */
    private ErrorType error;
    private final LibraryDetailFragment libraryDetailFragment;
    private final WeakReference<FragmentActivity> fragmentActivity;
    private final TaskProgressDialog progressDialog;
    /**
     * Set only when a media upload fails and the file is missing on disk. The Yes button of the
     * missing-media dialog uses its submission id, then clears it.
     */
    private Form mCurrentErrorForm;
    /**
     * Localised message naming the media file that failed. It is built in both media-upload catch
     * blocks.
     */
    private String errorType = "";
    /**
     * Server error text from a failed data submit. onPostExecute shows it only for direct-post
     * accounts, and otherwise uses per-case defaults.
     */
    private String exceptionMsg = "";
    /**
     * These two fields record the file name and directory of the media file that failed. This lets
     * onPostExecute check again whether the file still exists when it picks the dialog.
     */
    private String errorFileName = "";
    private String errorMediaDirectory = "";
    /**
     * True when either the data-post or the media-post override URL is non-blank. It is fixed at
     * construction, so an override changed while the task runs is not seen.
     */
    private final boolean isDirectPostAccount;

    /**
     * Captures the activity weakly so that a finished screen can be collected while the upload
     * continues. The fragment is kept as a plain reference and may be null; every use checks it.
     */
    public SyncPendingFormsResultTask(FragmentActivity fragmentActivity, LibraryDetailFragment libraryDetailFragment) {
        this.error = ErrorType.OTHER;
        this.fragmentActivity = new WeakReference<>(fragmentActivity);
        this.libraryDetailFragment = libraryDetailFragment;
        String customDataPostUrl = Utilities.retrieveDataPostOverrideUrl();
        String customMediaPostUrl = Utilities.retrieveMediaPostOverrideUrl();
        isDirectPostAccount = !Utilities.stringIsBlank(customDataPostUrl) || !Utilities.stringIsBlank(customMediaPostUrl);
        // The progress dialog gets a main-looper Handler, so its updates are posted to the UI
        // thread whichever thread calls it.
        Handler handler = new Handler(Looper.getMainLooper());
        progressDialog = new TaskProgressDialog(handler, this.fragmentActivity.get());
    }

    /**
     * Runs on the UI thread for each publishProgress call. Every call in doInBackground passes
     * exactly one message, so only values[0] is read.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            progressDialog.updateProgressMessage(values[0]);
        }
    }

    /**
     * Hides the progress dialog when the task is cancelled, because onPostExecute, which normally
     * hides it, is not called after cancellation.
     */
    @Override
    protected void onCancelled() {
        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            progressDialog.hideProgress();
        }
    }

    /**
     * Shows the syncing dialog before the background work starts. onProgressUpdate later replaces
     * its message.
     */
    @Override
    protected void onPreExecute() {
        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            progressDialog.showProgress(fragmentActivity.get().getString(R.string.syncing));
        }
        super.onPreExecute();
    }

    /**
     * Processes the forms one at a time and returns false at the first failure. Forms after the
     * failing one stay in SYNC for the next run. Returns true when all forms succeed, or when
     * there are no pending forms.
     */
    @Override
    protected Boolean doInBackground(final Object... params) {
        Log.i(TAG, "doInBackground: Starting background pending forms result task...");
        try {
            // Reads the list of pending forms once. Forms that reach SYNC status while the task
            // runs are not included.
            ArrayList<FormSimple> forms = LibraryUtils.retrieveFormInstancesByStatus(FormStatus.SYNC, false);
            // With a null or empty list the loop and the session check are both skipped, and the
            // method reaches the final return true.
            if (forms != null && forms.size() > 0) {
                int formCount = 0;
                int mediaCount = 0;
                String messageText;
                // One LibraryUtils instance handles the error-file and media work for every form.
                // The static helpers are used for form loading and data submit.
                final LibraryUtils libraryUtils = new LibraryUtils();
                int accountId = GlobalState.getInstance().getCurrentAccountId();
                int userId = GlobalState.getInstance().getCurrentUserId();

                // A zero account id always aborts. A zero user id aborts unless this is an
                // anonymous dispatch launch. Either case is reported as SESSION_BAD before any
                // upload is tried.
                if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) {
                    Utilities.logError(TAG, "Sync Pending Forms FAILED. accountId and/or userId was 0");
                    error = ErrorType.SESSION_BAD;
                    return false;
                }

                GatekeeperApiClient apiClient = GatekeeperApiClient.getInstance();
                // The upload parameters are fetched once and reused for every media file and data
                // submit of every form. A GatekeeperException here is caught by the outer handler.
                JSONObject uploadParams = apiClient.mediaAmazonUploadAuthParamsAll();
                String submissionId;
                // formCount is the total shown in the "form i of N" progress text. i is not
                // advanced for forms that fail to load, so skipped forms do not use up a number.
                formCount = forms.size();
                // i is the 1-based form number shown in progress text. It advances after a
                // form's submit step.
                int i = 1;
                for (FormSimple formSimple : forms) {
                    submissionId = formSimple.getInstanceId();
                    Form form = LibraryUtils.retrieveFormInstanceForm(submissionId);
                    // A submission whose form cannot be loaded is skipped silently. It is not
                    // uploaded and no error is reported.
                    if (form != null) {
                        int mediaIndex = 1;

                        // Obtain the media files
                        List<String> mediaFiles;
                        mediaFiles = form.formMediaFiles();
                        // The error file sits beside the form's media. It survives between runs
                        // until a data submit for this form succeeds.
                        String errorFilePath = String.format("%s/%s", form.mediaDirectory(), "errorFile.txt");

                        // Upload the media files for this form (if it has any)
                        if (mediaFiles != null && !mediaFiles.isEmpty()) {
                            Utilities.logRemote(TAG, String.format("Uploading %s media files", mediaFiles.size()));
                            int count = 1;
                            // Sorting makes the file order the same on every run. This is needed
                            // because the error file records a position in this order, not a file
                            // name.
                            Collections.sort(mediaFiles);

                            // mediaCount is reset for each form. It is the "of N" total in the
                            // progress text and is passed to saveFormMedia.
                            mediaCount = mediaFiles.size();
                            // When an error file exists, a previous run failed partway through
                            // this form's media. The resume loop skips the files already uploaded.
                            if (libraryUtils.isErrorFile(errorFilePath)) {
                                int fileIndex = libraryUtils.getErrorFileCount(errorFilePath);
                                // Example: the error file holds 3. For files 1 and 2, count is
                                // below 3, so they are only counted and count reaches 3. File 3
                                // and every file after it are uploaded again.
                                for (String file : mediaFiles) {
                                    // Skip the files that were already uploaded before the recorded error
                                    if (fileIndex > count) {
                                        count++;
                                    } else {
                                        // Update the progress UI
                                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                                            // Progress shows count before it is advanced, so the
                                            // number shown is the position of the file being
                                            // uploaded.
                                            messageText = String.format("%s %s, ...%s %s %s %s\n%s \"%s\"",
                                                    fragmentActivity.get().getString(R.string.uploading_media), i, count, fragmentActivity.get().getString(R.string.of),
                                                    mediaCount, fragmentActivity.get().getString(R.string.media_files), fragmentActivity.get().getString(R.string.for_form),
                                                    form.getFormName());
                                            publishProgress(messageText);
                                        }
                                        count++;

                                        try {
                                            // count is already one past the current file. That
                                            // is why the
                                            // failure path saves count - 1, the current file's
                                            // position.
                                            libraryUtils.saveFormMedia(accountId, uploadParams, form, file, count, mediaCount);
                                        } catch (GatekeeperException e) {
                                            // Status 301, 401, 403 and 429 map to their own
                                            // categories. Any other status is treated as a media
                                            // problem.
                                            int responseCode = e.getStatusCode();
                                            Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", error));
                                            // Check Error Type
                                            if (responseCode == 301) {
                                                error = ErrorType.CLIENT_PROTOCOL_AUTH;
                                            } else if (responseCode == 401) {
                                                error = ErrorType.AUTHENTICATION;
                                            } else if (responseCode == 403) {
                                                error = ErrorType.SESSION_BAD;
                                            } else if (responseCode == 429) {
                                                error = ErrorType.OVER_QUOTA;
                                            } else {
                                                // An existing file with a failed upload records its
                                                // position so a retry can resume. A missing file
                                                // instead remembers the form, so the user can move
                                                // it back to in progress.
                                                File mediaFile = new File(form.mediaDirectory(), file);
                                                if (mediaFile.exists()) {
                                                    error = ErrorType.MEDIA;
                                                    // Example: the third sorted file fails. count was 3
                                                    // when its progress was shown and 4 when the upload
                                                    // was called, so 3 is written. The next run skips
                                                    // files 1 and 2 and retries file 3.
                                                    libraryUtils.createErrorFile((count - 1), errorFilePath);
                                                } else {
                                                    error = ErrorType.MEDIA;
                                                    mCurrentErrorForm = form;
                                                }
                                            }
                                            // Saved for every media failure, but read only when
                                            // the file still exists at onPostExecute.
                                            errorType = String.format("%s %s", GlobalState.getInstance().getString(R.string.could_not_submit_media_file), file);
                                            errorFileName = file;
                                            errorMediaDirectory = form.mediaDirectory();
                                            // Returning here leaves the form in SYNC, with its
                                            // data not submitted and any error file in place.
                                            return false;
                                        }
                                    }
                                }
                                Utilities.logRemote(TAG, "Uploading media files with error file processing SUCCESSFUL");
                            } else {
                                // First attempt for this form, or a run after a successful submit
                                // deleted the error file. Every sorted file is uploaded, starting
                                // from position 1.
                                for (String file : mediaFiles) {
                                    if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                                        messageText = String.format("%s %s, ...%s %s %s %s\n%s \"%s\"",
                                                fragmentActivity.get().getString(R.string.uploading_media), i, mediaIndex, fragmentActivity.get().getString(R.string.of),
                                                mediaCount, fragmentActivity.get().getString(R.string.media_files), fragmentActivity.get().getString(R.string.for_form),
                                                form.getFormName());
                                        publishProgress(messageText);
                                    }
                                    // mediaIndex is advanced before the upload, as in the resume
                                    // loop.
                                    mediaIndex++;
                                    try {
                                        // Here mediaIndex has already been advanced, so
                                        // mediaIndex - 1 below is the failing
                                        // file's 1-based position.
                                        libraryUtils.saveFormMedia(accountId, uploadParams, form, file, mediaIndex, mediaCount);
                                    } catch (GatekeeperException e) {
                                        int responseCode = e.getStatusCode();
                                        // This error mapping is the same as in the resume loop, so
                                        // both paths give the same dialog for the same status.
                                        Utilities.logError(TAG, String.format("Submitting form FAILED, Error: %s", error));
                                        // Check Error Type
                                        if (responseCode == 301) {
                                            error = ErrorType.CLIENT_PROTOCOL_AUTH;

                                        } else if (responseCode == 401) {
                                            error = ErrorType.AUTHENTICATION;

                                        } else if (responseCode == 403) {
                                            error = ErrorType.SESSION_BAD;

                                        } else if (responseCode == 429) {
                                            error = ErrorType.OVER_QUOTA;

                                        } else {
                                            File mediaFile = new File(form.mediaDirectory(), file);
                                            // As in the resume loop, an existing file and a
                                            // missing one are both reported as
                                            // MEDIA.
                                            if (mediaFile.exists()) {
                                                error = ErrorType.MEDIA;
                                                libraryUtils.createErrorFile((mediaIndex - 1), errorFilePath);
                                            } else {
                                                error = ErrorType.MEDIA;
                                                mCurrentErrorForm = form;
                                            }
                                        }
                                        // Only the MEDIA
                                        // dialog uses errorType.
                                        errorType = String.format("%s %s", GlobalState.getInstance().getString(R.string.could_not_submit_media_file), file);
                                        // The failing file and its directory are kept for the
                                        // existence check in onPostExecute's MEDIA case.
                                        errorFileName = file;
                                        errorMediaDirectory = form.mediaDirectory();
                                        return false;
                                    }
                                }
                            }
                            // Logged after either media loop finishes without failure. It is
                            // skipped only for a form that has no media files.
                            Utilities.logRemote(TAG, "Uploading media files without previous error file SUCCESSFUL");
                        }

                        // Data is submitted only after all of this form's media uploaded. Any
                        // media failure has already returned.
                        if (fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            messageText = String.format("%s %s, %s %s %s\n%s \"%s\"",
                                    fragmentActivity.get().getString(R.string.submitting_form_data), i, fragmentActivity.get().getString(R.string.of),
                                    formCount, fragmentActivity.get().getString(R.string.forms), fragmentActivity.get().getString(R.string.for_form),
                                    form.getFormName());
                            publishProgress(messageText);
                        }
                        i++;
                        boolean submitSuccessful;
                        try {
                            Utilities.logRemote(TAG, "Submitting form ");
                            // A false result with no exception ends the sync with error still
                            // OTHER. The user sees the unknown-error dialog.
                            submitSuccessful = LibraryUtils.saveFormDataResult(uploadParams, form, true, accountId, userId);
                            Utilities.logRemote(TAG, "Form Submit SUCCESS");
                        } catch (GatekeeperException e) {
                            // Only this catch block records the server message, which is why
                            // exceptionMsg can only come from a form-data failure.
                            exceptionMsg = e.getErrorMessage();
                            int responseCode = e.getStatusCode();
                            Utilities.logError(TAG, "Submitting form FAILED");
                            // Work out which type of error it is
                            if (isDirectPostAccount && e.getStatusCode() == 401) {
                                error = ErrorType.DIRECT_POST;
                            } else if (responseCode == 301) {
                                error = ErrorType.CLIENT_PROTOCOL_AUTH;
                            } else if (responseCode == 401) {
                                error = ErrorType.AUTHENTICATION;
                            } else if (responseCode == 403) {
                                error = ErrorType.SESSION_BAD;
                            } else if (responseCode == 429) {
                                error = ErrorType.OVER_QUOTA;
                            } else {
                                error = ErrorType.FORM_DATA;
                            }
                            return false;
                        }
                        // The error file is deleted only when the submit returns true. If it
                        // returned false, the next run still resumes the media from the recorded
                        // position.
                        if (!submitSuccessful) {
                            return false;
                        }
                        // Submit was successful, so remove the error file if there is one
                        libraryUtils.deleteErrorFile(errorFilePath);
                    }
                }
            }
        } catch (GatekeeperException gke) {
            // Reached by failures outside the per-file catch blocks, such as fetching the upload
            // parameters. Unlisted statuses map to OTHER here, not to MEDIA or FORM_DATA.
            int responseCode = gke.getStatusCode();
            if (responseCode == 301) {
                error = ErrorType.CLIENT_PROTOCOL_AUTH;
            } else if (responseCode == 401) {
                error = ErrorType.AUTHENTICATION;
            } else if (responseCode == 403) {
                error = ErrorType.SESSION_BAD;
            } else if (responseCode == 429) {
                error = ErrorType.OVER_QUOTA;
            } else {
                error = ErrorType.OTHER;
            }
            Utilities.logException(gke);
            Utilities.logError(TAG, String.format("Submitting form during sync FAILED; Error Code: %s, Error: %s", responseCode, error));
            return false;
        } catch (Exception exc) {
            // Any other exception leaves error at the constructor's OTHER, so the default dialog
            // is shown.
            Utilities.logException(exc);
            Utilities.logError(TAG, exc.getMessage());
            return false;
        }
        // Reached after every form has submitted, or straight away when no form was pending.
        return true;
    }

    /**
     * Runs on the UI thread after doInBackground. AsyncTask makes the fields written there visible
     * here. The progress dialog is hidden first so the error alert is not shown behind it.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
            progressDialog.hideProgress();
        }

        if (result) {
            // Refresh the list fragment
            if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                // The refresh task is given the same progress dialog, so it can reuse it.
                new LibraryListFragmentRefreshTask(fragmentActivity.get(), progressDialog).execute();
            }

            // Refresh the forms listing if necessary
            if (libraryDetailFragment != null && libraryDetailFragment.getMenuCurrentSelection() == 4) {
                // The detail listing is reloaded only while the fragment's menu selection equals
                // 4.
                libraryDetailFragment.loadFormsListing();
            }

        } else {
            // errorMsg stays blank unless this is a direct-post account and a form-data failure
            // stored a server message. Each case then fills in its own default text.
            String errorMsg = "";
            if (!Utilities.stringIsBlank(exceptionMsg) && isDirectPostAccount) {
                errorMsg = exceptionMsg;
            }
            // The builder stays null when the activity is gone. Each case then only logs, and no
            // dialog is built or shown.
            AlertDialog.Builder alertBuilder = null;
            if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                alertBuilder = new AlertDialog.Builder(fragmentActivity.get());
            }
            // Show an error dialog that matches the error type
            switch (error) {
                case MEDIA:
                    // The file's existence is checked again here, so the dialog reflects the disk
                    // as it is now and not at the time of the upload failure.
                    File mediaFile = new File(errorMediaDirectory, errorFileName);
                    // If the media file still exists, show the submit error dialog
                    if (mediaFile.exists()) {
                        // If the message is blank, build a default one
                        if (Utilities.stringIsBlank(errorMsg)) {
                            errorMsg = String.format("%s. %s. %s", GlobalState.getInstance().getString(R.string.form_submit_error),
                                    errorType, GlobalState.getInstance().getString(R.string.form_submit_error_possible_causes));
                        }

                        // Pop up an Alert Dialog
                        Utilities.logError(TAG, "Form Submit Error - Media2");
                        // OK reloads the listing and refreshes the list. The form stays in SYNC,
                        // so the next sync resumes from the error file.
                        if (alertBuilder != null) {
                            alertBuilder.setTitle(R.string.form_submit_error);
                            alertBuilder.setMessage(errorMsg);
                            alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {
                                if(fragmentActivity.get() != null && !fragmentActivity.get().isDestroyed() && !fragmentActivity.get().isFinishing()) {
                                    if (libraryDetailFragment != null) {
                                        libraryDetailFragment.loadFormsListing();
                                        // Refresh the list fragment
                                        new LibraryListFragmentRefreshTask(fragmentActivity.get(), progressDialog).execute();
                                    }
                                }
                            });
                        }
                    } else {
                        // Pop up an Alert Dialog
                        Utilities.logError(TAG, "Form Sync Error - Media");
                        // Missing media cannot be retried, so the dialog asks whether to return
                        // the form to editing.
                        String messageText = GlobalState.getInstance().getString(R.string.form_submit_error_media_msg);
                        if (alertBuilder != null) {
                            alertBuilder.setTitle(R.string.form_sync_error_media);
                            alertBuilder.setMessage(messageText);
                            // Yes sets the remembered form back to IN_PROGRESS, which removes it
                            // from the SYNC set the next run reads. It then reloads both lists.
                            alertBuilder.setPositiveButton(R.string.yes_uc, (dialog, i) -> {
                                if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                                    if (libraryDetailFragment != null) {
                                        // The media file is missing, so move the form back to in progress
                                        LibraryUtils.changeFormInstanceStatus(FormStatus.IN_PROGRESS, mCurrentErrorForm.getSubmissionId());
                                        // Cleared so that a later error in this task instance
                                        // cannot act on a stale form.
                                        mCurrentErrorForm = null;
                                        libraryDetailFragment.loadFormsListing();

                                        // Refresh the list fragment
                                        new LibraryListFragmentRefreshTask(fragmentActivity.get(), progressDialog).execute();
                                    }
                                }
                            });
                        }

                        if (alertBuilder != null) {
                            // No leaves the form in SYNC and only refreshes the views.
                            alertBuilder.setNegativeButton(R.string.no_uc, (dialog, i) -> {
                                if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                                    if (libraryDetailFragment != null) {
                                        libraryDetailFragment.loadFormsListing();
                                        // Refresh the list fragment
                                        new LibraryListFragmentRefreshTask(fragmentActivity.get(), progressDialog).execute();
                                    }
                                }
                            });
                        }
                    }
                    // And now display the dialog
                    if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                        // The activity is checked again, and show() is wrapped in a try. A window
                        // that closed after the builder was made then causes only a log entry.
                        if (alertBuilder != null) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Form Submit Error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;
                // Quota errors come from status 429 in any upload or in the outer catch. Each has
                // a fixed message and an OK button that does nothing.
                case OVER_QUOTA:
                    Utilities.logError(TAG, "Form Sync Error: Over Quota");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_quota);
                        alertBuilder.setMessage(R.string.form_submit_error_quota_exceeded);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Form Submit Error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;

                // Only produced by a 401 on a form-data submit for a direct-post account. When the
                // server sent text, that text is shown as the message.
                case DIRECT_POST:
                    if (Utilities.stringIsBlank(errorMsg)) {
                        errorMsg = GlobalState.getInstance().getString(R.string.direct_post_error_msg2);
                    }
                    Utilities.logError(TAG, "Form Sync Error - Direct Post");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_direct_post);
                        alertBuilder.setMessage(errorMsg);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Direct Post error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;

                // Status 301 shows the same authentication title and default message as 401 and
                // 403. Only the log text differs.
                case CLIENT_PROTOCOL_AUTH:
                    // If there was no msg get the default text for authentication error
                    if (Utilities.stringIsBlank(errorMsg)) {
                        errorMsg = GlobalState.getInstance().getString(R.string.form_submit_error_auth_msg2);
                    }
                    Utilities.logError(TAG, "Error Sync Form - Client Protocol Auth");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_auth);
                        alertBuilder.setMessage(errorMsg);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Authentication, Session Invalidated error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;
                // 401 and 403 share one dialog, unless a direct-post 401 has already become
                // DIRECT_POST.
                case SESSION_BAD:
                case AUTHENTICATION:
                    // If there was no msg get the default text for authentication error
                    if (Utilities.stringIsBlank(errorMsg)) {
                        errorMsg = GlobalState.getInstance().getString(R.string.form_submit_error_auth_msg2);
                    }
                    Utilities.logError(TAG, "Form Sync Error - Authentication/Session Bad");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_auth);
                        alertBuilder.setMessage(errorMsg);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying authentication error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;

                // Used for data-submit failures whose status is not 301, 401, 403 or 429.
                case FORM_DATA:
                    // If there was no msg get the default msg for form data error
                    if (Utilities.stringIsBlank(errorMsg)) {
                        errorMsg = GlobalState.getInstance().getString(R.string.form_submit_error_data_msg);
                    }
                    Utilities.logError(TAG, "Form Sync Error - Form Data");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_data);
                        alertBuilder.setMessage(errorMsg);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Form Data error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;

                // Handles OTHER, which comes from generic exceptions, unlisted statuses in the
                // outer catch and submits that return false. A blank message falls back to the
                // unknown-error text.
                default:
                    // If there was no errorMsg message get the default text for general error
                    errorMsg = Utilities.stringIsBlank(errorMsg) ? GlobalState.getInstance().getString(R.string.form_submit_error_unknown_msg) : errorMsg;
                    Utilities.logError(TAG, "Form Sync Error - Unknown");
                    if (alertBuilder != null) {
                        alertBuilder.setTitle(R.string.form_sync_error_unknown);
                        alertBuilder.setMessage(errorMsg);
                        alertBuilder.setPositiveButton(R.string.ok, (dialog, i) -> {});
                        if(fragmentActivity.get() != null && !fragmentActivity.get().isFinishing() && !fragmentActivity.get().isDestroyed()) {
                            try {
                                alertBuilder.show();
                            } catch (Exception e) {
                                Utilities.logError(TAG, String.format("Error displaying Form Sync Error - Default error dialog: %s", e.getMessage()));
                            }
                        }
                    }
                    break;
            }
        }
        // Logged on every path, whether it succeeded or showed an error.
        Log.i(TAG, String.format("startupPerformance - onPostExecute: Complete; %s", System.currentTimeMillis()));
        Log.i(TAG, "onPostExecute: SyncPendingFormResultTask complete");
    }
}

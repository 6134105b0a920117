package com.sydadex.fastfield;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {


    /**
     * Asks before leaving an anonymous dispatch form. YES only starts the anonymous dispatch
     * complete screen with Status "Save"; this activity is not finished here. NO just closes the
     * dialog.
     */
    private void returnToAnonDispatch(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Form?");
        builder.setMessage("Your form data will be saved on this device but not submitted.  You may continue later.");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Toast.makeText(FormActivity.this,"Saving Form Data...",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), AnonymousDispatchCompleteActivity.class);
                    intent.putExtra("Status", "Save");
                    startActivity(intent);
                } catch (Exception e) {
                    Utilities.logError("FormActivity", e.getMessage());
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The dialog is skipped when the activity is finishing, because showing a dialog on a
        // finishing activity can fail.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private final SharedProgressDialog progressDialog;
    private int loggingUserId;
    private int loggingAccountId;
    private String loggingUserName;

    /**
     * Shows a dialog that cannot be cancelled. OK starts StartActivity with type "logout" and
     * finishes this activity. The logging IDs are recorded first.
     */
    private void forceInvalidSessionLogout(){
        // logout for bad/invalid session but NOT for unauthenticated

        Utilities.logError("FormActivity", "forceInvalidSessionLogout. loggingUserId: "+loggingUserId+"; loggingAccountId: "+loggingAccountId+"; loggingUserName: "+loggingUserName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Session/State");
        builder.setMessage("Your session has timed out or the application is in an invalid state. Please login again to continue working on your forms.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: FA1");

        builder.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("type", "logout");
            intent.setClass(getBaseContext(), StartActivity.class);
            startActivity(intent);
            finish();
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Logging happens before the defaults are applied, so a null message is logged as "null". A
     * null title or message is then replaced with the generic text.
     */
    private void forceUnexpectedErrorLogout(String title, String optionalMessage){

        Utilities.logError("FormActivity", String.format("forceUnexpectedErrorLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s optionalMessage: %s", loggingUserId, loggingAccountId, loggingUserName, optionalMessage));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if (title == null) {
            title = "Unexpected Error";
        }
        builder.setTitle(title);
        if (optionalMessage == null) {
            optionalMessage = "An unexpected error has occurred. Please login again to continue working on your forms.\n\nIf this issue continues please contact support with any details on steps to re-create the issue.\nRef: FA2";
        }
        builder.setMessage(optionalMessage);

        builder.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("type", "logout");
            intent.setClass(getBaseContext(), StartActivity.class);
            startActivity(intent);
            finish();
        });

        if (!isFinishing()) {
            builder.show();
        }
    }


    /**
     * Runs a remote lookup for the current form's ID. Returns null when the lookup is null or
     * anything throws. The context is held weakly, so context.get() may return null once it is
     * gone.
     */
    private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final LookupField lookup;
        private final WeakReference<Context> context;

        RemoteLookupTask(LookupField lookup, Context context){
            this.lookup = lookup;
            this.context = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... params) {

            HashMap<String, String> result = null;

            try {
                if (lookup != null) {
                    LibraryUtils libraryUtils = new LibraryUtils(context.get());
                    result = libraryUtils.remoteLookup(lookup, GlobalState.getInstance().currentForm.getFormId());
                }
            } catch (Exception e){
            }
            return result;
        }
    }

    /**
     * Expects params[0] as the username and params[1] as the password. Authenticates with an empty
     * third argument. Any failure is logged and gives a null result.
     */
    private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult> {

        private final WeakReference<Context> context;

        PerformLoginTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected AuthenticateResult doInBackground(String... params) {

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

            String username = params[0];
            String password = params[1];

            AuthenticateResult result = null;

            try {

                LibraryUtils libUtils = new LibraryUtils(context.get());
                result = libUtils.authenticate(username, password, "");
                Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - after authenticate() ");

            } catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() GEX " + e.getLocalizedMessage());
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() exception " + e.getLocalizedMessage());
            }

            return result;
        }
    }

    /**
     * Expects params[0] to be a Form. Any failure, including a wrong type, is logged and gives
     * null.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {

        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            WorkflowWrapper result = null;

            try{
                Form currentForm = (Form) params[0];
                result = WorkflowUtility.checkForWorkflowInfo(currentForm);

            }catch (Exception e){
                Utilities.logError("WorkflowTask", e.getMessage());
            }

            return result;
        }
    }


    /**
     * Downloads the current form's PDF report into internal storage. Returns the file path, or
     * null on failure. errorCode keeps the Gatekeeper status so the error dialog can pick its
     * wording.
     */
    private static class DownloadPDFTask extends AsyncTask<Object, String, String> {
        private int errorCode = 0;
        String mMediaPath = null;
        SharedProgressDialog progressDialog;

        private final WeakReference<FormActivity> formActivity;

        DownloadPDFTask(FormActivity activity, SharedProgressDialog sharedProgressDialog) {
            this.formActivity = new WeakReference<>(activity);
            this.progressDialog = sharedProgressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(formActivity.get(), "Generating PDF Report...");
        }

        @Override
        protected String doInBackground(Object... params) {

            Form form = GlobalState.getInstance().currentForm;
            int bytesRead = 0;
            try  {
                InputStream inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());
                if (inputStream!=null){
                    // The display mask, when set, replaces the submission ID as the file name.
                    // Slashes become underscores so the name cannot act as a path separator, e.g.
                    // a mask rendering "Site/12" gives "Site_12.pdf".
                    String fileName = form.getSubmissionId(); // use submission ID if not using display mask
                    if (!Utilities.stringIsBlank(form.getDisplayReferenceMask())){
                        fileName = form.renderFormDisplayMask();
                        fileName = fileName.replaceAll("/","_");
                    }
                    mMediaPath = Utilities.getInternalStorageDirectory()+String.format("/%s.pdf", fileName);
                    File pdfFile = new File(mMediaPath);
                    // An existing report with the same name is deleted first, so a repeated
                    // download replaces it.
                    if (pdfFile.exists())
                    {
                        pdfFile.delete();
                        pdfFile = new File(mMediaPath);
                    }

                    bytesRead = Utilities.copy(inputStream, pdfFile);
                    inputStream.close();
                }
            } catch (GatekeeperException e) {
                Utilities.logError("FormActivity", "DownloadPDFTask() " + e.getMessage());
                // Only a Gatekeeper failure sets errorCode. Other failures leave it at 0 and get
                // the generic message.
                errorCode = e.getStatusCode();
                return null;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "DownloadPDFTask() " + e.getMessage());
                return null;
            }

            // a download this small is treated as a failed report
            if (bytesRead < 2000) {
                return null;
            }

            return mMediaPath;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null covers a thrown error, a missing stream (bytesRead stays 0) and any file under
            // the size limit.
            if (result == null || result.isEmpty()){
                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    progressDialog.hideProgress();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());

                // handle different error causes explicitly, rather than a singular generic message
                if (errorCode == 401) {
                    builder.setTitle("FORM PDF REPORT - AUTHENTICATION ERROR");
                    builder.setMessage("Error generating PDF report due to invalid authentication. Please confirm you are not logged into another device or sharing your username with another user and try to login again.");
                } else {
                    builder.setTitle("FORM PDF REPORT - ERROR");
                    builder.setMessage("Error generating PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.");
                }

                builder.setPositiveButton("OK", (dialog, which) -> { });
                builder.show();
            } else {

                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    progressDialog.hideProgress();
                }

                // When the file exists, this method shows nothing further after hiding the
                // progress.
                File mediaFile = new File(result);
                if (!mediaFile.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                    builder.setTitle("FORM PDF REPORT - GENERATION ERROR");
                    builder.setMessage("Error generating PDF report. Please verify that this form has not been deleted on the server.");
                    builder.setPositiveButton("OK", (dialog, which) -> { });
                    builder.show();
                }
            }
        }
    }

    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<FormActivity> formActivity;
        private SharedProgressDialog progressDialog;
        private boolean doAppReviewCheck;

        /**
         * doAppReviewCheck is carried through to the result set in finishActivityAndCheckKiosk.
         */
        SubmitFormResultTask(FormActivity activity, SharedProgressDialog sharedProgressDialog, boolean doAppReviewCheck) {
            this.formActivity = new WeakReference<>(activity);
            this.progressDialog = sharedProgressDialog;
            this.doAppReviewCheck = doAppReviewCheck;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // The progress dialog is hidden only while the activity still exists and is not
            // finishing.
            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // A preview form only ends the preview, so it gets its own progress text.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                progressDialog.showProgress(formActivity.get(), "Ending Preview of Form...");
            } else {
                progressDialog.showProgress(formActivity.get(), "Submitting Form...");
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean result = false;
            Form form = (Form) params[0];

            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();

            // Only a zero accountId always fails here. A zero userId fails only when this is not
            // an anonymous dispatch launch. For example, accountId 12 with userId 0 goes ahead on
            // an anon launch and stops otherwise. On failure the session is marked bad and nothing
            // is uploaded.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) { // Anon Dispatch userId Can be 0
                Utilities.logError("SubmitFormResultTask", String.format("Submit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));
                formActivity.get().errorType = ErrorType.SESSION_BAD;
                return false;
            }

            try {

                LibraryUtils libUtils;
                if(!form.isPreview()) {
                    libUtils = new LibraryUtils(formActivity.get().getApplicationContext());

                    result = false;
                    ArrayList<String> mediaFiles = form.formMediaFiles();
                    // One set of upload auth params is fetched before the loop and reused for
                    // every media file. It is fetched even when there are no media files, because
                    // saveFormDataResult also takes it.
                    JSONObject amazonAuthParms = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll(); // same auth for all media
                    if (mediaFiles != null && mediaFiles.size() > 0) {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : uploading %s media files", mediaFiles.size()));
                        // Uploads go in sorted file-name order, so the per-file count passed to
                        // saveFormMedia follows that order.
                        Collections.sort(mediaFiles);

                        publishProgress("Uploading Media...");
                        int fileCount = 0;
                        int fileTotal = mediaFiles.size();

                        for (String mediaFileName : mediaFiles) {

                            // create progress message
                            fileCount += 1;
                            String taskMessage = String.format("Uploading Media, ...%s of %s media files\nFor Form\"%s\"", fileCount, fileTotal, form.getFormName());
                            publishProgress(taskMessage);

                            try {
                                libUtils.saveFormMedia(accountId, amazonAuthParms, form, mediaFileName, fileCount, fileTotal);
                            } catch (GatekeeperException e) {
                                String msg;
                                int errorCode = e.getStatusCode();
                                if (errorCode == 301) {
                                    formActivity.get().errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                                    msg = e.getMessage();
                                } else if (errorCode == 401) {
                                    formActivity.get().errorType = ErrorType.AUTHENTICATION; // 401 unauthorized
                                    msg = e.getMessage();
                                } else if (errorCode == 403) {
                                    formActivity.get().errorType = ErrorType.SESSION_BAD;
                                    msg = e.getMessage();
                                } else {
                                    formActivity.get().errorType = ErrorType.MEDIA;
                                    msg = "Error Saving Media : " + mediaFileName;
                                }
                                // The media directory is recorded for every upload failure,
                                // whatever the status code.
                                formActivity.get().errorMediaDirectory = form.mediaDirectory();

                                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : upload of media files failed, Error: %s, Error Message: %s, FileName = %s, %s of %s media files", formActivity.get().errorType, msg, mediaFileName, fileCount, fileTotal));

                                return false;
                            }
                        }
                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }

                    publishProgress(String.format("Submitting Data for Form \n\"%s\"", form.getFormName()));
                    try {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Submitting form, has workflow : %s", form.getWorkflow() != null));
                        // Form data is sent only after every media file has uploaded without
                        // error.
                        result = libUtils.saveFormDataResult(amazonAuthParms, form, false, formActivity.get(), accountId, userId);
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Form Submit Status = %s", result));

                    } catch (GatekeeperException e) {
                        formActivity.get().processGateKeepException(e, form.getFormName());
                        return false;
                    }

                    // A false result from saveFormDataResult ends the task with false.
                    if (!result){
                        String.format("Error Saving Form : '%s'", form.getFormName());
                        return result;
                    }

                } else {
                    // A preview form uploads nothing. Its dispatch is recalled instead.
                    libUtils = new LibraryUtils(formActivity.get().getApplicationContext());
                    libUtils.formDispatchRecall(form.getDispatchId());
                }
            } catch (GatekeeperException e) {
                if (formActivity.get() != null) {
                    formActivity.get().processGateKeepException(e, form.getFormName());
                } else {
                    Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, GatekeeperException: %s", e.getMessage()));
                }
                return false;
            } catch (Exception e) {
                Utilities.logError("FormActivity", "SubmitFormResultTask : doInBackground, Error: " + e.getMessage());
                return false;
            }

            // True is reached only when every step above finished without an exception or a false
            // result.
            return true;
        }

        /**
         * Does nothing if the activity is gone. RESULT_OK with the doAppReviewCheck extra is set
         * only when that check was requested. In kiosk mode the global current form is cleared and
         * the kiosk complete screen is started from the finishing activity.
         */
        private void finishActivityAndCheckKiosk() {

            if (formActivity.get() != null) {

                if (doAppReviewCheck) {
                    Intent intent = new Intent();
                    intent.putExtra("doAppReviewCheck", doAppReviewCheck);
                    formActivity.get().setResult(AppCompatActivity.RESULT_OK, intent);
                }

                formActivity.get().finish();

                if (GlobalState.getInstance().isKioskMode()) {
                    GlobalState.getInstance().currentForm = null;
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                    formActivity.get().startActivity(intent);
                }
            }
        }
    }
}

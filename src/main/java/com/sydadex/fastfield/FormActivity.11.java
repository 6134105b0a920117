package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private LinkedHashMap<String, View> mFormFieldViews;
    private ScrollView mFormScrollView;
    private Field missingField;
    private ErrorType errorType;
    private final SharedProgressDialog progressDialog;
    /**
     * Reports the outcome of a form submission back to the activity. It holds the activity through
     * a WeakReference so a pending task does not keep a destroyed activity alive.
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<FormActivity> formActivity;
        private SharedProgressDialog progressDialog;

        SubmitFormResultTask(FormActivity formActivity, SharedProgressDialog progressDialog) {
            this.formActivity = new WeakReference<>(formActivity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPostExecute(Boolean trusted)
        {
            // A false result means the submission failed. The error branch always returns before
            // the success handling further down.
            if(!trusted)
            {
                FormActivity activity = formActivity.get();
                if ( activity == null || activity.isFinishing()) {
                    Utilities.logError("FormActivity", "Error Submitting Form - onPostExecute, FormActivity null or finishing.");
                    forceInvalidSessionLogout("Error Submitting Form", "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Unknown]");
                    return;
                }
                // The progress dialog is hidden before the error dialog is built, so the two are
                // not shown together.
                progressDialog.hideProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setCancelable(false);

                String typeObj = "";
                // A server exception message replaces the built-in text only for Direct Post
                // accounts, and only when it is not blank. Every case below uses typeObj when it
                // is set and falls back to its own default otherwise.
                if (!Utilities.stringIsBlank(formActivity.get().exceptionMsg) && formActivity.get().isDirectPostAccount) {
                    typeObj = formActivity.get().exceptionMsg;
                }
                switch (formActivity.get().errorType) {
                    case MEDIA:
                        // Even though they have received an error on media, the file may have been removed for some reason.
                        // Let's verify it's truly missing first.
                        File tempMediaFile = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);
                        // The error is treated as a missing-media problem only if the file is
                        // really gone from errorMediaDirectory. If the file is still there, the
                        // failure is handled as a session or connectivity problem and ends in a
                        // logout.
                        if (!tempMediaFile.exists()) {
                            // Looks up the form field that owns the missing file name. A null
                            // result means no field can be pointed at, so the form is abandoned
                            // instead.
                            formActivity.get().missingField = GlobalState.getInstance().currentForm.findMissingMedia(formActivity.get().errorFileName);
                            if (formActivity.get().missingField != null) {
                                final String mediaError = "The media file for the field \"" + formActivity.get().missingField.getFieldName() + " : " + formActivity.get().missingField.getFieldType() + "\" cannot be found. This is usually because the photo, video, etc. was manually deleted. \nPlease fix this by re-capturing the missing media.";
                                Utilities.logError("Form Submit Error", mediaError);
                                builder.setTitle("Form Submit Error");
                                builder.setMessage(mediaError);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final View fieldView = formActivity.get().mFormFieldViews.get(formActivity.get().missingField.getFieldKey());
                                        if (fieldView != null) {
                                            // The scroll is delayed by 30 ms instead of happening
                                            // inside the click. getTop() is the field view's
                                            // offset in its parent, and the x position stays at 0.
                                            formActivity.get().mFormScrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    formActivity.get().mFormScrollView.scrollTo(0, fieldView.getTop());
                                                }
                                            }, 30);
                                        }
                                    }
                                });
                            } else {
                                final String missingFileError = "The media file \"" + formActivity.get().errorFileName + "\" cannot be found. The form field associated with this media cannot be found either.  Please contact support for assistance with this problem";
                                Utilities.logError("Form Submit Error", missingFileError);
                                builder.setTitle("Form Submit Error");
                                builder.setMessage(missingFileError);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No field can be re-captured here, so the current form is
                                        // dropped and the activity closes.
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    }
                                });
                            }
                            // The dialog is only built and shown in the missing-file branch. The
                            // other branch returns after starting the logout.
                            builder.create().show();
                        } else {
                            // Media file is actually there, so the user is logged out and has to resubmit the form.
                            if (Utilities.stringIsBlank(typeObj)) {
                                // errorType is concatenated by its enum name, so the message reads
                                // "Form submit error. MEDIA. ...".
                                typeObj = "Form submit error. " + formActivity.get().errorType + ". This could possibly be related to slow or no internet connectivity, or your application has been idle too long and your session has expired (you need to log back in).  When you have better connectivity or have re-logged in, attempt to submit again. The form will start submitting from where it left off. \n If the problem persists contact support.";
                            }
                            Utilities.logError("FormActivity", typeObj);
                            forceInvalidSessionLogout("Form Submit Error", typeObj);
                            return;
                        }
                        break;
                    case DIRECT_POST:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  Please check your account settings in the online web portal or check with your account administrator. You will now be logged out so new configuration can be loaded once the account settings are corrected.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Direct Post: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Direct Post", typeObj);
                        break;
                    case CLIENT_PROTOCOL_AUTH:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user. Please try again after a new login.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Authentication, Session Invalidated: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Authentication, Session Invalidated", typeObj);
                        break;
                    case AUTHENTICATION:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user and try to login again.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Authentication: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Authentication", typeObj);
                        break;
                    case SESSION_BAD:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user and try to login again.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Session Bad: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Session", typeObj);
                        break;
                    case FORM_DATA:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed to submit the form data. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Form Data]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Form Data: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Form Data", typeObj);
                        break;
                    case OTHER:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Other]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Other: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Unknown", typeObj);
                        break;
                    default:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Unknown]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Default: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Default", typeObj);
                        break;
                }

                // Stops the success path from running after any error case.
                return;
            }

            String returnURL = null;
            Intent returnIntent = null;

            boolean doReturnToUrl = false;
            boolean isIntentSafe = false;
            Uri resultPage;
            // The return target is the configured return URL plus the submission id. For example,
            // return URL R and id 42 give "R?SubmissionId=42".
            if (GlobalState.getInstance().isReturnToURLOnSubmit() && GlobalState.getInstance().currentForm != null) {
                doReturnToUrl = true;
                returnURL = GlobalState.getInstance().currentForm.getSubmissionId();
                resultPage = Uri.parse(GlobalState.getInstance().getReturnUrl() + "?SubmissionId=" + returnURL);
                returnIntent = new Intent(Intent.ACTION_VIEW, resultPage);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Make sure there is an app to handle this intent.
                List<ResolveInfo> activities = formActivity.get().getPackageManager().queryIntentActivities(returnIntent, 0);
                // The intent is started later only when at least one activity can handle it.
                // Otherwise startActivity would throw ActivityNotFoundException.
                isIntentSafe = !activities.isEmpty();
                // The flag is cleared here so the return-to-URL step applies to this one
                // submission only.
                GlobalState.getInstance().setReturnToURLOnSubmit(false);
            }

            // The progress dialog is hidden only while the activity is still alive.
            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }

            // This block does not return. The email prompt or the finish step below still runs
            // after the completion screen is started.
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                GlobalState.getInstance().currentForm = null;
                formActivity.get().finish();
                Intent intent = new Intent();
                intent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
                intent.putExtra("Status", "Success");
                formActivity.get().startActivity(intent);
            }

            if (GlobalState.getInstance().isEmailOnSubmit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setTitle("Email PDF");
                builder.setMessage("In your device settings you have elected to email a PDF of this report. Would you like to do so now?");
                // doReturnToUrl and the other locals are reassigned above, so they are not
                // effectively final. The anonymous listeners can only use these final copies.
                final boolean isDoReturnToUrlFinal = doReturnToUrl;
                final boolean isIntentSafeFinal = isIntentSafe;
                final Intent returnIntentFinal = returnIntent;
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Waits for DownloadPDFTask to finish before building the email. A
                            // null path skips the email, but the finally block still runs.
                            String pdfFilePath = new DownloadPDFTask(formActivity.get(), progressDialog).execute().get();
                            if (pdfFilePath != null) {
                                File pdfFile = new File(pdfFilePath);
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Form PDF for " + (GlobalState.getInstance().currentForm != null ? GlobalState.getInstance().currentForm.getFormName() : ""));
                                emailIntent.setType("application/octet-stream");
                                // The PDF is shared through the FileProvider instead of a file:// Uri.
                                Uri contentUri = FileProvider.getUriForFile(formActivity.get(), formActivity.get().getApplicationContext().getPackageName() + ".provider", pdfFile);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                formActivity.get().startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("FormActivity", "Error in Email PDF onClick: " + ex.getMessage());
                        } finally {
                            // Runs in finally so the activity is finished, and the return URL is
                            // opened, even when the PDF download or the email chooser throws.
                            finishActivityAndCheckKiosk();

                            // need to return to url here if isDoReturnToUrlFinal
                            if (isDoReturnToUrlFinal &&
                                    isIntentSafeFinal) {
                                // The current form is cleared before the browser or other handler
                                // takes over.
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().startActivity(returnIntentFinal);
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivityAndCheckKiosk();

                        // need to return to url here if isDoReturnToUrlFinal
                        if (isDoReturnToUrlFinal &&
                                isIntentSafeFinal) {
                            GlobalState.getInstance().currentForm = null;
                            formActivity.get().startActivity(returnIntentFinal);
                        }
                    }
                });
                // If the activity is already finishing, no prompt is shown. In that case neither
                // button runs, so this path neither finishes the activity nor opens the return
                // URL.
                if (!formActivity.get().isFinishing()) {
                    AlertDialog emailAlert = builder.create();
                    emailAlert.show();
                }
            } else {
                // No email step, so the activity finishes right away. The return URL is opened
                // only if one was built and a handler exists.
                finishActivityAndCheckKiosk();

                if (doReturnToUrl &&
                        isIntentSafe &&
                        formActivity.get() != null) {
                    GlobalState.getInstance().currentForm = null;
                    formActivity.get().startActivity(returnIntent);
                }
            }
        }

        /**
         * Shows a non-cancelable error dialog. Its OK button starts StartActivity with type
         * "logout" and finishes this activity. A blank title or message falls back to the generic
         * session text.
         */
        private void forceInvalidSessionLogout(String title, String message) {
            if (formActivity.get() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setCancelable(false);
                if (Utilities.stringIsBlank(title)) {
                    builder.setTitle("Session/State");
                } else {
                    builder.setTitle(title);
                }
                if (Utilities.stringIsBlank(message)) {
                    builder.setMessage("Your session has timed out or the application is in an invalid state. Please login again to continue working on your forms.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: FA2");
                } else {
                    builder.setMessage(message);
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "logout");
                        intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
                        formActivity.get().startActivity(intent);
                        formActivity.get().finish();
                    }
                });
                // The dialog is shown only while the activity is running and not finishing.
                // Otherwise nothing is shown, and the logout navigation never happens.
                if (!formActivity.get().isFinishing() && formActivity.get().isActivityRunning) {
                    AlertDialog errAlert = builder.create();
                    errAlert.show();
                }
            }
        }
    }
    /**
     * Set on the activity and read by SubmitFormResultTask. isActivityRunning gates the logout
     * dialog, while isDirectPostAccount and exceptionMsg choose the message text.
     */
    private boolean isActivityRunning, isDirectPostAccount;
    /**
     * errorFileName and errorMediaDirectory together locate the media file that the MEDIA error
     * refers to.
     */
    private String exceptionMsg, errorFileName, errorMediaDirectory;


    /**
     * Saves the current form to the local database with status IN_PROGRESS. The save is skipped in
     * kiosk mode, when there is no current form, or once the form is submitted.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            try {
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted()) {
                    LibraryUtils libraryUtils = new LibraryUtils(context.get());
                    libraryUtils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "SaveFormInstanceTask.doInBackground(), Error:   : " + ex.getMessage());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            try {
                // The "NOT Saved" message is logged whenever kiosk mode is on or there is no
                // current form, not only in kiosk mode.
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null) {
                    Utilities.logInfo("FormActivity", "Form Instance Saved");
                } else {
                    Utilities.logInfo("FormActivity", "Kiosk Mode - Form Instance NOT Saved");
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "SaveFormInstanceTask.onPostExecute() Error:  " + ex.getMessage());
            }
        }
    }
}

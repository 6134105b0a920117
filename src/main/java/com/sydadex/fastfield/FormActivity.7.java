package com.sydadex.fastfield;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    /**
     * This dialog is handed to each submit task started from this screen.
     */
    private final SharedProgressDialog progressDialog;

    /**
     * Looks up the workflow information for the given form in the background.
     * Returns null when the lookup fails.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {
        @Override
        protected WorkflowWrapper doInBackground(Object... params) {
            WorkflowWrapper wrapper;
            try {
                // params[0] must be a Form. A bad cast or any lookup error lands in the catch and
                // yields null.
                wrapper = WorkflowUtility.checkForWorkflowInfo((Form) params[0]);
            } catch (Exception e) {
                Utilities.logError("WorkflowTask", e.getMessage());
                wrapper = null;
            }
            return wrapper;
        }
    }

    /**
     * Handles the submit flow: validates the form, handles preview, offline and
     * network states, and prompts for workflow details before submission.
     */
    private void onSubmitButtonClick() {
        // Without a current form the session state is unusable, so the user is logged out instead
        // of submitting.
        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError("FormActivity",
                    "GlobalState Invalid in onOptionsItemSelected action_formresult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }
        ArrayList validations = validateForm();
        boolean allowFormSubmissionsWithErrors = GlobalState.getInstance().currentForm
                .getAllowFormSubmissionsWithErrors();
        // Errors are shown only when the form forbids submitting with them. Otherwise a form with
        // errors falls through to the normal submit path.
        if (validations.size() > 0 && !allowFormSubmissionsWithErrors) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Form Submit");
            builder.setMessage("This form contains validation errors and cannot be submitted.  Please Fix and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FormActivity.this.showValidationErrors(validations);
                }
            });
            // A dialog is shown only while the activity is not finishing, since showing one on a
            // closing window fails.
            if (!isFinishing()) {
                builder.show();
            }
        } else if (GlobalState.getInstance().currentForm.isPreview() && GlobalState.getInstance().isWorkOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Cannot End Preview");
            builder.setMessage("You must be online when ending the Preview of a form, so that the form dispatch can be recalled. Please move to the application to online mode and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            if (!isFinishing()) {
                builder.show();
            }
        } else {
            // The end time is stamped when the confirmation dialog opens, not when OK is pressed.
            // Cancelling keeps the stamp, and the next submit attempt overwrites it.
            GlobalState.getInstance().currentForm
                    .setEndFormTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (GlobalState.getInstance().currentForm.isPreview()) {
                builder.setTitle("End Preview?");
                builder.setMessage("Are you sure you want to end this Preview of the form? It will no longer be available for editing.");
            } else {
                builder.setTitle("Submit?");
                builder.setMessage("Are you sure you want to submit this form? It will no longer be available for editing.");
            }
            // A null listener just closes the dialog, and the form stays open for editing.
            builder.setNegativeButton("CANCEL", null);
            builder.setPositiveButton("OK", (dialog, which) -> {
                // The form is read again at click time because the dialog stays open while the
                // global state can change underneath it.
                if (GlobalState.getInstance().currentForm == null) {
                    Utilities.logError("FormActivity", "GlobalState current form null on submit click. Forcing Logout.");
                    forceInvalidSessionLogout();
                    return;
                }
                // Offline checks run in this order: a workflow not allowed offline, then email on
                // submit, then the plain save to Sync.
                if (GlobalState.getInstance().isWorkOffline()) {
                    if (GlobalState.getInstance().currentForm.getWorkflow() != null
                            && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            resultBuilder.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                        } else {
                            resultBuilder.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and log back in, or switch to Online mode and try again.");
                        }
                        // A preview is closed for good here. A normal form is kept as in progress,
                        // and the activity stays open so it can be submitted later.
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            if (GlobalState.getInstance().currentForm.isPreview()) {
                                new LibraryUtils(getApplicationContext())
                                        .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                        FormStatus.PREVIEWED);
                                // The current form is cleared before finishing so the global state
                                // no longer points at a form that has been saved away.
                                GlobalState.getInstance().currentForm = null;
                                finish();
                            } else {
                                new LibraryUtils(getApplicationContext())
                                        .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                        FormStatus.IN_PROGRESS);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else if (GlobalState.getInstance().isEmailOnSubmit()) {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        resultBuilder.setMessage("You are currently working offline. In Settings you have elected to send an email when submitting the form. This can only be done when online. You can skip the email step by selecting the No Email button and the form will be moved to the Sync folder.");
                        resultBuilder.setPositiveButton("OK",
                                (innerDialog, innerWhich) -> new LibraryUtils(getApplicationContext())
                                .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                FormStatus.IN_PROGRESS));
                        // "No Email" saves the form to Sync and leaves. OK keeps it in progress
                        // and stays on the form.
                        resultBuilder.setNegativeButton("No Email", (innerDialog, innerWhich) -> {
                            new LibraryUtils(getApplicationContext())
                                    .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            GlobalState.getInstance().currentForm = null;
                            finish();
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            resultBuilder.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                        } else {
                            resultBuilder.setMessage("You are currently working offline. This form will be saved in the Sync folder and can then be submitted when you are online again (not working offline).");
                        }
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            // This nested callback runs later than the outer one, so the current
                            // form is checked again before it is used.
                            if (GlobalState.getInstance().currentForm == null) {
                                Utilities.logError("FormActivity",
                                        "GlobalState Invalid in Working Offline form result. Forcing Logout");
                                forceInvalidSessionLogout();
                                return;
                            }
                            if (GlobalState.getInstance().currentForm.isPreview()) {
                                LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                // In kiosk mode the form is stored through createFormInstanceKiosk
                                // instead of the local database save.
                                if (GlobalState.getInstance().isKioskMode()) {
                                    utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm,
                                            FormStatus.PREVIEWED);
                                } else {
                                    utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                            FormStatus.PREVIEWED);
                                }
                            } else {
                                LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                if (GlobalState.getInstance().isKioskMode()) {
                                    utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm,
                                            FormStatus.SYNC);
                                } else {
                                    utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                            FormStatus.SYNC);
                                }
                            }
                            GlobalState.getInstance().currentForm = null;
                            finish();
                            // The kiosk flag comes from the global state, not from the form, so it
                            // can still be read after the form was cleared and the activity
                            // finished.
                            if (GlobalState.getInstance().isKioskMode()) {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                startActivity(intent);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    }
                } else if (!Utilities.isNetworkAvailable()) {
                    if (GlobalState.getInstance().currentForm.getWorkflow() != null
                            && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("No Internet Connection");
                        resultBuilder.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and back in, or switch to Online mode and try again.");
                        resultBuilder.setPositiveButton("OK",
                                (innerDialog, innerWhich) -> new LibraryUtils(getApplicationContext())
                                .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                FormStatus.IN_PROGRESS));
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else {
                        // With no workflow restriction, the form goes to Sync and the activity
                        // closes, just as in the plain offline case.
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("No Internet Connection");
                        resultBuilder.setMessage("Please verify you have a connected mobile data connection or that your wifi is connected and working.  Your form will be moved into the Sync folder. Please Sync the form when you have better internet access.");
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            LibraryUtils utils = new LibraryUtils(getApplicationContext());
                            if (GlobalState.getInstance().isKioskMode()) {
                                utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            } else {
                                utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            }
                            GlobalState.getInstance().currentForm = null;
                            finish();
                            if (GlobalState.getInstance().isKioskMode()) {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                startActivity(intent);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    }
                } else if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                    // Only online with a network and a workflow reaches here. The stage list is
                    // built before the form is submitted.
                    try {
                        // Waits for the workflow lookup before deciding how to submit
                        WorkflowWrapper wrapper = (WorkflowWrapper) new WorkflowTask()
                                .execute(GlobalState.getInstance().currentForm).get();
                        ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();
                        // When the wrapper asks for a username field, the user is always prompted,
                        // whatever the stages hold.
                        if (wrapper != null && wrapper.isUseFieldForUsername()) {
                            promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm,
                                    wrapper.getRecipients(),
                                    GlobalState.getInstance().currentForm.getWorkflow().getStages());
                        } else {
                            String notProvided = "Not Provided";
                            // && binds tighter than ||, so this reads as "stages non-empty" OR
                            // "wrapper present with recipients". For example, stages of size 2
                            // with a null wrapper passes; null stages with an empty recipient list
                            // does not.
                            if (stages != null && stages.size() != 0 || wrapper != null
                                    && wrapper.getRecipients() != null && wrapper.getRecipients().size() != 0) {
                                if (wrapper != null) {
                                    promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm,
                                            wrapper.getRecipients(),
                                            GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                } else {
                                    // Reaching here means the wrapper is null, so the condition
                                    // above passed through a non-empty stage list. That makes
                                    // stages.add below safe without a null check.
                                    Stage stage;
                                    stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                            "", new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                            GlobalState.getInstance().getCurrentUserName(),
                                            GlobalState.getInstance().getCurrentUserId(),
                                            !Utilities.stringIsBlank(GlobalState.getInstance().getFullName())
                                            ? GlobalState.getInstance().getFullName() : notProvided, 0, "");
                                    stages.add(stage);
                                    GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                    // get() waits for the local save to finish before the submit
                                    // task starts, so submission works from the stored instance.
                                    new SaveFormInstanceTask(getApplicationContext()).execute().get();
                                    new SubmitFormResultTask(this, progressDialog, true)
                                            .execute(GlobalState.getInstance().currentForm);
                                }
                            } else {
                                Stage stage;
                                stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "",
                                        new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        !Utilities.stringIsBlank(GlobalState.getInstance().getFullName())
                                        ? GlobalState.getInstance().getFullName() : notProvided, 0, "");
                                // Here stages can be null or empty, since only the recipient side
                                // of the condition failed, so a list is created before appending.
                                if (stages == null) {
                                    stages = new ArrayList<>();
                                }
                                stages.add(stage);
                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                new SaveFormInstanceTask(getApplicationContext()).execute().get();
                                new SubmitFormResultTask(this, progressDialog, true)
                                        .execute(GlobalState.getInstance().currentForm);
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("FormActivity",
                                "onOptionsItemSelected() : Error prompting the user for workflow information");
                    }
                } else {
                    // A form without a workflow is saved locally and then submitted, with no
                    // further prompt.
                    try {
                        new SaveFormInstanceTask(getApplicationContext()).execute().get();
                        new SubmitFormResultTask(this, progressDialog, true)
                                .execute(GlobalState.getInstance().currentForm);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", "onOptionsItemSelected() Submitting " + e.getMessage());
                    }
                }
                // Every path through this handler ends here except the early logout return.
                dialog.dismiss();
            });
            if (!isFinishing()) {
                builder.show();
            }
        }
    }
}

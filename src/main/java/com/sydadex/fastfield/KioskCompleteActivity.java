/*
 * Shows the kiosk completion screen, whose single button reloads the configured kiosk form and
 * opens it in FormActivity. A click starts LoadFormByIdentifierTask with the kiosk form id from
 * GlobalState. The task shows the shared progress dialog, then loads the library form off the main
 * thread and stamps its creation time. Back on the main thread it starts a form instance and
 * launches FormActivity. The activity and the task use one SharedProgressDialog instance, and
 * onDestroy hides it too. Back presses do nothing on this screen.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;

import java.lang.ref.WeakReference;

public class KioskCompleteActivity extends AppCompatActivity {
    private static final String TAG = "KioskCompleteActivity";
    /**
     * This same instance is handed to the task, so the dialog the task shows is the one onDestroy
     * hides.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_kiosk_complete);

        Button startNewButton = findViewById(R.id.btn_kiosk_start_new);
        startNewButton.setOnClickListener(this::startNewKioskFormClick);
    }

    private void startNewKioskFormClick(View view) {
        Utilities.logInfo(TAG, "Starting new kiosk form");
        // The id becomes the task's only input; doInBackground reads it back as inputs[0] cast to
        // int.
        new LoadFormByIdentifierTask(this, progressDialog)
                .execute(GlobalState.getInstance().getKioskFormId());
    }

    @Override
    protected void onDestroy() {
        // Hides the dialog so it is not left showing after this activity is gone.
        if (progressDialog != null) progressDialog.hideProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super ignores the back button here.
        return;
    }

    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form> {
        /**
         * Held weakly so a running task does not keep a finished activity in memory; each callback
         * checks get() before touching it.
         */
        private final WeakReference<KioskCompleteActivity> kioskCompleteActivity;
        private final SharedProgressDialog progressDialog;

        LoadFormByIdentifierTask(KioskCompleteActivity kioskCompleteActivity, SharedProgressDialog progressDialog) {
            this.kioskCompleteActivity = new WeakReference<>(kioskCompleteActivity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onCancelled() {
            // Does nothing when the activity is gone, finishing or destroyed.
            if (kioskCompleteActivity.get() == null || kioskCompleteActivity.get().isFinishing() ||
                    kioskCompleteActivity.get().isDestroyed()) return;

            progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            if (kioskCompleteActivity.get() == null || kioskCompleteActivity.get().isFinishing() ||
                    kioskCompleteActivity.get().isDestroyed()) return;

            // The message string is resolved from the activity, which the check above has just
            // confirmed is alive.
            progressDialog.showProgress(kioskCompleteActivity.get(),
                    kioskCompleteActivity.get().getString(R.string.loading_forms));
        }

        @Override
        protected Form doInBackground(Object... inputs) {
            Form result = null;
            int formId = (int)inputs[0];
            try {
                LibraryUtils libraryUtils = new LibraryUtils();
                Form form = libraryUtils.retrieveLibraryForm(formId);
                OffsetDateTime now = OffsetDateTime.now();
                // Gives the loaded form a creation time of now, written as an ISO-8601 timestamp
                // with a UTC offset.
                form.setCreationTimeStamp(now.toString());
                result = form;
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("LoadFormByIdentifierTask: %s", ex.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Form result) {
            KioskCompleteActivity activity = kioskCompleteActivity.get();
            if (activity == null) return;
            // A null result means loading failed, so the dialog is hidden and the user stays on
            // this screen.
            if (result == null) {
                if (!activity.isFinishing()) progressDialog.hideProgress();
                return;
            }

            // startFormInstance runs with the loaded form before the intent is built; the intent
            // itself carries no extras.
            LibraryUtils.startFormInstance(result, activity);
            Intent intent = new Intent(activity, FormActivity.class);
            // The dialog is hidden before the next activity starts, unless this activity is
            // already finishing.
            if (!activity.isFinishing()) progressDialog.hideProgress();
            activity.startActivity(intent);
        }
    }
}

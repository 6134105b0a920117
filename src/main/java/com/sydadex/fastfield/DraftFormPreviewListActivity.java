/*
 * Lists the account's pending draft forms and opens one as a draft preview when its row is tapped.
 * onCreate sets up the toolbar, the system-bar insets and a RecyclerView whose PendingFormAdapter
 * shares the activity's mForms list, then starts LoadDraftFormsTask. That task's onPostExecute
 * calls onFormsLoaded or onFormsLoadError, which refill the list or switch to the empty/error
 * panel. A row tap goes through onFormRowTapped, which sets mIsOpeningForm and runs
 * OpenDraftFormTask; that task reports to at most one of onFormOpened, onPublishedFormResolved or
 * onFormOpenError, and each of these clears the flag and hides the shared progress dialog. Both
 * tasks hold the activity only weakly and do nothing once it is finishing or destroyed.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.PendingForm;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.PendoManager;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the list of pending draft forms. Tapping a row fetches the draft for that
 * form via GatekeeperApiClient.draftFormPreviewRetrieve(...) and opens it with
 * LibraryUtils.startDraftFormPreview(...). If the form turns out to be published
 * instead, it is opened through LibraryUtils.startFormInstance(...) and FormActivity.
 */
public class DraftFormPreviewListActivity extends AppCompatActivity {

    /**
     * Log tag used by the activity and by both background tasks.
     */
    private static final String TAG = "DraftPreviewList";

    private RecyclerView mRecyclerView;
    /**
     * Panel shown in place of the list; updateEmptyState and showErrorState reuse its title,
     * message and retry button with different texts.
     */
    private View mEmptyLayout;
    private TextView mEmptyTitle;
    private TextView mEmptyMsg;
    private View mBtnRetry;

    /**
     * Comes from SharedProgressDialog.getInstance(); every completion handler below calls
     * hideProgress on it before doing anything else.
     */
    private SharedProgressDialog mProgressDialog;

    private PendingFormAdapter mAdapter;
    /**
     * The adapter receives this same list instance, so it is cleared and refilled in place and
     * then announced with notifyDataSetChanged; the field is final, so it is never swapped for
     * another list.
     */
    private final ArrayList<PendingForm> mForms = new ArrayList<>();

    // Guards against a double-tap while the draft row is still loading.
    private boolean mIsOpeningForm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leave immediately when draft preview is not enabled for this account.
        if (!GlobalState.getInstance().isDraftFormsPreviewEnabled()) {
            finish();
            // The return is required because finish() does not stop onCreate; without it, the
            // views and the network load below would still be set up.
            return;
        }

        // Content now draws behind the system bars, so the two inset listeners below pad the
        // toolbar (top and sides) and the list (bottom and sides).
        WindowCompat.enableEdgeToEdge(getWindow());

        setContentView(R.layout.activity_draft_form_preview_list);

        Toolbar toolbar = findViewById(R.id.draft_list_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.preview_drafts);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // Pad the toolbar by the left/top/right system-bar insets.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, v.getPaddingBottom());
            return windowInsets;
        });

        // The light-navigation-bar flag gives dark icons on the transparent bar from API 26 on;
        // older versions get a black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        mRecyclerView = findViewById(R.id.recyclerDraftForms);
        mEmptyLayout = findViewById(R.id.layoutDraftFormsEmpty);
        mEmptyTitle = findViewById(R.id.txtDraftFormsEmptyTitle);
        mEmptyMsg = findViewById(R.id.txtDraftFormsEmptyMsg);
        mBtnRetry = findViewById(R.id.btnDraftFormsRetry);

        // The retry button is made visible only by showErrorState, and it reruns the whole load,
        // including the network check.
        mBtnRetry.setOnClickListener(v -> loadDraftForms());

        mProgressDialog = SharedProgressDialog.getInstance();

        // The list also pads for display cutouts. Returning CONSUMED keeps these insets from being
        // dispatched further down to the list's children.
        ViewCompat.setOnApplyWindowInsetsListener(mRecyclerView, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, 0, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // this::onFormRowTapped satisfies OnFormClickListener, so every row tap lands in
        // onFormRowTapped.
        mAdapter = new PendingFormAdapter(mForms, this::onFormRowTapped);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mBtnRetry.setTag("draft_form_preview_retry_button");

        // Initial load; it is skipped with an alert when offline, which leaves the list and the
        // empty panel in their layout defaults.
        loadDraftForms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled here: it records a back press through PendoManager and
        // finishes, with no parent-activity navigation.
        if (item.getItemId() == android.R.id.home) {
            PendoManager.trackBackPressed(getClass().getSimpleName());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreate, from the retry button and from the load-error dialog. When offline, it
     * only shows the alert and leaves the current list untouched. Otherwise it shows the progress
     * dialog and starts a fresh LoadDraftFormsTask.
     */
    private void loadDraftForms() {
        if (!checkNetwork()) {
            return;
        }

        mProgressDialog.showProgress(this, getString(R.string.loading_draft_forms));

        new LoadDraftFormsTask(this).execute();
    }

    /**
     * @return false (and shows an alert) when the network is unavailable.
     */
    private boolean checkNetwork() {
        // The account's work-offline setting counts as no network even when a connection exists,
        // so both loading and opening are blocked in that mode.
        if (GlobalState.getInstance().isWorkOffline() || !Utilities.isNetworkAvailable()) {
            PendoManager.tagConfirmDialog(new AlertDialog.Builder(this)
                    .setTitle(R.string.no_internet_connection)
                    .setMessage(R.string.no_internet_connection_msg)
                    .setPositiveButton(R.string.ok, null)
                    .show(), "draft_form_preview_no_network_ok_button", null, "draft_preview_no_network_dialog");
            return false;
        }
        return true;
    }

    /**
     * A null result is treated as an empty list. For example, 3 forms show the list, while 0 or
     * null show the "no draft forms" panel.
     */
    private void onFormsLoaded(ArrayList<PendingForm> forms) {
        mProgressDialog.hideProgress();

        mForms.clear();
        if (forms != null) {
            mForms.addAll(forms);
        }
        mAdapter.notifyDataSetChanged();

        updateEmptyState();
    }

    /**
     * An account-mismatch status skips both the error panel and the retry dialog. Any other
     * failure shows the panel and a dialog, and both of them offer a retry.
     */
    private void onFormsLoadError(String errorMessage, int statusCode) {
        mProgressDialog.hideProgress();

        // An account mismatch status forces the logout flow.
        if (LibraryUtils.isAccountMismatchStatus(statusCode)) {
            Utilities.showAccountMismatchLogoutDialog(this);
            return;
        }

        showErrorState();

        PendoManager.tagConfirmDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.could_not_load_draft_forms)
                .setPositiveButton(R.string.retry_uc, (dialog, which) -> loadDraftForms())
                .setNegativeButton(R.string.cancel, null)
                .show(), "draft_form_preview_load_error_retry_button", "draft_form_preview_load_error_cancel_button", "draft_preview_load_error_dialog");
    }

    /**
     * Both texts are reset on every call because showErrorState may have replaced them. The retry
     * button is hidden because an empty result is not an error.
     */
    private void updateEmptyState() {
        boolean empty = mForms.isEmpty();
        mRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);

        mEmptyTitle.setText(R.string.no_draft_forms);
        mEmptyMsg.setText(R.string.no_draft_forms_msg);
        mBtnRetry.setVisibility(View.GONE);
    }

    /**
     * Used only after a load failure that is not an account mismatch; the retry button shown here
     * calls loadDraftForms.
     */
    private void showErrorState() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);

        mEmptyTitle.setText(R.string.error);
        mEmptyMsg.setText(R.string.could_not_load_draft_forms);
        mBtnRetry.setVisibility(View.VISIBLE);
    }

    private void onFormRowTapped(PendingForm pendingForm) {
        // The flag is checked before the network check, so a second tap during loading is ignored
        // without showing the offline alert again.
        if (mIsOpeningForm) {
            return;
        }
        if (!checkNetwork()) {
            return;
        }

        mIsOpeningForm = true;

        // This flag is shared between the progress dialog's listener and the task, so cancelling
        // from the dialog makes the task drop its result in both doInBackground and onPostExecute.
        AtomicBoolean taskCancelled = new AtomicBoolean(false);

        // When the dialog invokes this listener, it marks the task cancelled and clears
        // mIsOpeningForm so another row can be tapped right away.
        mProgressDialog.showProgress(this, getString(R.string.loading_form), true, dialog -> {
            taskCancelled.set(true);
            mIsOpeningForm = false;
        });

        // A new task is created for each tap, because an AsyncTask instance can run only once.
        new OpenDraftFormTask(this, pendingForm, taskCancelled).execute();
    }

    private void onFormOpened(Form form, PendingForm pendingForm) {
        // The flag is cleared first so that a later tap is accepted; the retrieved draft Form is
        // then handed to startDraftFormPreview with this activity.
        mIsOpeningForm = false;
        mProgressDialog.hideProgress();

        LibraryUtils.startDraftFormPreview(form, this);
    }

    /** Handles a tap that resolved to a published form instead of a draft. */
    private void onPublishedFormResolved(Form form) {
        mIsOpeningForm = false;
        mProgressDialog.hideProgress();

        // Don't start the form if this activity has been backgrounded in the meantime.
        if (!LibraryUtils.isActivityResumed(this)) {
            Utilities.logInfo(TAG, "onPublishedFormResolved - activity backgrounded, not opening published form");
            return;
        }

        // Stamps the form with the current local time as an ISO-8601 string with an offset, the
        // format that OffsetDateTime.toString produces.
        form.setCreationTimeStamp(OffsetDateTime.now().toString());
        LibraryUtils.startFormInstance(form, this);

        // The Intent carries no extras; the form reaches the next screen here only through the
        // startFormInstance call made just before it.
        Intent intent = new Intent(this, FormActivity.class);
        startActivity(intent);
    }

    /**
     * There are three outcomes: an account mismatch goes to the logout dialog, an unavailable
     * draft gets a dialog whose OK reloads the list, and anything else gets a plain OK dialog with
     * no retry.
     */
    private void onFormOpenError(boolean draftUnavailable, int statusCode) {
        mIsOpeningForm = false;
        mProgressDialog.hideProgress();

        if (LibraryUtils.isAccountMismatchStatus(statusCode)) {
            Utilities.showAccountMismatchLogoutDialog(this);
            return;
        }

        if (draftUnavailable) {
            // Reloading after OK refreshes the list from the server, so the list shown reflects
            // the current pending forms.
            showDraftUnavailable(() -> loadDraftForms());
            return;
        }

        PendoManager.tagConfirmDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.could_not_load_draft_forms)
                .setPositiveButton(R.string.ok, null)
                .show(), "draft_form_preview_open_error_ok_button", null, "draft_preview_open_error_dialog");
    }

    /**
     * afterDismiss runs only when OK is pressed, and it may be null; dismissing the dialog in any
     * other way skips it.
     */
    private void showDraftUnavailable(Runnable afterDismiss) {
        PendoManager.tagConfirmDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.draft_unavailable)
                .setMessage(R.string.draft_unavailable_msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (afterDismiss != null) {
                        afterDismiss.run();
                    }
                })
                .show(), "draft_form_preview_unavailable_ok_button", null, "draft_preview_unavailable_dialog");
    }

    /**
     * Calls GatekeeperApiClient.draftFormPreviewRetrieve(...) off the main thread.
     */
    private static class OpenDraftFormTask extends AsyncTask<Void, Void, Form> {

        /**
         * The weak reference keeps a slow network call from holding on to a closed activity; get()
         * returns null once the activity has been collected.
         */
        private final WeakReference<DraftFormPreviewListActivity> mActivity;
        private final PendingForm mPendingForm;
        private final AtomicBoolean mCancelled;

        private boolean mDraftUnavailable = false;
        // Set when the form is no longer a draft but could be resolved as a published form.
        private boolean mResolvedAsPublishedForm = false;
        /**
         * This stays 0 unless a GatekeeperException or an account-mismatch probe sets it, so a
         * plain failure reaches onFormOpenError with status 0.
         */
        private int mStatusCode;

        OpenDraftFormTask(DraftFormPreviewListActivity activity, PendingForm pendingForm,
                          AtomicBoolean cancelled) {
            mActivity = new WeakReference<>(activity);
            mPendingForm = pendingForm;
            mCancelled = cancelled;
        }

        @Override
        protected Form doInBackground(Void... voids) {
            try {
                // This is a blocking network call, which is why it runs here on the AsyncTask
                // worker thread.
                GatekeeperApiClient.DraftPreviewResult result =
                        GatekeeperApiClient.getInstance().draftFormPreviewRetrieve(mPendingForm.getFormId(), mPendingForm);

                // Checked after the network call so that a cancelled tap does not go on to run the
                // published-form fallback.
                if (mCancelled.get()) {
                    return null;
                }

                if (!result.isDraft) {
                    DraftFormPreviewListActivity activity = mActivity.get();
                    // Fall back to resolving the form as a published form.
                    int[] probeStatusCode = new int[1];
                    // If the activity has already been collected, no probe runs, so
                    // probeStatusCode stays 0 and the checks below run on that value.
                    Form publishedForm = activity != null
                            ? LibraryUtils.tryResolveAsPublishedForm(activity, mPendingForm.getFormId(), probeStatusCode)
                            : null;
                    if (publishedForm != null) {
                        mResolvedAsPublishedForm = true;
                        return publishedForm;
                    }
                    // An account mismatch status from the fallback is reported as such, so
                    // onPostExecute routes it into the logout dialog; anything else marks
                    // the draft as unavailable.
                    if (LibraryUtils.isAccountMismatchStatus(probeStatusCode[0])) {
                        mStatusCode = probeStatusCode[0];
                    } else {
                        mDraftUnavailable = true;
                    }
                    return null;
                }
                // In the draft case the server's form is returned as is; if it is null,
                // onPostExecute routes it to onFormOpenError with the flags unset.
                return result.form;
            } catch (GatekeeperException e) {
                // mDraftUnavailable stays false on an exception, so the user sees the logout
                // dialog or the generic error dialog, never the draft-unavailable dialog.
                Utilities.logError(TAG, "OpenDraftFormTask error: " + e.getMessage());
                mStatusCode = e.getStatusCode();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Form form) {
            // Checked again on the main thread, because the user can cancel after doInBackground
            // has already finished.
            if (mCancelled.get()) {
                return;
            }
            DraftFormPreviewListActivity activity = mActivity.get();
            // This skips all callbacks for an activity that is gone or closing, since they touch
            // its views and show dialogs.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // The order of these checks matters. A published form arrives as a non-null form, so
            // it is tested first. For example: not a draft and probe fails gives
            // onFormOpenError(true, 0); an exception gives onFormOpenError(false, code); a draft
            // with a form gives onFormOpened.
            if (mResolvedAsPublishedForm) {
                activity.onPublishedFormResolved(form);
            } else if (mDraftUnavailable || form == null) {
                activity.onFormOpenError(mDraftUnavailable, mStatusCode);
            } else {
                activity.onFormOpened(form, mPendingForm);
            }
        }
    }

    /**
     * Calls GatekeeperApiClient.pendingFormListRetrieve() off the main thread.
     */
    private static class LoadDraftFormsTask extends AsyncTask<Void, Void, ArrayList<PendingForm>> {

        private final WeakReference<DraftFormPreviewListActivity> mActivity;
        /**
         * A non-null mError, not a null result, marks a failure, so a null list from a successful
         * call still goes to onFormsLoaded as an empty list.
         */
        private String mError;
        /**
         * Read only when mError is set; it is passed on for the account-mismatch check.
         */
        private int mStatusCode;

        LoadDraftFormsTask(DraftFormPreviewListActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected ArrayList<PendingForm> doInBackground(Void... voids) {
            try {
                return GatekeeperApiClient.getInstance().pendingFormListRetrieve();
            } catch (GatekeeperException e) {
                Utilities.logError(TAG, "LoadDraftFormsTask error: " + e.getMessage());
                mError = e.getMessage();
                mStatusCode = e.getStatusCode();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PendingForm> forms) {
            DraftFormPreviewListActivity activity = mActivity.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // The failure path is chosen by mError alone, after the liveness guard above.
            if (mError != null) {
                activity.onFormsLoadError(mError, mStatusCode);
            } else {
                activity.onFormsLoaded(forms);
            }
        }
    }

    /**
     * Callback from the adapter's row click to the activity, implemented there by onFormRowTapped.
     */
    interface OnFormClickListener {
        void onFormClick(PendingForm pendingForm);
    }

    /**
     * Simple row adapter - one row per PendingForm.
     */
    static class PendingFormAdapter extends RecyclerView.Adapter<PendingFormAdapter.ViewHolder> {

        /**
         * The activity's own list, held by reference, so changes made in onFormsLoaded show up
         * after notifyDataSetChanged.
         */
        private final List<PendingForm> mForms;
        private final OnFormClickListener mListener;

        PendingFormAdapter(List<PendingForm> forms, OnFormClickListener listener) {
            mForms = forms;
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_pending_form, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Captured by the click listener below, so a tap reports the form bound to this row at
            // the time of the tap.
            final PendingForm pendingForm = mForms.get(position);

            holder.itemView.setTag("draft_form_preview_row");

            Context context = holder.itemView.getContext();

            holder.txtName.setText(pendingForm.getName());

            // Show pending_at with the version when available, otherwise only the version.
            if (!Utilities.stringIsBlank(pendingForm.getPendingAt())) {
                String pendingAt = Utilities.getAccountDateFormatIsoDateString(
                        pendingForm.getPendingAt(), true, true);
                holder.txtSubtitle.setText(String.format(context.getString(R.string.updated_on_with_version), pendingAt, pendingForm.getVersion()));
            } else {
                holder.txtSubtitle.setText(String.format("(v:%d)", pendingForm.getVersion()));
            }

            // Use the form thumbnail if there is one, otherwise the default icon.
            Bitmap thumbnail = !Utilities.stringIsBlank(pendingForm.getFormThumbnail())
                    ? LibraryUtils.getFormThumbnailImage(pendingForm.getFormThumbnail()) : null;
            if (thumbnail != null) {
                holder.imgIcon.setImageBitmap(thumbnail);
            } else {
                holder.imgIcon.setImageResource(R.drawable.menu_draft_forms_preview);
            }

            // The listener is replaced on every bind because view holders are recycled across
            // positions.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onFormClick(pendingForm);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, which the activity refills before notifying the adapter.
            return mForms.size();
        }

        /**
         * Looks up the three row views once per inflated row, so binding does not search the view
         * tree again.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView imgIcon;
            final TextView txtName;
            final TextView txtSubtitle;

            ViewHolder(View itemView) {
                super(itemView);
                imgIcon = itemView.findViewById(R.id.imgPendingFormIcon);
                txtName = itemView.findViewById(R.id.txtPendingFormName);
                txtSubtitle = itemView.findViewById(R.id.txtPendingFormSubtitle);
            }
        }
    }
}

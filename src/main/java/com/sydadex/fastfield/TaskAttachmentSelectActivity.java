/*
 * Lets the user choose which of a task's candidate photo attachments to attach, and returns the
 * chosen ones to the caller. onCreate reads the task and the candidate list from the launching
 * intent, or the list from saved state. It narrows the candidates to the task's subform scope,
 * pre-marks those already attached, and hands that same list to the adapter. Each row's switch
 * writes the attached flag straight onto the list's objects, so the Done handler only has to
 * filter that list and return it on the intent. The list is saved across recreation, so toggled
 * flags survive it.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Screen that shows one row per candidate attachment and reports the selected subset back with
 * RESULT_OK.
 */
public class TaskAttachmentSelectActivity extends AppCompatActivity {

    private static final String TAG = "TaskAttachmentSelectAct";
    /**
     * Candidate attachments. This same instance is given to the adapter, whose switches mutate its
     * elements. It is saved and restored under "taskPhotoSelectAvailable", the same key as the
     * incoming intent extra.
     */
    private ArrayList<TaskAttachment> mAttachmentList;
    /**
     * Task taken from the "taskObjectKey" extra. The filter and pre-marking steps read its subform
     * guid and attached fields, and the adapter reads its submitted state through a weak
     * reference.
     */
    private Task mCurrentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable edge-to-edge display
        WindowCompat.enableEdgeToEdge(getWindow());
                
            
        setContentView(R.layout.activity_task_attachment_select);

        RecyclerView rvAttachments = findViewById(R.id.recyclerViewTaskAttachmentList);
        MaterialButton btnDone = findViewById(R.id.btnTaskAttachmentDone);
        btnDone.setOnClickListener(this::onTaskAttachDoneClick);

        Toolbar toolbar = findViewById(R.id.task_attachment_select_activity_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.attach_photos_to_task);
            toolbar.setTitleTextColor(android.graphics.Color.WHITE);
        }

        // Handle window insets for the activity layout
        View rootView = findViewById(R.id.task_attachment_select_activity_layout);
        View footerLayout = findViewById(R.id.layoutTaskAttachmentFooter);
        // Returning CONSUMED keeps the insets from being dispatched on to child views, so the
        // padding set here is the only inset handling. For example, a system bar left inset of 0
        // and a cutout left inset of 80 give a left padding of 80.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // Standard padding for top inset (status bar)
            if (toolbar != null) {
                // Each side's padding is the larger of the system bar and cutout insets.
                toolbar.setPadding(Math.max(systemBars.left, cutout.left), systemBars.top, Math.max(systemBars.right,
                    cutout.right), toolbar.getPaddingBottom());
            }

            // Apply horizontal padding to RecyclerView for cutout
            if (rvAttachments != null) {
                // Top and bottom stay 0 because the toolbar takes the status bar inset and the
                // footer takes the navigation bar inset.
                rvAttachments.setPadding(Math.max(systemBars.left, cutout.left), 0, Math.max(systemBars.right,
                    cutout.right), 0);
            }
                    
            // Footer with button - side padding for cutout, bottom padding for nav bar
            if (footerLayout != null) {
                // The footer keeps its own top padding, and its bottom padding becomes the
                // navigation bar height so the button is not drawn under it.
                footerLayout.setPadding(Math.max(systemBars.left, cutout.left), footerLayout.getPaddingTop(),
                                        Math.max(systemBars.right, cutout.right), systemBars.bottom);
            }

            return WindowInsetsCompat.CONSUMED;
        });

        // Make navigation bar transparent on Android O and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() |
                0x00000010 // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        } else {
            // For older versions, set a black navigation bar
            getWindow().setNavigationBarColor(android.graphics.Color.BLACK);
        }

        // The helper may finish the activity when no form is loaded. The early return then skips
        // all list setup, so nothing below runs on a finishing screen.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        rvAttachments.setHasFixedSize(true);
        rvAttachments.setLayoutManager(new LinearLayoutManager(this));

        // A restored list was already filtered and pre-marked, and it holds the user's toggles.
        // Being non-null, it skips the intent branch below, so those steps are not rerun over the
        // user's choices.
        if (savedInstanceState != null) {
            mAttachmentList = savedInstanceState.getParcelableArrayList("taskPhotoSelectAvailable");
        }

        Intent intent = getIntent();

        // mCurrentTask is read from the intent on every create, including a restore from saved
        // state.
        if (intent != null) {
            mCurrentTask = intent.getParcelableExtra("taskObjectKey");
        }

        // Runs only on a fresh start, or when no list was saved. Filtering must come before
        // pre-marking so that only kept entries are examined. filterAttachmentList dereferences
        // mCurrentTask, so the task extra must be present whenever this branch runs.
        if (intent != null && mAttachmentList == null) {
            mAttachmentList = intent.getParcelableArrayListExtra("taskPhotoSelectAvailable");

            filterAttachmentList();
            initializeAttachmentList();
        }

        // When the list is empty, or the extra was absent, no adapter is attached and only the
        // no-files message is shown.
        if (mAttachmentList == null || mAttachmentList.isEmpty()) {
            TextView tvNoFiles = findViewById(R.id.txtTaskAttachmentNoFiles);
            tvNoFiles.setVisibility(View.VISIBLE);
        } else {
            AttachmentAdapter adapter = new AttachmentAdapter(mAttachmentList, this);
            rvAttachments.setAdapter(adapter);
        }
    }

    /**
     * Removes candidates outside the task's scope, in place. For example, with trigger guid "A",
     * entries whose guid is "A" or "a" stay, while "B" and null are removed. With a blank trigger
     * guid, only entries with a null guid stay. Null elements are kept in both branches.
     */
    private void filterAttachmentList() {

        if (!Utilities.stringIsBlank(mCurrentTask.getTriggerSubFormInstanceGuid())) {
            // Invoked from SubForm, show only attachment options for selected subForm
            mAttachmentList.removeIf( (a) ->
                a != null && (a.getSubFormInstanceGuid() == null ||
                    !a.getSubFormInstanceGuid().equalsIgnoreCase(mCurrentTask.getTriggerSubFormInstanceGuid())) );
        } else {
            // If not invoked from SubForm, only show attachment oprions that are NOT within a SubForm
            mAttachmentList.removeIf( (a) -> a != null && a.getSubFormInstanceGuid() != null);
        }
    }

    /**
     * Sets the attached flag on candidates whose field key matches one of the task's attached form
     * fields. It never clears a flag, so any flag already true on an incoming attachment stays
     * true. The nested loops cost candidates times fields comparisons. Each candidate's field key
     * is dereferenced, so it must be non-null here.
     */
    private void initializeAttachmentList() {
        // For each TaskAttachment in mAttachmentList, compare the FieldKey to the mCurrentTask.getAttachedFormFields.
        // If they match, mark the attachment as attached.

        List<TaskAttachment> formFields = mCurrentTask.getAttachedFormFields();

        // Returns with nothing marked when the task has no attached fields or no list was
        // supplied.
        if (formFields == null || mAttachmentList == null) {
            return;
        }

        for(TaskAttachment aAttachment : mAttachmentList){
            for (TaskAttachment aFormField : formFields) {

                if (aAttachment.getFieldKey().equals(aFormField.getFieldKey())) {

                    // A null guid matches in any scope. Otherwise the guid must equal the trigger
                    // guid, ignoring case. When the trigger guid is null, equalsIgnoreCase returns
                    // false, so only null-guid candidates can match, as in the filter. The break
                    // stops at the first match.
                    if (aAttachment.getSubFormInstanceGuid() == null || aAttachment.getSubFormInstanceGuid().equalsIgnoreCase(mCurrentTask.getTriggerSubFormInstanceGuid())) {
                        aAttachment.setAttached(true);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current form's submission id is saved as "currentFormInstanceId" alongside the list
        // whenever a form is loaded.
        GlobalState state = GlobalState.getInstance();

        if (state.currentForm != null) {
            outState.putString("currentFormInstanceId", state.currentForm.getSubmissionId());
        }

        // The list is saved with its elements' current attached flags, which is what lets a
        // recreated screen keep the user's toggles.
        outState.putParcelableArrayList("taskPhotoSelectAvailable", mAttachmentList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Collects the flagged candidates into the result. Because getIntent is reused, the returned
     * intent also still carries the extras it was launched with, and "taskPhotoSelectResult" is
     * added to them.
     */
    private void onTaskAttachDoneClick(View v) {

        // Keep only the attachments that are marked as attached
        List<TaskAttachment> selectedAttachments = mAttachmentList.stream()
                .filter((a) -> (a.isAttached()))
                .collect(Collectors.toList());

        Intent i = this.getIntent();
        i.putParcelableArrayListExtra("taskPhotoSelectResult", (ArrayList<? extends Parcelable>) selectedAttachments);
        this.setResult(RESULT_OK, i);
        this.finish();
    }

    /**
     * Up navigation finishes without calling setResult, so the caller receives the platform
     * default, RESULT_CANCELED. Returning true for every item marks all menu selections as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    /**
     * Binds the shared attachment list to rows. The activity is held weakly so the adapter does
     * not keep a destroyed activity in memory.
     */
    private static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        /**
         * Caches the row views. There are eight fixed image slots, so a row draws at most eight
         * photos.
         */
        public static class AttachmentViewHolder extends RecyclerView.ViewHolder {

            TextView txtFieldName;
            SwitchMaterial switchAttached;
            Chip chipPhotoCount;
            ImageView imgPhoto1;
            ImageView imgPhoto2;
            ImageView imgPhoto3;
            ImageView imgPhoto4;
            ImageView imgPhoto5;
            ImageView imgPhoto6;
            ImageView imgPhoto7;
            ImageView imgPhoto8;

            public AttachmentViewHolder(@NonNull View itemView) {
                super(itemView);

                txtFieldName = itemView.findViewById(R.id.txtTaskAttachmentFieldName);
                switchAttached = itemView.findViewById(R.id.switchTaskAttachment);
                chipPhotoCount = itemView.findViewById(R.id.chipTaskPhotoCount);
                imgPhoto1 = itemView.findViewById(R.id.imgTaskAttach1);
                imgPhoto2 = itemView.findViewById(R.id.imgTaskAttach2);
                imgPhoto3 = itemView.findViewById(R.id.imgTaskAttach3);
                imgPhoto4 = itemView.findViewById(R.id.imgTaskAttach4);
                imgPhoto5 = itemView.findViewById(R.id.imgTaskAttach5);
                imgPhoto6 = itemView.findViewById(R.id.imgTaskAttach6);
                imgPhoto7 = itemView.findViewById(R.id.imgTaskAttach7);
                imgPhoto8 = itemView.findViewById(R.id.imgTaskAttach8);
            }
        }

        /**
         * Same list object as the activity's mAttachmentList, not a copy. Toggles made here are
         * what the Done handler reads.
         */
        List<TaskAttachment> mTaskAttachmentList;
        WeakReference<TaskAttachmentSelectActivity> activity;

        public AttachmentAdapter(List<TaskAttachment> attachmentList, TaskAttachmentSelectActivity activity) {
            mTaskAttachmentList = attachmentList;
            this.activity = new WeakReference<>(activity);
        }

        @NonNull
        @Override
        public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_task_attachment_selector, parent, false);
            AttachmentViewHolder holder = new AttachmentViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentAdapter.AttachmentViewHolder holder, int position) {

            // The current form is read from global state on each bind and passed to the image
            // loader together with each photo path.
            Form currentForm = GlobalState.getInstance().currentForm;
            final TaskAttachment attachment = mTaskAttachmentList.get(position);
            holder.txtFieldName.setText(attachment.getFieldName());
            holder.switchAttached.setChecked(mTaskAttachmentList.get(position).isAttached());

            int photoCount = attachment.getPhotoCount();
            // A lone photo is drawn in a 150 dp slot; with several photos, each uses 100 dp. Both
            // sizes are converted to pixels for the max size and for bitmap scaling.
            int singlePhotoSize = (int) ImageUtils.convertDpToPixel(150);
            int photoSize = (int) ImageUtils.convertDpToPixel(100);

            // The listener is replaced on every bind, so the captured attachment always belongs to
            // the row's current position. It writes the flag onto the shared object rather than
            // keeping it in the view.
            holder.switchAttached.setOnClickListener(v -> {
                SwitchCompat sw = (SwitchCompat)v;
                attachment.setAttached(sw.isChecked());
            });

            // A submitted task locks the switch so its attachments cannot be changed.
            if (activity.get() != null && activity.get().mCurrentTask != null && activity.get().mCurrentTask.isSubmitted()) {
                holder.switchAttached.setEnabled(false);
            }

            // Holders are reused, so views left over from a previous row are reset first.
            holder.chipPhotoCount.setVisibility(View.GONE);
            // The first slot is never hidden; only its image is cleared. A row with zero photos
            // therefore shows an empty first slot and no chip.
            holder.imgPhoto1.setImageDrawable(null);
            holder.imgPhoto2.setVisibility(View.GONE);
            holder.imgPhoto3.setVisibility(View.GONE);
            holder.imgPhoto4.setVisibility(View.GONE);
            holder.imgPhoto5.setVisibility(View.GONE);
            holder.imgPhoto6.setVisibility(View.GONE);
            holder.imgPhoto7.setVisibility(View.GONE);
            holder.imgPhoto8.setVisibility(View.GONE);

            // Example: with photoCount 3, the chip shows "3", slots 1–3 are drawn at 100 dp, and
            // slots 4–8 stay hidden. With a count above 8, the chip shows the full count but only
            // the first eight paths are drawn. The path list must hold at least as many entries as
            // the slots drawn.
            if (photoCount == 1) {
                holder.imgPhoto1.setMaxHeight(singlePhotoSize);
                holder.imgPhoto1.setMaxWidth(singlePhotoSize);
                holder.imgPhoto1.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(0), singlePhotoSize, singlePhotoSize));
            } else if (photoCount > 1) {
                holder.chipPhotoCount.setVisibility(View.VISIBLE);
                holder.chipPhotoCount.setText(String.valueOf(photoCount));

                holder.imgPhoto1.setMaxHeight(photoSize);
                holder.imgPhoto1.setMaxWidth(photoSize);
                holder.imgPhoto1.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(0), photoSize, photoSize));
                holder.imgPhoto2.setMaxHeight(photoSize);
                holder.imgPhoto2.setMaxWidth(photoSize);
                holder.imgPhoto2.setVisibility(View.VISIBLE);
                holder.imgPhoto2.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(1), photoSize, photoSize));

                if (photoCount > 2) {
                    holder.imgPhoto3.setMaxHeight(photoSize);
                    holder.imgPhoto3.setMaxWidth(photoSize);
                    holder.imgPhoto3.setVisibility(View.VISIBLE);
                    holder.imgPhoto3.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(2), photoSize, photoSize));
                }
                if (photoCount > 3) {
                    holder.imgPhoto4.setMaxHeight(photoSize);
                    holder.imgPhoto4.setMaxWidth(photoSize);
                    holder.imgPhoto4.setVisibility(View.VISIBLE);
                    holder.imgPhoto4.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(3), photoSize, photoSize));
                }
                if (photoCount > 4) {
                    holder.imgPhoto5.setMaxHeight(photoSize);
                    holder.imgPhoto5.setMaxWidth(photoSize);
                    holder.imgPhoto5.setVisibility(View.VISIBLE);
                    holder.imgPhoto5.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(4), photoSize, photoSize));
                }
                if (photoCount > 5) {
                    holder.imgPhoto6.setMaxHeight(photoSize);
                    holder.imgPhoto6.setMaxWidth(photoSize);
                    holder.imgPhoto6.setVisibility(View.VISIBLE);
                    holder.imgPhoto6.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(5), photoSize, photoSize));
                }
                if (photoCount > 6) {
                    holder.imgPhoto7.setMaxHeight(photoSize);
                    holder.imgPhoto7.setMaxWidth(photoSize);
                    holder.imgPhoto7.setVisibility(View.VISIBLE);
                    holder.imgPhoto7.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(6), photoSize, photoSize));
                }
                if (photoCount > 7) {
                    holder.imgPhoto8.setMaxHeight(photoSize);
                    holder.imgPhoto8.setMaxWidth(photoSize);
                    holder.imgPhoto8.setVisibility(View.VISIBLE);
                    holder.imgPhoto8.setImageBitmap(ImageUtils.getScaledFormPhotoBitmap(currentForm, attachment.getPhotoPaths().get(7), photoSize, photoSize));
                }
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the shared list's current size, so changes to that list must be
            // followed by an adapter notification.
            return mTaskAttachmentList.size();
        }
    }
}

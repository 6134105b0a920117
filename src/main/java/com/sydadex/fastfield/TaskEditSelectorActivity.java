/*
 * Shows the tasks passed in under "taskListKey" as a list, opens the task screen to edit a tapped
 * task or to create a new one from the footer button, and closes as soon as that screen returns
 * RESULT_OK. Whatever data the task screen returns is forwarded unchanged as this activity's own
 * result. startTaskCreation copies this activity's extras into each request, so the keys the
 * caller sent reach the task screen. The inner adapter fills each row from a Task and looks up the
 * trigger field's name in the form held by GlobalState. Edge-to-edge drawing is enabled, and two
 * inset listeners pad the app bar and the footer so that neither sits under the system bars.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.databinding.ActivityTaskEditSelectorBinding;
import com.sydadex.fastfield.databinding.RowTaskEditSelectorBinding;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tasks already created from one form field (TasksUtils.handleButtonTaskLaunchClick,
 * request 1450): a row opens the task in TaskCreationActivity, "Add" creates another. The task
 * screen's result (taskObjectKey / deletingTaskId + taskTriggerFieldKey / fieldKey) is handed
 * back to the form unchanged.
 */
public class TaskEditSelectorActivity extends AppCompatActivity {

    private static final String TAG = "TaskEditSelectorActivity";
    /**
     * Checked in onActivityResult so that only results coming back from the task screen are
     * forwarded.
     */
    private static final int REQUEST_TASK_CREATE = 1400;

    private ActivityTaskEditSelectorBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Once the window draws behind the system bars, nothing pads the content automatically, so
        // the two inset listeners below supply that padding.
        WindowCompat.enableEdgeToEdge(getWindow());
        mBinding = ActivityTaskEditSelectorBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.taskEditSelectorActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mBinding.taskEditSelectorActivityToolbar.setTitle(R.string.tasks);
            mBinding.taskEditSelectorActivityToolbar.setTitleTextColor(Color.WHITE);
        }

        // The app bar takes only the top and side insets and keeps its own bottom padding, which
        // pushes the toolbar below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.taskEditSelectorActivityAppBar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
            return windowInsets;
        });
        // The footer takes the bottom inset, display cutout included, so the Add button stays
        // above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.layoutTaskEditSelectFooter, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, v.getPaddingTop(), insets.right, insets.bottom);
            return windowInsets;
        });

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26, so only those versions get
        // a transparent bar with dark icons; older versions fall back to a black bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // A missing extra becomes an empty list, so the adapter never holds null and the screen
        // shows only the Add button.
        List<Task> tasks = getIntent().getParcelableArrayListExtra("taskListKey");
        if (tasks == null) {
            tasks = new ArrayList<>();
        }

        RecyclerView recyclerView = mBinding.recyclerViewTaskEditSelectList;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new TaskAdapter(tasks));

        // Passing null opens the task screen with no "taskObjectKey", which is how a new task is
        // requested.
        mBinding.btnTaskEditSelectAdd.setOnClickListener(v -> startTaskCreation(null));
    }

    /**
     * Opens the task screen with this screen's extras (field, sub-form and section keys), plus the
     * task to edit when one was chosen.
     */
    private void startTaskCreation(@Nullable Task task) {
        Intent intent = new Intent(this, TaskCreationActivity.class);
        // Forwards every extra the caller sent, such as the field, sub-form and section keys, so
        // the task screen knows which field triggers the task.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // The task list is meant only for this screen, so it is dropped and at most one task goes
        // to the task screen.
        intent.removeExtra("taskListKey");
        if (task != null) {
            intent.putExtra("taskObjectKey", task);
        }
        startActivityForResult(intent, REQUEST_TASK_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled task screen leaves this list open so that another task can be picked; on
        // RESULT_OK the data is forwarded as is, even when it is null.
        if (requestCode == REQUEST_TASK_CREATE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without calling setResult returns RESULT_CANCELED to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // name of the field that triggers the task (sub-form field when the task has a sub-form key)
    private static String getLinkedFieldName(Task task) {
        // Returns "" when no form is loaded, when the task has no trigger field key, or when the
        // field or its name is missing. For example, a task with sub-form key "S1" and field key
        // "F2" looks up F2 inside sub-form S1, while the same task without a sub-form key looks up
        // F2 on the form itself.
        Form form = GlobalState.getInstance().currentForm;
        if (form == null || task.getTriggerFieldKey() == null) {
            return "";
        }
        Field field = task.getTriggerSubFormKey() != null
                ? form.getSubFormField(task.getTriggerSubFormKey(), task.getTriggerFieldKey())
                : form.getField(task.getTriggerFieldKey());
        return field != null && field.getFieldName() != null ? field.getFieldName() : "";
    }

    /**
     * Binds one row per task; the list is used as received and is never changed after
     * construction.
     */
    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {
        private final List<Task> mTasks;

        TaskAdapter(List<Task> tasks) {
            mTasks = tasks;
        }

        @NonNull
        @Override
        public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TaskViewHolder(RowTaskEditSelectorBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
            Task task = mTasks.get(position);
            RowTaskEditSelectorBinding b = holder.binding;

            b.txtTaskEditTaskTitle.setText(task.getTitle());
            b.txtTaskEditDescription.setText(task.getDescription());
            // A blank due date shows an empty text instead of being passed to the date formatter.
            b.txtTaskEditDueDate.setText(Utilities.stringIsBlank(task.getDueDate()) ? "" : Utilities.getAccountDateFormatFromDateString(task.getDueDate(), true));
            // Shows the assignee's display text when it is present and falls back to the raw
            // assignedTo value otherwise.
            b.txtTaskEditAssignTo.setText(!Utilities.stringIsBlank(task.getAssignedToText()) ? task.getAssignedToText() : task.getAssignedTo());
            b.txtTaskEditProject.setText(task.getProject());
            b.txtTaskEditLinkedField.setText(getLinkedFieldName(task));
            b.txtTaskEditStatus.setText(Utilities.stringIsBlank(task.getWorkflowStatus()) ? getString(R.string.status_not_set) : task.getWorkflowStatus());
            // Holders are reused, so the default colour is restored first; without this, a
            // previous row's status colour would stay on a task that has no colour or an
            // unparseable one.
            b.txtTaskEditStatus.setTextColor(holder.defaultStatusColors);
            if (!Utilities.stringIsBlank(task.getWorkFlowStatusColor())) {
                try {
                    // Color.parseColor throws IllegalArgumentException on a string it cannot read;
                    // the error is logged and the default colour just set remains.
                    b.txtTaskEditStatus.setTextColor(Color.parseColor(task.getWorkFlowStatusColor()));
                } catch (IllegalArgumentException e) {
                    Utilities.logError(TAG, String.format("bad status color %s", task.getWorkFlowStatusColor()));
                }
            }
            b.btnTaskEditCurrentPriority.setText(task.getPriorityLocalized());

            // a task sent with a submitted form is shown with the alert (it opens read-only)
            b.textInputLayoutTaskSubmittedAlert.setVisibility(task.isSubmitted() ? View.VISIBLE : View.GONE);

            b.getRoot().setOnClickListener(v -> {
                // Reads the position at click time rather than the bound position, and ignores
                // clicks while the row has no adapter position.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    startTaskCreation(mTasks.get(adapterPosition));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTasks.size();
        }

        class TaskViewHolder extends RecyclerView.ViewHolder {
            final RowTaskEditSelectorBinding binding;
            /**
             * Captured at creation, before any status colour is applied, so it keeps the layout's
             * own text colours for resetting reused rows.
             */
            final ColorStateList defaultStatusColors;

            TaskViewHolder(RowTaskEditSelectorBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                this.defaultStatusColors = binding.txtTaskEditStatus.getTextColors();
            }
        }
    }
}

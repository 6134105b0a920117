/*
 * Hosts the status list fragment in a container, registers itself as that fragment's listener, and
 * turns the fragment's "taskStatusSelectResult" result into this activity's RESULT_OK result
 * before finishing. The fragment is added only on first creation; after recreation the fragment
 * manager restores it, and this activity finds it again and sets the listener once more. The
 * listener callback decides whether an empty-list message is shown above the list.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.databinding.ActivityTaskStatusSelectorBinding;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.TasksUtils;

/**
 * Picks the status of a task (TaskCreationActivity, request 1600).
 * Result: RESULT_OK with "taskStatusSelectResult" (TaskStatus).
 */
public class TaskStatusSelectorActivity extends AppCompatActivity implements TaskStatusSelectorFragment.TaskStatusListener {

    private ActivityTaskStatusSelectorBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());
        mBinding = ActivityTaskStatusSelectorBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.taskStatusSelectorActivityToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mBinding.taskStatusSelectorActivityToolbar.setTitle(R.string.status);
            mBinding.taskStatusSelectorActivityToolbar.setTitleTextColor(Color.WHITE);
        }

        // The root is padded on every side for the system bars and cutout, and returning CONSUMED
        // stops the children from receiving the same insets and being padded twice.
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.getRoot(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        TaskStatusSelectorFragment selectorFragment;
        // After recreation the fragment manager has already restored the fragment, so adding
        // another here would stack two lists in the container.
        if (savedInstanceState == null) {
            selectorFragment = new TaskStatusSelectorFragment();
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.viewTaskSelectActivityFragContainer, selectorFragment)
                    .commit();
        } else {
            // The listener is a plain field that the restored fragment does not get back, so it
            // has to be set again on the instance the manager returns.
            selectorFragment = (TaskStatusSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.viewTaskSelectActivityFragContainer);
        }
        if (selectorFragment != null) {
            selectorFragment.setTaskStatusListener(this);
        }

        // the fragment posts on its parent manager, which is this activity's
        getSupportFragmentManager().setFragmentResultListener("taskStatusSelectResult", this, (requestKey, bundle) -> {
            TaskStatus selectedStatus = bundle.getParcelable("taskStatusSelectResult");
            // A result without a status is ignored and the screen stays open.
            if (selectedStatus != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("taskStatusSelectResult", selectedStatus);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onTaskStatusDataLoaded() {
        // no status available for this form: say so instead of an empty screen
        boolean noStatuses = TasksUtils.getTaskStatusListByUserForm().isEmpty();
        mBinding.txtTaskSelectorMessage.setText(R.string.status_not_set);
        mBinding.txtTaskSelectorMessage.setVisibility(noStatuses ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

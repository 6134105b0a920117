/*
 * Shows a dialog, closable only through its Submit and Cancel buttons, that hosts a child
 * TaskStatusSelectorFragment and waits for a status to be picked. The child reports a pick as a
 * fragment result on the child fragment manager under "taskStatusSelectResult". The result
 * listener stores the status, marks only the chosen button as checked, shows the Submit button
 * and, when a task count was given, shows a count message. Submit posts the stored status to the
 * parent fragment manager under the same key and dismisses. onResume sizes the window to 90% of
 * the display width.
 */
package com.sydadex.fastfield.dialog;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskStatusSelectorFragment;
import com.sydadex.fastfield.model.TaskStatus;

public class FormSubmitDialog extends AppCompatDialogFragment implements TaskStatusSelectorFragment.TaskStatusListener{
    public static final String TAG = "FormSubmitDialog";

    /**
     * Last status reported by the selector. It stays null until a result with a status arrives and
     * is the value sent on submit.
     */
    private TaskStatus mSelectedStatus;
    private TaskStatusSelectorFragment mSelectorFragment;
    /**
     * Set only by the one-argument constructor; with the no-arg constructor it stays 0, and no
     * count message is shown.
     */
    private int mFormTaskCount;

    private TextView mTxtTaskCountWithSubmission;
    private MaterialButton mBtnSubmit;

    public FormSubmitDialog() {

    }

    public FormSubmitDialog(int formTaskCount) {
        mFormTaskCount = formTaskCount;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Only the Cancel and Submit buttons can close this dialog.
       setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // DialogFragment places this view inside its default dialog, because onCreateDialog is not
        // overridden.
        View view = inflater.inflate(R.layout.dialog_form_submit, container,false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child selector is added only on first creation; after recreation the restored one
        // is looked up again.
        if (savedInstanceState == null) {
            mSelectorFragment = new TaskStatusSelectorFragment();
            // The selector calls onTaskStatusDataLoaded on this listener, which clears any
            // preselected button.
            mSelectorFragment.setTaskStatusListener(this);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setReorderingAllowed(true);
            fragmentTransaction.add(R.id.viewTaskSelectDialogFragContainer, mSelectorFragment);
            fragmentTransaction.commit();
        } else {
            // After recreation the framework restores the child fragment itself, so it is fetched
            // from the container and the listener is attached again to this new dialog instance.
            mSelectorFragment = (TaskStatusSelectorFragment) getChildFragmentManager().findFragmentById(R.id.viewTaskSelectDialogFragContainer);
            if (mSelectorFragment != null) {
                mSelectorFragment.setTaskStatusListener(this);
            }
        }

        // Runs when the child posts a result. The bundle holds the chosen status and the position
        // of its button in the selector.
        FragmentResultListener statusSelectorResultListener = (requestKey, bundle) -> {
            mSelectedStatus = bundle.getParcelable("taskStatusSelectResult");
            int statusButtonPosition = bundle.getInt("taskStatusSelectedPosition");

            if (mSelectedStatus != null && mSelectorFragment != null) {
                // Clear all statuses, then select the status received
                mSelectorFragment.setAllButtonsToUnselected();
                mSelectorFragment.setStatusButtonChecked(statusButtonPosition);
                mBtnSubmit.setVisibility(View.VISIBLE);

                // Example: a count of 3 gives "3 " followed by the tasks_lc text and then the
                // task_submit_count_message text; a count of 1 uses task_lc instead.
                if (mFormTaskCount > 0) {
                    String headerMsg;
                    if (mFormTaskCount == 1) {
                        headerMsg = String.format("%s %s %s", mFormTaskCount, getString(R.string.task_lc), getString(R.string.task_submit_count_message));
                    }
                    else {
                        // More than one task, so use the plural
                        headerMsg = String.format("%s %s %s", mFormTaskCount, getString(R.string.tasks_lc), getString(R.string.task_submit_count_message));
                    }
                    mTxtTaskCountWithSubmission.setText(headerMsg);
                    mTxtTaskCountWithSubmission.setVisibility(View.VISIBLE);
                }
            }
        };

        // With this fragment as lifecycle owner, results are delivered only while it is at least
        // started. That is after the view fields below are assigned, so the listener can use them.
        getChildFragmentManager().setFragmentResultListener("taskStatusSelectResult", this, statusSelectorResultListener);

        mTxtTaskCountWithSubmission = view.findViewById(R.id.txtTaskCountForSubmission);
        mBtnSubmit =  view.findViewById(R.id.btnSubmitFormTask);
        mBtnSubmit.setOnClickListener(this::onSubmitButtonClick);

        MaterialButton btnCancel = view.findViewById(R.id.btnFormTaskSubmitCancel);
        btnCancel.setOnClickListener(this::onCancelButtonClick);
    }

    private void onSubmitButtonClick(View btn) {
        Bundle resultBundle = new Bundle();
        // The Submit button is made visible only in the result listener, after a non-null status
        // has been stored.
        resultBundle.putParcelable("taskStatusSelectResult", mSelectedStatus);
        FragmentManager fragmentManager = getParentFragmentManager();
        // Posting to the parent fragment manager lets whoever showed this dialog receive the
        // chosen status under this key.
        fragmentManager.setFragmentResult("taskStatusSelectResult", resultBundle);
        dismiss();
    }

    private void onCancelButtonClick(View btn) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog is null when the fragment is not shown as a dialog, and then no resizing is
        // done.
        Window window = (getDialog() != null) ? getDialog().getWindow() : null;

        Point size = new Point();

        if (window != null && window.getWindowManager() != null) {
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            // Example: a 1080 px wide display gives a 972 px wide window, centred, with height
            // fitted to the content.
            int width = (int) (size.x * 0.9);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onTaskStatusDataLoaded() {
        if (mSelectorFragment != null) {
            mSelectorFragment.setAllButtonsToUnselected();
        }
    }
}

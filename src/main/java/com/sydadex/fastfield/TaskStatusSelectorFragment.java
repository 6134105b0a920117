/*
 * Shows the task statuses the user may set as a list of coloured buttons. The adapter is built
 * from a copy of the TasksUtils status list when the view is created, and the listener is told
 * once the view exists. A tap posts the tapped status and its position as a fragment result and
 * does not change the highlight itself. The highlighted row changes only through
 * setStatusButtonChecked or setAllButtonsToUnselected, which the host calls; both do nothing
 * before the view and adapter exist.
 */
package com.sydadex.fastfield;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydadex.fastfield.databinding.FragmentTaskStatusSelectorBinding;
import com.sydadex.fastfield.databinding.RowTaskStatusSelectorBinding;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The task statuses the user may set on the current form, one coloured button each. A tap posts
 * the fragment result "taskStatusSelectResult" {taskStatusSelectResult: TaskStatus,
 * taskStatusSelectedPosition: int} to the parent FragmentManager (the host activity's, or the
 * child manager of a hosting dialog).
 */
public class TaskStatusSelectorFragment extends Fragment {
    private static final String TAG = "TaskStatusSelectorFragment";

    public interface TaskStatusListener {
        void onTaskStatusDataLoaded();
    }

    /**
     * Must be set before the view is created to receive onTaskStatusDataLoaded; when it is null,
     * no callback is made.
     */
    private TaskStatusListener mTaskStatusListener;
    private StatusAdapter mAdapter;

    public TaskStatusSelectorFragment() {
    }

    public void setTaskStatusListener(TaskStatusListener listener) {
        mTaskStatusListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentTaskStatusSelectorBinding binding = FragmentTaskStatusSelectorBinding.inflate(inflater, container, false);

        // A shallow copy, so later changes to the source list do not alter the rows without the
        // adapter being notified.
        mAdapter = new StatusAdapter(new ArrayList<>(TasksUtils.getTaskStatusListByUserForm()));
        binding.recyclerViewTaskStatusList.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerViewTaskStatusList.setAdapter(mAdapter);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so a recreated view calls the listener again.
        if (mTaskStatusListener != null) {
            mTaskStatusListener.onTaskStatusDataLoaded();
        }
    }

    /**
     * NO_POSITION never equals a bound row position, so every row is redrawn outlined.
     */
    public void setAllButtonsToUnselected() {
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
        }
    }

    /**
     * A position outside the list matches no row, so nothing is highlighted.
     */
    public void setStatusButtonChecked(int position) {
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Posting on the parent manager means the host receives the result through the
     * "taskStatusSelectResult" request key rather than through the listener interface.
     */
    private void onStatusSelected(TaskStatus status, int position) {
        Bundle result = new Bundle();
        result.putParcelable("taskStatusSelectResult", status);
        result.putInt("taskStatusSelectedPosition", position);
        getParentFragmentManager().setFragmentResult("taskStatusSelectResult", result);
    }

    private class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusViewHolder> {
        private final List<TaskStatus> mStatuses;
        /**
         * Starts at NO_POSITION (-1), so no button is highlighted until the host picks one.
         */
        private int mSelectedPosition = RecyclerView.NO_POSITION;

        StatusAdapter(List<TaskStatus> statuses) {
            mStatuses = statuses;
        }

        void setSelectedPosition(int position) {
            mSelectedPosition = position;
            // The old highlighted row is not tracked, so every row is rebound; this redraws both
            // the old and the new selection.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StatusViewHolder(RowTaskStatusSelectorBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
            TaskStatus status = mStatuses.get(position);
            // Gray is used when the status colour is blank or unparseable.
            int color = Color.GRAY;
            try {
                if (!Utilities.stringIsBlank(status.getColor())) {
                    color = Color.parseColor(status.getColor());
                }
            } catch (IllegalArgumentException e) {
                Utilities.logError(TAG, String.format("bad status color %s: %s", status.getColor(), e.getMessage()));
            }
            boolean selected = position == mSelectedPosition;
            holder.binding.btnTaskStatusSelector.setText(status.getName());
            // selected: filled with the status colour; otherwise outlined in it
            holder.binding.btnTaskStatusSelector.setStrokeColor(ColorStateList.valueOf(color));
            // Converts 2dp to pixels: density 3.0 gives 6 px and density 1.5 gives 3 px.
            holder.binding.btnTaskStatusSelector.setStrokeWidth(Math.round(2 * getResources().getDisplayMetrics().density));
            // Unselected buttons are filled white and use the status colour for their outline and
            // text; the selected button swaps to a colour fill with white text.
            holder.binding.btnTaskStatusSelector.setBackgroundTintList(ColorStateList.valueOf(selected ? color : Color.WHITE));
            holder.binding.btnTaskStatusSelector.setTextColor(selected ? Color.WHITE : color);
            holder.binding.btnTaskStatusSelector.setOnClickListener(v -> {
                // Reads the position at click time and drops clicks while the row has no adapter
                // position, so a stale index never reaches mStatuses.get.
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onStatusSelected(mStatuses.get(adapterPosition), adapterPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mStatuses.size();
        }

        class StatusViewHolder extends RecyclerView.ViewHolder {
            final RowTaskStatusSelectorBinding binding;

            StatusViewHolder(RowTaskStatusSelectorBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }
        }
    }
}

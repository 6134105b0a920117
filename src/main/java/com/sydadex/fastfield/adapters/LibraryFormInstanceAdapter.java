/*
 * Binds FormSimple summaries of form instances into list rows, reusing inflated rows through a
 * cached holder of view references. getView reads the summary by position and shows the thumbnail,
 * name, display mask, due date and a task-info icon for instances linked to a dispatch. Status,
 * project, address, priority and updated-on rows appear only while compact view is off. Tapping
 * the icon opens TaskOverviewActivity with the dispatch and instance ids of the row's current
 * position. getMapDetailList turns entries that have a location into map markers with no snippet.
 */
package com.sydadex.fastfield.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskOverviewActivity;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.MapDetail;
import com.sydadex.fastfield.model.MapDetailContainer;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the same compact-view and map-marker interfaces as the dispatch adapter, both working
 * from the one mData list.
 */
public class LibraryFormInstanceAdapter extends ArrayAdapter<FormSimple> implements CollapsableAdapter, MapDetailContainer {
    private final Activity mActivity;
    /**
     * The list given to the constructor; getView, the click listener and getMapDetailList index
     * this reference directly.
     */
    private final ArrayList<FormSimple> mData;
    private final int mLayoutResourceId;
    /**
     * Fetched once at construction for the current account and user and used only to color
     * workflow status text.
     */
    private final List<TaskStatus> mStatusList;
    private boolean isCompactView;

    /**
     * Holds the view lookups for one inflated row and is stored as the row's tag so recycled rows
     * reuse them.
     */
    private static class RowHolder {
        TextView address, displayMask, dueDate, formName, priority, project, status, updatedOn;
        ImageView formIcon, imgBtnDispatchTaskInfo, imgPriority;
        LinearLayout layoutAddressRow, layoutDueDateRow, layoutPriorityRow, layoutProjectRow,
                layoutStatusRow, layoutUpdatedOnRow;
        ConstraintLayout layoutFormListHeader;
    }

    /**
     * GlobalState must already know the current account and user, since the status list is read
     * here.
     */
    public LibraryFormInstanceAdapter(Activity activity, int resource, ArrayList<FormSimple> data) {
        super(activity, resource, data);
        mActivity = activity;
        mLayoutResourceId = resource;
        mStatusList = TasksUtils.getTaskStatusListByUser(GlobalState.getInstance().getCurrentAccountId(),
                GlobalState.getInstance().getCurrentUserId());
        mData = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RowHolder rowHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            rowHolder = new RowHolder();
            rowHolder.formIcon = convertView.findViewById(R.id.imgLifecycleFormIcon);
            rowHolder.formName = convertView.findViewById(R.id.txtLifecycleFormRowHeading);
            rowHolder.imgBtnDispatchTaskInfo = convertView.findViewById(R.id.imgBtnDispatchTaskInfo);
            rowHolder.displayMask = convertView.findViewById(R.id.txtLifecycleFormDisplayMask);
            rowHolder.status = convertView.findViewById(R.id.txtLifecycleFormStatus);
            rowHolder.project = convertView.findViewById(R.id.txtLifecycleFormProject);
            rowHolder.address = convertView.findViewById(R.id.txtLifecycleFormAddress);
            rowHolder.dueDate = convertView.findViewById(R.id.txtLifecycleFormDueDate);
            rowHolder.priority = convertView.findViewById(R.id.txtLifecycleFormPriority);
            rowHolder.imgPriority = convertView.findViewById(R.id.imgLifecycleFormPriority);
            rowHolder.updatedOn = convertView.findViewById(R.id.txtLifecycleFormStartDate);
            // The start-date slot of the shared row layout is reused for the updated-on date. Its
            // label is set once at inflation, and recycled rows keep it.
            TextView updatedOnLabel = convertView.findViewById(R.id.txtLifecycleFormStartDateLabel);
            updatedOnLabel.setText(R.string.updated_on);
            rowHolder.layoutFormListHeader = convertView.findViewById(R.id.layoutLifecycleFormHeader);
            rowHolder.layoutStatusRow = convertView.findViewById(R.id.layoutLifecycleStatus);
            rowHolder.layoutProjectRow = convertView.findViewById(R.id.layoutLifecycleProject);
            rowHolder.layoutAddressRow = convertView.findViewById(R.id.layoutLifecycleAddress);
            rowHolder.layoutDueDateRow = convertView.findViewById(R.id.layoutLifecycleDueDate);
            rowHolder.layoutPriorityRow = convertView.findViewById(R.id.layoutLifecyclePriority);
            rowHolder.layoutUpdatedOnRow = convertView.findViewById(R.id.layoutLifecycleStartDate);
            // Attached once per inflated row, so the position comes from the tag refreshed on each
            // bind. It sends both the dispatch id and the instance id, marked as an INSTANCE
            // source, and returns early if the activity is finishing or destroyed.
            rowHolder.imgBtnDispatchTaskInfo.setOnClickListener(view -> {
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                Intent dispatchTaskIntent = new Intent(mActivity, TaskOverviewActivity.class);
                dispatchTaskIntent.putExtra("dispatchId", mData.get((int) view.getTag()).getDispatchId());
                dispatchTaskIntent.putExtra("instanceId", mData.get((int) view.getTag()).getInstanceId());
                dispatchTaskIntent.putExtra("formDataSource", FormDataSource.INSTANCE);
                mActivity.startActivity(dispatchTaskIntent);
            });
            convertView.setTag(rowHolder);
        }
        else {
            rowHolder = (RowHolder) convertView.getTag();
        }
        // Refreshed on every bind so the listener above resolves the row's current position.
        rowHolder.imgBtnDispatchTaskInfo.setTag(position);
        final FormSimple formSummary = mData.get(position);
        // For a null summary every binding step is skipped and the view is returned as it is.
        if (formSummary != null){
            if (!Utilities.stringIsBlank(formSummary.getFormThumbnail())) {
                Bitmap thumbnailImage = LibraryUtils.getFormThumbnailImage(formSummary.getFormThumbnail());
                if (thumbnailImage != null){
                    rowHolder.formIcon.setVisibility(View.VISIBLE);
                    rowHolder.formIcon.setImageBitmap(thumbnailImage);
                } else {
                    rowHolder.formIcon.setVisibility(View.GONE);
                }
            } else{
                rowHolder.formIcon.setVisibility(View.GONE);
            }
            rowHolder.formName.setText(formSummary.getFormName());
            if (Utilities.stringIsBlank(formSummary.getDisplayMask())) {
                rowHolder.displayMask.setVisibility(View.GONE);
            } else {
                rowHolder.displayMask.setVisibility(View.VISIBLE);
                rowHolder.displayMask.setText(FormUtils.populateDisplayMaskSequence(formSummary.getDisplayMask(), formSummary.getSequenceNumber()));
            }
            if (Utilities.stringIsBlank(formSummary.getDueDate())) {
                rowHolder.layoutDueDateRow.setVisibility(View.GONE);
            } else {
                // Formatted as "<date> : <count> <days>". The second argument to the date
                // formatter is false here, while the updated-on row passes true. The color is set
                // in both branches so recycled rows do not keep an earlier color.
                String duedays = Utilities.getDueDayCount(formSummary.getDueDate());
                rowHolder.layoutDueDateRow.setVisibility(View.VISIBLE);
                rowHolder.dueDate.setText(String.format("%s : %s %s", Utilities.getAccountDateFormatFromDateString(formSummary.getDueDate(), false), duedays, mActivity.getString(R.string.days)));
                if (duedays.startsWith("-")) {
                    rowHolder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.red));
                } else {
                    rowHolder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.black));
                }
            }
            // A dispatch id of 0 hides the task-info icon. Any other value shows it with the
            // check-circle image, which is set on each bind.
            if (formSummary.getDispatchId() == 0) {
                rowHolder.imgBtnDispatchTaskInfo.setVisibility(View.GONE);
            } else {
                rowHolder.imgBtnDispatchTaskInfo.setImageResource(R.drawable.check_circle_outline);
                rowHolder.imgBtnDispatchTaskInfo.setVisibility(View.VISIBLE);
            }
            // Status text takes its color from the hex string found for this status name and form
            // id; Color.parseColor throws on a string it cannot parse.
            if (!Utilities.stringIsBlank(formSummary.getWorkflowStatus()) && !this.isCompactView) {
                rowHolder.layoutStatusRow.setVisibility(View.VISIBLE);
                String statusName = formSummary.getWorkflowStatus();
                SpannableString statusTextSpan = new SpannableString(statusName);
                ForegroundColorSpan hexColorSpan = new ForegroundColorSpan(Color.parseColor(TasksUtils.getTaskStatusHexColorByStatusName(mStatusList, statusName, formSummary.getFormId())));
                statusTextSpan.setSpan(hexColorSpan, 0, statusName.length(), 0);
                rowHolder.status.setText(statusTextSpan);
            }
            else {
                rowHolder.layoutStatusRow.setVisibility(View.GONE);
            }
            if (!Utilities.stringIsBlank(formSummary.getProjectName()) && !this.isCompactView) {
                rowHolder.layoutProjectRow.setVisibility(View.VISIBLE);
                rowHolder.project.setText(formSummary.getProjectName());
            }
            else {
                rowHolder.layoutProjectRow.setVisibility(View.GONE);
            }
            Location location = formSummary.getLocation();
            // The address row needs a location with a non-blank address and compact view off.
            if (location != null && !Utilities.stringIsBlank(location.getAddress()) && !this.isCompactView) {
                rowHolder.layoutAddressRow.setVisibility(View.VISIBLE);
                rowHolder.address.setText(location.getAddress());
            } else {
                rowHolder.layoutAddressRow.setVisibility(View.GONE);
            }
            if(!Utilities.stringIsBlank(formSummary.getPriority()) && !this.isCompactView){
                rowHolder.layoutPriorityRow.setVisibility(View.VISIBLE);
                // The priority supplies both the localized name and the color resource applied
                // across the whole name.
                String priorityName = formSummary.getPriority().priorityNameLocalized();
                SpannableString priorityTextColorSpan = new SpannableString(priorityName);
                ForegroundColorSpan priorityColorSpan = new ForegroundColorSpan(mActivity.getResources().getColor(formSummary.getPriority().priorityColor()));
                priorityTextColorSpan.setSpan(priorityColorSpan, 0, priorityName.length(), 0);
                rowHolder.priority.setText(priorityTextColorSpan);
            } else {
                rowHolder.layoutPriorityRow.setVisibility(View.GONE);
            }
            if (!Utilities.stringIsBlank(formSummary.getUpdatedAt()) && !this.isCompactView) {
                rowHolder.layoutUpdatedOnRow.setVisibility(View.VISIBLE);
                // For version 3 and a preview form this gives "<date> (v:3)  - <preview>". The
                // inner format adds its own leading space, so two spaces appear before the dash. A
                // non-preview form ends with a trailing space instead.
                rowHolder.updatedOn.setText(String.format("%s (v:%s) %s", Utilities.getAccountDateFormatFromDateString(formSummary.getUpdatedAt(), true), formSummary.getVersion(), formSummary.isPreview() ? String.format(" - %s", mActivity.getString(R.string.preview)) : ""));
            }
            else {
                rowHolder.layoutUpdatedOnRow.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public boolean isCompactView() {
        return isCompactView;
    }

    @Override
    public void setCompactView(boolean compactView) {
        isCompactView = compactView;
    }

    @Override
    public List<MapDetail> getMapDetailList() {
        List<MapDetail> mapDetailList = new ArrayList<>();
        if (this.mData != null && !this.mData.isEmpty()) {
            for (FormSimple formSimple : this.mData) {
                if (formSimple.getLocation() != null) {
                    MapDetail mapDetail = new MapDetail();
                    mapDetail.setLocation(formSimple.getLocation());
                    mapDetailList.add(mapDetail);
                }
            }
        }
        return mapDetailList;
    }

}

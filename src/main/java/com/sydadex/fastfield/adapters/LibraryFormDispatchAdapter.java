/*
 * Binds a list of FormDispatch records into card rows for a list view. Inflated rows are reused
 * through a cached holder of view references. getView looks up the record by position and fills in
 * the heading, display mask, start and due dates, attachment count, the scheduled marker and the
 * optional detail rows. While compact view is on, set through setCompactView, the detail rows are
 * hidden. Tapping the attachments icon opens TaskOverviewActivity for the dispatch whose position
 * is stored in the icon's tag. The same backing list feeds getMapDetailList, which turns entries
 * into map markers, and workflow status colors come from a status list loaded once at
 * construction.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.TaskOverviewActivity;
import com.sydadex.fastfield.enums.FormDataSource;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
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
 * Serves both as a list adapter and as a source of map markers, and both roles read the same mData
 * list.
 */
public class LibraryFormDispatchAdapter extends ArrayAdapter<FormDispatch> implements CollapsableAdapter, MapDetailContainer {
    private final Activity mActivity;
    /**
     * The list given to the constructor; getView and getMapDetailList index this reference
     * directly instead of going through getItem.
     */
    private final List<FormDispatch> mData;
    private final int mLayoutResourceId;
    /**
     * Loaded once for the current account and user, so status colors reflect the statuses known
     * when the adapter was built.
     */
    private final List<TaskStatus> mStatusList;
    /**
     * Starts false, so every detail row can show until setCompactView(true) is called.
     */
    private boolean isCompactView;

    /**
     * Caches the findViewById results for one inflated row and is stored as that row's tag, so a
     * recycled row skips the lookups.
     */
    private static class RowHolder {
        TextView address, dispatchAttachmentCount, dispatchMessage, displayMask, dueDate,
                formRowHeading, priority, project, startDate, status;
        ImageView formIcon, imgBtnDispatchAttachments, imgPriority;
        LinearLayout layoutAddressRow, layoutDescriptionRow, layoutDueDateRow, layoutPriorityRow,
                layoutProjectRow, layoutStartDateRow, layoutStatusRow;
        ConstraintLayout layoutDispatchFormHeader;
        FrameLayout cardWrapper;
        CardView cardView;
        MaterialButton btnUpcoming;
    }

    /**
     * GlobalState must already hold the current account and user ids, because the status list is
     * fetched here from those values.
     */
    public LibraryFormDispatchAdapter(Activity activity, int resource, List<FormDispatch> data) {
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
        final FormDispatch formDispatch = mData.get(position);
        // Only a fresh row inflates, looks up its views and attaches the click listener; a
        // recycled row just reads its holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            rowHolder = new RowHolder();
            rowHolder.cardWrapper = convertView.findViewById(R.id.cardWrapperLifecycleFormRow);
            rowHolder.cardView = convertView.findViewById(R.id.cardViewLifecycleFormRow);
            rowHolder.formIcon = convertView.findViewById(R.id.imgLifecycleFormIcon);
            rowHolder.formRowHeading = convertView.findViewById(R.id.txtLifecycleFormRowHeading);
            rowHolder.btnUpcoming = convertView.findViewById(R.id.btnDispatchTaskInfoUpcoming);
            rowHolder.imgBtnDispatchAttachments = convertView.findViewById(R.id.imgBtnDispatchTaskInfo);
            rowHolder.dispatchAttachmentCount = convertView.findViewById(R.id.txtDispatchAttachmentCount);
            rowHolder.displayMask = convertView.findViewById(R.id.txtLifecycleFormDisplayMask);
            rowHolder.dispatchMessage = convertView.findViewById(R.id.txtLifecycleFormDescription);
            rowHolder.status = convertView.findViewById(R.id.txtLifecycleFormStatus);
            rowHolder.project = convertView.findViewById(R.id.txtLifecycleFormProject);
            rowHolder.address = convertView.findViewById(R.id.txtLifecycleFormAddress);
            rowHolder.dueDate = convertView.findViewById(R.id.txtLifecycleFormDueDate);
            rowHolder.priority = convertView.findViewById(R.id.txtLifecycleFormPriority);
            rowHolder.imgPriority = convertView.findViewById(R.id.imgLifecycleFormPriority);
            rowHolder.startDate = convertView.findViewById(R.id.txtLifecycleFormStartDate);
            rowHolder.layoutDispatchFormHeader = convertView.findViewById(R.id.layoutLifecycleFormHeader);
            rowHolder.layoutDescriptionRow = convertView.findViewById(R.id.layoutLifecycleDescription);
            rowHolder.layoutStatusRow = convertView.findViewById(R.id.layoutLifecycleStatus);
            rowHolder.layoutProjectRow = convertView.findViewById(R.id.layoutLifecycleProject);
            rowHolder.layoutAddressRow = convertView.findViewById(R.id.layoutLifecycleAddress);
            rowHolder.layoutDueDateRow = convertView.findViewById(R.id.layoutLifecycleDueDate);
            rowHolder.layoutPriorityRow = convertView.findViewById(R.id.layoutLifecyclePriority);
            rowHolder.layoutStartDateRow = convertView.findViewById(R.id.layoutLifecycleStartDate);
            // The listener is attached once per inflated row, not once per bind, so it cannot
            // capture position; it reads the position from the view tag, which is refreshed on
            // every bind, and so always opens the dispatch the row currently shows. It does
            // nothing while the activity is finishing or destroyed.
            rowHolder.imgBtnDispatchAttachments.setOnClickListener(view -> {
                if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                Intent dispatchTaskIntent = new Intent(mActivity, TaskOverviewActivity.class);
                dispatchTaskIntent.putExtra("dispatchId", mData.get((int) view.getTag()).getDispatchId());
                dispatchTaskIntent.putExtra("formDataSource", FormDataSource.DISPATCH);
                mActivity.startActivity(dispatchTaskIntent);
            });
            convertView.setTag(rowHolder);
        }
        else {
            rowHolder = (RowHolder) convertView.getTag();
        }
        // Tags are reset on every bind so a recycled row carries its new position, not the one it
        // was first inflated for.
        rowHolder.imgBtnDispatchAttachments.setTag(position);
        rowHolder.btnUpcoming.setTag(position);
        // For a null entry every binding step below is skipped and the row is returned as it is.
        if (formDispatch != null) {
            // The icon is hidden when there is no thumbnail name or no decodable bitmap.
            if (!Utilities.stringIsBlank(formDispatch.getFormThumbnailFileName())) {
                Bitmap thumbnailImage = LibraryUtils.getFormThumbnailImage(formDispatch.getFormThumbnailFileName());
                if (thumbnailImage != null){
                    rowHolder.formIcon.setVisibility(View.VISIBLE);
                    rowHolder.formIcon.setImageBitmap(thumbnailImage);
                } else {
                    rowHolder.formIcon.setVisibility(View.GONE);
                }
            } else{
                rowHolder.formIcon.setVisibility(View.GONE);
            }
            rowHolder.formRowHeading.setText(formDispatch.getDispatchTitle());
            // The mask is shown with the dispatch's sequence number filled in by FormUtils and is
            // hidden when the mask is blank.
            if (Utilities.stringIsBlank(formDispatch.getDisplayMask())) {
                rowHolder.displayMask.setVisibility(View.GONE);
            } else {
                rowHolder.displayMask.setVisibility(View.VISIBLE);
                rowHolder.displayMask.setText(FormUtils.populateDisplayMaskSequence(formDispatch.getDisplayMask(), formDispatch.getSequenceNumber()));
            }
            // The row is hidden only when both dates are blank. Otherwise the dispatch date is
            // preferred and updatedAt is the fallback; for example, a blank dispatch date and a
            // set updatedAt shows updatedAt.
            if (Utilities.stringIsBlank(formDispatch.getUpdatedAt()) && Utilities.stringIsBlank(formDispatch.getDispatchDate())) {
                rowHolder.layoutStartDateRow.setVisibility(View.GONE);
            } else {
                rowHolder.layoutStartDateRow.setVisibility(View.VISIBLE);
                if (!Utilities.stringIsBlank(formDispatch.getDispatchDate())) {
                    rowHolder.startDate.setText(Utilities.getAccountDateFormatFromDateString(formDispatch.getDispatchDate(), true));
                } else {
                    rowHolder.startDate.setText(Utilities.getAccountDateFormatFromDateString(formDispatch.getUpdatedAt(), true));
                }
            }
            if (Utilities.stringIsBlank(formDispatch.getDueDate())) {
                rowHolder.layoutDueDateRow.setVisibility(View.GONE);
            } else {
                // The day count comes back as a string and is shown as "<date> : <count> <days>".
                // A count beginning with "-" turns the text red. The color is set in both branches
                // because a recycled row would otherwise keep the previous row's color.
                String duedays = Utilities.getDueDayCount(formDispatch.getDueDate());
                    rowHolder.layoutDueDateRow.setVisibility(View.VISIBLE);
                    rowHolder.dueDate.setText(String.format("%s : %s %s", Utilities.getAccountDateFormatFromDateString(formDispatch.getDueDate(), true), duedays, mActivity.getString(R.string.days)));
                if (duedays.startsWith("-")) {
                    rowHolder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.red));
                } else {
                    rowHolder.dueDate.setTextColor(mActivity.getResources().getColor(R.color.black));
                }
            }
            // The count shown is the size of the attachment list; the icon and the count are shown
            // or hidden together.
            if (Utilities.stringOrListIsEmpty(formDispatch.getDispatchAttachments())) {
                rowHolder.imgBtnDispatchAttachments.setVisibility(View.GONE);
                rowHolder.dispatchAttachmentCount.setVisibility(View.GONE);
            } else{
                rowHolder.imgBtnDispatchAttachments.setVisibility(View.VISIBLE);
                rowHolder.dispatchAttachmentCount.setVisibility(View.VISIBLE);
                rowHolder.dispatchAttachmentCount.setText(String.format("%s", formDispatch.getDispatchAttachments().size()));
            }
            // The match is exact and case-sensitive. The wrapper is null-checked because
            // findViewById returns null when the inflated layout has no such id, and the
            // background is cleared in the other branch so a recycled row drops the dashed border.
            if ("Scheduled".equals(formDispatch.getDispatchStatus())){
                rowHolder.btnUpcoming.setVisibility(View.VISIBLE);
                if (rowHolder.cardWrapper != null) {
                    rowHolder.cardWrapper.setBackground(AppCompatResources.getDrawable(mActivity, R.drawable.dashed_border_wrapper));
                }
            } else {
                rowHolder.btnUpcoming.setVisibility(View.GONE);
                if (rowHolder.cardWrapper != null) {
                    rowHolder.cardWrapper.setBackground(null);
                }
            }
            // This and the next four blocks each need compact view to be off; in compact view only
            // the heading, mask, dates, attachments and scheduled marker remain.
            if (!Utilities.stringIsBlank(formDispatch.getDispatchMessage()) && !this.isCompactView) {
                rowHolder.layoutDescriptionRow.setVisibility(View.VISIBLE);
                rowHolder.dispatchMessage.setText(formDispatch.getDispatchMessage());
            }
            else {
                rowHolder.layoutDescriptionRow.setVisibility(View.GONE);
            }
            if (!Utilities.stringIsBlank(formDispatch.getWorkflowStatus()) && !this.isCompactView) {
                rowHolder.layoutStatusRow.setVisibility(View.VISIBLE);
                String statusName = formDispatch.getWorkflowStatus();
                SpannableString statusTextSpan = new SpannableString(statusName);
                // The hex string is looked up by status name and form id; Color.parseColor throws
                // IllegalArgumentException if the returned string is not a parsable color.
                ForegroundColorSpan hexColorSpan = new ForegroundColorSpan(Color.parseColor(TasksUtils.getTaskStatusHexColorByStatusName(mStatusList, statusName, formDispatch.getFormId())));
                statusTextSpan.setSpan(hexColorSpan, 0, statusName.length(), 0);
                rowHolder.status.setText(statusTextSpan);
            }
            else {
                rowHolder.layoutStatusRow.setVisibility(View.GONE);
            }
            if (!Utilities.stringIsBlank(formDispatch.getProjectName()) && !this.isCompactView) {
                rowHolder.layoutProjectRow.setVisibility(View.VISIBLE);
                rowHolder.project.setText(formDispatch.getProjectName());
            }
            else {
                rowHolder.layoutProjectRow.setVisibility(View.GONE);
            }
            Location location = formDispatch.getLocation();
            // The address row needs both a location object and a non-blank address on it.
            if (location != null && !Utilities.stringIsBlank(location.getAddress()) && !this.isCompactView) {
                rowHolder.layoutAddressRow.setVisibility(View.VISIBLE);
                rowHolder.address.setText(location.getAddress());
            } else {
                rowHolder.layoutAddressRow.setVisibility(View.GONE);
            }
            if(!Utilities.stringIsBlank(formDispatch.getPriority()) && !this.isCompactView) {
                rowHolder.layoutPriorityRow.setVisibility(View.VISIBLE);
                // The shown text is the localized priority name, colored with the color resource
                // that the priority value supplies.
                String priorityName = formDispatch.getPriority().priorityNameLocalized();
                SpannableString priorityTextColorSpan = new SpannableString(priorityName);
                ForegroundColorSpan priorityColorSpan = new ForegroundColorSpan(mActivity.getResources().getColor(formDispatch.getPriority().priorityColor()));
                priorityTextColorSpan.setSpan(priorityColorSpan, 0, priorityName.length(), 0);
                rowHolder.priority.setText(priorityTextColorSpan);
            } else {
                rowHolder.layoutPriorityRow.setVisibility(View.GONE);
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
            for (FormDispatch dispatch : this.mData) {
                if (dispatch.getLocation() != null || !Utilities.stringIsBlank(dispatch.getDispatchTitle())) {
                    MapDetail mapDetail = new MapDetail();
                    mapDetail.setLocation(dispatch.getLocation());
                    mapDetail.setSnippet(dispatch.getDispatchTitle());
                    mapDetailList.add(mapDetail);
                }
            }
        }
        return mapDetailList;
    }

}

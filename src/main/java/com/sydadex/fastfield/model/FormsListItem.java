package com.sydadex.fastfield.model;

import com.sydadex.fastfield.enums.Priority;

import java.util.List;

/**
 * What the form lists show and sort by, shared by a form, a dispatch and a list entry.
 */
public interface FormsListItem {

    int getFormId();

    String getFormName();

    String getCreatedAt();

    String getUpdatedAt();

    String getDueDate();

    String getDispatchDate();

    String getDispatchTitle();

    String getDispatchMessage();

    String getDispatchStatus();

    String getWorkflowStatus();

    Priority getPriority();

    String getProjectName();

    Location getLocation();

    List<DispatchAttachment> getDispatchAttachments();

    boolean isGroupDispatch();

    void setGroupDispatch(boolean groupDispatch);

    String getUserGroupUniqueId();
}

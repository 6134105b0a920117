/*
 * Models one form dispatched to a user or a user group, shown as an entry of the forms list
 * through FormsListItem. Instances come from server JSON, from the setters, or from a parcel. The
 * parcel constructor must read fields in the same order that writeToParcel writes them. The form
 * definition, thumbnail file name and attachments are not read from JSON; they are filled through
 * setters, and attachments can also be added one at a time through addDispatchAttachment.
 */
package com.sydadex.fastfield.fieldmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDispatch implements FormsListItem, Parcelable {

    //region Constants

    private static final String TAG = "FormDispatch";

    //endregion Constants

    //region Fields

    private int accountId;
    private int formId;
    private int version;
    private String formName;
    /**
     * Set only through setFormDef; it is neither parsed from JSON nor parcelled, so it is null
     * after either constructor.
     */
    private Form formDef;
    private int dispatchId;
    private String formThumbnailFileName;
    private String referenceId;
    private String displayMask;
    private String dispatchMessage;
    private String dispatchTitle;
    private String dispatchDate;
    private String dueDate;
    private String updatedAt;
    private Location location;
    private Priority priority;
    private String projectName;
    private String dispatchStatus;
    private String workflowStatus;
    /**
     * Stays null until it is set or until the first addDispatchAttachment call creates it.
     */
    private List<DispatchAttachment> dispatchAttachments;
    private boolean isGroupDispatch;
    private String userGroupUniqueId;
    private String sequenceNumber;

    //endregion Fields

    //region Constructor

    public FormDispatch() {
        // Leaves every field at its default, so object fields are null and numbers are 0 until the
        // setters run.
        super();
    }

    public FormDispatch(JSONObject json) {
        accountId = json.optInt("accountId");
        formId = json.optInt("formId");
        version = json.optInt("version");
        formName = json.optString("formName");
        referenceId = json.optString("referenceId");
        // The dispatch message comes from the key message.
        dispatchMessage = json.optString("message");
        displayMask = json.optString("displayMask");

        // The dispatch's own id and name keys become dispatchId and dispatchTitle, while formId
        // and formName above describe the form it points to.
        dispatchId = json.optInt("id");
        dispatchTitle = json.optString("name");
        dispatchDate = json.optString("dispatchDate");
        dueDate = json.optString("dueDate");
        updatedAt = json.optString("updatedAt");

        // Location is parsed only when the key exists; if getJSONObject or the Location
        // constructor throws JSONException, the error is logged and location stays null instead of
        // failing the whole dispatch.
        if (json.has("location")) {
            try {
                location = new Location(json.getJSONObject("location"));
            } catch (JSONException e) {
                Utilities.logError(TAG, String.format("FormDispatch Error parsing location: %s", e.getMessage()));
            }
        }

        // Without a priority key the field stays null; with one, Priority.get maps the string.
        if (json.has("priority")) {
            priority = Priority.get(json.optString("priority"));
        }

        projectName = json.optString("projectName");

        dispatchStatus = json.optString("dispatchStatus");
        workflowStatus = json.optString("workflowStatus");
        isGroupDispatch = json.optBoolean("isGroupDispatch");
        userGroupUniqueId = json.optString("userGroupUniqueId");
        sequenceNumber = json.optString("sequenceNumber");
    }

    //endregion Constructor

    //region Getters and Setters

    public double getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    @Override
    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    @Override
    public String getCreatedAt() {
        return null;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Form getFormDef() {
        return formDef;
    }

    public void setFormDef(Form form) {
        formDef = form;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    @Override
    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    @Override
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getFormThumbnailFileName() {
        return formThumbnailFileName;
    }

    public void setFormThumbnailFileName(String formThumbnailFileName) {
        this.formThumbnailFileName = formThumbnailFileName;
    }

    @Override
    public String getDispatchTitle() {
        return dispatchTitle;
    }

    public void setDispatchTitle(String dispatchTitle) {
        this.dispatchTitle = dispatchTitle;
    }

    @Override
    public List<DispatchAttachment> getDispatchAttachments() {
        return dispatchAttachments;
    }

    public void setDispatchAttachments(List<DispatchAttachment> dispatchAttachments) {
        this.dispatchAttachments = dispatchAttachments;
    }

    /**
     * Creates the list on first use, so attachments can be added to a dispatch parsed from JSON,
     * where the list is never set.
     */
    public void addDispatchAttachment(DispatchAttachment attachment) {
        if (dispatchAttachments == null)
            dispatchAttachments = new ArrayList<>();
        dispatchAttachments.add(attachment);
    }

    @Override
    public boolean isGroupDispatch() {
        return isGroupDispatch;
    }

    @Override
    public void setGroupDispatch(boolean groupDispatch) {
        isGroupDispatch = groupDispatch;
    }

    @Override
    public String getUserGroupUniqueId() {
        return userGroupUniqueId;
    }

    public void setUserGroupUniqueId(String userGroupUniqueId) {
        this.userGroupUniqueId = userGroupUniqueId;
    }

    @Override
    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    @Override
    public String getDispatchDate() {
        return dispatchDate;
    }

    public void setDispatchDate(String dispatchDate) {
        this.dispatchDate = dispatchDate;
    }

    //endregion Getters and Setters

    //region Parcelable

    protected FormDispatch(Parcel in) {
        // Reads mirror writeToParcel in the same order; any field added to one must be added at
        // the same position in the other.
        accountId = in.readInt();
        formId = in.readInt();
        version = in.readInt();
        formName = in.readString();
        dispatchId = in.readInt();
        formThumbnailFileName = in.readString();
        referenceId = in.readString();
        displayMask = in.readString();
        dispatchMessage = in.readString();
        dispatchTitle = in.readString();
        dispatchDate = in.readString();
        dueDate = in.readString();
        updatedAt = in.readString();
        // The class loader of Location is passed so that its Parcelable creator can be found when
        // the parcel is read.
        location = in.readParcelable(Location.class.getClassLoader());
        String priorityName = in.readString();
        // A null name means no priority was written; otherwise valueOf expects the exact constant
        // name produced by priority.name().
        priority = priorityName == null ? null : Priority.valueOf(priorityName);
        projectName = in.readString();
        dispatchStatus = in.readString();
        workflowStatus = in.readString();
        // A list written as null by writeTypedList comes back null here, and a non-null list comes
        // back as a new ArrayList.
        dispatchAttachments = in.createTypedArrayList(DispatchAttachment.CREATOR);
        isGroupDispatch = in.readByte() != 0;
        userGroupUniqueId = in.readString();
        sequenceNumber = in.readString();
    }

    /**
     * Static creator that Android uses to rebuild FormDispatch objects and arrays from a parcel.
     */
    public static final Creator<FormDispatch> CREATOR = new Creator<FormDispatch>() {
        @Override
        public FormDispatch createFromParcel(Parcel in) {
            return new FormDispatch(in);
        }

        @Override
        public FormDispatch[] newArray(int size) {
            return new FormDispatch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeInt(formId);
        dest.writeInt(version);
        dest.writeString(formName);
        dest.writeInt(dispatchId);
        dest.writeString(formThumbnailFileName);
        dest.writeString(referenceId);
        dest.writeString(displayMask);
        dest.writeString(dispatchMessage);
        dest.writeString(dispatchTitle);
        dest.writeString(dispatchDate);
        dest.writeString(dueDate);
        dest.writeString(updatedAt);
        // writeParcelable records the class name with the object, and readParcelable uses that
        // name with the supplied loader.
        dest.writeParcelable(location, flags);
        // Writing null for a missing priority lets the reader restore null instead of calling
        // valueOf.
        dest.writeString(priority == null ? null : priority.name()); // Enum is stored by its name
        dest.writeString(projectName);
        dest.writeString(dispatchStatus);
        dest.writeString(workflowStatus);
        dest.writeTypedList(dispatchAttachments);
        // The group flag is one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isGroupDispatch ? 1 : 0));
        dest.writeString(userGroupUniqueId);
        dest.writeString(sequenceNumber);
    }

    //endregion Parcelable
}

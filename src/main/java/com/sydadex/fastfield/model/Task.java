/*
 * Holds one task assigned to a user or group and carries it between three forms: a JSON object
 * read by the JSON constructor and written by toJson, an Android Parcel written by writeToParcel
 * and read back through CREATOR and the protected Parcel constructor, and plain getters and
 * setters. The JSON constructor accepts two spellings for the id and the submitted flag and two
 * shapes of attached-field entries, while toJson always writes the spellings "taskId" and
 * "isSubmitted". Attached fields are TaskAttachment objects gathered by addAttachedFormField,
 * which creates the list on first use. The Parcel writer and reader share one fixed field order
 * that must stay in step.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable {
    /**
     * Lets Android rebuild a Task from a Parcel by calling the protected Parcel constructor, which
     * reads fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * Filled from "id" when that key exists, otherwise from "taskId".
     */
    private String taskId;
    private String assignedTo;
    /**
     * Display text for the assignee; toJson never writes it, so it survives a Parcel round trip
     * but not a JSON one.
     */
    private String assignedToText;
    private String assignedToType;
    /**
     * Kept as the raw string from JSON; nothing here parses it as a date.
     */
    private String dueDate;
    private String description;
    private int formId;
    private String locationAddress;
    /**
     * Boxed so a missing coordinate can be null; it can also hold NaN when the JSON value is not
     * numeric, which the getters report as null.
     */
    private Double locationLat;
    private Double locationLng;
    /**
     * Raw priority text; getPriorityLocalized turns it into display text through Priority.get.
     */
    private String priority;
    private String project;
    private String title;
    private String triggerFieldKey;
    private String triggerSubFormKey;
    private String triggerSubFormInstanceGuid;
    private boolean submitted;
    private String workflowStatus;
    private String workFlowStatusColor;

    /**
     * Stays null until addAttachedFormField or setAttachedFormFields gives it a list; toJson and
     * the Parcel code both accept null here.
     */
    private List<TaskAttachment> attachedFormFields;

    public static final String PRIORITY_NA = "N/A";
    public static final String PRIORITY_LOW = "Low";
    public static final String PRIORITY_MEDIUM = "Medium";
    public static final String PRIORITY_HIGH = "High";

    public static final String RECIPIENT_TYPE_USER = "User";
    public static final String RECIPIENT_TYPE_GROUP = "UserGroup";

    /**
     * Leaves every reference field null, formId 0 and submitted false, with no attachment list.
     */
    public Task() {
    }

    /**
     * String fields read with optString come out as an empty string, not null, when their key is
     * absent, and formId comes out 0.
     */
    public Task(JSONObject jsonTask) {
        // "id" wins when both keys exist: {"id":"7","taskId":"9"} gives taskId "7". Output from
        // toJson has only "taskId", so reading it back takes the else branch.
        if (jsonTask.has("id")) {
            //get task id
            this.taskId = jsonTask.optString("id");
        } else {
            this.taskId = jsonTask.optString("taskId");
        }

        this.assignedTo = jsonTask.optString("assignedTo");
        this.assignedToText = jsonTask.optString("assignedToText");
        this.assignedToType = jsonTask.optString("assignedToType");
        this.workFlowStatusColor = jsonTask.optString("workFlowStatusColor");
        this.dueDate = jsonTask.optString("dueDate");
        this.locationAddress = jsonTask.optString("locationAddress");
        this.formId = jsonTask.optInt("formId");
        this.title = jsonTask.optString("title");
        this.workflowStatus = jsonTask.optString("workflowStatus");
        this.project = jsonTask.optString("project");
        this.triggerFieldKey = jsonTask.optString("triggerFieldKey");
        this.description = jsonTask.optString("description");
        this.priority = jsonTask.optString("priority");

        // "isSubmitted" wins over "submitted"; with neither key present the task is not submitted.
        if (jsonTask.has("isSubmitted")) {
            this.submitted = jsonTask.optBoolean("isSubmitted");
        } else {
            this.submitted = jsonTask.optBoolean("submitted", false);
        }

        // Both coordinates must be present, otherwise both stay null. optDouble yields NaN for a
        // non-numeric value, so {"locationLat":"x","locationLng":1} stores NaN as the latitude.
        if(jsonTask.has("locationLat") && jsonTask.has("locationLng")) {
            this.locationLat = jsonTask.optDouble("locationLat");
            this.locationLng = jsonTask.optDouble("locationLng");
        }

        // The has checks keep these two fields null when absent, unlike the other strings, which
        // become empty.
        if( jsonTask.has("triggerSubFormKey")) {
            this.triggerSubFormKey = jsonTask.optString("triggerSubFormKey");
        }

        if (jsonTask.has("triggerSubFormInstanceGuid")) {
            this.triggerSubFormInstanceGuid = jsonTask.optString("triggerSubFormInstanceGuid");
        }

        // Each entry is handled on its own, so a mixed array works: [{"fieldKey":"a"},"b"] yields
        // two attachments, the second with no sub-form guid or section index.
        if( jsonTask.optJSONArray("attachedFormFields") != null) {
            JSONArray jsonArray = jsonTask.optJSONArray("attachedFormFields");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject returns null for an entry that is not an object, which sends
                    // plain string keys to the else branch.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);

                    if (jsonObject != null) {
                        TaskAttachment taskAttachment = new TaskAttachment();
                        taskAttachment.setFieldKey(jsonObject.optString("fieldKey"));
                        // An absent key or a JSON null leaves the section index and sub-form
                        // guid null. Other values are cast directly, so they must be
                        // an integer and a string.
                        taskAttachment.setRepeatingSectionIndex(jsonObject.isNull("sectionInstanceIndex") ? null : (Integer) jsonObject.opt("sectionInstanceIndex"));
                        taskAttachment.setSubFormInstanceGuid(jsonObject.isNull("subFormInstanceGuid") ? null : (String) jsonObject.opt("subFormInstanceGuid"));
                        this.addAttachedFormField(taskAttachment);
                    } else {
                        // we assume if jsonObject fails, the task has older task style (array of attachedFormField key values), so backward compatibility is supported here
                        String fieldKey = jsonArray.optString(i);
                        // Blank or missing string entries are dropped rather than turned into
                        // attachments with no key.
                        if (!Utilities.stringIsBlank(fieldKey)) {
                            // create a taskAttachment, and assume there is no section components necessary
                            TaskAttachment taskAttachment = new TaskAttachment();
                            taskAttachment.setFieldKey(fieldKey);
                            this.addAttachedFormField(taskAttachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the JSON that the JSON constructor can read back; optional attachment keys are
     * written only when set, matching the isNull checks used on input.
     */
    public JSONObject toJson() throws JSONException{

        //attachedFields to json array
        JSONArray jsonAttachedFields = null;

        // A null list leaves jsonAttachedFields null, and an empty one gives a zero-length array;
        // both end up omitted below.
        if (this.attachedFormFields != null) {
            jsonAttachedFields = new JSONArray();
            for (TaskAttachment attachment: this.attachedFormFields) {
                JSONObject jsonAttachment = new JSONObject();
                jsonAttachment.put("fieldKey", attachment.getFieldKey());

                if (attachment.getSubFormInstanceGuid() != null) {
                    jsonAttachment.put("subFormInstanceGuid", attachment.getSubFormInstanceGuid());
                }
                if (attachment.getRepeatingSectionIndex() != null) {
                    jsonAttachment.put("sectionInstanceIndex", attachment.getRepeatingSectionIndex());
                }

                jsonAttachedFields.put(jsonAttachment);
            }

        }


        // put with a null value removes the key, so blank strings, missing coordinates and an
        // empty attachment list are left out of the object. Coordinates go through the getters so
        // that NaN becomes null before it reaches put. taskId, title and formId are written
        // without a blank check, so formId 0 is still written.
        JSONObject taskJSON = new JSONObject()
                .put("taskId", this.taskId )
                .put("assignedTo", Utilities.stringIsBlank(this.assignedTo) ? null : this.assignedTo)
                .put("assignedToType", Utilities.stringIsBlank(this.assignedToType) ? null : this.assignedToType)
                .put("workFlowStatusColor", Utilities.stringIsBlank(this.workFlowStatusColor) ? null : this.workFlowStatusColor)
                .put("dueDate", Utilities.stringIsBlank(this.dueDate) ? null : this.dueDate)
                .put("locationAddress", Utilities.stringIsBlank(this.locationAddress) ? null : this.locationAddress)
                .put("formId", this.formId)
                .put("title", this.title)
                .put("locationLat", getLocationLat())
                .put("locationLng", getLocationLng())
                .put("workflowStatus", Utilities.stringIsBlank(this.workflowStatus) ? null : this.workflowStatus)
                .put("project", Utilities.stringIsBlank(this.project) ? null : this.project)
                .put("triggerFieldKey", Utilities.stringIsBlank(this.triggerFieldKey) ? null : this.triggerFieldKey)
                .put("triggerSubFormKey", Utilities.stringIsBlank(this.triggerSubFormKey) ? null : this.triggerSubFormKey)
                .put("triggerSubFormInstanceGuid", Utilities.stringIsBlank(this.triggerSubFormInstanceGuid) ? null : this.triggerSubFormInstanceGuid)
                .put("description", Utilities.stringIsBlank(this.description) ? null : this.description)
                .put("priority", Utilities.stringIsBlank(this.priority) ? null : this.priority)
                .put("attachedFormFields", jsonAttachedFields != null && jsonAttachedFields.length() > 0 ? jsonAttachedFields : null)
                .put("isSubmitted", this.submitted);

        return taskJSON;
    }


    public String getWorkFlowStatusColor() {
        return workFlowStatusColor;
    }

    public void setWorkFlowStatusColor(String workFlowStatusColor) {
        this.workFlowStatusColor = workFlowStatusColor;
    }



    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Maps a stored NaN to null so callers and toJson see one "no value" case; null stays null.
     */
    public Double getLocationLat() {
        if (locationLat != null && Double.isNaN(locationLat)) {
            return null;
        }
        return locationLat;
    }

    public void setLocationLat(Double locationLat) {
        this.locationLat = locationLat;
    }

    /**
     * Same NaN-to-null mapping as getLocationLat, for the longitude.
     */
    public Double getLocationLng() {
        if (locationLng != null && Double.isNaN(locationLng)) {
            return null;
        }
        return locationLng;
    }

    public void setLocationLng(Double locationLng) {
        this.locationLng = locationLng;
    }

    public String getWorkflowStatus() {
        return workflowStatus;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getTriggerFieldKey() {
        return triggerFieldKey;
    }

    public void setTriggerFieldKey(String triggerFieldKey) {
        this.triggerFieldKey = triggerFieldKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPriority() {
        return priority;
    }

    /**
     * Starts from the localized N/A string from GlobalState and keeps it when priority is null or
     * Priority.get returns null for the stored text; otherwise returns the enum's own localized
     * name.
     */
    public String getPriorityLocalized() {
        String priorityNameLocalized = GlobalState.getInstance().getString(R.string.na);

        if (this.priority != null) {
            Priority priority = Priority.get(this.priority);

            if (priority != null) {
                priorityNameLocalized = priority.priorityNameLocalized();
            }
        }

        return priorityNameLocalized;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Returns the held list itself, which may be null, so changes to it alter this task.
     */
    public List<TaskAttachment> getAttachedFormFields() {
        return attachedFormFields;
    }

    public void setAttachedFormFields(List<TaskAttachment> attachedFormFields) {
        this.attachedFormFields = attachedFormFields;
    }

    public String getTriggerSubFormKey() {
        return triggerSubFormKey;
    }

    public void setTriggerSubFormKey(String triggerSubFormKey) {
        this.triggerSubFormKey = triggerSubFormKey;
    }

    /**
     * Null arguments are ignored; the list is created on the first non-null add, so a task with no
     * attachments keeps a null list.
     */
    public void addAttachedFormField(TaskAttachment field) {
        if (field != null) {
            if (this.attachedFormFields == null) {
                this.attachedFormFields = new ArrayList<>();
            }
            this.attachedFormFields.add(field);
        }
        return;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    /**
     * Only null triggers the fallback; an empty string is returned as it is.
     */
    public String getAssignedToText() {
        if (this.assignedToText != null) {
            return this.assignedToText;
        }
        // rather than returns Null, return assignedTo so the display doesn't just show blank.
        return this.assignedTo;
    }

    public void setAssignedToText(String assignedToText) {
        this.assignedToText = assignedToText;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTriggerSubFormInstanceGuid() {
        return triggerSubFormInstanceGuid;
    }

    public void setTriggerSubFormInstanceGuid(String triggerSubFormInstanceGuid) {
        this.triggerSubFormInstanceGuid = triggerSubFormInstanceGuid;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public String getAssignedToType() {
        return assignedToType;
    }

    public void setAssignedToType(String assignedToType) {
        this.assignedToType = assignedToType;
    }


    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that Task(Parcel) reads back one for one; adding, removing or
     * moving a field here requires the same change there, or later fields are read from the wrong
     * bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskId);
        // A null list is recorded by the typed-list format and comes back as null from
        // createTypedArrayList.
        dest.writeTypedList(this.attachedFormFields);
        dest.writeString(this.assignedTo);
        dest.writeString(this.assignedToType);
        dest.writeString(this.assignedToText);
        dest.writeString(this.dueDate);
        dest.writeString(this.description);
        dest.writeInt(this.formId);
        dest.writeString(this.locationAddress);
        // A flag byte comes before each nullable coordinate: 0 for null with no double following,
        // 1 followed by the value.
        if (this.locationLat == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.locationLat);
        }
        if (this.locationLng == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.locationLng);
        }
        dest.writeString(this.priority);
        dest.writeString(this.project);
        dest.writeString(this.title);
        dest.writeString(this.triggerFieldKey);
        dest.writeString(this.triggerSubFormKey);
        dest.writeString(this.triggerSubFormInstanceGuid);
        dest.writeByte(this.submitted ? (byte) 1 : (byte) 0);
        dest.writeString(this.workflowStatus);
        dest.writeString(this.workFlowStatusColor);
    }

    /**
     * Mirrors writeToParcel step by step; each read consumes exactly what the matching write
     * produced.
     */
    protected Task(Parcel in) {
        this.taskId = in.readString();
        this.attachedFormFields = in.createTypedArrayList(TaskAttachment.CREATOR);
        this.assignedTo = in.readString();
        this.assignedToType = in.readString();
        this.assignedToText = in.readString();
        this.dueDate = in.readString();
        this.description = in.readString();
        this.formId = in.readInt();
        this.locationAddress = in.readString();
        // The flag byte decides whether a double follows; reading a double after a 0 flag would
        // shift every later field.
        if (in.readByte() == 0) {
            this.locationLat = null;
        } else {
            this.locationLat = in.readDouble();
        }
        if (in.readByte() == 0) {
            this.locationLng = null;
        } else {
            this.locationLng = in.readDouble();
        }
        this.priority = in.readString();
        this.project = in.readString();
        this.title = in.readString();
        this.triggerFieldKey = in.readString();
        this.triggerSubFormKey = in.readString();
        this.triggerSubFormInstanceGuid = in.readString();
        // Any non-zero byte reads as true, matching the 1 written for a submitted task.
        this.submitted = in.readByte() != 0;
        this.workflowStatus = in.readString();
        this.workFlowStatusColor = in.readString();
    }


}

/*
 * Holds the summary of one form as a FormsListItem: identifiers, timestamps, status, display data
 * and dispatch details, with the full Form definition kept separately in formDef. The JSON
 * constructor fills the core fields in one pass and then parses the optional location. It never
 * reads formDef, the dispatch status, date or message, the group flag, the user group id or the
 * attachments from JSON, so these stay at their defaults until their setters are called. The
 * no-argument constructor leaves every field at its default for callers that fill the object
 * through setters.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormSimple implements FormsListItem {

    /**
     * Tag passed to Utilities.logError so that log lines from this class can be told apart.
     */
    private static final String TAG = "FormSimple";

    private String instanceId;
    private int accountId;
    private int formId;
    private String createdAt;
    private String updatedAt;
    private int version;
    private String formName;
    private int formStatus;
    /**
     * Full form definition; neither constructor sets it, so it is null until setFormDef is called.
     */
    private Form formDef;
    private String formThumbnail;
    private boolean preview;
    private String displayMask;
    private String dueDate;
    private String formGuid;
    /**
     * Null when the JSON has no location key or when its value could not be read as an object.
     */
    private Location location;
    private Priority priority;
    private String project;
    private String workflowStatus;
    private int dispatchId;
    private String sequenceNumber;
    private String dispatchStatus;
    private String dispatchDate;
    private String dispatchMessage;
    private boolean isGroupDispatch;
    private String userGroupUniqueId;
    private List<DispatchAttachment> dispatchAttachments;

    /**
     * FormSimple constructor used by JSON without a Form definition
     */
    public FormSimple(JSONObject formObj) {
        // Each opt call returns a default instead of throwing when a key is absent: an empty
        // string for text, 0 for numbers and false for booleans. A sparse object therefore still
        // yields a usable summary. The form's id comes from the id key and its GUID from uniqueId.
        this.instanceId = formObj.optString("instanceId");
        this.accountId = formObj.optInt("accountId");
        this.formId = formObj.optInt("id");
        this.createdAt = formObj.optString("createdAt");
        this.updatedAt = formObj.optString("updatedAt");
        this.version = formObj.optInt("version");
        this.formName = formObj.optString("name");
        this.formStatus = formObj.optInt("formStatus");
        this.preview = formObj.optBoolean("preview");
        this.formThumbnail = formObj.optString("formThumbnailFileName");
        this.displayMask = formObj.optString("displayMask");
        this.dueDate = formObj.optString("dueDate");
        this.formGuid = formObj.optString("uniqueId");
        // Priority is resolved from its string form through Priority.get, and the raw string is
        // not kept.
        this.priority = Priority.get(formObj.optString("priority"));
        this.project = formObj.optString("project");
        this.workflowStatus = formObj.optString("workflowStatus");
        this.dispatchId = formObj.optInt("dispatchId");
        this.sequenceNumber = formObj.optString("sequenceNumber");

        try {
            // The has check keeps a missing location from being an error. A location whose value
            // is not a JSON object makes getJSONObject throw, which is caught below, so the rest
            // of the object is still returned with location left null.
            if ( formObj.has("location") )
                this.location = new Location(formObj.getJSONObject("location"));
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("FormSimple - Error extracting location: %s",e.getMessage()));
        }
    }

    /**
     * Leaves all fields at their Java defaults: null, 0 or false.
     */
    public FormSimple() {

    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Returns the int account id widened to a double.
     */
    public double getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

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

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public int getFormStatus() {
        return formStatus;
    }

    public void setFormStatus(int formStatus) {
        this.formStatus = formStatus;
    }

    public Form getFormDef() {
        return formDef;
    }

    public void setFormDef(Form formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public void setDueDate(String dueDate) { this.dueDate = dueDate; }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setWorkflowStatus(String workflowStatus) { this.workflowStatus = workflowStatus; }

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
    }

    public Location getLocation() { return this.location; }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Priority getPriority() { return this.priority; }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    /**
     * Returns the value stored by setProject or read from the project key.
     */
    public String getProjectName() {
        return this.project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public String getWorkflowStatus() {
        return this.workflowStatus;
    }

    /**
     * Read from the dispatchId key in the JSON, and 0 when that key is absent.
     */
    public int getDispatchId() {
        return this.dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    public String getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    /**
     * Always returns null, because this class holds no dispatch title.
     */
    public String getDispatchTitle() {
        return null;
    }

    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    /**
     * False unless setGroupDispatch is called, since the JSON constructor does not read it.
     */
    public boolean isGroupDispatch() {
        return isGroupDispatch;
    }

    public void setGroupDispatch(boolean groupDispatch) {
        isGroupDispatch = groupDispatch;
    }

    public String getUserGroupUniqueId() {
        return userGroupUniqueId;
    }

    public void setUserGroupUniqueId(String userGroupUniqueId) {
        this.userGroupUniqueId = userGroupUniqueId;
    }

    /**
     * Null until setDispatchAttachments is called; the list passed in is stored as given, not
     * copied.
     */
    public List<DispatchAttachment> getDispatchAttachments() {
        return dispatchAttachments;
    }

    public void setDispatchAttachments(List<DispatchAttachment> dispatchAttachments) {
        this.dispatchAttachments = dispatchAttachments;
    }

    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    public String getDispatchDate() {
        return dispatchDate;
    }

    public void setDispatchDate(String dispatchDate) {
        this.dispatchDate = dispatchDate;
    }
}

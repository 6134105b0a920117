/*
 * Holds the prefilled defaults for action buttons: the constructor parses them from a JSON object,
 * getters expose them, and copy duplicates them deeply. Most defaults are ActionButtonsSetting
 * values, each pairing a value with an allowEdit flag; the rest are input-type strings, a task
 * form id, a required flag and a UserGroup. Any key that is absent or JSON null leaves its field
 * null, or false for taskIsRequired. getDefaultAssignToType is the only getter that substitutes a
 * fallback.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.model.UserGroup;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the action buttons prefilled values.
 */

public class ActionButtonsSettings {

    private static final String TAG = "ActionButtonsSettings";

    private ActionButtonsSetting defaultTitle;
    private ActionButtonsSetting defaultDescription;
    private ActionButtonsSetting defaultProjectName;
    private ActionButtonsSetting defaultTaskFormStatusName;
    private ActionButtonsSetting defaultTaskPriority;
    private ActionButtonsSetting defaultDueDate;
    private ActionButtonsSetting defaultUser;
    private ActionButtonsSetting defaultLocation;
    private String defaultInputType;
    private String userInputType;
    private String dueDateInputType;
    /**
     * Boxed, so that a missing id (null) can be told apart from a parsed 0.
     */
    private Integer defaultTaskFormId;
    private boolean taskIsRequired;
    private UserGroup defaultUserGroup;
    /**
     * Can be null even though its getter never returns null; copy reads this field directly.
     */
    private ActionButtonsSetting defaultAssignToType;
    private String userGroupInputType;

    // private no arg constructor used only by copy method.
    private ActionButtonsSettings() { }

    /**
     * Fields are filled in order, and a JSONException stops the rest. For example, if
     * defaultDescription holds a string instead of an object, getJSONObject throws: defaultTitle
     * keeps its parsed value and every later field stays null or false. The error is only logged,
     * so the caller receives a partly filled object rather than an exception.
     */
    public ActionButtonsSettings(JSONObject json) {

        try {
            this.defaultTitle = json.isNull("defaultTitle") ? null : new ActionButtonsSetting(json.getJSONObject("defaultTitle"));
            this.defaultDescription = json.isNull("defaultDescription") ? null : new ActionButtonsSetting(json.getJSONObject("defaultDescription"));
            this.defaultProjectName = json.isNull("defaultProjectName") ? null : new ActionButtonsSetting(json.getJSONObject("defaultProjectName"));
            this.defaultTaskFormStatusName = json.isNull("defaultTaskFormStatusName") ? null : new ActionButtonsSetting(json.getJSONObject("defaultTaskFormStatusName"));
            this.defaultTaskPriority = json.isNull("defaultTaskPriority") ? null : new ActionButtonsSetting(json.getJSONObject("defaultTaskPriority"));
            this.defaultDueDate = json.isNull("defaultDueDate") ? null : new ActionButtonsSetting(json.getJSONObject("defaultDueDate"));
            this.defaultUser = json.isNull("defaultUser") ? null : new ActionButtonsSetting(json.getJSONObject("defaultUser"));
            this.defaultLocation = json.isNull("defaultLocation") ? null : new ActionButtonsSetting(json.getJSONObject("defaultLocation"));
            // isNull is checked first, so a missing or null key yields null instead of optString's
            // fallback text.
            this.defaultInputType = json.isNull("defaultInputType") ? null : json.optString("defaultInputType");
            this.userInputType = json.isNull("userInputType") ? null : json.optString("userInputType");
            this.dueDateInputType = json.isNull("dueDateInputType") ? null : json.optString("dueDateInputType");
            // optInt falls back to 0 when the value cannot be read as a number, so a present but
            // non-numeric id becomes 0, not null.
            this.defaultTaskFormId = json.isNull("defaultTaskFormId") ? null : json.optInt("defaultTaskFormId");
            // Absent, null or non-boolean values all read as false.
            this.taskIsRequired = !json.isNull("taskIsRequired") && json.optBoolean("taskIsRequired");
            this.defaultUserGroup = json.isNull("defaultUserGroup") ? null : new UserGroup(json.getJSONObject("defaultUserGroup"));
            this.defaultAssignToType = json.isNull("defaultAssignToType") ? null : new ActionButtonsSetting(json.getJSONObject("defaultAssignToType"));
            this.userGroupInputType = json.isNull("userGroupInputType") ? null : json.optString("userGroupInputType");
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("ActionButtonsSettings - Error parsing json: %s", e.getMessage()));
        }
    }

    public ActionButtonsSetting getDefaultTitle() {
        return defaultTitle;
    }

    public ActionButtonsSetting getDefaultDescription() {
        return defaultDescription;
    }

    public ActionButtonsSetting getDefaultProjectName() {
        return defaultProjectName;
    }

    public ActionButtonsSetting getDefaultTaskFormStatusName() {
        return defaultTaskFormStatusName;
    }

    public ActionButtonsSetting getDefaultTaskPriority() {
        return defaultTaskPriority;
    }

    public ActionButtonsSetting getDefaultDueDate() {
        return defaultDueDate;
    }

    public ActionButtonsSetting getDefaultUser() {
        return defaultUser;
    }

    public ActionButtonsSetting getDefaultLocation() {
        return defaultLocation;
    }

    public boolean isTaskIsRequired() {
        return taskIsRequired;
    }

    public String getDefaultInputType() {
        return defaultInputType;
    }

    public String getUserInputType() {
        return userInputType;
    }

    public String getDueDateInputType() {
        return dueDateInputType;
    }

    public Integer getDefaultTaskFormId() {
        return defaultTaskFormId;
    }

    public UserGroup getDefaultUserGroup() {
        return defaultUserGroup;
    }

    /**
     * When nothing was parsed, each call builds a new setting with value "User" and allowEdit
     * false, so changes made to that returned object are not kept.
     */
    public ActionButtonsSetting getDefaultAssignToType() {
        return defaultAssignToType == null ?
                new ActionButtonsSetting("User", false) : defaultAssignToType;
    }

    public String getUserGroupInputType() {
        return userGroupInputType;
    }

    /** This performs a deep copy of each member of this ActionButtonsSettings object. */
    public ActionButtonsSettings copy() {
        // Each object member is copied only when non-null; a null member stays null in the copy.
        // This applies to defaultAssignToType too; the field is read directly, without the
        // getter's fallback.
        ActionButtonsSettings actionButtonsSettings = new ActionButtonsSettings();

        actionButtonsSettings.defaultTitle = this.defaultTitle == null ? null : this.defaultTitle.copy();
        actionButtonsSettings.defaultDescription = this.defaultDescription == null ? null : this.defaultDescription.copy();
        actionButtonsSettings.defaultProjectName = this.defaultProjectName == null ? null : this.defaultProjectName.copy();
        actionButtonsSettings.defaultTaskFormStatusName = this.defaultTaskFormStatusName == null ? null : this.defaultTaskFormStatusName.copy();
        actionButtonsSettings.defaultTaskPriority = this.defaultTaskPriority == null ? null : this.defaultTaskPriority.copy();
        actionButtonsSettings.defaultDueDate = this.defaultDueDate == null ? null : this.defaultDueDate.copy();
        actionButtonsSettings.defaultUser = this.defaultUser == null ? null : this.defaultUser.copy();
        actionButtonsSettings.defaultLocation = this.defaultLocation == null ? null : this.defaultLocation.copy();
        // new String gives the copy its own String instance; because strings cannot change, the
        // result is equivalent to sharing the original.
        actionButtonsSettings.defaultInputType = this.defaultInputType == null ? null : new String(this.defaultInputType);
        actionButtonsSettings.userInputType = this.userInputType == null ? null : new String(this.userInputType);
        actionButtonsSettings.dueDateInputType = this.dueDateInputType == null ? null : new String(this.dueDateInputType);
        // Unboxes and reboxes the id, so the copy holds a separate Integer with the same value;
        // null stays null.
        actionButtonsSettings.defaultTaskFormId = this.defaultTaskFormId == null ? null : new Integer(this.defaultTaskFormId);
        actionButtonsSettings.taskIsRequired = this.taskIsRequired;
        actionButtonsSettings.defaultUserGroup = this.defaultUserGroup == null ? null : this.defaultUserGroup.copy();
        actionButtonsSettings.defaultAssignToType = this.defaultAssignToType == null ? null : this.defaultAssignToType.copy();
        actionButtonsSettings.userGroupInputType = this.userGroupInputType == null ? null : new String(this.userGroupInputType);

        // The copy shares no ActionButtonsSetting with the original, so editing a setting on one
        // leaves the other unchanged.
        return actionButtonsSettings;
    }
}

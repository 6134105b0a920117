/*
 * Holds a task status parsed from JSON and passed between components as a Parcelable. Limits on
 * forms and user groups are kept as lists. A null list, when the key is absent, stays different
 * from an empty one, and the parcel format keeps that difference. Forms travel as bare int ids,
 * while user groups use their own Parcelable code.
 */
package com.sydadex.fastfield.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A task (form) status of the account, one entry of "formStatusList": its name, colour, and the
 * forms and user groups it is limited to (none means all).
 */
public class TaskStatus implements Parcelable {

    private String name;
    private String uniqueId;
    private String color;
    private List<StatusForm> forms;
    private List<UserGroup> userGroups;

    public TaskStatus(JSONObject json) {
        name = json.optString("name");
        uniqueId = json.optString("uniqueId");
        color = json.optString("color");
        // A missing forms array leaves forms null rather than empty. Entries that are not JSON
        // objects are skipped, and an entry without a numeric id gets id 0.
        JSONArray jForms = json.optJSONArray("forms");
        if (jForms != null) {
            forms = new ArrayList<>();
            for (int i = 0; i < jForms.length(); i++) {
                JSONObject jForm = jForms.optJSONObject(i);
                if (jForm != null) {
                    forms.add(new StatusForm(jForm.optInt("id")));
                }
            }
        }
        // Same rule for user groups: the list is null when the key is absent, and each object
        // entry is built by UserGroup's JSON constructor.
        JSONArray jGroups = json.optJSONArray("userGroups");
        if (jGroups != null) {
            userGroups = new ArrayList<>();
            for (int i = 0; i < jGroups.length(); i++) {
                JSONObject jGroup = jGroups.optJSONObject(i);
                if (jGroup != null) {
                    userGroups.add(new UserGroup(jGroup));
                }
            }
        }
    }

    public String getName() { return name; }

    public String getUniqueId() { return uniqueId; }

    /** "#rrggbb" */
    public String getColor() { return color; }

    public List<StatusForm> getForms() { return forms; }

    public List<UserGroup> getUserGroups() { return userGroups; }

    /**
     * A form a status is limited to.
     */
    public static class StatusForm {

        private final int id;

        public StatusForm(int id) {
            this.id = id;
        }

        public int getId() { return id; }
    }

    // MARK: - Parcelable

    protected TaskStatus(Parcel in) {
        name = in.readString();
        uniqueId = in.readString();
        color = in.readString();
        // createIntArray gives null when a null array was written, so a null forms list comes back
        // null, not empty.
        int[] formIds = in.createIntArray();
        if (formIds != null) {
            forms = new ArrayList<>();
            for (int id : formIds) {
                forms.add(new StatusForm(id));
            }
        }
        // Reads back the user group list written by writeTypedList, including a null list.
        userGroups = in.createTypedArrayList(UserGroup.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(uniqueId);
        dest.writeString(color);
        // Only the form ids go into the parcel, as an int array in list order. A null list is
        // written as a null array.
        int[] formIds = null;
        if (forms != null) {
            formIds = new int[forms.size()];
            for (int i = 0; i < forms.size(); i++) {
                formIds[i] = forms.get(i).getId();
            }
        }
        dest.writeIntArray(formIds);
        // Written after the strings and ids. The reading constructor must follow exactly this
        // order.
        dest.writeTypedList(userGroups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TaskStatus> CREATOR = new Creator<TaskStatus>() {
        @Override
        public TaskStatus createFromParcel(Parcel in) {
            return new TaskStatus(in);
        }

        @Override
        public TaskStatus[] newArray(int size) {
            return new TaskStatus[size];
        }
    };
}

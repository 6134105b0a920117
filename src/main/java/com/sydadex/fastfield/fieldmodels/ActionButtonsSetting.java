package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * This class is the base value of the action buttons prefilled values.
 */

public class ActionButtonsSetting {

    private String value;
    private boolean allowEdit;

    public ActionButtonsSetting(String value, boolean allowEdit) {
        this.value = value;
        this.allowEdit = allowEdit;
    }

    public ActionButtonsSetting(JSONObject json) {
        this.value = json.optString("value");
        // A missing allowEdit key means the value is editable. A missing value key gives an empty
        // string.
        this.allowEdit = json.optBoolean("allowEdit", true);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    /** This performs a copy of each member of this ActionButtonsSetting object. */
    public ActionButtonsSetting copy() {
        // Strings are immutable, so sharing value still leaves the copy independent.
        return new ActionButtonsSetting(
                value,
                allowEdit
        );
    }
}

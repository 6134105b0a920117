/*
 * Holds the metadata for one pending form. The JSON constructor reads each field with a default,
 * so a missing key gives 0 or an empty string. fromCurrentForm builds an instance from four
 * in-memory values and leaves every other field at its Java default.
 */
package com.sydadex.fastfield.model;

import org.json.JSONObject;

/**
 * A pending form, built either from JSON or from the current in-memory form values.
 */
public class PendingForm {

    private int formId;
    private String name;
    private boolean hasAccountId;
    private int accountId;
    private int version;
    private String pendingAt;
    private int pendingBy;
    private String jsonPath;
    private String formThumbnail;

    public PendingForm(JSONObject jsonObject) {
        // With null JSON, every field keeps its Java default: ints are 0, the flag is false and
        // the strings are null rather than empty; fromCurrentForm relies on this.
        if (jsonObject == null) return;

        formId = jsonObject.optInt("formId", 0);
        name = jsonObject.optString("name", "");
        // optInt returns 0 both when the key is absent and when it holds 0, so this flag is what
        // tells "no account" apart from an account ID of 0.
        hasAccountId = jsonObject.has("accountId");
        accountId = jsonObject.optInt("accountId", 0);
        version = jsonObject.optInt("version", 0);
        pendingAt = jsonObject.optString("pendingAt", "");
        pendingBy = jsonObject.optInt("pendingBy", 0);
        jsonPath = jsonObject.optString("jsonPath", "");
        // The thumbnail is read from the key formThumbnailFileName, not formThumbnail.
        formThumbnail = jsonObject.optString("formThumbnailFileName", "");
    }

    public static PendingForm fromCurrentForm(int formId, String name, int version, String pendingAt) {
        // Forms built this way have accountId 0, hasAccountId false and pendingBy 0, and jsonPath
        // and formThumbnail are null, not empty strings.
        PendingForm currentForm = new PendingForm(null);
        currentForm.formId = formId;
        currentForm.name = name;
        currentForm.version = version;
        currentForm.pendingAt = pendingAt;
        return currentForm;
    }

    public int getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean hasAccountId() {
        return hasAccountId;
    }

    public int getVersion() {
        return version;
    }

    public String getPendingAt() {
        return pendingAt;
    }

    public int getPendingBy() {
        return pendingBy;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }
}

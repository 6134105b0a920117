/*
 * Holds one recipient read once from JSON, with every field final; a missing userId reads as 0,
 * and a missing email or fullName as an empty string.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

/**
 * One possible recipient of the next workflow stage.
 */
public class WorkflowInfo {

    private final int userId;
    private final String email;
    private final String fullName;

    public WorkflowInfo(JSONObject json) {
        userId = json.optInt("userId");
        email = json.optString("email");
        fullName = json.optString("fullName");
    }

    public int getUserId() { return userId; }

    public String getEmail() { return email; }

    public String getFullName() { return fullName; }
}

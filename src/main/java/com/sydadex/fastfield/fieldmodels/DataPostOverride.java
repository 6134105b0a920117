/*
 * Holds a read-only set of overrides for posting data and media. Its values are copied once from a
 * JSON object in the constructor and are then only exposed through getters, so nothing can change
 * after construction.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

public class DataPostOverride {

    //region Fields

    private final String dataPostURLOverride;
    private final String mediaPostURLOverride;
    private final String dataPostSecurityMethod;
    private final String dataPostUserName;
    private final String dataPostPassword;
    private final String dataPostAPIKey;

    //endregion Fields

    //region Constructor

    public DataPostOverride(JSONObject json) {
        // Each optString call yields an empty string rather than null when its key is absent.
        dataPostURLOverride = json.optString("dataPostURLOverride");
        // The media URL is read from the key dataPostMediaURLOverride, not from a key matching the
        // field name.
        mediaPostURLOverride = json.optString("dataPostMediaURLOverride");
        dataPostSecurityMethod = json.optString("dataPostSecurityMethod");
        dataPostUserName = json.optString("dataPostUserName");
        dataPostPassword = json.optString("dataPostPassword");
        dataPostAPIKey = json.optString("dataPostAPIKey");
    }

    //endregion Constructor

    //region Getters

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }

    //endregion Getters
}

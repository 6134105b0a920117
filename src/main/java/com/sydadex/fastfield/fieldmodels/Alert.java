package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An alert of a form or a field rule, identified by its code. The whole JSON it was read from is
 * kept so the alert can be sent back as received.
 */
public class Alert {

    private String code;
    private String json;

    public Alert(JSONObject json) {
        this.code = json.optString("code");
        // A form saved whole (Gson) keeps the received JSON under "json".
        this.json = json.has("json") && !json.isNull("json") ? json.optString("json") : json.toString();
    }

    /**
     * Copy constructor; the strings are shared.
     */
    public Alert(Alert source) {
        this.code = source.code;
        this.json = source.json;
    }

    public String getCode() {
        return code;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(json);
        } catch (JSONException ex) {
            Utilities.logException(ex);
            return new JSONObject();
        }
    }
}

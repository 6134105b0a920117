/*
 * Builds one rule action from a JSON object: the "action" string plus optional "targetKeys",
 * "targetFormStatuses" and "alerts" arrays, each copied entry by entry into its own list. Alert
 * entries are handed to the Alert constructor. Everything is read once in the constructor, and the
 * getters and setters then expose or replace the stored values. Parsing problems never escape the
 * constructor; they are logged and leave a partly filled object.
 */
package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {

    private static final String TAG = "Action";

    /**
     * Public action name constant; nothing in this class compares the parsed action against it.
     */
    public static final String SET_NEXT_FORM_STATUS = "setavailablestatuses";

    private String action;
    private ArrayList<String> targetKeys;
    private List<String> targetFormStatuses;
    private ArrayList<Alert> alerts;

    public Action(JSONObject action){
        try {
            // optString gives an empty string rather than null when the key is missing.
            this.action = action.optString("action");

            JSONArray jsonTargetKeys = action.optJSONArray("targetKeys");
            // A list is created only when its array is present, so a missing key leaves the getter
            // returning null while an empty array gives an empty list.
            if (jsonTargetKeys != null) {
                targetKeys = new ArrayList<String>();
                for (int i = 0, size = jsonTargetKeys.length(); i < size; i++)
                {
                    targetKeys.add(jsonTargetKeys.optString(i));
                }
            }

            JSONArray jsonTargetFormStatuses = action.optJSONArray("targetFormStatuses");
            if (jsonTargetFormStatuses != null) {
                targetFormStatuses = new ArrayList<String>();
                for (int i = 0, size = jsonTargetFormStatuses.length(); i < size; i++)
                {
                    targetFormStatuses.add(jsonTargetFormStatuses.optString(i));
                }
            }

            JSONArray jsonAlerts = action.optJSONArray("alerts");
            if (jsonAlerts != null) {
                alerts = new ArrayList<Alert>();
                for (int i = 0, size = jsonAlerts.length(); i < size; i++) {
                    JSONObject jsonAlert = jsonAlerts.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without logging, so the alert
                    // list can be shorter than the JSON array.
                    if (jsonAlert != null)
                        alerts.add(new Alert(jsonAlert));
                }
            }

        } catch (Exception e) {
            // Any failure, including a null argument, is logged and swallowed: fields parsed
            // before it keep their values and the rest stay null.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("Error loading json for Action : JSON: %s, Exception: %s", action, e.getMessage()));
        }
    }

    /** Getters and Setters **/

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The getters return the stored lists themselves, so a caller's changes alter this Action.
     */
    public ArrayList<String> getTargetKeys() {
        return targetKeys;
    }

    public List<String> getTargetFormStatuses() {
        return targetFormStatuses;
    }

    public void setTargetKeys(ArrayList<String> targetKeys) {
        this.targetKeys = targetKeys;
    }

    public ArrayList<Alert> getAlerts() {
        return alerts;
    }

    public void setAlerts(ArrayList<Alert> alerts) {
        this.alerts = alerts;
    }

}

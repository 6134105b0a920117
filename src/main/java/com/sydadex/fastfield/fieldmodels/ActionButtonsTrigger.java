/*
 * Holds a trigger's condition string and a list of string values; one constructor parses them from
 * JSON and copy duplicates them. When the "values" array is missing, values stays null rather than
 * empty, and copy keeps that null. The no-arg constructor leaves both members null, so callers of
 * getValues and getCondition must handle null.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class defines the action buttons trigger.
 */

public class ActionButtonsTrigger {

    private final static String TAG = "ActionButtonsTrigger";

    private ArrayList<String> values;
    private String condition;

    public ActionButtonsTrigger() { }

    public ActionButtonsTrigger(JSONObject json) {
        try {
            JSONArray valuesArray = json.optJSONArray("values");
            if (valuesArray != null) {
                this.values = new ArrayList<>();
                for (int i = 0, j = valuesArray.length(); i < j; i++) {
                    this.values.add(valuesArray.optString(i));
                }
            }
            // A missing condition becomes an empty string here, whereas the no-arg constructor
            // leaves it null.
            this.condition = json.optString("condition");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("Constructor error: %s", e.getMessage()));
        }
    }

    public String getCondition() {
        return condition;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /** This performs a deep copy of each member of this ActionButtonsTrigger object. */
    public ActionButtonsTrigger copy() {
        ActionButtonsTrigger actionButtonsTrigger = new ActionButtonsTrigger();

        try {
            if (this.values != null) {
                // The copy gets its own list, so adding or removing values on one trigger leaves
                // the other's list alone; the strings themselves are shared.
                actionButtonsTrigger.values = new ArrayList<>();
                actionButtonsTrigger.values.addAll(this.values);
            }
            actionButtonsTrigger.condition = this.condition;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("copy error: %s", e.getMessage()));
        }

        return actionButtonsTrigger;
    }
}

/*
 * Parses a trigger definition from JSON: its values, target keys, alerts, condition, action and
 * else-action. copy builds a separate instance with fresh lists. Parsing and copying both catch
 * and log every exception instead of throwing, so a failure yields a partly filled object.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger{

    // region Properties

    private String condition;
    private List<String> targetKeys;
    private List<String> values;
    private String action, elseAction;
    /**
     * Filled from "actionAlerts", keeping only entries that are JSON objects.
     */
    private List<Alert> actionAlerts;
    private final static String TAG = "Trigger";

    // endregion Properties

    // region Constructors

    public Trigger(){}

    /**
     * Absent arrays leave their lists null, while absent strings become "" through optString.
     */
    public Trigger(JSONObject triggerJson) {
        try {
            JSONArray jTriggerValues = triggerJson.optJSONArray("values");
            if (jTriggerValues != null) {
                values = new ArrayList<>();
                int size = jTriggerValues.length();
                for (int i = 0; i < size; i++) {
                    values.add(jTriggerValues.optString(i));
                }
            }

            JSONArray jTriggerTargetKeys = triggerJson.optJSONArray("targetKeys");
            if (jTriggerTargetKeys != null) {
                targetKeys = new ArrayList<>();
                int size = jTriggerTargetKeys.length();
                for (int i = 0; i < size; i++) {
                    targetKeys.add(jTriggerTargetKeys.optString(i));
                }
            }

            JSONArray jActionAlerts = triggerJson.optJSONArray("actionAlerts");
            if (jActionAlerts != null) {
                actionAlerts = new ArrayList<>();
                int alertSize = jActionAlerts.length();
                for (int i = 0; i < alertSize; i++)
                {
                    // Entries that are not JSON objects are skipped rather than stored as null.
                    JSONObject alertJson = jActionAlerts.optJSONObject(i);
                    if (alertJson != null)
                        actionAlerts.add(new Alert(alertJson));
                }
            }

            condition = triggerJson.optString("condition");
            action = triggerJson.optString("action");
            elseAction = triggerJson.optString("elseAction");
        }
        catch(Exception ex){
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("Error Constructor for Trigger %s",Arrays.toString(ex.getStackTrace())));
        }
    }

    // endregion Constructors

    // region Getters and Setters

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<String> getTargetKeys() {
        return targetKeys;
    }

    public void setTargetKeys(List<String> targetKeys) {
        this.targetKeys = targetKeys;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getElseAction() {
        return elseAction;
    }

    public void setElseAction(String elseAction) {
        this.elseAction = elseAction;
    }

    public List<Alert> getActionAlerts() {
        return actionAlerts;
    }

    public void setActionAlerts(List<Alert> actionAlerts) {
        this.actionAlerts = actionAlerts;
    }

    /**
     * Copies every field. Lists are rebuilt so the copy can change them independently, and empty
     * lists stay empty rather than becoming null. A null source throws inside the try, is logged,
     * and returns a blank Trigger.
     */
    public static Trigger copy(Trigger source) {
        Trigger trigger = new Trigger();
        try {
            if (source.values != null) {
                trigger.values = new ArrayList<>();
                trigger.values.addAll(source.values);
            }

            if (source.targetKeys != null) {
                trigger.targetKeys = new ArrayList<>();
                trigger.targetKeys.addAll(source.targetKeys);
            }

            if (source.actionAlerts != null) {
                trigger.actionAlerts = new ArrayList<>();
                for (Alert alert : source.actionAlerts) {
                    // Each alert goes through Alert's constructor that takes an Alert, so the new
                    // list does not hold the source's alert references.
                    Alert clone = new Alert(alert);
                    trigger.actionAlerts.add(clone);
                }
            }

            trigger.condition = source.condition;
            trigger.action = source.action;
            trigger.elseAction = source.elseAction;

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Error copy(Trigger source) in Trigger " + Arrays.toString(ex.getStackTrace()));
        }


        return trigger;
    }

    // endregion Getters and Setters
}

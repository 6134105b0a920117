/*
 * Builds one condition block from a JSON object: matchType is read as a string, each object in the
 * "conditions" array becomes a Condition, and "conditionFunction" becomes a VariableFunction. The
 * parsing is lenient. If a key is absent, the field it would fill is left unset, and any exception
 * is logged rather than rethrown. The getters and setters hand the stored references straight
 * through.
 */
package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A condition block of a variable: when its conditions match (all or any, by matchType) the
 * variable takes the value of its condition function. Missing lists stay null.
 */
public class VariableConditionBlock {

    /**
     * optString gives an empty string, not null, when "matchType" is absent, though setMatchType
     * can still store null.
     */
    private String matchType;
    private ArrayList<Condition> conditions;
    private VariableFunction conditionFunction;

    public VariableConditionBlock(JSONObject json) {
        try {
            this.matchType = json.optString("matchType");

            // optJSONArray is null both when the key is absent and when it holds a non-array, so
            // conditions then stays null rather than empty.
            JSONArray jsonConditions = json.optJSONArray("conditions");
            if (jsonConditions != null) {
                conditions = new ArrayList<>();
                for (int i = 0, size = jsonConditions.length(); i < size; i++) {
                    // Array entries that are not objects are skipped, so [{…}, 5, {…}] yields two
                    // conditions.
                    JSONObject jsonCondition = jsonConditions.optJSONObject(i);
                    if (jsonCondition != null) {
                        conditions.add(new Condition(jsonCondition));
                    }
                }
            }

            JSONObject jsonFunction = json.optJSONObject("conditionFunction");
            if (jsonFunction != null) {
                conditionFunction = new VariableFunction(jsonFunction);
            }
        } catch (Exception e) {
            // A failure partway leaves the fields set before it in place and the rest null; the
            // caller gets a half-filled block, not an exception.
            Utilities.logException(e);
            Utilities.logError("VariableConditionBlock", "Constructor - Error loading json for VariableConditionBlock : JSON = " + json + ", Exception = " + e.getMessage());
        }
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    /**
     * Returns the stored list itself, so changes made through it change this block.
     */
    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<Condition> conditions) {
        this.conditions = conditions;
    }

    public VariableFunction getConditionFunction() {
        return conditionFunction;
    }

    public void setConditionFunction(VariableFunction conditionFunction) {
        this.conditionFunction = conditionFunction;
    }
}

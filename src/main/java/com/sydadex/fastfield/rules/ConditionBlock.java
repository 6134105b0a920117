/*
 * Parses a rule block from JSON into a matchType string, a list of Condition objects and a list of
 * Action objects. Each array element is passed to its own constructor, so the nesting of the JSON
 * becomes a nesting of objects. The block only holds this data, and evaluating it is left to other
 * code.
 */
package com.sydadex.fastfield.rules;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionBlock {

    private String matchType;
    private ArrayList<Condition> conditions;
    private ArrayList<Action> actions;

    public ConditionBlock(JSONObject conditionBlock){
        try {
            // A missing matchType becomes an empty string rather than null.
            this.matchType = conditionBlock.optString("matchType");
            JSONArray jsonConditions = conditionBlock.optJSONArray("conditions");
            // As with the actions, a missing array leaves the list null and an empty array gives
            // an empty list, so callers must check for both.
            if (jsonConditions != null) {
                conditions = new ArrayList<Condition>();
                for (int i = 0, size = jsonConditions.length(); i < size; i++) {
                    JSONObject jsonCondition = jsonConditions.optJSONObject(i);
                    // Non-object entries are skipped, so indexes in the list may not match indexes
                    // in the JSON array.
                    if (jsonCondition != null)
                        conditions.add(new Condition(jsonCondition));
                }
            }

            JSONArray jsonActions = conditionBlock.optJSONArray("actions");
            if (jsonActions != null) {
                actions = new ArrayList<Action>();
                for (int i = 0, size = jsonActions.length(); i < size; i++) {
                    JSONObject jsonAction = jsonActions.optJSONObject(i);
                    if (jsonAction != null)
                        actions.add(new Action(jsonAction));
                }
            }


        } catch (Exception e) {
            // Errors are logged and swallowed, and lists filled before the failure are kept as
            // they are.
            Utilities.logException(e);
            Utilities.logError("ConditionBlock", "Constructor - Error loading json for ConditionBlock : JSON = " + conditionBlock + ", Exception = " + e.getMessage());
        }

    }

    /** Getters and Setters **/

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }


    /**
     * The getters hand out the stored lists directly, not copies.
     */
    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(ArrayList<Condition> conditions) {
        this.conditions = conditions;
    }

    public ArrayList<Action> getActions() {
        return actions;
    }

    public void setActions(ArrayList<Action> actions) {
        this.actions = actions;
    }
}

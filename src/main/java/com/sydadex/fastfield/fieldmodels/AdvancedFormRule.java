package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.rules.Action;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class defines an advanced form rule which is comprised of pre-actions and condition blocks.
 */

public class AdvancedFormRule {

    private static final String TAG = "AdvancedFormRule";

    /**
     * Members not reached because of an exception in the constructor stay null.
     */
    private String name;
    private ArrayList<Action> preActions;
    private ArrayList<ConditionBlock> conditionBlocks;

    // Transient is used to exclude a field from GSON, so this member does not get persisted.
    private transient boolean executed = false;

    /**
     * Entries that are not JSON objects are skipped. A missing array leaves its list null rather
     * than empty. An exception thrown by Action or ConditionBlock stops the parse, and any later
     * list stays null.
     */
    public AdvancedFormRule(JSONObject json) {
        try {
            this.name = json.optString("name");

            JSONArray actions = json.optJSONArray("preActions");
            if (actions != null) {
                this.preActions = new ArrayList<>();
                for (int i = 0, j = actions.length(); i < j; i++) {
                    JSONObject action = actions.optJSONObject(i);
                    if (action != null) {
                        this.preActions.add(new Action(action));
                    }
                }
            }

            JSONArray conditionBlocks = json.optJSONArray("conditionBlocks");
            if (conditionBlocks != null) {
                this.conditionBlocks = new ArrayList<>();
                for (int i = 0, j = conditionBlocks.length(); i < j; i++) {
                    JSONObject conditionBlock = conditionBlocks.optJSONObject(i);
                    if (conditionBlock != null) {
                        this.conditionBlocks.add(new ConditionBlock(conditionBlock));
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            // The whole JSON is logged so the rule that failed to load can be identified.
            Utilities.logError(TAG, String.format("Constructor - Error loading json for AdvancedFormRule : JSON = %s, Exception = %s", json, e.getMessage()));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so changes made through it affect this rule.
     */
    public ArrayList<Action> getPreActions() {
        return preActions;
    }

    public void setPreActions(ArrayList<Action> preActions) {
        this.preActions = preActions;
    }

    public ArrayList<ConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public void setConditionBlocks(ArrayList<ConditionBlock> conditionBlocks) {
        this.conditionBlocks = conditionBlocks;
    }

    /**
     * Flag indicating if the rule has been successfully executed.
     * @return a flag indicating if the rule has been successfully executed.
     */
    public boolean isExecuted() {
        return executed;
    }

    /**
     * Sets the rule executed flag.
     * @param executed flag indicating if the rule has been successfully executed.
     */
    public void setExecuted(boolean executed) {
        this.executed = executed;
    }
}

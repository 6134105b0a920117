/*
 * Reads a form's workflow state from JSON in a single constructor. Stage, step and total are
 * read-only afterwards, while the forwarding target and the stage list can be replaced through
 * setters.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The multi-stage workflow of a form ("workflowData"): the current stage, its step out of the
 * total, the stages so far and whom the form goes to next.
 */
public class Workflow {

    private String stage;
    private int current;
    private int total;
    private int forwardTo;
    private String forwardToEmail;
    private ArrayList<Stage> stages;

    public Workflow(JSONObject workflowData) {
        try {
            stage = workflowData.optString("stage");
            current = workflowData.optInt("current");
            total = workflowData.optInt("total");
            forwardTo = workflowData.optInt("forwardTo");
            forwardToEmail = workflowData.optString("forwardToEmail");
            // The stages list stays null when the key is missing or is not an array, and becomes
            // an empty list when the array holds no objects, so callers must handle both cases.
            JSONArray jStages = workflowData.optJSONArray("stages");
            if (jStages != null) {
                stages = new ArrayList<>();
                for (int i = 0; i < jStages.length(); i++) {
                    JSONObject jStage = jStages.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped rather than failing the
                    // whole parse.
                    if (jStage != null) {
                        stages.add(new Stage(jStage));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from the Stage constructor, is logged and swallowed. The
            // object keeps the fields read before the failure, and the rest stay at their
            // defaults.
            Utilities.logException(e);
            Utilities.logError("Workflow", "Constructor - Error loading json for Workflow : " + e.getMessage());
        }
    }

    public String getStage() { return stage; }

    public int getCurrent() { return current; }

    public int getTotal() { return total; }

    public int getForwardTo() { return forwardTo; }
    public void setForwardTo(int forwardTo) { this.forwardTo = forwardTo; }

    public String getForwardToEmail() { return forwardToEmail; }
    public void setForwardToEmail(String forwardToEmail) { this.forwardToEmail = forwardToEmail; }

    public ArrayList<Stage> getStages() { return stages; }
    public void setStages(ArrayList<Stage> stages) { this.stages = stages; }
}

/*
 * Builds a parameter from a JSON object by reading its type and value, plus three score strings
 * only when the type is "field" in any letter case. Getters and setters then expose each field.
 * Any exception in the constructor is logged, not thrown, so fields not yet read stay null.
 */
package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

public class VariableParameter {

    private String type;

    private String value;

    /**
     * These three stay null unless the type is "field".
     */
    private String yesScore;
    private String noScore;
    private String naScore;

    public VariableParameter(JSONObject json) {
        try {
            this.type = json.optString("type");
            this.value = json.optString("value");

            if(type.equalsIgnoreCase("field")) {
                this.yesScore = json.optString("yesScore");
                this.noScore = json.optString("noScore");
                this.naScore = json.optString("naScore");
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("VariableParameter", "Constructor - Error loading json for VariableParameter : JSON = " + json + ", Exception = " + e.getMessage());
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getYesScore() {
        return yesScore;
    }

    public void setYesScore(String yesScore) {
        this.yesScore = yesScore;
    }

    public String getNoScore() {
        return noScore;
    }

    public void setNoScore(String noScore) {
        this.noScore = noScore;
    }

    public String getNaScore() {
        return naScore;
    }

    public void setNaScore(String naScore) {
        this.naScore = naScore;
    }
}

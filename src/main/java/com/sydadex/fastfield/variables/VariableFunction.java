package com.sydadex.fastfield.variables;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A function that gives a variable its value: its name (set, add, subtract, multiply, divide,
 * average, score, concat ...) and its parameters, each a constant or a field. A missing
 * parameters array stays null.
 */
public class VariableFunction {

    private String name;
    private List<VariableParameter> parameters;

    public VariableFunction(JSONObject json) {
        try {
            this.name = json.optString("name");

            JSONArray jsonParameters = json.optJSONArray("parameters");
            if (jsonParameters != null) {
                parameters = new ArrayList<>();
                for (int i = 0, size = jsonParameters.length(); i < size; i++) {
                    JSONObject jsonParameter = jsonParameters.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (jsonParameter != null) {
                        parameters.add(new VariableParameter(jsonParameter));
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("VariableFunction", "Constructor - Error loading json for VariableFunction : JSON = " + json + ", Exception = " + e.getMessage());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<VariableParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<VariableParameter> parameters) {
        this.parameters = parameters;
    }
}

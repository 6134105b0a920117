/*
 * Builds a variable definition from JSON: name, data type, an optional initial VariableFunction
 * and a list of VariableConditionBlock entries. An executed flag is kept alongside the parsed data
 * and changed only through setExecuted. Parse errors are logged with the input JSON and never
 * thrown.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableFunction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Variable {

    // region Variables

    public Variable(JSONObject jsonObject) {
        int i;
        try {
            name = jsonObject.optString("name");
            dataType = jsonObject.optString("dataType");

            // A missing or non-object "initialFunction" leaves initialFunction null.
            JSONObject jsonObjInitialFunction = jsonObject.optJSONObject("initialFunction");
            if (jsonObjInitialFunction != null) {
                initialFunction = new VariableFunction(jsonObjInitialFunction);
            }

            JSONArray jsonArrConditionBlocks = jsonObject.optJSONArray("conditionBlocks");
            // A missing array leaves conditionBlocks null, and non-object entries are skipped.
            if (jsonArrConditionBlocks != null) {
                conditionBlocks = new ArrayList<>();
                for (i=0; i<jsonArrConditionBlocks.length(); i++) {
                    JSONObject jsonObjConditionBlock = jsonArrConditionBlocks.optJSONObject(i);
                    if (jsonObjConditionBlock != null) {
                        conditionBlocks.add(new VariableConditionBlock(jsonObjConditionBlock));
                    }
                }
            }
        }
        catch (Exception ex) {
            // Anything parsed before the exception, such as name and dataType, is kept.
            Utilities.logException(ex);
            Utilities.logError("Variable", "Constructor - Error loading json for Variable : JSON = " + jsonObject + ", Exception = " + ex.getMessage());
        }
    }

    private String name;

    private VariableFunction initialFunction;

    private ArrayList<VariableConditionBlock> conditionBlocks;

    /**
     * Starts false for each new instance, and Java serialization skips it because it is transient.
     */
    private transient boolean executed = false;

    private String dataType;


    // endregion Variables

    // region Getters and Setters

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public ArrayList<VariableConditionBlock> getConditionBlocks() {
        return conditionBlocks;
    }

    public void setConditionBlocks(ArrayList<VariableConditionBlock> conditionBlocks) {
        this.conditionBlocks = conditionBlocks;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public VariableFunction getInitialFunction() {
        return initialFunction;
    }

    public void setInitialFunction(VariableFunction initialFunction) {
        this.initialFunction = initialFunction;
    }

    // endregion Getters and Setters
}

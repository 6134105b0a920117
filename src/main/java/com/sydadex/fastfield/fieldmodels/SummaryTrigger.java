/*
 * Extends the shared Trigger parsing with a list of field keys read from the "includeFields"
 * array. The parent constructor fills values, target keys, alerts and strings first; this one then
 * adds the include list. copy builds a new instance that carries over only values, include fields
 * and condition. Target keys, action, else-action and alerts are left unset in the copy.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryTrigger extends Trigger {

    // region Properties

    private List<String> includeFields;

    // endregion Properties

    // region Constructor

    public SummaryTrigger(){}

    public SummaryTrigger(JSONObject jsonObject) {
        super(jsonObject);

        try {
            // An absent or non-array "includeFields" leaves includeFields null rather than empty.
            // Each entry is read as text.
            JSONArray jsonArray = jsonObject.optJSONArray("includeFields");
            if (jsonArray != null) {
                includeFields = new ArrayList<>();
                int size = jsonArray.length();
                for (int i =0; i < size; i++) {
                    includeFields.add(jsonArray.optString(i));
                }
            }
        }
        catch(Exception ex){
            Utilities.logException(ex);
            Utilities.logError("Trigger", "Error Constructor for Trigger " + Arrays.toString(ex.getStackTrace()));
        }
    }

    // endregion Constructor

    // region Getters and Setters

    public List<String> getIncludeFields() {
        return includeFields;
    }

    public void setIncludeFields(List<String> includeFields) {
        this.includeFields = includeFields;
    }
    public SummaryTrigger copy() {
        SummaryTrigger t = new SummaryTrigger();

        // An empty source list is not copied, so the copy's field stays null instead of holding an
        // empty list.
        if (getValues() != null && !getValues().isEmpty()) {
            List<String> values = new ArrayList<>();
            // Fresh lists mean that changing the copy's lists does not change the source's.
            for (String node : getValues()) {
                values.add(String.valueOf(node));
            }

            t.setValues(values);
        }

        if (includeFields != null && !includeFields.isEmpty()) {
            List<String> nodes = new ArrayList<>();
            for (String node : includeFields) {
                nodes.add(String.valueOf(node));
            }

            t.setIncludeFields(nodes);
        }

        t.setCondition(String.valueOf(getCondition()));

        return t;
    }
    // endregion Getters and Setters
}

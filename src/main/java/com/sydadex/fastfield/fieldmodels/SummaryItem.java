/*
 * Models one entry of a form summary: a trigger field key, optional included fields, and where the
 * entry sits inside a sub-form. Runtime-only display values sit alongside it. toSubmissionJSON
 * writes only the persisted part, and the add methods grow the include list, creating it on first
 * use.
 */
package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryItem {
    // summary is modeled as a collection of dynamic items we use to create a list of values to display
    private String triggerFieldKey; // which field is the data?
    private List<SummaryIncludeItem> includeItems; // which other fields are included in the summary?

    // the sub-form field which contains these fields.
    private String containingSubFormFieldKey;
    /**
     * Defaults to 0; written to submission JSON only when a containing sub-form key is set.
     */
    private int subFormInstanceNumber; // which instance of the sub-form in the section
    private String appended;
    private String containingSubFormSectionAppended;

    // the following values are runtime values and are not part of the submission JSON.
    private String triggerFieldName;
    private Object triggerFieldValue;
    private View fieldValueView;
    private FieldType triggerFieldType;


    /**
     * Example: trigger "f1", includes ["f2"], blank appended, containing key "sf", instance 2
     * gives {"triggerFieldKey":"f1","includeFieldKeys":["f2"],"subFormInstanceNumber":2}. The
     * containing key, section appended value and runtime fields are never written. With org.json,
     * a null trigger key leaves that name out entirely.
     */
    public JSONObject toSubmissionJSON() throws JSONException {

        JSONObject result = new JSONObject();

        result.put("triggerFieldKey", triggerFieldKey);

        // Only the include items' field keys are written, and only when at least one item exists.
        if (includeItems != null && !includeItems.isEmpty()) {
            JSONArray includeKeys = new JSONArray();
            for (SummaryIncludeItem includeItem : includeItems) {
                includeKeys.put(includeItem.getFieldKey());
            }
            result.put("includeFieldKeys", includeKeys);
        }

        // appended could be null/empty, so only add it when set

        if(!Utilities.stringIsBlank(appended))
        {
            result.put("appended", appended);
        }

        if (!Utilities.stringIsBlank(containingSubFormFieldKey)) {
            result.put("subFormInstanceNumber", subFormInstanceNumber);
        }
        return result;
    }

    public String getTriggerFieldKey() {
        return triggerFieldKey;
    }

    public void setTriggerFieldKey(String triggerFieldKey) {
        this.triggerFieldKey = triggerFieldKey;
    }

    public List<SummaryIncludeItem> getIncludeItems() {
        return includeItems;
    }

    public void setIncludeItems(List<SummaryIncludeItem> includeItems) {
        this.includeItems = includeItems;
    }


    /**
     * Creates the list on first use, so adding works even after setIncludeItems(null).
     */
    public void addIncludeItem(SummaryIncludeItem item) {
        if (includeItems != null) {
            includeItems.add(item);
        } else {
            includeItems = new ArrayList<>();
            includeItems.add(item);
        }
    }

    /**
     * Wraps the field in a SummaryIncludeItem and stores it through the overload above.
     */
    public void addIncludeItem(Field field) {
        addIncludeItem(new SummaryIncludeItem(field));
    }

    public String getContainingSubFormFieldKey() {
        return containingSubFormFieldKey;
    }

    public void setContainingSubFormFieldKey(String containingSubFormFieldKey) {
        this.containingSubFormFieldKey = containingSubFormFieldKey;
    }

    public String getTriggerFieldName() {
        return triggerFieldName;
    }

    public void setTriggerFieldName(String triggerFieldName) {
        this.triggerFieldName = triggerFieldName;
    }

    public Object getTriggerFieldValue() {
        return triggerFieldValue;
    }

    public void setTriggerFieldValue(Object triggerFieldValue) {
        this.triggerFieldValue = triggerFieldValue;
    }

    public View getFieldValueView() {
        return fieldValueView;
    }

    public void setFieldValueView(View fieldValueView) {
        this.fieldValueView = fieldValueView;
    }

    public FieldType getTriggerFieldType() {
        return triggerFieldType;
    }

    public void setTriggerFieldType(FieldType triggerFieldType) {
        this.triggerFieldType = triggerFieldType;
    }

    /**
     * Checks only for null and zero length, so a whitespace-only key counts as contained here.
     */
    public boolean isContainedInSubForm() {
        return containingSubFormFieldKey != null && containingSubFormFieldKey.length() > 0;
    }

    public int getSubFormInstanceNumber() {
        return subFormInstanceNumber;
    }

    public void setSubFormInstanceNumber(int subFormInstanceNumber) {
        this.subFormInstanceNumber = subFormInstanceNumber;
    }

    public String getAppended() {
        return appended;
    }

    public void setAppended(String appended) {
        this.appended = appended;
    }

    public String getContainingSubFormSectionAppended() {
        return containingSubFormSectionAppended;
    }

    public void setContainingSubFormSectionAppended(String containingSubFormSectionAppended) {
        this.containingSubFormSectionAppended = containingSubFormSectionAppended;
    }
}

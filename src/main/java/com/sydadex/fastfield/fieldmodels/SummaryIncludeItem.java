/*
 * Copies a field's key, name, type and current value when constructed, then carries the view that
 * shows that value once one is set.
 */
package com.sydadex.fastfield.fieldmodels;

import android.view.View;

import com.sydadex.fastfield.enums.FieldType;

/**
 * A field shown with a summary item. The value view is runtime only.
 */
public class SummaryIncludeItem {

    private String fieldKey;
    private String fieldName;
    private FieldType fieldType;
    /**
     * The field is not read again after construction, so a later setValue on the source field is
     * not seen here.
     */
    private transient Object fieldValue;
    private transient View fieldValueView;

    public SummaryIncludeItem(Field field) {
        fieldKey = field.getFieldKey();
        fieldName = field.getFieldName();
        fieldType = field.getFieldType();
        fieldValue = field.getValue();
    }

    public String getFieldKey() { return fieldKey; }

    public String getFieldName() { return fieldName; }

    public FieldType getFieldType() { return fieldType; }

    public Object getFieldValue() { return fieldValue; }

    public View getFieldValueView() { return fieldValueView; }
    public void setFieldValueView(View fieldValueView) { this.fieldValueView = fieldValueView; }
}

/*
 * Pairs a form field key with a lookup column name, with value equality over both.
 */
package com.sydadex.fastfield.fieldmodels;

public class LookupFieldData {
    private String fieldKey;
    private String columnName;

    public LookupFieldData (String fieldKey, String columnName) {
        this.fieldKey = fieldKey;
        this.columnName = columnName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;

    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumn(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Two instances are equal only when they are the same class and both fieldKey and columnName
     * match exactly, case included; two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LookupFieldData that = (LookupFieldData) o;

        if (fieldKey != null ? !fieldKey.equals(that.fieldKey) : that.fieldKey != null)
            return false;
        return columnName != null ? columnName.equals(that.columnName) : that.columnName == null;

    }

    @Override
    public int hashCode() {
        // Combines both hashes with the multiplier 31, with a null counting as 0, so objects that
        // are equal under equals always hash alike.
        int result = fieldKey != null ? fieldKey.hashCode() : 0;
        result = 31 * result + (columnName != null ? columnName.hashCode() : 0);
        return result;
    }
}

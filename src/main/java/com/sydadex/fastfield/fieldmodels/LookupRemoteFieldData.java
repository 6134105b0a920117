package com.sydadex.fastfield.fieldmodels;

/**
 * A field that feeds a remote lookup: its key and the value last searched with.
 */
public class LookupRemoteFieldData {

    private final String fieldKey;
    private String value;

    public LookupRemoteFieldData(String fieldKey, String value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() { return fieldKey; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}

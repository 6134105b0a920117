package com.sydadex.fastfield.fields;

/**
 * The screen hosting the field views: told when a field's value changes.
 */
public interface FieldListener {

    void onValueChanged(String fieldKey, Object newValue);
}

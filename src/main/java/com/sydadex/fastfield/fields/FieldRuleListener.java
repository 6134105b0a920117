package com.sydadex.fastfield.fields;

/**
 * A field view that rules can enable, disable and clear.
 */
public interface FieldRuleListener {

    void setEnabled(Boolean enabled);

    void clearValue();
}

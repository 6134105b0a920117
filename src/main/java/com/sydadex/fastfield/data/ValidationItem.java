package com.sydadex.fastfield.data;

/**
 * One row of the validation list: a page or section heading, or a field's error text.
 */
public class ValidationItem {

    public String type;
    public String fieldKey;
    public String validationErrorText;
    public int pageIndex;

    public ValidationItem(String type, String fieldKey, String validationErrorText, int pageIndex) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.validationErrorText = validationErrorText;
        this.pageIndex = pageIndex;
    }
}

package com.sydadex.fastfield.data;

/**
 * One row of the validation error list: a "page" or "section" header, or a "field" error line,
 * with the key of the field it belongs to and the index of the page that holds it.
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

package com.sydadex.fastfield.data;

/**
 * One row of the form index: a page, a section or a field, and the page it is on.
 */
public class FormIndexItem {

    public String fieldKey;
    public String fieldName;
    public String type;
    public int pageIndex;

    public FormIndexItem(String fieldKey, String fieldName, String type, int pageIndex) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.type = type;
        this.pageIndex = pageIndex;
    }
}

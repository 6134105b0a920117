/*
 * Describes one form library, built from a JSON entry or through setters. Its form list stays null
 * until setForms is called, and get reads from that list by index.
 */
package com.sydadex.fastfield.fieldmodels;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A form library of the user: id, name, form count and, once loaded, its forms.
 */
public class LibraryGroup {

    private int libraryId;
    private String libraryName;
    private int count;
    private ArrayList<FormSimple> forms;

    public LibraryGroup() {}

    /**
     * One entry of "formLibraryList".
     */
    public LibraryGroup(JSONObject json) {
        libraryId = json.optInt("libraryId");
        libraryName = json.optString("libraryName");
        // The count is the server's "formCount" and is not kept in step with the size of the forms
        // list.
        count = json.optInt("formCount");
    }

    public int getLibraryId() { return libraryId; }
    public void setLibraryId(int libraryId) { this.libraryId = libraryId; }

    public String getLibraryName() { return libraryName; }
    public void setLibraryName(String libraryName) { this.libraryName = libraryName; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public ArrayList<FormSimple> getForms() { return forms; }
    public void setForms(ArrayList<FormSimple> forms) { this.forms = forms; }

    /**
     * Returns null instead of throwing when the forms are not loaded or the index is out of range;
     * for example, position 3 of a two-form list gives null.
     */
    public FormSimple get(int position) {
        return forms != null && position >= 0 && position < forms.size() ? forms.get(position) : null;
    }
}

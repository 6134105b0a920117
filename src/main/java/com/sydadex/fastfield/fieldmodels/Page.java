/*
 * Models one form page as an ordered list of sections read from a JSON object. While parsing, each
 * repeatable section that has a suffix is linked to the earlier section whose key is its own key
 * minus that suffix, so a parent must come before its copies in the array to be linked. The
 * set...Field helpers build VARIABLE fields and append them to the first section, so they need at
 * least one section to exist. isPageEmpty reports whether no section is visible.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page object is the top level object that corresponds to a page in the form.
 */
public class Page {

    /**
     * Field keys for the injected user and stage variables; Section.copySection compares field
     * keys against both, ignoring case, and leaves those fields out of copies.
     */
    public static final String CURRENT_USER_VAR = "CURRENT_USER_VAR";
    public static final String STAGE_VAR = "stage_var";

    /**
     * Sections in page order; index 0 receives every field added by the set...Field helpers.
     */
    private ArrayList<Section> section = new ArrayList<>();
    private String pageName;

    public Page() {
    }

    public Page(JSONObject p) {
        // A missing "section" array leaves the list empty, and entries that are not objects are
        // skipped rather than failing the page.
        JSONArray sArray = p.optJSONArray("section");
        if (sArray != null) {
            int size = sArray.length();
            for (int k = 0; k < size; k++) {
                JSONObject s = sArray.optJSONObject(k);
                if (s != null) {
                    Section section = new Section(s);
                    this.section.add(section);

                    //If section is repeatable, let's save the parent key
                    if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                        // The parent key is the section key with its suffix cut off, e.g. key
                        // "insp_2" with appended "_2" gives "insp"; the key must be at least as
                        // long as the suffix or substring throws.
                        String parentKey = section.getSectionKey().substring(0, (section.getSectionKey().length() - section.getAppended().length()));
                        section.setParentSectionKey(parentKey);

                        //If a parent already exists, add this to the child list
                        for (Section sec : this.section) {
                            if (parentKey.equals(sec.getSectionKey())) {
                                section.setParent(sec);
                                sec.addChild(section);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // optString gives an empty string, not null, when "pageName" is absent.
        pageName = p.optString("pageName");
    }

    public void addSection(Section section) {
        this.section.add(section);
    }

    public void addSection(int position, Section section) {
        this.section.add(position, section);
    }

    public ArrayList<Section> getSection() {
        return section;
    }

    public void setSection(ArrayList<Section> section) {
        this.section = section;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * get(0) throws IndexOutOfBoundsException when the page has no sections; the stage value
     * becomes the field's value.
     */
    public void setStageField(String stage) {

        Field stageField = new Field();
        stageField.setFieldKey(STAGE_VAR);
        stageField.setFieldName("stage variable");
        stageField.setFieldType(FieldType.VARIABLE);
        stageField.setFieldFilterKey("StageVariable");
        stageField.setValue(stage);

        // Add it to the first section
        this.section.get(0).addField(stageField);
    }

    public void setCurrentUserField(String userName) {
        // Add the current username as a variable in the first section.
        Field currentUser = new Field();
        currentUser.setFieldKey(CURRENT_USER_VAR);
        currentUser.setFieldName("current user variable");
        currentUser.setFieldType(FieldType.VARIABLE);
        currentUser.setFieldFilterKey("UserVariable");
        currentUser.setValue(userName);
        this.section.get(0).addField(currentUser);
    }

    /**
     * Unlike Section.setFormRuleField, this also sets the "Boolean" column and excludes the field
     * on sync; the rule starts as false.
     */
    public void setFormRuleField(String formRuleKey) {

        Field rule = new Field();
        rule.setFieldKey(formRuleKey);
        rule.setFieldName(formRuleKey);
        rule.setFieldType(FieldType.VARIABLE);
        rule.setFieldFilterKey("FormRule");
        rule.setFilterKeyColumn("Boolean");
        rule.setExcludeOnSync(true);
        rule.setValue(false);
        this.section.get(0).addField(rule);
    }

    /**
     * Maps the data type to a filter-key column, e.g. "date" gives "DatePicker"; an unknown type
     * falls back to "TEXT" and logs an error. The value starts as false whatever the type, and a
     * null dataType throws NullPointerException in the string switch.
     */
    public void setVariableField(String variable, String dataType) {
        // Add the variable to the first section.

        Field variableField = new Field();
        variableField.setFieldKey(variable);
        variableField.setFieldName(variable);
        variableField.setFieldType(FieldType.VARIABLE);
        variableField.setFieldFilterKey("Variable");
        switch(dataType) {
            case("boolean"):
                variableField.setFilterKeyColumn("Boolean");
                break;  // Boolean
            case("alphanumeric"):
                variableField.setFilterKeyColumn("TEXT");
                break;
            case("date"):                                     // DateTime
                variableField.setFilterKeyColumn("DatePicker");
                break;
            case("numeric"):
                variableField.setFilterKeyColumn("SingleLineEntryNumeric");
                break;  // Real Number or Integer
            default:
                variableField.setFilterKeyColumn("TEXT");
                Utilities.logError("Page","setVariableField() : Unknown DataType Type :" + dataType);
        }
        variableField.setValue(false);
        this.section.get(0).addField(variableField);
    }

    /**
     * True when every section is hidden, and also when there are no sections, since no visible one
     * is found.
     */
    public boolean isPageEmpty() {
        boolean isVisible = false;
        for (Section section : this.section) {
            if (!section.isHidden()) {
                isVisible = true;
                break;
            }
        }
        return (!isVisible);
    }
}

/*
 * Models one form section: its fields, display text, per-field metadata and, for repeatable
 * sections, the tree linking a template section to its numbered copies. A section is either read
 * from JSON by sharedJson, which drops filter-keyed VARIABLE fields except the current-user one,
 * or made by copySection, which clones a source section's fields, suffixes the key with "_" plus
 * the source's counter and records the source as parent. addChild keeps repeatingSections and
 * subSectionKeys in step so an index into one matches the other. The variable helpers append
 * VARIABLE fields, which getVisualFields filters out.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;
import android.view.View;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.utility.AlertColor;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Section {

    private static final String TAG = "Section";

    /**
     * Starting value of maxSections for sections built with the no-arg constructor; sharedJson
     * overwrites it with optInt, which gives 0 when "maxSections" is absent.
     */
    public static final int UNLIMITED = 100;
    public static final int TOO_MANY = 1000;
    public static final int MAX_SECTION_FIELDS = 6;
    private String sectionDescription;
    private String sectionHeader;
    private String sectionKey;
    private ArrayList<Field> field;
    /**
     * Can be set to null through setRepeatable; isRepeatable() reads null as false.
     */
    private Boolean isRepeatable = false;
    private ArrayList<String> subSectionKeys;    //list of children section keys

    /**
     * In a template this counter supplies the suffix, description and header number of the next
     * copy, and copySection stores it on the copy too. copySection does not increment it, so
     * callers must call incrementSectionCount between copies or the copies get the same key.
     */
    private int sectionCounter = 0;  // keep track of the number of repeated sections
    /**
     * These links are transient, so Java serialization skips them and they must be rebuilt after
     * loading, as Page's constructor does with setParent and addChild.
     */
    private transient String parentSectionKey;
    private transient ArrayList<Section> repeatingSections;    //array of Sections used for creating a repeat tree
    private transient Section parent;
    private int maxSections = UNLIMITED;
    /**
     * Suffix that a copy adds to its key, "_" plus the counter; empty for a template.
     */
    private String appended = "";
    private Boolean parentCopy = false;

    private boolean hidden;     // whether the section is hidden or not
    private String guid;        // each section object has a guid associated with it

    /**
     * Nullable; includeHiddenData() reads null as false.
     */
    private Boolean includeHiddenData;

    /**
     * Created lazily by addFieldMetadata, so it stays null until the first entry is added.
     */
    private Map<String, FieldMetaData> fieldsMetaData;  // JSON object containing the metadata for each field defined in "field" section above.

    /**
     * Leaves repeatable false, maxSections at UNLIMITED and appended empty, with a fresh random
     * guid.
     */
    public Section() {

        field = new ArrayList<>();

        guid = UUID.randomUUID().toString();
    }

    /**
     * Parsing errors are logged and not rethrown, so bad input yields a partly filled section.
     */
    public Section(JSONObject sec) {

        try {
            sharedJson(sec);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "Section, Error parsing JSON ");
        }
    }

    private void sharedJson(JSONObject sec) {
        try {
            // Created before any parsing, so the field list is non-null even if a later step
            // fails.
            field = new ArrayList<>();

            JSONArray fArray = sec.optJSONArray("field");
            if (fArray != null) {
                int size = fArray.length();
                for (int j = 0; j < size; j++) {
                    JSONObject f = fArray.optJSONObject(j);

                    if (f != null) {
                        try {
                            Field field = new Field(f);

                            // Only add fields here (ignore Variables that have a filter key)
                            if (!field.getFieldType().equals(FieldType.VARIABLE) ||
                                    (field.getFieldType().equals(FieldType.VARIABLE) &&
                                            (Utilities.stringIsBlank(field.getFieldFilterKey()) || field.getFieldKey().equals(Page.CURRENT_USER_VAR)))) {
                                //want to add current_user var to field list
                                this.field.add(field);
                            }
                            else {
                                Log.i(TAG, String.format("sharedJson() - Not adding Variable from Form : %s", field.getFieldKey()));
                            }
                        } catch (Exception e) {
                            // A field that fails to build is skipped and the remaining fields
                            // still load.
                            Utilities.logException(e, "Error creating field. Continuing with remaining fields.");
                            Utilities.logError(TAG, String.format("sharedJson(), Error creating field from JSON: %s\nContinuing with remaining fields.", e.getMessage()));
                        }
                    }
                }
            }


            // Missing keys give "", false or 0, so an absent "maxSections" sets 0 rather than
            // UNLIMITED.
            sectionDescription = sec.optString("sectionDescription");
            sectionHeader = sec.optString("sectionHeader");
            sectionKey = sec.optString("sectionKey");
            isRepeatable = sec.optBoolean("isRepeatable");
            includeHiddenData = sec.optBoolean("includeHiddenData");
            sectionCounter = sec.optInt("sectionCounter");
            maxSections = sec.optInt("maxSections");
            appended = sec.optString("appended");
            hidden = sec.optBoolean("hidden");

            // A stored guid is kept so the section keeps its identity across a save and reload;
            // otherwise a new random one is made.
            if (sec.has("guid")) {
                guid = sec.optString("guid");
            } else {
                guid = UUID.randomUUID().toString();
            }

            if (sec.has("fieldsMetaData")) {
                JSONObject jo = sec.optJSONObject("fieldsMetaData");
                if (jo != null) {
                    Iterator<String> iterator = jo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // A value that is not a JSON object throws ClassCastException, which the
                        // outer catch logs, stopping the remaining metadata entries while the
                        // fields parsed earlier stay.
                        addFieldMetadata(key, new FieldMetaData((JSONObject) jo.get(key)));
                    }
                }
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("Section - sharedJson(), Error parsing JSON: %s ", e.getMessage()));
        }
    }

    /**
     * Matches against fieldKey plus this section's suffix, e.g. in a copy with appended "_1" the
     * key "name" matches a field keyed "name_1"; a null field list returns false.
     */
    public boolean fieldInSection(String fieldKey) {

        if (getField() != null) {
            for (Field field : getField()) {
                if (field.getFieldKey().equals(fieldKey + getAppended())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addField(Field field) {
        this.field.add(field);
    }

    public ArrayList<Field> getField() {
        return field;
    }

    /**
     * With no VARIABLE field present it returns the backing list itself, so changes to the result
     * change the section; otherwise it returns a new filtered list.
     */
    public ArrayList<Field> getVisualFields() {
        ArrayList<Field> fields;
        boolean hasVarField = false;
        for (Field field : this.field) {
            if (field.getFieldType().equals(FieldType.VARIABLE)) {
                hasVarField = true;
                break;
            }
        }
        if (hasVarField) {
            fields = new ArrayList<>();
            for (Field field : this.field) {
                if (!field.getFieldType().equals(FieldType.VARIABLE))
                    fields.add(field);
            }
            return fields;
        } else {
            return this.field;
        }
    }

    public void setField(ArrayList<Field> field) {
        this.field = field;
    }

    public String getSectionDescription() {
        return sectionDescription;
    }

    public void setSectionDescription(String sectionDescription) {
        this.sectionDescription = sectionDescription;
    }

    public String getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    /**
     * Each non-null field gets the alert colors and its view is re-rendered. mFormFields must map
     * every field key to a view implementing FieldRefreshListener; a missing key gives null and
     * render throws NullPointerException.
     */
    public void setColor(AlertColor alertcolor, LinkedHashMap<String, View> mFormFields) {
        for (final Field f : field) {
            if (f != null) {
                f.setBgColor(alertcolor.getBgColor());
                f.setFontColor(alertcolor.getFontColor());

                FieldRefreshListener fieldView = (FieldRefreshListener) mFormFields.get(f.getFieldKey());
                fieldView.render(f);
            }
        }
    }

    public Boolean isRepeatable() {
        return isRepeatable != null && isRepeatable.booleanValue();
    }

    public void setRepeatable(Boolean repeatable) {
        isRepeatable = repeatable;
    }

    public Boolean includeHiddenData() {
        return includeHiddenData != null ? includeHiddenData.booleanValue() : false;
    }

    public void setIncludeHiddenData(Boolean includeHiddenData) {
        this.includeHiddenData = includeHiddenData;
    }

    public String getParentSectionKey() {
        return parentSectionKey;
    }

    public void setParentSectionKey(String parentSectionKey) {
        this.parentSectionKey = parentSectionKey;
    }

    public void incrementSectionCount() {
        this.sectionCounter++;
    }

    /**
     * Builds a copy of sourceSection. Example: key "insp", counter 2, header "Visit" and
     * description "Desc" give appended "_2", key "insp_2", header "Visit (3)" (the header counts
     * from one) and description "Desc(2)". Fields are renamed by
     * Field.copyAndRenameFieldForRepeatingSection with the same counter, and their values are
     * copied only when copyTheSourceValues is true. The copy gets a new guid and is not added to
     * the source's children; callers do that with addChild.
     */
    public static Section copySection(final Section sourceSection, boolean copyTheSourceValues, boolean isCopyOfParent) {

        Section section = new Section();
        section.parentCopy = isCopyOfParent;

        // For "repeatable" submissions, copy the fields.
        section.field = new ArrayList<>();

        for (Field fld : sourceSection.getField()) {
            if (fld != null) {
                // The CurrentUser and StageVariable fields are not copied
                if (!fld.getFieldKey().equalsIgnoreCase(Page.CURRENT_USER_VAR) &&
                    !fld.getFieldKey().equalsIgnoreCase(Page.STAGE_VAR)) {
                    section.field.add(Field.copyAndRenameFieldForRepeatingSection(fld, sourceSection.sectionCounter, sourceSection.field, copyTheSourceValues));
                }
            }
        }

        // A blank source description leaves the copy's description null.
        if (!Utilities.stringIsBlank(sourceSection.sectionDescription))
            section.sectionDescription = String.format("%s(%s)", sourceSection.sectionDescription, sourceSection.sectionCounter);

        section.appended = "_" + sourceSection.sectionCounter;
        section.sectionCounter = sourceSection.sectionCounter;

        section.sectionHeader = String.format("%s (%s)", sourceSection.sectionHeader, sourceSection.sectionCounter + 1);
        section.sectionKey = sourceSection.sectionKey + section.appended;
        section.parentSectionKey = sourceSection.sectionKey;
        section.isRepeatable = sourceSection.isRepeatable;
        section.parent = sourceSection;
        return section;
    }

    /**
     * Both lists are created on first use and grow together, so index i of repeatingSections
     * matches index i of subSectionKeys.
     */
    public void addChild(Section child) {
        if (repeatingSections == null)
            repeatingSections = new ArrayList<>();

        repeatingSections.add(child);

        if (subSectionKeys == null)
            subSectionKeys = new ArrayList<>();
        subSectionKeys.add(child.getSectionKey());
    }

    /**
     * A position outside 0 to the current size throws IndexOutOfBoundsException.
     */
    public void addChild(Section child, int position) {
        if (repeatingSections == null)
            repeatingSections = new ArrayList<>();

        repeatingSections.add(position, child);

        if (subSectionKeys == null)
            subSectionKeys = new ArrayList<>();
        subSectionKeys.add(position, child.getSectionKey());
    }

    @Nullable
    public ArrayList<Section> getRepeatingSections() {
        return repeatingSections;
    }

    public void setRepeatingSections(ArrayList<Section> repeatingSections) {
        this.repeatingSections = repeatingSections;
    }

    public Section getParent() {
        return parent;
    }

    public void setParent(Section parent) {

        this.parent = parent;
    }

    /**
     * Returns the index of the child whose key matches ignoring case. A section that is not
     * repeatable, has no children or has no matching child also returns 0, so 0 alone does not
     * show a match.
     */
    public int getPosition(String sectionKey) {
        /*
         * If this is a repeatable section, then we have list of keys for each of the
         * repeatable sections. The index is that position.
         */
        int position = 0;
        if (isRepeatable && this.getRepeatingSections() != null) {
            for (Section sec : this.getRepeatingSections()) {
                if (sec.getSectionKey().equalsIgnoreCase(sectionKey)) {
                    return position;
                }
                position++;
            }
        }
        return 0;
    }

    public int getSectionCounter() {
        return sectionCounter;
    }

    /**
     * Returns null for a section that is not repeatable, 0 for the template whose suffix is blank,
     * and otherwise the copy's stored counter, e.g. 2 for key "insp_2".
     */
    public Integer getRepeatingSectionIndex() {
        if (isRepeatable) {
            if (Utilities.stringIsBlank(appended))
                return 0;
            else
                return sectionCounter;
        }
        return null;
    }

    public int getMaxSections() {
        return maxSections;
    }

    public void setMaxSections(int maxSections) {
        this.maxSections = maxSections;
    }

    /**
     * Returns "" instead of null, which lets Page's key split and fieldInSection use the suffix
     * directly.
     */
    public String getAppended() {
        return appended == null ? "" : appended;
    }

    public void setAppended(String appended) {
        this.appended = appended;
    }

    public ArrayList<String> getSubSectionKeys() {
        return subSectionKeys;
    }

    public void setSubSectionKeys(ArrayList<String> subSectionKeys) {
        this.subSectionKeys = subSectionKeys;
    }

    /**
     * Same as Page.setFormRuleField but with no "Boolean" column and no sync exclusion, and it
     * adds the rule to this section.
     */
    public void setFormRuleField(String formRuleKey) {

        Field rule = new Field();
        rule.setFieldKey(formRuleKey);
        rule.setFieldName(formRuleKey);
        rule.setFieldType(FieldType.VARIABLE);
        rule.setFieldFilterKey("FormRule");
        rule.setValue(false);
        addField(rule);
    }

    /**
     * Uses the same type-to-column mapping and false starting value as Page.setVariableField, but
     * adds the field to this section rather than the page's first.
     */
    public void setVariableField(String variable, String dataType) {
        // Add the variable to this section.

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
        addField(variableField);
    }

    public Boolean isParentCopy() {
        return parentCopy;
    }

    public void setParentCopy(Boolean parentCopy) {
        this.parentCopy = parentCopy;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Map<String, FieldMetaData> getFieldsMetaData() {
        return fieldsMetaData;
    }

    public void setFieldsMetaData(Map<String, FieldMetaData> fieldsMetaData) {
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * A second entry with the same field key replaces the first.
     */
    public void addFieldMetadata(String fieldKey, FieldMetaData fieldMetaData) {
        if (this.fieldsMetaData == null) {
            this.fieldsMetaData = new HashMap<>();
        }

        this.fieldsMetaData.put(fieldKey, fieldMetaData);
    }

    /**
     * Returns null both when no metadata map exists and when the key has no entry.
     */
    public FieldMetaData getFieldMetaData(String fieldKey) {
        FieldMetaData result = null;
        if (this.fieldsMetaData != null) {
            result = this.fieldsMetaData.get(fieldKey);
        }
        return result;
    }
}

/*
 * Models one section of a form summary, holding summary items and nested sub-form sections, and
 * turns it into submission JSON. Callers fill it through the add methods, which create their lists
 * on first use. toSubmissionJSON then walks the tree recursively, writing the section key, the
 * optional containing sub-form key and repeat-append value, each item's JSON, and each nested
 * section's JSON. A section with no items and no nested sections yields null, and its parent
 * leaves it out of the array.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummarySection {

    // region Properties
    private String sectionKey;
    /**
     * Stays null unless set, and is written only when not blank.
     */
    private String containingSubFormKey;
    private String repeatAppend;

    /**
     * Starts null and has no setter, so addSubformSummarySection is the only way to create this
     * list.
     */
    private List<SummarySection> subFormSummarySections;

    /**
     * Starts as an empty list, but setSummaryItems can replace it with null, which is why
     * addSummaryItem checks again.
     */
    private List<SummaryItem> summaryItems = new ArrayList<>();

    /**
     * Key names for summary JSON. Of these, toSubmissionJSON writes only SECTION_KEY,
     * CONTAINING_SUB_FORM_KEY, REPEAT_APPEND, SUMMARY_ITEMS and SUB_FORM_SUMMARY_SECTIONS.
     */
    public final static String SUMMARY_SECTIONS = "reserved_summarySections";
    public final static String SUMMARY_ITEMS = "summaryItems";
    public final static String SUB_FORM_SUMMARY_SECTIONS = "subFormSummarySections";
    public final static String TRIGGER_FIELD_KEY = "triggerFieldKey";
    public final static String APPENDED = "appended";
    public final static String REPEAT_APPEND = "repeatAppend";
    public final static String SUMMARY_TRIGGER = "summaryTrigger";
    public final static String SECTION_KEY = "sectionKey";
    public final static String SUB_FORM_INSTANCE_NUMBER = "subFormInstanceNumber";
    public final static String CONTAINING_SUB_FORM_KEY = "containingSubFormKey";
    public final static String INCLUDE_FIELD_KEYS = "includeFieldKeys";
    public final static String INCLUDE_FIELDS = "includeFields";

    // endregion Properties

    public JSONObject toSubmissionJSON() throws JSONException {
        Boolean hasSummaryItems = summaryItems != null && !summaryItems.isEmpty();
        Boolean hasSubFormSummarySections = subFormSummarySections != null && !subFormSummarySections.isEmpty();

        // With both lists null or empty there is nothing to submit, so callers, including the
        // recursive call below, must handle a null result.
        if (!hasSummaryItems && !hasSubFormSummarySections) {
            return null;
        }

        // org.json drops a key whose value is null, so a null sectionKey leaves the key out.
        JSONObject summarySectionJson = new JSONObject()
                .put(SECTION_KEY, sectionKey);

        if (!Utilities.stringIsBlank(containingSubFormKey))
            summarySectionJson.put(CONTAINING_SUB_FORM_KEY, containingSubFormKey);

        if (!Utilities.stringIsBlank(repeatAppend))
            summarySectionJson.put(REPEAT_APPEND, repeatAppend);

        if (hasSummaryItems) {
            JSONArray summaryItemsArray = new JSONArray();
            for (SummaryItem item : summaryItems)
                summaryItemsArray.put(item.toSubmissionJSON());

            summarySectionJson.put(SUMMARY_ITEMS, summaryItemsArray);
        }

        if (hasSubFormSummarySections) {
            JSONArray subFormSummarySectionsArray = new JSONArray();
            // Recurses into each child. For example, two children where only one has items give an
            // array with one entry. If every child is empty, an empty array is still written,
            // because the check above looked only at list size.
            for (SummarySection section : subFormSummarySections) {
                JSONObject sectionJSON = section.toSubmissionJSON();
                if (sectionJSON != null)
                    subFormSummarySectionsArray.put(sectionJSON);
            }

            summarySectionJson.put(SUB_FORM_SUMMARY_SECTIONS, subFormSummarySectionsArray);
        }

        return summarySectionJson;
    }

    // region Methods

    public void addSummaryItem(SummaryItem summaryItem) {
        // Lazily creates the list in case it was set to null.
        if (summaryItems == null)
            summaryItems = new ArrayList<>();

        summaryItems.add(summaryItem);
    }

    public void addSubformSummarySection(SummarySection summarySection) {
        if (subFormSummarySections == null)
            subFormSummarySections = new ArrayList<>();

        subFormSummarySections.add(summarySection);
    }

    // endregion Methods

    // region Getters and Setters

    public String getSectionKey() {
        return sectionKey;
    }

    public void setSectionKey(String sectionKey) {
        this.sectionKey = sectionKey;
    }

    public String getContainingSubFormKey() {
        return containingSubFormKey;
    }

    public void setContainingSubFormKey(String containingSubFormKey) {
        this.containingSubFormKey = containingSubFormKey;
    }

    public String getRepeatAppend() {
        return repeatAppend;
    }

    public void setRepeatAppend(String repeatAppend) {
        this.repeatAppend = repeatAppend;
    }

    public List<SummarySection> getSubFormSummarySections() {
        return subFormSummarySections;
    }

    public List<SummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public void setSummaryItems(List<SummaryItem> summaryItems) {
        this.summaryItems = summaryItems;
    }

    // endregion Getters and Setters

}

/*
 * Helpers that read and summarize field values on forms and sections. getSingleLineValue reads
 * numbers, and sectionSumFields uses it to total each numeric, computed or variable field across
 * its section and any repeating copies into a JSON array. Two tag-filling methods scan text for
 * bracketed keys and splice in values from the form or from a subform instance; they differ in how
 * unresolved tags are treated. The rest filter list-picker fields, narrow task statuses by a
 * form's overrides, fill the sequence token in a display mask, and strip escape text from
 * calculation strings.
 */
package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.model.TaskStatus;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

//==============================================================================================================================
/**
 * Contains methods to look up individual form values, get descriptions of values, and other utility-type methods for Fields and forms.
 */
public class FormUtils {
    private static final String TAG = "FormUtils";

    //--------------------------------------------------------------------------------------------------
    public static double getSingleLineValue(Field field) {
        // Starts at 0 and stays 0 when the value is blank, when parsing a string throws, or when
        // the value is not a String, Integer or Double. For example, "12.5" gives 12.5 and Integer
        // 7 gives 7.0.
        double doubleValue = 0;

        if (!Utilities.stringIsBlank(field.getValue())) {
            if (field.getValue() instanceof String) {
                try {
                    doubleValue = Utilities.parseDouble((String) field.getValue());
                } catch (Exception e) {
                    doubleValue = 0;
                }
            } else if (field.getValue() instanceof Integer) {
                doubleValue = (Integer) field.getValue();
            } else if (field.getValue() instanceof Double) {
                doubleValue = (Double) field.getValue();
            }
        }

        return doubleValue;
    }

    //--------------------------------------------------------------------------------------------------
    public static JSONArray sectionSumFields(Section section) {
        JSONArray sectionSumFieldsArray = new JSONArray();

        try {
            double sectionSumValueTotal;

            // Produces one single-key object per numeric, computed-label or variable field, in
            // section order; fields of other types add nothing to the array.
            for (Field tempField : section.getField()) {
                // Reset for each field so that each key's total covers only that field and its
                // repeating copies.
                sectionSumValueTotal = 0;

                if (
                    tempField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)
                    ||
                    tempField.getFieldType().equals(FieldType.COMPUTED_LABEL)
                    ||
                    tempField.getFieldType().equals(FieldType.VARIABLE)) {

                    // Hidden numeric entry fields are skipped, but computed labels and variables
                    // count even when they or their section are hidden.
                    if (
                            (tempField.isSectionHidden() || tempField.isHidden())
                            &&
                            (!tempField.getFieldType().equals(FieldType.COMPUTED_LABEL) && !tempField.getFieldType().equals(FieldType.VARIABLE))) {
                        // No value!
                    } else {
                        sectionSumValueTotal += getSingleLineValue(tempField);
                    }

                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section tempRepeatingSection : section.getRepeatingSections()) {
                            for (Field tempRepeatingSectionField : tempRepeatingSection.getField()) {
                                // A repeating copy is matched by the base key plus the copy's
                                // appended suffix, ignoring case. If the suffix is "_1", base
                                // "qty" holding 2 and copy "qty_1" holding 3 sum to 5.0.
                                if (tempRepeatingSectionField.getFieldKey().equalsIgnoreCase(tempField.getFieldKey() + tempRepeatingSection.getAppended())) {
                                    // The type test uses the base field, so hiding a copy removes
                                    // its value only for numeric entry fields.
                                    if (
                                        (tempRepeatingSectionField.isSectionHidden() || tempRepeatingSectionField.isHidden())
                                        &&
                                        (!tempField.getFieldType().equals(FieldType.COMPUTED_LABEL) && !tempField.getFieldType().equals(FieldType.VARIABLE))) {
                                        // No value!
                                    } else {
                                        sectionSumValueTotal += getSingleLineValue(tempRepeatingSectionField);
                                    }
                                }
                            }
                        }
                    }

                    JSONObject jo = new JSONObject();
                    // The total is stored as a string, so 5 becomes "5.0".
                    jo.put(tempField.getFieldKey(), Double.toString(sectionSumValueTotal));
                    sectionSumFieldsArray.put(jo);
                }
            }

        } catch (Exception e) {
            // On any failure, objects already added stay in the array, so callers get a partial
            // result rather than an exception.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("sectionSumFields(): sectionKey: %s; error: %s", (section != null ? section.getSectionKey() : "null"), e.getMessage()));
        }

        return sectionSumFieldsArray;
    }

    //--------------------------------------------------------------------------------------------------
    public static Map<String, Field> getListTypeFields(Map<String, Field> currentFieldMap) {
        // LinkedHashMap keeps the input map's iteration order. A null map, null entry or field
        // without a type contributes nothing, so the result is empty rather than null.
        Map<String, Field> listTypeFieldMap = new LinkedHashMap<>();

        if (currentFieldMap != null) {
            for (Map.Entry<String, Field> tempEntry : currentFieldMap.entrySet()) {
                if (tempEntry != null && tempEntry.getValue() != null && tempEntry.getValue().getFieldType() != null) {
                    if (tempEntry.getValue().getFieldType().equals(FieldType.LIST_PICKER) || tempEntry.getValue().getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || tempEntry.getValue().getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                        listTypeFieldMap.put(tempEntry.getKey(), tempEntry.getValue());
                    }
                }
            }
        }

        return listTypeFieldMap;
    }

    //--------------------------------------------------------------------------------------------------
    public static String populateFormFieldTagsString(Form currentForm, String taggedString) {
        // The non-greedy pattern makes each bracketed key its own tag, so "[a] and [b]" yields
        // keys a and b. A null form or blank input returns the string unchanged.
        if (currentForm != null && !Utilities.stringIsBlank(taggedString)) {
            // Parse out the variable names for lookups
            Matcher tagMatcher = Pattern.compile("\\[(.+?)\\]").matcher(taggedString);
            int offset = 0;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                // Copies the text between the previous tag's end (offset) and this tag's start,
                // then the value. A tag whose field is missing, null or displays blank is dropped,
                // so "Hi [name]!" becomes "Hi !".
                while (tagMatcher.find()) {
                    String variableKey = tagMatcher.group(1);
                    Field variableField = currentForm.getField(variableKey);
                    String valueString = null;

                    if (variableField != null && variableField.getValue() != null) {
                        valueString = FieldUtils.getDisplayStringFromFieldValue(variableField);
                    }

                    stringBuilder.append(taggedString.substring(offset, tagMatcher.start()));
                    if (!Utilities.stringIsBlank(valueString)) {
                        stringBuilder.append(valueString);
                    }
                    offset = tagMatcher.end();
                }

                // Appends the tail after the last tag. taggedString is reassigned only here, so if
                // parsing throws, the original text is returned.
                stringBuilder.append(taggedString.substring(offset));
                taggedString = stringBuilder.toString();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("populateFormFieldTagsString - Error parsing: %s", e.getMessage()));
            }
        }

        return taggedString;
    }

    //--------------------------------------------------------------------------------------------------
    public static String populateSubFormFieldTagsString(Form currentForm, int subformInstance, String triggerSubformFieldKey, String taggedString) {
        // Uses the same splicing as populateFormFieldTagsString, but takes values from the given
        // subform instance of the trigger field and uses toString rather than display formatting.
        if (currentForm != null && !Utilities.stringIsBlank(triggerSubformFieldKey) && !Utilities.stringIsBlank(taggedString)) {
            // Parse out the variable names for lookups
            Matcher tagMatcher = Pattern.compile("\\[(.+?)\\]").matcher(taggedString);
            int offset = 0;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                while (tagMatcher.find()) {
                    String subformVariableKey = tagMatcher.group(1);
                    Field subformField = currentForm.getSubFormField(subformInstance, triggerSubformFieldKey, subformVariableKey);
                    String valueString = null;

                    if (subformField != null && subformField.getValue() != null) {
                        valueString = subformField.getValue().toString();
                    }

                    stringBuilder.append(taggedString.substring(offset, tagMatcher.start()));
                    // Unlike the form version, an unresolved tag is written back verbatim, so
                    // "[qty]" stays in the text when the subform field has no value.
                    if (Utilities.stringIsBlank(valueString)) {
                        stringBuilder.append(tagMatcher.group(0));
                    } else {
                        stringBuilder.append(valueString);
                    }
                    offset = tagMatcher.end();
                }

                stringBuilder.append(taggedString.substring(offset));
                taggedString = stringBuilder.toString();
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("populateSubFormFieldTagsString - Error parsing: %s", e.getMessage()));
            }
        }

        return taggedString;
    }

    //--------------------------------------------------------------------------------------------------
    public static List<TaskStatus> getApplicableFormStatuses(Form currentForm) {
        List<TaskStatus> taskStatuses = Collections.emptyList();
        List<TaskStatus> statusList = TasksUtils.getTaskStatusListByUserForm();

        // Without overrides, every status in the user's list is returned; if that list is null,
        // null is returned.
        if (currentForm == null || statusList == null || statusList.isEmpty() || currentForm.getFormStatusOverrides() == null || currentForm.getFormStatusOverrides().isEmpty()) {
            taskStatuses = statusList;
        } else {
            // Keeps the statuses whose name appears in the overrides, in the order of the user's
            // list; override names not in that list are ignored.
            taskStatuses = statusList.stream()
                    .filter(status -> currentForm.getFormStatusOverrides().contains(status.getName()))
                    .collect(Collectors.toList());
        }

        return taskStatuses;
    }

    //--------------------------------------------------------------------------------------------------
    public static String populateDisplayMaskSequence(String displayMask, String sequence) {
        final String sequenceKey = "[sequenceNumber]";

        // Replaces every occurrence of the token, so "WO-[sequenceNumber]" with "42" becomes
        // "WO-42", and a blank sequence removes the token, giving "WO-".
        if (!Utilities.stringIsBlank(displayMask) && displayMask.contains(sequenceKey)) {
            if (!Utilities.stringIsBlank(sequence)) {
                displayMask = displayMask.replace(sequenceKey, sequence);
            } else {
                displayMask = displayMask.replace(sequenceKey, "");
            }
        }

        return displayMask;
    }

    //--------------------------------------------------------------------------------------------------
    public static String cleanCalcValue(String calcValue) {
        if (calcValue != null) {
            // These regexes match a backslash followed by t or r as literal text, not tab or
            // carriage-return characters. With the quote step below, the text a\tb\"c becomes
            // ab"c.
            calcValue = calcValue.replaceAll("\\\\t", ""); // Clean out \\t
            calcValue = calcValue.replaceAll("\\\\r", ""); // Clean out \\r
            calcValue = calcValue.replace("\\\"", "\"");
        }

        return calcValue;
    }
}

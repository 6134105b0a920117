package com.sydadex.fastfield;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.model.StringPair;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LookupMappingCommon;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {
    private FormActivityFieldViewMap mFormFieldViews;
    private Field mFieldAsSubForm;
    private final List<String> mMappingFieldKeysPopulated;
    private int mSubFormId;
    private int mItemIndex;
    private boolean mEnableTriggers;
    private boolean mHaveShownInvalidLookupMappingsAlert;
    private boolean lookupsExecuted = false;

    /**
     * Writes one looked-up value into a field and then follows its effects. It records the key,
     * refreshes the view and filter rules, and chains into other lookup mappings that read this
     * field. Skipping a key that is already populated with the same value is what stops two
     * mappings feeding each other from looping forever.
     */
    private void processLookupResult(LookupField lookup, Field field, String key, String value, boolean skipIfValue) {
        // Only apply when allowed to overwrite, and skip values this lookup mapping already populated unchanged
        if ((!skipIfValue || Utilities.stringIsBlank(field.getFilteredValue())) && (!mMappingFieldKeysPopulated.contains(field.getFieldKey()) || field.getValue() == null || !(field.getValue().toString().equals(value)))) {
            if (field.getFieldType().equals(FieldType.LIST_PICKER) ||
                    field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                    field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                // List-type fields store the data-source form of the value, not the raw lookup
                // string.
                field.setValue(Field.convertListValueToDataSource(field, value));
                mMappingFieldKeysPopulated.add(field.getFieldKey());
                setTimeStampGeoLocation(field);
            } else {
                field.setValue(value);
                mMappingFieldKeysPopulated.add(field.getFieldKey());
                setTimeStampGeoLocation(field);
            }
            // The model is updated even when the field has no view. Rendering and filter rules run
            // only for fields that are currently shown.
            if (mFormFieldViews.get(key) != null) {
                ((FieldRefreshListener) mFormFieldViews.get(key)).render(field);
                performNonLookupRules(key, field);
            }
            // Only whether a match exists is used. The current lookup is excluded by reference, so
            // a field that feeds only its own lookup does not chain.
            LookupField lookupField = resultInAnotherLookup(lookup, field.getFieldKey());
            if (lookupField != null) {
                // This re-enters performLookups, which resets lookupsExecuted. It can also run
                // calculations and rules before the calling lookup has processed its remaining
                // display fields. It runs every lookup that uses this key, not only the one found
                // above.
                performLookups(field.getFieldKey());
            }
        }
    }

    private LookupField resultInAnotherLookup(LookupField currentLookup, String fieldKey) {
        LookupField result = null;
        List<LookupField> lookups = mFieldAsSubForm.getSubForm().getLookupMappings();
        if (fieldKey != null && lookups != null && !lookups.isEmpty()) {
            for (LookupField lookup : lookups) {
                if (lookup != currentLookup && LookupField.isFieldInLookup(lookup, fieldKey)) {
                    return lookup;
                }
            }
        }
        return result;
    }

    public void executeNormalLookup(LookupField lookup, boolean skipIfValue) {
        if (lookup != null) {
            List<LookupFieldData> searchMappings = lookup.getSearchMappings();
            List<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && !searchMappings.isEmpty() && displayMappings != null && !displayMappings.isEmpty()) {
                List<String> displayFields = getFields(displayMappings);
                List<String> searchFields = getFields(searchMappings);
                List<String> displayColumns = getColumns(displayMappings);
                List<String> searchColumns = getColumns(searchMappings);
                List<String> searchData = getSearchData(searchFields);
                HashMap<String, String> results;
                if (searchData != null && !searchData.isEmpty()) {
                    DBAdapter db = new DBAdapter();
                    results = db.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (results != null && !results.isEmpty()) {
                        for (String fieldKey : displayFields) {
                            Field field = getSubFormField(fieldKey);
                            if (field != null) {
                                lookupsExecuted = true;
                                processLookupResult(lookup, field, fieldKey, results.get(fieldKey), skipIfValue);
                            }
                        }
                    } else {
                        // With an empty but non-null result map, every display field gets null,
                        // which clears it. lookupsExecuted stays false here, so clearing alone
                        // does not start the recalculation in performLookups.
                        for (String fieldKey : displayFields) {
                            Field field = getSubFormField(fieldKey);
                            if (field != null && results != null) {
                                processLookupResult(lookup, field, fieldKey, results.get(fieldKey), skipIfValue);
                            }
                        }
                    }
                } else {
                    // No search values means nothing is queried, and every display field is set to
                    // an empty string. List pickers go through the data-source conversion with an
                    // empty value.
                    for (String fieldKey : displayFields) {
                        Field field = getSubFormField(fieldKey);
                        if (field != null) {
                            processLookupResult(lookup, field, fieldKey, "", skipIfValue);
                        }
                    }
                }
                // A user-driven lookup (skipIfValue false) clears every list-type field filtered
                // by one of the display fields. Its previous choice may no longer match the new
                // filter. Load-time lookups keep existing choices.
                if (!skipIfValue) {
                    Map<String, Field> fieldMap = getListTypeFields();
                    for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) &&
                                displayFields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null);
                            FieldRefreshListener v = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                            if (v != null) {
                                v.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds search keys so that fields in the repeating section point at this copy, while outside
     * fields keep their plain key.
     */
    public List<String> getRepeatingSectionFields(List<LookupFieldData> lookupFieldData, Section section) {
        List<String> fields = new ArrayList<>();
        for (LookupFieldData fieldData : lookupFieldData) {
            if (section.fieldInSection(fieldData.getFieldKey())) {
                fields.add(fieldData.getFieldKey() + section.getAppended());
            } else {
                fields.add(fieldData.getFieldKey());
            }
        }
        return fields;
    }

    public void executeLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        if (lookup.isRemote()) {
            // When offline, the remote lookup is not queued. Only a non-cancelable notice is
            // shown, and stored lookup values stay as they were.
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookup, section, skipIfValue);
            } else {
                AlertDialog remoteOfflineDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_retrieve_remote_lookup)
                        .setIcon(R.drawable.wifi_off_red)
                        .setCancelable(false)
                        .setMessage(R.string.remote_lookup_unavailable_offline_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        })
                        .create();
                // Showing a dialog on a finishing activity can fail with a window token error.
                if (! isFinishing()) { remoteOfflineDialog.show(); }
            }
        } else {
            executeNormalLookupRepeatingSection(lookup, section, skipIfValue);
        }
    }

    public void executeRemoteLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        boolean hasValueChanged = false;
        if (lookup.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData remoteFieldData : lookup.getRemoteFieldMappings()) {
                String fieldKey = getRepeatingSectionField(remoteFieldData.getFieldKey(), section);
                if (!Utilities.stringIsBlank(fieldKey)) {
                    Field field = getSubFormField(fieldKey);
                    if (field != null) {
                        // lookupValue holds the value last sent for this field. The remote task
                        // starts only when at least one mapped field differs from it, ignoring
                        // case.
                        if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                            field.setLookupValue(field.getFilteredValue());
                            remoteFieldData.setValue(field.getFilteredValue());
                            hasValueChanged = true;
                        }
                    }
                }
            }
        }
        if (hasValueChanged) {
            try {
                new FormActivity.RemoteLookupTask(lookup, this, mSubFormId, skipIfValue, section.getAppended()).execute();
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote(
                        "SubFormActivity",
                        String.format("executeRemoteLookup() : %s", ex.getMessage())
                );
            }
        }
    }

    /**
     * Returns the key with the section suffix only for fields inside the section, and the plain
     * key otherwise.
     */
    public String getRepeatingSectionField(String fieldKey, Section section) {
        String result = fieldKey;
        if (section.fieldInSection(fieldKey)) {
            result = String.format("%s%s", fieldKey, section.getAppended());
        }
        return result;
    }

    public void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        if (lookup != null) {
            List<LookupFieldData> searchMappings = lookup.getSearchMappings();
            List<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && !searchMappings.isEmpty() && displayMappings != null && !displayMappings.isEmpty()) {
                List<String> displayFields = getFields(displayMappings);
                List<String> searchFields = getRepeatingSectionFields(searchMappings, section);
                List<String> displayColumns = getColumns(displayMappings);
                List<String> searchColumns = getColumns(searchMappings);
                List<String> searchData = getSearchData(searchFields);
                HashMap<String, String> results;
                if (searchData != null && !searchData.isEmpty()) {
                    // Unlike the non-repeating path, this path flags the lookup as executed before
                    // the query. Recalculation therefore follows even when the query finds
                    // nothing.
                    lookupsExecuted = true;
                    DBAdapter db = new DBAdapter();
                    results = db.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (results != null && !results.isEmpty()) {
                        for (String f : displayFields) {
                            // Display fields inside the section carry the section suffix, and
                            // fields outside keep their plain key. For example, key "qty" with a
                            // suffix "_x" becomes "qty_x".
                            String fieldKey = f + section.getAppended();
                            if (!section.fieldInSection(f)) {
                                fieldKey = f;
                            }
                            Field field = getSubFormField(fieldKey);
                            if (field != null) {
                                // Results are keyed by the unsuffixed display key, so the lookup
                                // uses f while the field is found by its suffixed key.
                                processLookupResult(lookup, field, fieldKey, results.get(f), skipIfValue);
                            }
                        }
                    } else {
                        resetLookupFieldsRepeatingSection(displayFields, section);
                    }
                } else {
                    resetLookupFieldsRepeatingSection(displayFields, section);
                }
                if (!skipIfValue) {
                    List<String> fields = new ArrayList<>();
                    for (String f : displayFields) {
                        // Every display key is suffixed here. Only list pickers whose filter key
                        // is the suffixed name are cleared.
                        fields.add(String.format("%s%s", f, section.getAppended()));
                    }
                    Map<String, Field> fieldMap = getListTypeFields();
                    for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) &&
                                fields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null);
                            FieldRefreshListener v = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                            if (v != null) {
                                v.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    private void resetLookupFieldsRepeatingSection(List<String> displayFields, Section section) {
        for (String f : displayFields) {
            // This always appends the suffix, so a display field that lies outside the section is
            // not found and is left unchanged.
            String fieldKey = f + section.getAppended();
            Field field = getSubFormField(fieldKey);
            if (field != null) {
                if (field.getFieldType().equals(FieldType.LIST_PICKER) ||
                        field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                        field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }
                if (mFormFieldViews.get(fieldKey) != null) {
                    ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);
                    performNonLookupRules(fieldKey, field);
                }
            }
        }
    }

    /**
     * Re-renders the fields filtered by this field, using its filtered value. Nothing is refreshed
     * while the source value is null, so clearing a list picker to null does not update its
     * dependents here.
     */
    public void performNonLookupRules(String key, Field field) {
        if (field != null) {
            List<Field> fields = getReferencedFilterFields(field.getFieldKey());
            for (Field f : fields) {
                View view = mFormFieldViews.get(f.getFieldKey());
                if (field.getValue() != null && view != null) {
                    ((FieldRefreshFilterListener) view).render(f, field.getFilteredValue());
                }
            }
        }
    }

    /**
     * With a key, this runs only the lookups that use that key, and they overwrite values. With a
     * null key, it runs every valid lookup in fill-blanks-only mode. Afterwards it runs
     * calculations, rules, triggers and advanced rules in that order, but only if some lookup set
     * lookupsExecuted.
     */
    public void performLookups(String key) {
        // The flag is reset first so that only lookups from this call decide whether the
        // recalculation below runs.
        lookupsExecuted = false;
        SubForm form = mFieldAsSubForm.getSubForm();
        List<LookupField> lookups = form.getLookupMappings();
        if (key != null && lookups != null && !lookups.isEmpty()) {
            boolean valid = false;
            for (LookupField lookup : lookups) {
                if (LookupField.isFieldInLookup(lookup, key)) {
                    valid = !isInvalidLookup(lookup, lookups, form.getFormId());
                    if (valid) {
                        Section section = getFieldSection(key);
                        // The section of the changed key decides whether the suffixed
                        // repeating-section path is used.
                        if (section != null && section.isRepeatable()) {
                            executeLookupRepeatingSection(lookup, section, false);
                        } else {
                            executeLookup(lookup, false);
                        }
                    }
                }
            }
        } else if (lookups != null && key == null) {
            boolean valid = false;
            for (LookupField lookup : lookups) {
                valid = !isInvalidLookup(lookup, lookups, form.getFormId());
                if (valid) {
                    Section section = null;
                    // Remote lookups find their repeating section through the remote mappings, and
                    // local ones through the search mappings.
                    if (lookup.isRemote()) {
                        section = anyRemoteRepeatingSection(lookup.getRemoteFieldMappings());
                    } else {
                        section = anyRepeatingSection(lookup.getSearchMappings());
                    }
                    if (section != null && section.isRepeatable()) {
                        // The section itself runs first, then each of its repeating copies, each
                        // with its own suffix.
                        executeLookupRepeatingSection(lookup, section, true);
                        if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                            for (Section s : section.getRepeatingSections()) {
                                executeLookupRepeatingSection(lookup, s, true);
                            }
                        }
                    } else {
                        executeLookup(lookup, true);
                    }
                }
            }
        }
        if (lookupsExecuted) {
            performCalculations(null);
            performAllRules();
            performAllTriggers(mEnableTriggers);
            performAdvancedFormRules(null);
        }
    }

    /**
     * Any conflicting mapping pair makes the lookup invalid on every call. The warning is shown at
     * most once per activity instance, but the lookup is skipped each time.
     */
    private boolean isInvalidLookup(LookupField currentLookup, List<LookupField> lookups, int subFormId) {
        boolean result = false;
        Set<StringPair> conflicts = LookupMappingCommon.ConflictingMappingsExist(currentLookup, lookups);
        if (!conflicts.isEmpty()) {
            StringBuilder mappings = new StringBuilder();
            StringBuilder mappingsAsString = new StringBuilder();
            mappingsAsString.append(getString(R.string.lookup_mapping_conflicts));
            for (StringPair pair : conflicts) {
                mappingsAsString.append("\n'");
                mappingsAsString.append(pair.firstItem);
                mappingsAsString.append("' & '");
                mappingsAsString.append(pair.secondItem);
                mappingsAsString.append("'");
                mappings.append(pair.firstItem);
                mappings.append("-");
                mappings.append(pair.secondItem);
                mappings.append(" ");
            }
            AlertDialog invalidMappingsDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.warning)
                    .setTitle(getString(R.string.lookup_mapping_conflicts_title))
                    .setMessage(mappingsAsString)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    })
                    .create();
            // The flag limits the alert and its log line to one per activity. Finishing and
            // destroyed activities are skipped because a dialog cannot be attached to them.
            if (! mHaveShownInvalidLookupMappingsAlert && ! isFinishing() && ! isDestroyed()) {
                String msg = String.format(
                        "isInvalidLookup: Lookup Mapping Conflicts Detected, SubFormId: %s; Conflicting mapping pairs: %s",
                        subFormId, mappings
                );
                Utilities.logInfo("SubFormActivity", msg);
                invalidMappingsDialog.show();
                mHaveShownInvalidLookupMappingsAlert = true;
            }
            result = true;
        }
        return result;
    }

    public List<String> getFields(List<LookupFieldData> fieldData) {
        List<String> fields = new ArrayList<>();
        for (LookupFieldData field : fieldData) {
            fields.add(field.getFieldKey());
        }
        return fields;
    }

    public List<String> getColumns(List<LookupFieldData> fieldData) {
        List<String> columns = new ArrayList<>();
        for (LookupFieldData column : fieldData) {
            columns.add(column.getColumnName());
        }
        return columns;
    }

    /**
     * Inverted map from each referenced field key to the rule-script fields that read it. For
     * example, rule field R reading A and B gives {A: [R], B: [R]}. As a side effect, it marks
     * both the rule fields and the referenced subform fields as used in rule scripts.
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToFieldScriptRules() {
        LinkedHashMap<String, List<String>> fieldsDict = new LinkedHashMap<>();
        List<Field> ruleFields = getFieldRuleScriptFieldsAll();
        for (Field field: ruleFields){
            field.setUsedInFieldRuleScript(true);
            List<String> keys = Form.getFieldsConnectedToFieldRuleScript(field);
            for (String key: keys){
                Field subFormField = getSubFormField(key);
                if (subFormField != null) {
                    subFormField.setUsedInFieldRuleScript(true);
                }
                if (!fieldsDict.containsKey(key)){
                    List<String> ruleFieldKeys = new ArrayList<>();
                    ruleFieldKeys.add(field.getFieldKey());
                    fieldsDict.put(key, ruleFieldKeys);
                } else {
                    fieldsDict.get(key).add(field.getFieldKey());
                }
            }
        }
        for (String key: fieldsDict.keySet()){
            Utilities.removeDuplicates(fieldsDict.get(key));
        }
        return fieldsDict;
    }

    /**
     * Forward map from each rule-script field key to the keys its script reads. The list returned
     * by Form is stored directly, and a repeated rule field key keeps the last list.
     */
    public LinkedHashMap<String, List<String>> rulesConnectedToFields() {
        LinkedHashMap<String, List<String>> fieldRulesDict = new LinkedHashMap<>();
        List<Field> ruleFields = getFieldRuleScriptFieldsAll();
        for (Field field: ruleFields){
            field.setUsedInFieldRuleScript(true);
            List<String> keys = Form.getFieldsConnectedToFieldRuleScript(field);
            for (String key: keys){
                Field subFormField = getSubFormField(key);
                if (subFormField != null) {
                    subFormField.setUsedInFieldRuleScript(true);
                }
            }
            fieldRulesDict.put(field.getFieldKey(), keys);
        }
        for (String key: fieldRulesDict.keySet()){
            Utilities.removeDuplicates(fieldRulesDict.get(key));
        }
        return fieldRulesDict;
    }

    /**
     * Inverted map from each referenced key to the calculated fields that use it, in first-seen
     * order. Keys beginning with "mainform." resolve against the parent form, but they are stored
     * in the map with the prefix intact. For example, "mainform.total" marks the parent field
     * "total".
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToCalculations() {
        LinkedHashMap<String, List<String>> fieldsDict = new LinkedHashMap<>();
        List<Field> calcFields = getCalcFields();
        for (Field field: calcFields) {
            field.setUsedInCalc(true);
            List<String> keys = Form.getFieldsConnectedToCalculatedField(field);
            for (String key : keys) {
                Field subFormField = null;
                // Keys prefixed with "mainform." refer to fields of the parent form
                if (key.startsWith("mainform.")) {
                    // String.replace removes every occurrence, not just the leading prefix.
                    String mainFormKey = key.replace("mainform.", "");
                    subFormField = GlobalState.getInstance().currentForm.getField(mainFormKey);
                } else {
                    subFormField = getSubFormField(key);
                }
                if (subFormField != null) {
                    subFormField.setUsedInCalc(true);
                }
                if (!fieldsDict.containsKey(key)) {
                    List<String> ruleFieldKeys = new ArrayList<>();
                    ruleFieldKeys.add(field.getFieldKey());
                    fieldsDict.put(key, ruleFieldKeys);
                } else {
                    // Guards against a key that was stored with a null list.
                    if (fieldsDict.get(key) != null) {
                        fieldsDict.get(key).add(field.getFieldKey());
                    }
                }
            }
        }
        for (String key: fieldsDict.keySet()){
            Utilities.removeDuplicates(fieldsDict.get(key));
        }
        return fieldsDict;
    }

    /**
     * Covers only the page at mItemIndex, including every repeating copy of repeatable sections.
     */
    private List<Field> getCalcFields() {
        List<Field> fields = new ArrayList<>();
        SubForm form = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (form != null) {
            for (Section section : form.getSection()) {
                for (Field field : section.getField()) {
                    if (! Utilities.stringIsBlank(field.getCalculationFormula())) {
                        fields.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            if (! Utilities.stringIsBlank(field.getCalculationFormula())) {
                                fields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return fields;
    }

    public List<Field> getFieldRuleScriptFieldsForm() {
        List<Field> results = new ArrayList<>();
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        results.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                results.add(field);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Same page scope as getFieldRuleScriptFieldsForm, but it also marks each matching field as
     * used in rule scripts.
     */
    private List<Field> getFieldRuleScriptFieldsAll() {
        List<Field> results = new ArrayList<>();
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        results.add(field);
                        field.setUsedInFieldRuleScript(true);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section s : section.getRepeatingSections()) {
                        for (Field field : s.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                results.add(field);
                                field.setUsedInFieldRuleScript(true);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }
}

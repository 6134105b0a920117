/*
 * Holds a nested form definition built from JSON: its sections, lookup mappings, advanced form
 * rules, variables and alerts, plus lookups and dependency maps over them. Either the JSON
 * constructor or subFormFromSectionList fills the sections, and both register every rule and
 * variable name on the first section. fieldsConnectedToAdvancedFormRules builds a map from rule or
 * variable name to referenced keys, and marks each field it resolves. formRulesConnectedToFields
 * inverts that map, and formRulesConnectedToRules uses it to find rules and variables that
 * reference one another, so that map must be built first. getField, getSection, getFieldMap and
 * getSectionMap search the section list by key.
 */
package com.sydadex.fastfield.fieldmodels;

import android.util.Log;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubForm extends CommonForm {

    private int formId;
    private int version;
    private String formName;
    private String displayMask;
    /**
     * Top-level sections in JSON order. A repeatable section may carry repeating copies through
     * getRepeatingSections; getFieldMap and getSectionMap search those copies, getField and
     * getSection do not.
     */
    private ArrayList<Section> section;
    private String fieldKey;
    private String fieldName;
    private ArrayList<LookupField> lookupMappings;

    private ArrayList<FieldMetaData> fieldMetaData;
    /**
     * Null unless the JSON had a "rules" array or setRules was called;
     * fieldsConnectedToAdvancedFormRules and formRulesConnectedToRules check for null.
     */
    private ArrayList<AdvancedFormRule> rules;

    /**
     * Prepares a copied sub-form for reuse: the first section gets a fresh random GUID, and photo,
     * multi-photo, video, audio and signature values are set to null in every section and in each
     * repeating copy of repeatable sections. All other field values carry over unchanged. Returns
     * without changes when the form or its section list is null.
     */
    public static void initSubFormCopy(SubForm subForm) {

        if (subForm == null || subForm.getSection() == null) return;

        // assign a new guid to our section
        if(!subForm.getSection().isEmpty() && subForm.getSection().get(0) != null) {
            // Only index 0 gets a new GUID; the remaining sections keep the identifiers they had.
            subForm.getSection().get(0).setGuid(UUID.randomUUID().toString());
        }

        // subForm.section is the same list that getSection() returned above.
        for(Section sec: subForm.section)
        {
            if(sec.isRepeatable())
            {
                // Repeating copies are reset here, and their repeatable parent's own fields are
                // reset by the loop below, so both levels end up without media.
                if(sec.getRepeatingSections() != null && sec.getRepeatingSections().size() > 0) {
                    for (Section rs : sec.getRepeatingSections()) {
                        for(Field f: rs.getField())
                        {
                            FieldType fieldType = f.getFieldType();

                            // Only these five media and signature types are cleared; text, numeric
                            // and other values stay in the copy.
                            if(fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.PHOTO_PICKER)
                                    || fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER)
                                    || fieldType.equals(FieldType.SIGNATURE_CAPTURE))
                            {
                                f.setValue(null);
                            }
                        }
                    }
                }
            }

            // Runs for every section, repeatable or not.
            for(Field f: sec.getField())
            {
                FieldType fieldType = f.getFieldType();

                if(fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.PHOTO_PICKER)
                        || fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER)
                        || fieldType.equals(FieldType.SIGNATURE_CAPTURE))
                {
                    f.setValue(null);
                }
            }
        }
    }

    /**
     * Builds a SubForm from a bare array of sections instead of a full form JSON. The rules and
     * variables passed in are not stored on the result; only their names are registered on the
     * first section. When the array is null or empty the result has a null section list, because
     * the no-argument constructor does not create one. formId, version and the other scalar fields
     * stay at their defaults.
     */
    public static SubForm subFormFromSectionList(JSONArray sectionListJson, ArrayList<AdvancedFormRule> formRules, ArrayList<Variable> variables) {

        SubForm subForm = new SubForm();

        ArrayList<Section> tmpSections = new ArrayList<>();

        if (sectionListJson != null && sectionListJson.length() > 0) {

            int count = sectionListJson.length();

            for (int i = 0; i < count; i++) {
                JSONObject sectionJson = sectionListJson.optJSONObject(i);
                if (sectionJson != null) {
                    // A section is linked to its parent when it is repeatable and has a non-blank
                    // appended suffix.
                    Section section = new Section(sectionJson);
                    tmpSections.add(section);

                    // check if this section is a simulated repeating section as well.
                    // if so, link them together.
                    if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {

                        // The parent key is the section key minus its appended suffix. Example:
                        // key "Inspection_2" with appended "_2" gives 12 - 2 = 10, so the parent
                        // key is "Inspection".
                        int parentSectionKeyLength = section.getSectionKey().length() - section.getAppended().length();
                        String parentSectionKey = section.getSectionKey().substring(0, parentSectionKeyLength);

                        // set the key for the parent section
                        section.setParentSectionKey(parentSectionKey);

                        // now find that parent section in the list
                        for (Section testSection : tmpSections) {
                            // tmpSections holds only the sections parsed so far. A parent must
                            // therefore come earlier in the array; otherwise only the parent key
                            // is set and no link is made.
                            if (parentSectionKey.equals(testSection.getSectionKey())) {
                                section.setParent(testSection);
                                testSection.addChild(section);
                                break;
                            }
                        }
                    }

                    // Add Advanced formRules to the first section
                    if(formRules != null && i == 0) {
                        for(AdvancedFormRule formRule: formRules) {
                            section.setFormRuleField(formRule.getName());
                        }
                    }

                    // Add Variables to the first section
                    if(variables != null && i == 0) {
                        for(Variable variable: variables) {
                            section.setVariableField(variable.getName(), variable.getDataType());
                        }
                    }
                }
            }

            subForm.setSection(tmpSections);
        }

        return subForm;
    }

    public SubForm() {

    }

    /**
     * Parses in a fixed order: scalars, sections, field key and name, lookup mappings, then rules,
     * variables and alerts. Each of the last three has its own try block, so a failure there keeps
     * everything parsed before it and the later parts still run. Rule and alert failures are
     * discarded silently; variable failures are logged. Missing scalars fall back to the optInt
     * default of 0 and the optString default of empty string.
     */
    public SubForm(JSONObject subFormJSON) {
        formId = subFormJSON.optInt("formId");
        version = subFormJSON.optInt("version");
        formName = subFormJSON.optString("formName");
        displayMask = subFormJSON.optString("displayMask");

	    // After this constructor the section list is always non-null, though it may be empty;
	    // entries that are not JSON objects are skipped.
	    section = new ArrayList<>();

	    JSONArray sectionListJson = subFormJSON.optJSONArray("section");

        if (sectionListJson != null && sectionListJson.length() > 0) {

            int count = sectionListJson.length();

            for (int i = 0; i < count; i++) {
                JSONObject sectionJson = sectionListJson.optJSONObject(i);
                if(sectionJson != null) {
                    Section section = new Section(sectionJson);
                    this.section.add(section);
                }
            }
        }

		fieldKey = subFormJSON.optString("fieldKey");
		fieldName = subFormJSON.optString("fieldName");

		// Always non-null after construction; it stays empty when "lookupMappings" is missing.
		lookupMappings = new ArrayList<LookupField>();

        JSONArray lookupMappingJson = subFormJSON.optJSONArray("lookupMappings");

        if(lookupMappingJson != null)
        {
            int count = lookupMappingJson.length();

            for (int i = 0; i < count; i++) {
                JSONObject lookupFieldJson = lookupMappingJson.optJSONObject(i);
                if(lookupFieldJson != null) {
                    LookupField mapping = new LookupField(lookupFieldJson);
                    lookupMappings.add(mapping);
                }
            }
        }

        // Define Advance Form Rule
        try {

           // rules is only assigned inside this branch, so it stays null when the JSON has no
           // "rules" array.
           if(subFormJSON.optJSONArray("rules") != null) {

               rules = new ArrayList<>();

               JSONArray formRulesJson = subFormJSON.optJSONArray("rules");

               if (formRulesJson != null) {

                   int count = formRulesJson.length();

                   for (int i = 0; i < count; i++) {

                       JSONObject formRule = formRulesJson.optJSONObject(i);

                       if (formRule != null) {

                           AdvancedFormRule advancedFormRule = new AdvancedFormRule(formRule);

                           rules.add(advancedFormRule);
                       }
                    }

                }

               // Rule names are registered on the first section only, and only after the whole
               // array is parsed.
               if (getSection() != null && getSection().get(0) != null) {
                   for (AdvancedFormRule formRule : rules) {
                       getSection().get(0).setFormRuleField(formRule.getName());
                   }
               }

           }

        }catch (Exception e) {
        }

        // Define Advance Form Variables
        try {
            if(subFormJSON.optJSONArray("variables") != null) {

                // Assigns the variables field declared near the end of the class.
                variables = new ArrayList<>();

                JSONArray formVariablesJson = subFormJSON.optJSONArray("variables");

                if (formVariablesJson != null) {

                    int count = formVariablesJson.length();

                    for (int i = 0; i < count; i++) {

                        JSONObject variable = formVariablesJson.optJSONObject(i);

                        if (variable != null) {

                            Variable formVariable = new Variable(variable);

                            variables.add(formVariable);
                        }
                    }

                }

                for (Variable variable : variables) {
                    // Each variable's name and data type are registered on the first section,
                    // matching what subFormFromSectionList does.
                    getSection().get(0).setVariableField(variable.getName(), variable.getDataType());
                }
            }

        }catch (Exception e) {
            // The log message includes the full sub-form JSON alongside the exception text.
            Utilities.logException(e);
            Utilities.logError("Form", "Constructor - Error loading json for Variables : JSON = " + subFormJSON + ", Exception = " + e.getMessage());
        }

        try {
            if(subFormJSON.optJSONArray("alerts") != null) {

                // The inherited alert list is replaced with a new one only when "alerts" is
                // present; otherwise it keeps its previous value.
                this.setAlertResults(new ArrayList<Alert>());

                JSONArray alertJSON = subFormJSON.optJSONArray("alerts");

                if (alertJSON != null) {

                    int count = alertJSON.length();

                    for (int i = 0; i < count; i++) {

                        JSONObject alert = alertJSON.optJSONObject(i);

                        if (alert != null) {

                            Alert alertResult = new Alert(alert);

                            this.getAlertResults().add(alertResult);

                        }

                    }

                }
            }
        }catch (Exception e) {
        }
    }

    @Override
    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getDisplayMask() {
        return displayMask;
    }

    public void setDisplayMask(String displayMask) {
        this.displayMask = displayMask;
    }

    public ArrayList<Section> getSection() {
        return section;
    }

    public void setSection(ArrayList<Section> section) {
        this.section = section;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public ArrayList<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public void setLookupMappings(ArrayList<LookupField> lookupMappings) {
        this.lookupMappings = lookupMappings;
    }

    public ArrayList<FieldMetaData> getFieldMetaData() {
        return fieldMetaData;
    }

    public void setFieldMetaData(ArrayList<FieldMetaData> fieldMetaData) {
        this.fieldMetaData = fieldMetaData;
    }

    public ArrayList<AdvancedFormRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<AdvancedFormRule> rules) {
        this.rules = rules;
    }

    /**
     * Returns the first field, in section order, whose key matches ignoring case, or null when
     * none does. Only top-level fields of each section are searched, not repeating copies.
     */
    @Override
    public Field getField(String key) {
        for (Section section : getSection()) {
            if (section != null) {
                for (Field field : section.getField()) {
                    if (field != null && field.getFieldKey().equalsIgnoreCase(key)) {
                        return field;
                    }
                }
            }
        }
        return null;
    }
    /**
     * First top-level section whose key matches ignoring case, or null when none does.
     */
    public Section getSection(String sectionKey) {

        Section section = null;
        for (Section fieldSection : getSection()) {
            if (fieldSection != null && fieldSection.getSectionKey().equalsIgnoreCase(sectionKey)) {
                section = fieldSection;
                break;
            }
        }
        return section;
    }

    /**
     * Maps each rule name and variable name to the keys they reference, keeping insertion order.
     * Every key that resolves to a field marks that field with setUsedInAdvancedFormRule(true),
     * including fields used only by variables. Rule condition keys are recorded even when no field
     * matches them. Variable function parameters are recorded only when they resolve to a field,
     * and non-constant variable condition keys are always recorded. A rule and a variable with the
     * same name share one entry.
     */
    public  LinkedHashMap<String, List<String>> fieldsConnectedToAdvancedFormRules() {
        LinkedHashMap<String,List<String>> formRuleMap = new LinkedHashMap<>();

        Log.i("********", "===== Fields Connected to Advanced Form Rules ======");

        if (rules != null) {
            for (AdvancedFormRule formRule : rules) {
                Log.i("********", String.format("===== Advanced Form Rule Name : %s ======", formRule.getName()));

                if(formRule.getConditionBlocks() != null) {
                    for (ConditionBlock conditionBlock : formRule.getConditionBlocks()) {

                        if(conditionBlock.getConditions() != null) {
                            for (Condition condition : conditionBlock.getConditions()) {

                                Field fieldInFormRule = getField(condition.getKey());
                                if (fieldInFormRule != null) {
                                    Log.i("********", String.format("===== Field In Advanced Form Rule Key : %s ======", fieldInFormRule.getFieldKey()));
                                    fieldInFormRule.setUsedInAdvancedFormRule(true);
                                }

                                // Example: rule "R1" with conditions keyed "a", "b", "a" yields
                                // "R1" -> ["a", "b", "a"] before the cleanup pass below.
                                if (!formRuleMap.containsKey(formRule.getName())) {
                                    List<String> toFieldList = new ArrayList<String>();
                                    toFieldList.add(condition.getKey());
                                    formRuleMap.put(formRule.getName(), toFieldList);
                                } else if (formRuleMap.get(formRule.getName()) != null) {
                                    formRuleMap.get(formRule.getName()).add(condition.getKey());
                                }

                            }
                        }

                    }
                }

            }

            Log.i("=======", "===== END Fields Connected to Advanced Form Rules END ======");

            // Remove Duplicate Items From List
            for (String key : formRuleMap.keySet()) {
                // This pass runs inside the rules branch, before any variable entries exist, so
                // lists added for variables are never passed through Utilities.removeDuplicates.
                Utilities.removeDuplicates(formRuleMap.get(key));
            }

        }else {
            Log.i("********", "===== NO Fields Connected to Advanced Form Rules ======");
        }

        Log.i("********", "===== Fields Connected to Variables ======");

        if (variables != null) {
            for (Variable variable : variables) {
                Log.i("********", String.format("===== Variables Name : %s ======", variable.getName()));

                if(variable.getInitialFunction() != null && variable.getInitialFunction().getParameters() != null) {
                    for(VariableParameter fieldInVariableParam: variable.getInitialFunction().getParameters()) {
                        // The try block wraps each parameter, so a failure on one parameter is
                        // logged and the loop moves on to the next.
                        try{

                            // Only add Fields Connect to Variables
                            if(!"constant".equalsIgnoreCase(fieldInVariableParam.getType())) {
                                    
                                // Get Field Connected
                                Field fieldInVariable = getField(fieldInVariableParam.getValue());
                                // Unlike variable conditions, a parameter is recorded only when it
                                // resolves to a field.
                                if (fieldInVariable != null) {
                                    // Add Field
                                    fieldInVariable.setUsedInAdvancedFormRule(true);

                                    if (!formRuleMap.containsKey(variable.getName())) {
                                        List<String> toFieldList = new ArrayList<String>();
                                        toFieldList.add(fieldInVariableParam.getValue());
                                        formRuleMap.put(variable.getName(), toFieldList);
                                    } else {
                                        formRuleMap.get(variable.getName()).add(fieldInVariableParam.getValue());
                                    }
                                }
                            }

                        }catch (Exception e) {
                            Log.i("********", "===== ERROR Variables InitialFunction ======");
                        }
                    }
                }

                if(variable.getConditionBlocks() != null) {
                    for (VariableConditionBlock conditionBlock : variable.getConditionBlocks()) {
                        
                        // Conditions and the condition function have separate try blocks, so a
                        // failure in the conditions still lets this block's function parameters be
                        // processed.
                        try{
                            if (conditionBlock.getConditions() != null) {
                                for (Condition condition : conditionBlock.getConditions()) {

                                    // Only add Fields Connect to Variables
                                    if (condition.getKeyType() != null && !"constant".equalsIgnoreCase(condition.getKeyType().keyTypeName())) {
                                        Field fieldInVariable = getField(condition.getKey());
                                        if (fieldInVariable != null) {
                                            Log.i("********", String.format("===== Field In Variables Key : %s ======", fieldInVariable.getFieldKey()));
                                            fieldInVariable.setUsedInAdvancedFormRule(true);
                                        }

                                        if (!formRuleMap.containsKey(variable.getName())) {
                                            List<String> toFieldList = new ArrayList<String>();
                                            toFieldList.add(condition.getKey());
                                            formRuleMap.put(variable.getName(), toFieldList);
                                        } else {
                                            formRuleMap.get(variable.getName()).add(condition.getKey());
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Log.i("********", "===== ERROR Condition Blocks ======");
                        }

                        try {
                            // Uses the same constant filter and field resolution as the
                            // initial-function parameters above.
                            if(conditionBlock.getConditionFunction() != null && conditionBlock.getConditionFunction().getParameters() != null) {
                                for(VariableParameter fieldInVariableParam: conditionBlock.getConditionFunction().getParameters()) {

                                    // Only add Fields Connect to Variables
                                    if(!"constant".equalsIgnoreCase(fieldInVariableParam.getType())) {

                                        // Get Field Connected
                                        Field fieldInVariable = getField(fieldInVariableParam.getValue());
                                        if (fieldInVariable != null) {
                                            // Add Field
                                            fieldInVariable.setUsedInAdvancedFormRule(true);

                                            if (!formRuleMap.containsKey(variable.getName())) {
                                                List<String> toFieldList = new ArrayList<String>();
                                                toFieldList.add(fieldInVariableParam.getValue());
                                                formRuleMap.put(variable.getName(), toFieldList);
                                            } else {
                                                formRuleMap.get(variable.getName()).add(fieldInVariableParam.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }catch (Exception e) {
                            Log.i("********", "===== NO Fields Connected to Variables ======");
                        }

                    }
                }else {
                    Log.i("=======", "===== No Block conditions ======");
                }
            }

            Log.i("=======", "===== END Fields Connected to Variables END ======");
        }else {
            Log.i("********", "===== NO Fields Connected to Variables ======");
        }

        return formRuleMap;
    }

    /**
     * Inverts the name-to-keys map from fieldsConnectedToAdvancedFormRules into key-to-names.
     * Example: {"R1": ["a", "b"], "V1": ["a"]} becomes {"a": ["R1", "V1"], "b": ["R1"]}, ordered
     * by first appearance. Keys come straight from the input, so they include any rule or variable
     * names found there.
     */
    public  LinkedHashMap<String, List<String>> formRulesConnectedToFields(LinkedHashMap<String, List<String>> formRuleMap) {
        LinkedHashMap<String,List<String>> fieldMap = new LinkedHashMap<>();
        // The loop variable fieldKey below actually holds a rule or variable name from the input
        // keys, and it shadows the class field of the same name.
        List<String> fieldKeys = new ArrayList<>(formRuleMap.keySet());

        Log.i("=======", "===== Fields Connected to Rules ======");

        if (formRuleMap != null) {
           for(String fieldKey: fieldKeys ) {
                for (String value: formRuleMap.get(fieldKey)) {

                    Log.i("********", "======= Field Key : " + value + " ====== Rule Name : " + fieldKey);

                    if (!fieldMap.containsKey(value)) {
                        List<String> toRuleList = new ArrayList<String>();
                        toRuleList.add(fieldKey);
                        fieldMap.put(value, toRuleList);
                    } else {
                        fieldMap.get(value).add(fieldKey);
                    }

                }
            }

            Log.i("=======", "===== END Rules Connected to Fields END ======");

            // Remove Duplicate Items From List
            for (String key : fieldMap.keySet()) {
                // Each key's list of rule and variable names goes through
                // Utilities.removeDuplicates.
                Utilities.removeDuplicates(fieldMap.get(key));
            }

        }else {
            Log.i("=======", "===== NO Fields Connected to Rules ======");
        }

        return fieldMap;

    }

    /**
     * For each variable, collects the keys of VARIABLE-type fields whose default value equals the
     * variable's name, ignoring case. Example: variable "total" and a VARIABLE field "f1" with
     * default "TOTAL" give {"total": ["f1"]}. Only top-level fields are checked; variables with no
     * such field get no entry; the map is empty when variables is null.
     */
    public  LinkedHashMap<String, List<String>> variablesConnectedToFields() {
        LinkedHashMap<String,List<String>> variablesMap = new LinkedHashMap<>();

        Log.i("=======", "===== Rules Connected to Rule ======");

        if(variables != null) {
            for(Variable variable: variables) {
                // The loop variable shadows the section field, but the right-hand side still
                // refers to the field, so every top-level section is iterated.
                for (Section section: section) {
                    for(Field field: section.getField()) {
                        if(field.getFieldType().equals(FieldType.VARIABLE)) {
                            if(!Utilities.stringIsBlank(field.getDefaultValue()) && field.getDefaultValue().equalsIgnoreCase(variable.getName()))
                            {
                                if (!variablesMap.containsKey(variable.getName())) {
                                    List<String> toRuleList = new ArrayList<String>();
                                    toRuleList.add(field.getFieldKey());
                                    variablesMap.put(variable.getName(), toRuleList);
                                } else {
                                    variablesMap.get(variable.getName()).add(field.getFieldKey());
                                }
                            }
                        }
                    }
                }
            }

        }

        return variablesMap;

    }

    /**
     * Maps each rule to the other rules whose entry in formRuleMap lists its name. Example: {"R2":
     * ["R1", "x"]} gives {"R1": ["R2"]}. Variables are then handled the same way in the same
     * output map. Every pair is compared, so cost grows with the square of the count. Self-pairs
     * are excluded by a case-insensitive name check, while contains() matches names exactly.
     */
    public  LinkedHashMap<String, List<String>> formRulesConnectedToRules(LinkedHashMap<String, List<String>> formRuleMap) {
        LinkedHashMap<String,List<String>> formRuleToRuleMap = new LinkedHashMap<>();

        Log.i("=======", "===== Rules Connected to Rule ======");

        if (rules != null && formRuleMap != null) {

            for(AdvancedFormRule formRule: rules) {

                for(AdvancedFormRule formRuleFound: rules) {

                    if(!formRule.getName().equalsIgnoreCase(formRuleFound.getName())) {

                        List<String> fields = formRuleMap.get(formRuleFound.getName());

                        if (fields != null && fields.contains(formRule.getName())) {
                            if(!formRuleToRuleMap.containsKey(formRule.getName())) {
                                List<String> toRuleList = new ArrayList<String>();
                                toRuleList.add(formRuleFound.getName());
                                formRuleToRuleMap.put(formRule.getName(), toRuleList);
                            }else {
                                formRuleToRuleMap.get(formRule.getName()).add(formRuleFound.getName());
                            }
                        }
                    }
                }
            }

            Log.i("=======", "===== END Rule Connected to Rules END ======");

            // ==========================================================================
            // Find Variables that are connected to another Variable
            // ==========================================================================

            Log.i("=======", "===== Variable Connected to Variable ======");

            // The variable pass sits inside the rules branch, so when rules is null no variable
            // links are computed either.
            if(variables != null && formRuleMap != null) {
                for(Variable variable: variables) {

                    for(Variable formVariable: variables) {

                        if(!variable.getName().equalsIgnoreCase(formVariable.getName())) {

                            List<String> fields = formRuleMap.get(formVariable.getName());

                            if (fields != null && fields.contains(variable.getName())) {
                                if(!formRuleToRuleMap.containsKey(variable.getName())) {
                                    List<String> toRuleList = new ArrayList<String>();
                                    toRuleList.add(formVariable.getName());
                                    formRuleToRuleMap.put(variable.getName(), toRuleList);
                                }else {
                                    formRuleToRuleMap.get(variable.getName()).add(formVariable.getName());
                                }
                            }
                        }
                    }
                }

                Log.i("=======", "===== END Variable Connected to Variable END ======");

            }else {
                Log.i("=======", "===== NO Variable Connected to Variable ======");
            }

            // Remove Duplicate Items From List
            for (String key : formRuleToRuleMap.keySet()) {
                // Cleans the lists for both rules and variables, since both share this map.
                Utilities.removeDuplicates(formRuleToRuleMap.get(key));
            }

        }else {
            Log.i("=======", "===== NO Rules Connected to Rule ======");
        }

        return formRuleToRuleMap;
    }

    /**
     * Maps field keys to fields, covering top-level fields and those in repeating copies. Keys are
     * case-sensitive, unlike getField. A later field with an existing key replaces the stored
     * field, but the entry keeps its original position in the LinkedHashMap.
     */
    public LinkedHashMap<String, Field> getFieldMap() {
        LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<>();
        for (Section section : this.section) {
            for (Field field : section.getField()) {
                fieldMap.put(field.getFieldKey(), field);
            }
            if(section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section rSection : section.getRepeatingSections()) {
                    for (Field field : rSection.getField()) {
                        fieldMap.put(field.getFieldKey(), field);
                    }
                }
            }
        }
        return fieldMap;
    }
    /**
     * Same walk as getFieldMap, keyed by section key, with repeating copies added after their
     * parent section.
     */
    public LinkedHashMap<String, Section> getSectionMap() {
        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<>();
        for (Section section : this.section) {
            sectionMap.put(section.getSectionKey(), section);
            if(section.isRepeatable() && section.getRepeatingSections() != null) {
                for (Section rSection : section.getRepeatingSections()) {
                    sectionMap.put(rSection.getSectionKey(), rSection);
                }
            }
        }
        return sectionMap;
    }

    /**
     * Null until the JSON constructor finds a "variables" array or setVariables is called; the
     * dependency-map methods check for null before using it.
     */
    private ArrayList<Variable> variables;

    public ArrayList<Variable> getVariables() {
        return variables;
    }

    public void setVariables(ArrayList<Variable> variables) {
        this.variables = variables;
    }

}

package com.sydadex.fastfield.fieldmodels;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.Priority;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.FormsListItem;
import com.sydadex.fastfield.model.Location;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.rules.Condition;
import com.sydadex.fastfield.rules.ConditionBlock;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.variables.VariableConditionBlock;
import com.sydadex.fastfield.variables.VariableParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method walks getPage() without a null check, so the page list must stay non-null.
 * Both constructors create it, and it is replaced only through setPage. Lookups by key search
 * top-level sections and their repeating instances. Subform fields are reached only through the
 * subform-specific methods.
 */
public class Form extends CommonForm implements FormsListItem {

    public static final int   NOT_BY_POSITION               = -1;
    private static final String TAG = "Form";
    /**
     * Gson writes this list under the name "rules", the same key the JSON constructor reads. A
     * string from formToJSonString therefore feeds the rules back into that constructor under the
     * matching key.
     */
    @SerializedName("rules")
    private List<AdvancedFormRule> advancedFormRules;
    private int    formId;
    private String formName;
    private String formGuid;
    private String reportTemplatePdf;
    private String mediaUploadEndpoint;
    private int    version;
    private boolean isValid;
    private boolean deleteOnSubmission;
    private boolean allowFormSubmissionsWithErrors;
    private boolean enablePDFVisualValidation;
    private String displayReferenceMask;
    private String submitEndpoint;
    private String submissionId;
    private String updatedAt;
    private String formDef;
    private String formThumbnail;
    private String emailRecipientsOnSubmit;
    /**
     * Zero is the "no sequence" value. formValuesToJSONObject leaves the sequenceNumber key out of
     * the payload when it is 0.
     */
    private int    sequenceNumber             = 0;
    private String referenceId;
    private int    dispatchId;
    /**
     * Starts as an empty string, not null. The JSON constructor never sets it, so only
     * setDispatchStatus changes it.
     */
    private String dispatchStatus             = "";
    private String dispatchMessage;
    private String displayMaskValue;
    private String creationTimeStamp;
    private String endFormTimeStamp;
    private String submissionTimeStamp;
    /**
     * Gson skips transient fields, so the size set through setSize is never part of the
     * formToJSonString output.
     */
    private transient long size;
    private boolean preview;
    private String tokenId;
    private String dueDate;
    private Priority priority;
    private String project;
    private String dispatchTitle;
    private List<LookupField> lookupMappings;
    private Workflow workflowData;
    private DeviceInfo deviceInfo;
    private List<Variable> variables;
    private String formStatus;
    private List<Task> tasks;
    private List<DispatchAttachment> dispatchAttachments;
    private String workflowStatus;
    private boolean isGroupDispatch;
    private String userGroupUniqueId;
    private String dispatchDate;

    /**
     * Stays null until setFormStatusOverrides is called. Nothing in this class reads it apart from
     * the getter.
     */
    private Set<String> formStatusOverrides = null;

    /**
     * Boxed Boolean that starts as false. formValuesToJSONObject unboxes it through getResubmit,
     * so passing null to setResubmit would make that call throw a NullPointerException.
     */
    private Boolean resubmit        = false;
    /**
     * Read from JSON and copied into GlobalState by the constructor. formToJSonString sets it to
     * true on this object right before serializing, so a saved form reloads with new-subform mode
     * switched on.
     */
    private boolean newSubForms;

    private Location location;

    private String userName;
    private int userId;

    /**
     * Ordered pages. A page index is also the position value that retrieveFormIndex reports.
     */
    private List<Page> page;

    /**
     * Creates only the page list. Every other list field stays null, so rule, variable and task
     * methods must handle null. Gson uses this no-argument constructor when it builds a Form from
     * JSON.
     */
    public Form(){
        this.page = new ArrayList<>();
    }

    /**
     * Builds the form from a definition or a saved submission. Scalar keys go through org.json
     * opt* calls, so a missing key gives "", 0 or false rather than an error. Each optional block
     * (workflow, variables, rules, alerts, tasks, attachments) has its own try/catch, so a bad
     * entry there is logged and skipped while parsing continues. Only a failure outside those
     * blocks reaches the outer catch, which leaves the object partly filled.
     */
    public Form(JSONObject jSon) {

        try{
            // Resets the shared location flag at the start of every parse, so any value left from
            // a previously parsed form is discarded before this form's pages are built.
            GlobalState.getInstance().setNeedsLocation(false);
            // The user name and id are taken from the session at construction time.
            // formValuesToJSONObject later prefers this stored name over the session's current
            // one.
            this.userName         = GlobalState.getInstance().getCurrentUserName();
            this.userId      = GlobalState.getInstance().getCurrentUserId();

            this.formName               = jSon.optString("formName");
            this.reportTemplatePdf      = jSon.optString("reportTemplatePdf");
            this.formId                 = jSon.optInt("formId");
            this.formGuid               = jSon.optString("formGuid");
            this.mediaUploadEndpoint    = jSon.optString("mediaUploadEndpoint");
            this.version                = jSon.optInt("version");
            this.deleteOnSubmission     = jSon.optBoolean("deleteOnSubmission");
            this.allowFormSubmissionsWithErrors = jSon.optBoolean("allowFormSubmissionsWithErrors");
            this.displayReferenceMask   = jSon.optString("displayReferenceMask");
            this.enablePDFVisualValidation  = jSon.optBoolean("enablePDFVisualValidation");
            this.submitEndpoint         = jSon.optString("submitEndpoint");
            this.submissionId           = jSon.optString("submissionId");
            this.updatedAt              = jSon.optString("updatedAt");
            this.formDef                = jSon.optString("formDef");
            this.formThumbnail          = jSon.optString("formThumbnailFileName");
            this.emailRecipientsOnSubmit= jSon.optString("emailRecipientsOnSubmit");
            this.sequenceNumber         = jSon.optInt("sequenceNumber");
            this.dispatchId             = jSon.optInt("dispatchId");
            this.referenceId            = jSon.optString("referenceId");
            this.dispatchMessage        = jSon.optString("dispatchMessage");
            this.dispatchTitle          = jSon.optString("dispatchTitle");
            this.displayMaskValue       = jSon.optString("displayMaskValue");
            this.creationTimeStamp      = jSon.optString("creationTimeStamp");
            this.endFormTimeStamp       = jSon.optString("endFormTimeStamp");
            this.submissionTimeStamp    = jSon.optString("submissionTimeStamp");
            this.preview                = jSon.optBoolean("preview");
            this.newSubForms            = jSon.optBoolean("newSubForms");
            // Mirrors the flag into GlobalState. nullFields and makeSubformReadOnly read the
            // GlobalState copy, not this field, when they decide whether a subform picker value
            // holds instance pages.
            GlobalState.getInstance().setNewSubForms(this.newSubForms);
            this.tokenId                = jSon.optString("tokenId");
            this.dueDate                = jSon.optString("dueDate");
            this.formGuid               = jSon.optString("formGuid");
            this.priority               = Priority.get(jSon.optString("priority"));
            this.project                = jSon.optString("project");
            this.workflowStatus         = jSon.optString("workflowStatus");
            this.isGroupDispatch        = jSon.optBoolean("isGroupDispatch");
            this.userGroupUniqueId      = jSon.optString("userGroupUniqueId");

            // Unlike the other strings, formStatus is set only when the key is present and not
            // blank. Otherwise it stays null, which formValuesToJSONObject treats as "no status".
            if(jSon.has("formStatus")) {
                String fs = jSon.optString("formStatus");
                if(!Utilities.stringIsBlank(fs)) {
                    this.formStatus = fs;
                }
            }

            // getJSONObject throws JSONException when the value is not an object. That exception
            // is not caught locally, so it reaches the outer catch and everything after this
            // point, including the pages, is left unparsed.
            if(jSon.has("location")){
                this.location               = new Location( jSon.getJSONObject("location") );
            }

            //page
            this.page                   = new ArrayList<>();
            // Null or non-object array entries are skipped, so the page list holds only the
            // entries that parsed as objects, in their original order.
            JSONArray jPageArray        = jSon.optJSONArray("page");
            if (jPageArray != null) {

                int len = jPageArray.length();
                for (int i = 0; i < len; i++) {

                    JSONObject jPage    = jPageArray.optJSONObject(i);
                    if(jPage !=null) {
                        this.page.add(new Page(jPage));
                    }
                }
            }

            //lookups
            this.lookupMappings             = new ArrayList<>();
            // The list is always created, even when the key is missing, so hasLookups returns
            // false instead of failing when no lookups are defined.
            JSONArray jLookupMappingsArray  = jSon.optJSONArray("lookupMappings");
            if (jLookupMappingsArray != null) {
                int len = jLookupMappingsArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jLookup      = jLookupMappingsArray.optJSONObject(i);
                    if(jLookup != null) {
                        this.lookupMappings.add(new LookupField(jLookup));
                    }
                }
            }

            try{
                // A stage field is added to the first page only when the workflow names a
                // non-blank stage and no field keyed "stage_var" exists yet. getField ignores
                // case, so a saved form that already carries that field does not get a second one.
                if(jSon.has("workflowData")){
                    this.workflowData   = new Workflow(jSon.getJSONObject("workflowData"));
                    if(!Utilities.stringIsBlank(workflowData.getStage())){
                        if(getField("stage_var") == null) {
                            // get(0) throws when the form has no pages. The surrounding catch logs
                            // that and leaves workflowData set without a stage field.
                            getPage().get(0).setStageField(workflowData.getStage());
                        }
                    }
                }
            }catch (Exception ex){
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for WorkflowData : JSON = " + jSon + ", Exception = " + ex.getMessage());
            }

            try{
                // The variables list stays null when the key is absent. variablesConnectedToFields
                // and the other variable scans test for null before they iterate.
                if(jSon.optJSONArray("variables") != null) {
                    this.variables = new ArrayList<>();
                    JSONArray jVariableArray = jSon.optJSONArray("variables");
                    if (jVariableArray != null) {
                        int len = jVariableArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jVar = jVariableArray.optJSONObject(i);
                            if (jVar != null) {
                                this.variables.add(new Variable(jVar));
                            }
                        }
                    }

                    // Each parsed variable is exposed as a field on the first page, built from the
                    // variable's name and data type. A form without pages throws here, and the
                    // catch below logs it after the variables have already been stored.
                    for (Variable variable : this.variables) {
                        getPage().get(0).setVariableField(variable.getName(), variable.getDataType());
                    }
                }
            } catch(Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("Form", "Constructor - Error loading json for Variables : JSON = " + jSon + ", Exception = " + ex.getMessage());
            }

            try{
                // Same pattern as the variables: advancedFormRules stays null when the key is
                // absent, and each rule gets a field on the first page named after it.
                if(jSon.optJSONArray("rules") != null) {
                    this.advancedFormRules = new ArrayList<>();
                    JSONArray jRulesArray = jSon.optJSONArray("rules");
                    if (jRulesArray != null) {
                        int len = jRulesArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject jRule = jRulesArray.optJSONObject(i);
                            if (jRule != null) {
                                this.advancedFormRules.add(new AdvancedFormRule(jRule));
                            }
                        }
                    }

                    for (AdvancedFormRule advancedFormRule : this.advancedFormRules) {
                        getPage().get(0).setFormRuleField(advancedFormRule.getName());
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for FormRule: JSON = %s, Exception = %s", jSon, ex.getMessage()));
            }

            //alert results
            try{
                // The alert list lives in the parent class. A new list is created here only when
                // the JSON has an alerts array, so a form without one keeps whatever the parent
                // starts with.
                if(jSon.optJSONArray("alerts") != null){
                    setAlertResults(new ArrayList<>());
                    JSONArray jAlertsArray  = jSon.optJSONArray("alerts");
                    if(jAlertsArray != null){
                        int len = jAlertsArray.length();
                        for(int i = 0; i<len; i++){
                            JSONObject jAlert = jAlertsArray.optJSONObject(i);
                            if(jAlert !=null) {
                                getAlertResults().add(new Alert(jAlert));
                            }
                        }
                    }
                }
            }catch (Exception ex){
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for alerts: JSON = %s, Exception = %s", jSon, ex.getMessage()));
            }

            //tasks
            try {
                // Goes through addTask, which skips null tasks and creates the task list on first
                // use, so the list stays null when the JSON has no tasks.
                if (jSon.optJSONArray("tasks") != null) {
                    JSONArray jTasksArray = jSon.optJSONArray("tasks");
                    for (int i = 0; i < jTasksArray.length(); i++) {
                        JSONObject jTask = jTasksArray.optJSONObject(i);
                        if (jTask != null) {
                            this.addTask(new Task(jTask));
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for tasks: JSON = %s, Exception = %s", jSon, ex.getMessage()));
            }

            //dispatch attachments
            try {
                // Two keys can carry the attachments. reservedAttachedFormFields wins when both
                // are present, and dispatchAttachments is read only when the first key is missing
                // or not an array.
                JSONArray jDispatchAttachmentsArray = null;
                if (jSon.optJSONArray("reservedAttachedFormFields") != null) {
                    jDispatchAttachmentsArray = jSon.optJSONArray("reservedAttachedFormFields");
                } else if (jSon.optJSONArray("dispatchAttachments") != null) {
                    jDispatchAttachmentsArray = jSon.optJSONArray("dispatchAttachments");
                }
                if (jDispatchAttachmentsArray != null) {
                    for (int i = 0; i < jDispatchAttachmentsArray.length(); i++) {
                        JSONObject jDispatchAttachment = jDispatchAttachmentsArray.optJSONObject(i);
                        if (jDispatchAttachment != null) {
                            this.addDispatchAttachment(new DispatchAttachment(jDispatchAttachment));
                        }
                    }
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("Constructor - Error loading json for reservedAttachedFormFields: JSON: %s, Exception: %s", jSon, ex.getMessage()));
            }

            //build in form field
            if(getField("CURRENT_USER_VAR") == null) {
                if(getPage() != null && getPage().size() > 0) {
                    getPage().get(0).setCurrentUserField(GlobalState.getInstance().getCurrentUserName());
                }
            }

            // isValid is read after everything else, so an exception that reaches the outer catch
            // earlier leaves it false.
            this.isValid        = jSon.optBoolean("isValid");

            // Creates this submission's media folder under internal storage, named by
            // submissionId. It is skipped when GlobalState has no application context. mkdirs'
            // result is not checked, so a failed creation goes unnoticed here.
            if(GlobalState.getInstance().applicationContext != null) {
                String path = String.format("%s/%s", Utilities.getInternalStorageDirectory(), this.getSubmissionId());
                File mediaFolder    = new File(path);
                if (!mediaFolder.exists()) {
                    mediaFolder.mkdirs();
                }
            }

        }catch (Exception ex){
            // Logs with the form name only if it was parsed before the failure, and otherwise logs
            // the text "null".
            Utilities.logException(ex);
            Utilities.logError(TAG, "Form (JSONObject json), Error parsing JSon : FormName = " + ((this.getFormName() != null ) ? this.getFormName() : "null"));
        }
    }

    /**
     * Get the map Form Field
     * @return the LinkedHashMap with Field Keys
     */

    public LinkedHashMap<String, Field> getFieldMap()
    {
        // Keys come from Field.getFieldKey and are case-sensitive. If two fields share a key, the
        // later one replaces the value but the entry keeps its first position. Repeating-instance
        // fields are included. Fields inside subforms are not.
        LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<>();
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                for (Field field : section.getField())
                {
                    fieldMap.put(field.getFieldKey(), field);
                }

                // Repeating instances hang off the base section, so they are walked here and their
                // fields go into the same map.
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        for (Field field : rsection.getField()) {
                            fieldMap.put(field.getFieldKey(),field);
                        }
                    }
                }
            }

        }
        return fieldMap;
    }

    /**
     * Section key to section over all pages, including repeating instances.
     */
    public LinkedHashMap<String, Section> getSectionMap()
    {
        // When keys repeat, put keeps the first insertion position but stores the later section,
        // so an instance sharing its base section's key replaces it in the map.
        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<>();
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                sectionMap.put(section.getSectionKey(), section);
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        sectionMap.put(rsection.getSectionKey(), rsection);
                    }
                }
            }
        }
        return sectionMap;
    }

    /**
     * Changes the hidden state by field key
     * adds the hidden state to the field key
     *
     * @param fieldKey
     * @param hiddenState
     * @param fieldsMap
     */
    public void setFieldHiddenState(String fieldKey, Boolean hiddenState, LinkedHashMap<String, Field> fieldsMap)
    {
        // The map is the caller's, usually one from getFieldMap, so the lookup is case-sensitive,
        // unlike getField. An unknown key is silently ignored.
        Field field = fieldsMap.get(fieldKey);
        if(field != null) {
            field.setHidden(hiddenState);
            Utilities.logInfo("Form:setFieldHiddenState", "field hidden state changed: " + fieldKey);
        }
    }

    /**
     * Changes the Required state by field key
     * adds the required state to the field key
     *
     * @param fieldKey
     * @param requiredState
     * @param fieldsMap
     */
    public void setFieldRequiredState(String fieldKey, Boolean requiredState, LinkedHashMap<String, Field> fieldsMap)
    {
        // Same lookup rule as setFieldHiddenState: case-sensitive against the supplied map, and a
        // missing key does nothing.
        Field field = fieldsMap.get(fieldKey);
        if(field != null) {
            field.setRequired(requiredState);
            Utilities.logInfo("Form:setFieldRequiredState", "field required state changed: " + fieldKey);
        }
    }

    /**
     * Changes the Enabled state by field key
     * adds the enabled state to the field key
     *
     * @param fieldKey
     * @param enabledState
     * @param fieldsMap
     */
    public void setFieldEnabledState(String fieldKey, Boolean enabledState, LinkedHashMap<String, Field> fieldsMap)
    {
        // Same lookup rule as the other setters. The log line also records the new value, which
        // the hidden and required setters do not.
        Field field = fieldsMap.get(fieldKey);
        if(field != null) {
            field.setEnabled(enabledState);
            Utilities.logInfo("Form:setFieldEnabledState", "field enabled state changed: " + fieldKey + ", to = " + enabledState);
        }
    }

    /**
     * Maps each variable name to the keys of VARIABLE fields whose default value equals that name,
     * ignoring case. For example, variable "rate" with VARIABLE fields a and b both defaulting to
     * "Rate" gives {"rate": ["a","b"]}. Only top-level section fields are checked, not repeating
     * instances or subforms, and variables that no field uses get no entry.
     */
    public LinkedHashMap<String, List<String>> variablesConnectedToFields()
    {
        LinkedHashMap<String, List<String>> variablesConnectedToFields = new LinkedHashMap<>();

        Log.i("=======", "===== Variable Connected to Field ======");
        if (variables != null) {
            for (Variable variable : variables) {
                for (Page page : this.getPage()) {
                    for (Section section : page.getSection()) {
                        for (Field field : section.getField()) {
                            // The blank check comes first, so fields with no default value never
                            // reach the name comparison.
                            if (field.getFieldType().equals(FieldType.VARIABLE) && !Utilities.stringIsBlank(field.getDefaultValue())) {
                                String defaultValue = field.getDefaultValue();
                                if (defaultValue.equalsIgnoreCase(variable.getName())) {
                                    // The first match for a variable creates its list. Later
                                    // matches append, so the list keeps page and section order.
                                    if (!variablesConnectedToFields.containsKey(variable.getName())) {
                                        List<String> list = new ArrayList<>();
                                        list.add(field.getFieldKey());
                                        variablesConnectedToFields.put(variable.getName(), list);
                                    }
                                    else {
                                        variablesConnectedToFields.get(variable.getName()).add(field.getFieldKey());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Fields END ======");
        }

        //removes duplicate values in the variablesConnectedToFields list
        for (String key : variablesConnectedToFields.keySet())
        {
            Utilities.removeDuplicates(variablesConnectedToFields.get(key));
        }

        return variablesConnectedToFields;
    }

    /**
     * Turns a dependency map (name to the names and keys it reads, as built by
     * fieldsConnectedToAdvancedFormRules) into a re-fire map: source to the rules or variables
     * that must run again when it changes. For input {"r2": ["r1","qty"]} with rules r1 and r2,
     * the pair (r1, r2) matches and the result is {"r1": ["r2"]}. Rules and variables go into the
     * same result map, so a rule and a variable with the same name share one entry.
     */
    public LinkedHashMap<String, List<String>> advancedFormRulesConnectedToOtherAdvancedFormRules(LinkedHashMap<String, List<String>> advancedFormRulesConnectedToOtherAdvancedFormRules)
    {
        LinkedHashMap<String, List<String>> advancedFormRulesReFireOtherRules = new LinkedHashMap<>();
        Log.i("=======", "===== Rules Connected to Rule ======");
        // A null rule list or a null input map only logs. The variable pass below still runs, and
        // the result may still get entries from it.
        if (advancedFormRules == null || advancedFormRulesConnectedToOtherAdvancedFormRules == null){
            Log.i("=======", "===== NO Rules Connected to Rule ======");
        }
        else {
            for (AdvancedFormRule sourceRule : this.advancedFormRules) {
                for (AdvancedFormRule connectedRule : advancedFormRules) {
                    // A name never re-fires itself. Names are compared ignoring case here, but the
                    // get and contains lookups below are case-sensitive.
                    if (!sourceRule.getName().equalsIgnoreCase(connectedRule.getName())) {
                        List<String> list = advancedFormRulesConnectedToOtherAdvancedFormRules.get(connectedRule.getName());
                        // contains tests exact names. A rule listed in another rule's inputs with
                        // different letter case is therefore not linked.
                        if (list != null && list.contains(sourceRule.getName())) {
                            if (!advancedFormRulesReFireOtherRules.containsKey(sourceRule.getName())) {
                                List<String> rules = new ArrayList<>();
                                rules.add(connectedRule.getName());
                                advancedFormRulesReFireOtherRules.put(sourceRule.getName(), rules);
                            }
                            else {
                                advancedFormRulesReFireOtherRules.get(sourceRule.getName()).add(connectedRule.getName());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Rule Connected to Rules END ======");
        }

        Log.i("=======", "===== Variable Connected to Variable ======");
        // Same pairing as the rule pass, applied to variable names. Entries go into the map the
        // rule pass used.
        if (variables == null || advancedFormRulesConnectedToOtherAdvancedFormRules == null){
            Log.i("=======", "===== NO Variable Connected to Variable ======");
        }
        else {
            for (Variable sourceVar : this.variables) {
                for (Variable connectedVar : variables) {
                    if (!sourceVar.getName().equalsIgnoreCase(connectedVar.getName())) {
                        List<String> list = advancedFormRulesConnectedToOtherAdvancedFormRules.get(connectedVar.getName());
                        if (list != null && list.contains(sourceVar.getName())) {
                            if (!advancedFormRulesReFireOtherRules.containsKey(sourceVar.getName())) {
                                List<String> vars = new ArrayList<>();
                                vars.add(connectedVar.getName());
                                advancedFormRulesReFireOtherRules.put(sourceVar.getName(), vars);
                            }
                            else {
                                advancedFormRulesReFireOtherRules.get(sourceVar.getName()).add(connectedVar.getName());
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Variable Connected to Variable END ======");
        }

        //removes duplicate values in the advancedFormRulesReFireOtherRules list
        for (String key : advancedFormRulesReFireOtherRules.keySet())
        {
            Utilities.removeDuplicates(advancedFormRulesReFireOtherRules.get(key));
        }

        return advancedFormRulesReFireOtherRules;
    }

    /**
     * Inverts a name-to-fields map into field-to-names. For example {"r1": ["a","b"], "r2": ["a"]}
     * becomes {"a": ["r1","r2"], "b": ["r1"]}. Output order follows the first time each field key
     * appears in the input.
     */
    public LinkedHashMap<String, List<String>> formRulesConnectedToFields(LinkedHashMap<String, List<String>> fieldsConnectedToAdvancedFormRules)
    {
        LinkedHashMap<String, List<String>> advancedFormRulesConnectedToFields = new LinkedHashMap<>();

        Log.i("=======", "===== Fields Connected to Rules ======");
        if (fieldsConnectedToAdvancedFormRules == null ){
            Log.i("=======", "===== NO Fields Connected to Rules ======");
        }
        else {
            // The keys are copied into a list before the loop, so reading the input map while
            // building the output cannot disturb the iteration.
            List<String> rules = new ArrayList<>(fieldsConnectedToAdvancedFormRules.keySet());
            for(String rule : rules)
            {
                List<String> fieldsConnectedToRules = fieldsConnectedToAdvancedFormRules.get(rule);
                // A null list for a name is skipped, so that name adds nothing to the result.
                if (fieldsConnectedToRules != null) {
                    for (String fKey : fieldsConnectedToRules ) {
                        Log.i(TAG, String.format("======= Field Key : %s ====== Rule Name : %s", fKey, rule));
                        if (!advancedFormRulesConnectedToFields.containsKey(fKey)) {
                            List <String> rulesConnectedToField = new ArrayList<>();
                            rulesConnectedToField.add(rule);
                            advancedFormRulesConnectedToFields.put(fKey, rulesConnectedToField);
                        }
                        else {
                            advancedFormRulesConnectedToFields.get(fKey).add(rule);
                        }
                    }
                }
            }
            Log.i("=======", "===== END Rules Connected to Fields END ======");
        }

        //removes duplicate values in the advancedFormRulesConnectedToFields list
        for (String key : advancedFormRulesConnectedToFields.keySet())
        {
            Utilities.removeDuplicates(advancedFormRulesConnectedToFields.get(key));
        }

        return advancedFormRulesConnectedToFields;
    }
    /**
     * Gets a LinkedHashMap of fields connected to advanced rules
     * Uses rules defined at form level
     *
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToAdvancedFormRules()
    {
        // Result keys are rule names and variable names, values are the field keys their logic
        // reads. Fields that getField finds are flagged with setUsedInAdvancedFormRule(true) as a
        // side effect, so this method changes field state as well as returning the map.
        LinkedHashMap<String, List<String>> fieldsConnectedToAdvancedFormRules = new LinkedHashMap<>();

        Log.i("********", "===== Fields Connected to Advanced Form Rules ======");
        if (advancedFormRules != null) {
            for (AdvancedFormRule advancedFormRule : advancedFormRules) {
                // Null rules and rules without condition blocks are skipped, so they produce no
                // entry.
                if (advancedFormRule != null && advancedFormRule.getConditionBlocks() != null) {
                    Log.i("********", String.format("===== Advanced Form Rule Name : %s ======", advancedFormRule.getName()));
                    for (ConditionBlock conditionBlock : advancedFormRule.getConditionBlocks())
                    {
                        if(conditionBlock != null && conditionBlock.getConditions() != null)
                        {
                            for(Condition rule : conditionBlock.getConditions())
                            {
                                if(rule != null)
                                {
                                    // getField ignores case and does not look inside subforms, so
                                    // a condition on a subform field leaves no flag set.
                                    Field field = getField(rule.getKey());
                                    if(field != null)
                                    {
                                        Log.i("********", String.format("===== Field In Advanced Form Rule Key : %s ======", field.getFieldKey()));
                                        field.setUsedInAdvancedFormRule(true);
                                    }

                                    // For rules, the condition key is recorded even when no field
                                    // matched, so keys naming variables or other rules appear in
                                    // the lists. That is what lets
                                    // advancedFormRulesConnectedToOtherAdvancedFormRules find
                                    // rule-to-rule links.
                                    if (!fieldsConnectedToAdvancedFormRules.containsKey(advancedFormRule.getName())) {
                                        List<String> fieldKeys = new ArrayList<>();
                                        fieldKeys.add(rule.getKey());
                                        fieldsConnectedToAdvancedFormRules.put(advancedFormRule.getName(), fieldKeys);
                                    }
                                    else {
                                        fieldsConnectedToAdvancedFormRules.get(advancedFormRule.getName()).add(rule.getKey());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Log.i("=======", "===== END Fields Connected to Advanced Form Rules END ======");
        }
        else {
            Log.i("********", "===== NO Fields Connected to Advanced Form Rules ======");
        }


        Log.i("********", "===== Fields Connected to Variables ======");
        if (variables != null) {
            for (Variable variable : variables) {
                Log.i("********", String.format("===== Variables Name : %s ======", variable.getName()));

                // The parameters of a variable's initial function count as inputs. Only parameters
                // that are not of type "constant" and that name an existing field are recorded.
                if (variable.getInitialFunction() != null && variable.getInitialFunction().getParameters() != null)
                {
                    for (VariableParameter var : variable.getInitialFunction().getParameters())
                    {
                        try {
                            // The literal goes first in equalsIgnoreCase, so a null type counts as
                            // non-constant instead of throwing.
                            if(!"constant".equalsIgnoreCase(var.getType()))
                            {
                                Field field = getField(var.getValue());
                                if(field != null)
                                {
                                    field.setUsedInAdvancedFormRule(true);
                                    if (!fieldsConnectedToAdvancedFormRules.containsKey(variable.getName())) {
                                        List<String> fieldKeys = new ArrayList<>();
                                        fieldKeys.add(var.getValue());
                                        fieldsConnectedToAdvancedFormRules.put(variable.getName(), fieldKeys);
                                    }
                                    else {
                                        fieldsConnectedToAdvancedFormRules.get(variable.getName()).add((var.getValue()));
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any failure on one parameter is logged and the loop moves on to the
                            // next parameter.
                            Log.i("********", "===== ERROR Variables InitialFunction ======");
                        }
                    }
                }

                if(variable.getConditionBlocks() != null)
                {
                    for (VariableConditionBlock conditionBlock : variable.getConditionBlocks()) {
                        try
                        {
                            if (conditionBlock.getConditions() != null)
                            {
                                for (Condition rule : conditionBlock.getConditions())
                                {
                                    // Conditions with no key type are skipped. For the rest, the
                                    // key is recorded even when getField finds nothing, the same
                                    // as for form rules.
                                    if (rule.getKeyType() != null && !"constant".equalsIgnoreCase(rule.getKeyType().keyTypeName()))
                                    {
                                        Field field = getField(rule.getKey());
                                        if (field != null)
                                        {
                                            Log.i("********", String.format("===== Field In Variables Key : %s ======", field.getFieldKey()));
                                            field.setUsedInAdvancedFormRule(true);
                                        }

                                        if (!fieldsConnectedToAdvancedFormRules.containsKey(variable.getName())) {
                                            List<String> fieldKeys = new ArrayList<>();
                                            fieldKeys.add(rule.getKey());
                                            fieldsConnectedToAdvancedFormRules.put(variable.getName(), fieldKeys);
                                        }
                                        else {
                                            fieldsConnectedToAdvancedFormRules.get(variable.getName()).add(rule.getKey());
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.i("********", "===== ERROR Condition Blocks ======");
                        }

                        // The condition function has its own try, so a failure in the condition
                        // list above does not stop these parameters from being scanned.
                        try
                        {
                            if (conditionBlock.getConditionFunction() != null && conditionBlock.getConditionFunction().getParameters() != null)
                            {
                                for (VariableParameter var : (conditionBlock.getConditionFunction().getParameters()))
                                {
                                    // As with the initial function, only non-constant parameters
                                    // that name an existing field are recorded and flagged.
                                    if (!"constant".equalsIgnoreCase(var.getType()))
                                    {
                                        Field field = getField(var.getValue());
                                        if (field != null)
                                        {
                                            field.setUsedInAdvancedFormRule(true);
                                            if (!fieldsConnectedToAdvancedFormRules.containsKey(variable.getName()))
                                            {
                                                List<String> fieldKeys = new ArrayList<>();
                                                fieldKeys.add(var.getValue());
                                                fieldsConnectedToAdvancedFormRules.put(variable.getName(), fieldKeys);
                                            }
                                            else
                                            {
                                                fieldsConnectedToAdvancedFormRules.get(variable.getName()).add(var.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.i("********", "===== NO Fields Connected to Variables ======");
                        }
                    }
                }
                else {
                    Log.i("=======", "===== No Block conditions ======");
                }
            }
            Log.i("=======", "===== END Fields Connected to Variables END ======");
        }
        else {
            Log.i("********", "===== NO Fields Connected to Variables ======");
        }

        //removes duplicate values in the fieldsConnectedToAdvancedFormRules list
        for (String key : fieldsConnectedToAdvancedFormRules.keySet())
        {
            Utilities.removeDuplicates(fieldsConnectedToAdvancedFormRules.get(key));
        }

        return fieldsConnectedToAdvancedFormRules;
    }

    /**
     * Gets a LinkedHashMap of fields connected to field rules
     * Uses rules defined at field level
     *
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToFieldScriptRules()
    {
        LinkedHashMap<String, List<String>> fieldsConnectedToFieldScriptRules = new LinkedHashMap<>();

        // Result keys are the referenced field keys, values are the keys of fields whose script
        // mentions them. For example, a field total with script "$a$ + $b$" gives {"a": ["total"],
        // "b": ["total"]}. The list includes subform template fields that have scripts, so keys
        // from subform scripts appear too.
        List<Field> fieldsWithFieldScriptRule = getRuleScriptFieldsAll();
        Log.i("********", "===== Fields Connected to Field Script Rules ======");
        for (Field fieldWithFieldScriptRule : fieldsWithFieldScriptRule) {
            Log.i("********", String.format("===== Rule Script Field Key : %s ======", fieldWithFieldScriptRule.getFieldKey()));
            fieldWithFieldScriptRule.setUsedInFieldRuleScript(true);
            List<String> fieldKeys = Form.getFieldsConnectedToFieldRuleScript(fieldWithFieldScriptRule);
            for (String fkey : fieldKeys)
            {
                // A referenced key that getField cannot find, such as a subform field, is still
                // recorded in the map but gets no flag.
                Field field = getField(fkey);
                if(field != null)
                {
                    Log.i("********", String.format("===== Field Key In Field Rule Script : %s ======", field.getFieldKey()));
                    field.setUsedInFieldRuleScript(true);
                }

                if (!fieldsConnectedToFieldScriptRules.containsKey(fkey)) {
                    List<String> rules = new ArrayList<>();
                    rules.add(fieldWithFieldScriptRule.getFieldKey());
                    fieldsConnectedToFieldScriptRules.put(fkey, rules);
                }
                else {
                    fieldsConnectedToFieldScriptRules.get(fkey).add(fieldWithFieldScriptRule.getFieldKey());
                }
            }
        }
        Log.i("=======", "===== END Fields Connected to Rules END ======");


        //removes duplicate values in the fieldsConnectedToFieldRules list
        for (String key : fieldsConnectedToFieldScriptRules.keySet())
        {
            Utilities.removeDuplicates(fieldsConnectedToFieldScriptRules.get(key));
        }

        return fieldsConnectedToFieldScriptRules;
    }

    /**
     * Gets a LinkedHashMap of field script rules connected to fields
     *
     */
    public LinkedHashMap<String, List<String>> fieldScriptRulesConnectedToFields()
    {
        LinkedHashMap<String, List<String>> fieldRulesConnectedToFields = new LinkedHashMap<>();

        // The reverse of fieldsConnectedToFieldScriptRules: script field key to the keys its
        // script mentions. put replaces on a repeated key, so when a subform field and a main
        // field share a key and both have scripts, only the later one's list is kept.
        List<Field> fieldsWithFieldScriptRule = getRuleScriptFieldsAll();
        Log.i("********", "===== Field Script Rules Connected to Fields ======");
        for (Field fieldWithFieldScriptRule : fieldsWithFieldScriptRule)
        {
            Log.i("********", String.format("===== Rule Key : %s ======",fieldWithFieldScriptRule.getFieldKey()));
            fieldWithFieldScriptRule.setUsedInFieldRuleScript(true);
            List<String> fieldKeys = Form.getFieldsConnectedToFieldRuleScript(fieldWithFieldScriptRule);
            for (String fKey : fieldKeys )
            {
                Field field = getField(fKey);
                if(field != null)
                {
                    Log.i("********", String.format("=====  Field In Field Rule Script Key : %s ======", field.getFieldKey()));
                    field.setUsedInFieldRuleScript(true);
                }
            }
            // The list from the regex scan is stored as-is and then deduplicated in place below.
            fieldRulesConnectedToFields.put(fieldWithFieldScriptRule.getFieldKey(), fieldKeys);
        }
        Log.i("=======", "===== END Rules Connected to Fields END ======");

        //removes duplicate values in the rulesConnectedToFields list
        for (String key : fieldRulesConnectedToFields.keySet())
        {
            Utilities.removeDuplicates(fieldRulesConnectedToFields.get(key));
        }

        return fieldRulesConnectedToFields;
    }

    /**
     * Gets a List of fields connected to field rules
     * Uses field rules defined for Fields
     *
     * @param field
     */
    public static List<String> getFieldsConnectedToFieldRuleScript(Field field)
    {
        // Extracts each $key$ token from the field's script. The script must not be null:
        // Pattern.matcher throws on null, so callers pass only fields whose script is non-blank.
        List<String> fieldsConnectedToFieldRuleScript = new ArrayList<>();
        String fieldRuleScriptString = field.getRuleScript();

        // A token is a dollar sign, word characters only (letters, digits, underscore), and a
        // closing dollar sign. In "$a $b$" the space breaks the first token, so only "b" is found,
        // and "$$" yields an empty name, which is skipped below.
        Pattern pattern = Pattern.compile("\\$(\\w*?)\\$");
        Matcher matcher = pattern.matcher(fieldRuleScriptString);

        while (matcher.find())
        {
            // group() includes both dollar signs, which replace strips off. For example "$qty$"
            // becomes "qty".
            String value = matcher.group().replace("$", "");
            if(!value.isEmpty())
            {
                fieldsConnectedToFieldRuleScript.add(value);
            }
        }
        return fieldsConnectedToFieldRuleScript;
    }

    /**
     * Runs Field.NullEmptyStrings on a field. For a subform picker it also runs it on the template
     * subform's fields and, in GlobalState new-subform mode, on every field of every instance page
     * held in the value.
     */
    private void nullFields(Field field)
    {
        field.NullEmptyStrings();
        if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
        {
            // getSubForm() is dereferenced without a check, so every subform picker must have a
            // subform object. Only its section list may be null.
            if(field.getSubForm().getSection() != null) {
                for (Section section : field.getSubForm().getSection()) {
                    for (Field ffield : section.getField()) {
                        ffield.NullEmptyStrings();
                    }
                }
            }

            // In new-subform mode the value is taken as a list of pages, each a list of Section.
            // Any other element type throws ClassCastException, and nothing here catches it.
            if(field.getValue() != null && field.getValue() instanceof List && GlobalState.getInstance().isNewSubForms()) {
                for(List subformPage : (List<List>)field.getValue()) {
                    if(subformPage != null) {
                        for (Section subformSection : (List<Section>)subformPage) {
                            if (subformSection.getField() != null) {
                                for (Field subformField : subformSection.getField()) {
                                    if (subformField != null) {
                                        subformField.NullEmptyStrings();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else{
            field.NullEmptyStrings();
        }
    }

    /**
     * Visits only the fields in each page's section list. Repeating instances are not walked here.
     */
    private void NullEmptyStrings()
    {
        for (Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    nullFields(field);
                }
            }
        }
    }

    /**
     * Gets a List of ALL fields used in field script rules
     * Uses field script rules defined on subform fields
     *
     */
    private List<Field> getRuleScriptFieldsAll()
    {
        // Collects every field with a non-blank script: subform template fields come before the
        // picker that holds them, then the top-level field itself. Each one is flagged as used in
        // a field rule script. Only top-level sections are scanned, not repeating instances.
        List<Field> fieldsWithFieldScriptRule = new ArrayList<>();

        for(Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        // Assumes every subform picker has a subform with a non-null section list.
                        // Either one missing throws NullPointerException.
                        for (Section subformSection : field.getSubForm().getSection()) {
                            for (Field subformField : subformSection.getField()) {
                                if (!Utilities.stringIsBlank(subformField.getRuleScript())) {
                                    fieldsWithFieldScriptRule.add(subformField);
                                    subformField.setUsedInFieldRuleScript(true);
                                }
                            }
                        }
                    }
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        fieldsWithFieldScriptRule.add(field);
                        field.setUsedInFieldRuleScript(true);
                    }
                }
            }
        }
        return fieldsWithFieldScriptRule;
    }

    /**
     * Gets a List of fields used in field script rules
     * Uses field script rules defined on main form fields
     *
     */
    public List<Field> getRuleScriptFieldsForForm()
    {
        // Unlike getRuleScriptFieldsAll, this reads only top-level fields, skips subforms, and
        // sets no flags.
        List<Field> fieldsWithFieldScriptRule = new ArrayList<>();

        for(Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        fieldsWithFieldScriptRule.add(field);
                    }
                }
            }
        }
        return fieldsWithFieldScriptRule;
    }

    /**
     * Compares keys ignoring case and returns the first match in page and section order. Repeating
     * instances and subform sections are not searched. A section with a null key throws on
     * equalsIgnoreCase.
     */
    private Section getSectionBySectionKey(String sectionKey)
    {
        for (Page page : this.getPage()){
            for (Section section : page.getSection()) {
                if (section.getSectionKey().equalsIgnoreCase(sectionKey))
                {
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Searches by guid ignoring case. For each top-level section it checks the section itself,
     * then the instance pages of its subform pickers and their repeating sections, then its own
     * repeating instances and their subform instances. The guid argument is the receiver of
     * equalsIgnoreCase, so it must not be null.
     */
    public Section getSectionBySectionGuid(String sectionGuid)
    {
        for (Page page : this.getPage()){
            for (Section section : page.getSection()) {
                if (sectionGuid.equalsIgnoreCase(section.getGuid()))
                {
                    return section;
                }
                else {
                    for(Field field : section.getField())
                    {
                        if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                        {
                            // instanceof is false for null, so empty pickers are skipped. The
                            // value is read as a list of pages, each a list of sections.
                            if(field.getValue() instanceof List)
                            {
                                List list = (List) field.getValue();
                                if(list != null && !list.isEmpty())
                                {
                                    for (Object o : list) {
                                        if (o instanceof List) {
                                            List subSections = (List) o;
                                            for(Object oo : subSections)
                                            {
                                                // Every element of an instance page is cast to
                                                // Section, so anything else throws
                                                // ClassCastException.
                                                Section ss = (Section) oo;
                                                if (sectionGuid.equalsIgnoreCase(ss.getGuid()))
                                                {
                                                    return ss;
                                                }
                                                else
                                                {
                                                    if(ss.isRepeatable() && ss.getRepeatingSections() != null) {
                                                        for (Section rss : ss.getRepeatingSections()) {
                                                            if (sectionGuid.equalsIgnoreCase(rss.getGuid()))
                                                            {
                                                                return rss;
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Repeating instances are searched only after the base section's own subform
                    // pickers have been checked.
                    if(section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section rsection : section.getRepeatingSections()) {
                            if (sectionGuid.equalsIgnoreCase(rsection.getGuid()))
                            {
                                return rsection;
                            }

                            // Each repeating instance's subform pickers are searched the same way
                            // as the base section's.
                            for(Field rfield : rsection.getField())
                            {
                                if(rfield.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                                {
                                    if(rfield.getValue() instanceof List)
                                    {
                                        List list = (List) rfield.getValue();
                                        if(list != null && !list.isEmpty())
                                        {
                                            for (Object o : list) {
                                                if (o != null && o instanceof List) {
                                                    List subSections = (List) o;
                                                    for(Object oo : subSections)
                                                    {
                                                        Section ss = (Section) oo;
                                                        if (sectionGuid.equalsIgnoreCase(ss.getGuid()))
                                                        {
                                                            return ss;
                                                        }
                                                        else
                                                        {
                                                            if(ss.isRepeatable() && ss.getRepeatingSections() != null) {
                                                                for (Section rss : ss.getRepeatingSections()) {
                                                                    if (sectionGuid.equalsIgnoreCase(rss.getGuid()))
                                                                    {
                                                                        return rss;
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }
            }
        }
        return null;
    }

    public String getFieldSectionKey(String fieldKey)
    {
        // Returns the key of the top-level section or repeating instance that holds the field,
        // ignoring case. For a field inside a subform it returns the key of the section holding
        // the picker. For example, field x inside a picker that sits in section s1 gives "s1".
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                String sectionKey = section.getSectionKey();
                for (Field field : section.getField())
                {
                    // A picker's own key is never compared, because the else branch is the only
                    // place that matches top-level fields. Looking up a picker's key returns null
                    // unless another field matches.
                    if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                    {
                        // Searches the template subform, not the instance pages, and requires a
                        // non-null subform and section list.
                        for(Section subformSection : field.getSubForm().getSection())
                        {
                            for (Field subformField : subformSection.getField())
                            {
                                if (subformField.getFieldKey().equalsIgnoreCase(fieldKey))
                                {
                                    return sectionKey;
                                }
                            }
                        }
                    }
                    else {
                        if (field.getFieldKey().equalsIgnoreCase(fieldKey))
                        {
                            return sectionKey;
                        }
                    }
                }

                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        String rSectionKey = rsection.getSectionKey();
                        for (Field field : rsection.getField()) {

                            if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                            {
                                for(Section subformSection : field.getSubForm().getSection())
                                {
                                    for (Field subformField : subformSection.getField())
                                    {
                                        if (subformField.getFieldKey().equalsIgnoreCase(fieldKey))
                                        {
                                            return rSectionKey;
                                        }
                                    }
                                }
                            }
                            else {
                                if (field.getFieldKey().equalsIgnoreCase(fieldKey))
                                {
                                    return rSectionKey;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the Section object holding the field. For subform fields that is the subform section
     * itself, not the main section around the picker.
     */
    public Section getFieldSection(String fieldKey)
    {
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                for (Field field : section.getField())
                {

                    if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                    {

                        // At the top level, instance pages from getSubformPages are searched, with
                        // null checks at each level. Inside repeating instances, the template
                        // subform is searched instead.
                        if(field.getSubformPages() != null) {
                            for (SubForm subformPage : field.getSubformPages()) {
                                if (subformPage != null && subformPage.getSection() != null) {
                                    for (Section subformSection : subformPage.getSection()) {
                                        if (subformSection != null && subformSection.getField() != null) {
                                            for (Field subformField : subformSection.getField()) {
                                                // Subform fields in the instance pages are compared
                                                // ignoring case, and the first matching section is
                                                // returned.
                                                if (subformField != null && subformField.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                                    return subformSection;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                    else {
                        if (field.getFieldKey().equalsIgnoreCase(fieldKey))
                        {
                            return section;
                        }
                    }
                }

                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {

                        for (Field field : rsection.getField()) {

                            if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER))
                            {
                                for(Section subformSection : field.getSubForm().getSection())
                                {
                                    for (Field subformField : subformSection.getField())
                                    {
                                        if (subformField.getFieldKey().equalsIgnoreCase(fieldKey))
                                        {
                                            return subformSection;
                                        }
                                    }
                                }
                            }
                            else {
                                if (field.getFieldKey().equalsIgnoreCase(fieldKey))
                                {
                                    return rsection;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public JSONObject sectionFieldsFormToJson() throws JSONException
    {
        // Produces {sectionKey: [field keys]} for top-level sections only. For example, a section
        // info with fields a and b gives {"info": ["a","b"]}. A repeated section key replaces the
        // earlier entry.
        JSONObject jFieldFilter = new JSONObject();
        for (Page page : this.getPage()){
            for (Section section : page.getSection()) {
                List<String> fieldKeys = new ArrayList<>();
                for (Field field : section.getField()) {
                    fieldKeys.add(field.getFieldKey());
                }
                jFieldFilter.put(section.getSectionKey(), new JSONArray(fieldKeys));
            }
        }
        return jFieldFilter;
    }

    public JSONObject sectionFieldsSubFormToJson() throws JSONException
    {
        // Same shape as sectionFieldsFormToJson but built from the subform template sections of
        // every picker, including pickers in repeating instances. The section key must not be
        // null, because isEmpty is called on it.
        JSONObject jFieldFilter = new JSONObject();
        for (Page page : this.getPage()){
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if(field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        for (Section subformSection : field.getSubForm().getSection()) {
                            List<String> fieldKeys = new ArrayList<>();
                            for (Field subformField : subformSection.getField()) {
                                fieldKeys.add(subformField.getFieldKey());
                            }

                            String sectionKey = subformSection.getSectionKey();
                            // An empty subform section key falls back to the section header. Two
                            // sections that end up with the same name keep only the later field
                            // list.
                            if(sectionKey.isEmpty())
                            {
                                sectionKey = subformSection.getSectionHeader();
                            }
                            jFieldFilter.put( sectionKey , new JSONArray(fieldKeys));
                        }
                    }
                }
                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        for (Field rfield : rsection.getField()) {
                            if(rfield.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                for (Section subformSection : rfield.getSubForm().getSection()) {
                                    List<String> fieldKeys = new ArrayList<>();
                                    for (Field subformField : subformSection.getField()) {
                                        fieldKeys.add(subformField.getFieldKey());
                                    }
                                    String sectionKey = subformSection.getSectionKey();
                                    if(sectionKey.isEmpty())
                                    {
                                        sectionKey = subformSection.getSectionHeader();
                                    }
                                    jFieldFilter.put( sectionKey , new JSONArray(fieldKeys));
                                }
                            }
                        }
                    }
                }
            }
        }
        return jFieldFilter;
    }

    /**
     * Builds the value object a calculation reads. Each key in fieldKeys resolves to a field,
     * which is written in a calc-friendly form per type, or, when no usable field exists, to a
     * section summary. Two meta keys are always added at the end.
     */
    public JSONObject fieldValuesToJsonForCalcs(List<String> fieldKeys) throws JSONException
    {
        JSONObject jValues = new JSONObject();
        for (String fieldKey : fieldKeys)
        {
            Field field = getField(fieldKey);
            // A key is treated as a section when no field has it, or when the field is hidden
            // (itself or by its section), except text labels, computed labels and variables, whose
            // values are still passed. A hidden field whose key is not also a section key adds
            // nothing.
            if (field == null || ((field.isHidden() || field.isSectionHidden()) && !(field.getFieldType().equals(FieldType.TEXT_LABEL) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE))))
            {
                // Section keys are compared ignoring case, among top-level sections only.
                Section section = getSectionBySectionKey(fieldKey);
                if (section != null)
                {
                    JSONArray sectionJsonArray = FormUtils.sectionSumFields(section);
                    // The count includes the base section. For example, a repeatable section with
                    // two extra instances gives 1 + 2 = 3, and a non-repeatable section gives 0.
                    // The count goes in as a final object appended after the summed field values.
                    int repeatingSectionCount = 0;
                    if (section.isRepeatable())
                    {
                        repeatingSectionCount = 1;
                        if (section.getRepeatingSections() != null)
                        {
                            repeatingSectionCount = repeatingSectionCount + section.getRepeatingSections().size();
                        }
                    }
                    sectionJsonArray.put(new JSONObject().put("repeatingSectionInstanceCount", repeatingSectionCount));
                    jValues.put(fieldKey, sectionJsonArray);
                }
            }
            else
            {
                FieldType fieldType = field.getFieldType();
                if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT))
                {
                    // A null acknowledgment is written as false, and false is also stored back
                    // into the field, so this call changes the form.
                    if(field.getValue() != null)
                    {
                        jValues.put(field.getFieldKey(), field.getValue());
                    }
                    else {
                        field.setValue(false);
                        jValues.put(field.getFieldKey(), false);
                    }
                }
                else if(fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                {
                    // Non-blank text passes through FormUtils.cleanCalcValue. Blank text becomes
                    // "", so the key is always present for these types.
                    if(!Utilities.stringIsBlank(field.getValue()))
                    {
                        jValues.put(field.getFieldKey(), FormUtils.cleanCalcValue((String) field.getValue()));
                    }
                    else {
                        jValues.put(field.getFieldKey(), "");
                    }
                }
                else if(fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER))
                {
                    // A blank value leaves the key out. A string that Utilities.parseDouble
                    // rejects is logged and also left out. Values that are not strings are passed
                    // unchanged.
                    if(!Utilities.stringIsBlank(field.getValue()))
                    {
                        if (field.getValue() instanceof String) {
                            try{
                                jValues.put(field.getFieldKey(), Utilities.parseDouble((String) field.getValue()));
                            }
                            catch(Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", String.format("fieldValuesToJsonForCalcs(): Error converting value '%s' to Double during numeric validation, fieldKey: %s", field.getValue(), field.getFieldKey()));
                            }
                        }
                        else {
                            jValues.put(field.getFieldKey(), field.getValue());
                        }
                    }
                }
                else if(fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                {
                    // The value must be a List. If its first element is a DataSource, the whole
                    // list is converted with DataSource.getValuesAsList, otherwise the elements
                    // are taken as strings. Every item is then cleaned. An empty list leaves the
                    // key out.
                    if(field.getValue() != null && !((List) field.getValue()).isEmpty())
                    {

                        List<String> dataSourceList = (List<String>) (((List) field.getValue()).get(0) instanceof DataSource ? DataSource.getValuesAsList((List<DataSource>) field.getValue()) : field.getValue());
                        List<String> values = dataSourceList.stream().map(FormUtils::cleanCalcValue).collect(Collectors.toList());
                        JSONArray jValuesArray = new JSONArray(values);
                        jValues.put(field.getFieldKey(), jValuesArray);
                    }
                }
                else if(fieldType.equals(FieldType.PHOTO_PICKER))
                {
                    // This branch and the list branch below write under the requested key, not
                    // field.getFieldKey(). getField ignores case, so the requested spelling is the
                    // one that appears.
                    if(field.getValue() != null)
                    {
                        if (field.getValue() instanceof String)
                        {
                            jValues.put(fieldKey, FormUtils.cleanCalcValue((String) field.getValue()));
                        }
                        else if (field.getValue() instanceof List) {
                            List list = (List) field.getValue();
                            // Only the first photo of a list counts, and the element is cast to
                            // String.
                            if(!list.isEmpty())
                            {
                                jValues.put(fieldKey, FormUtils.cleanCalcValue((String) list.get(0)));
                            }
                        }
                    }
                }
                else if(fieldType.equals(FieldType.LOCATION_PICKER))
                {
                    try
                    {
                        FastFieldLocation ffLocation = (FastFieldLocation)field.getValue();
                        if (ffLocation != null)
                        {
                            // Written as "latitude, longitude", for example "45.1, -93.2". A value
                            // that is not a location throws ClassCastException, which the catch
                            // below logs.
                            jValues.put(field.getFieldKey(), String.format("%s, %s", ffLocation.getLatitude(), ffLocation.getLongitude()));
                        }
                    }
                    catch (Exception ex)
                    {
                        Utilities.logException(ex);
                        Utilities.logError("Form", String.format("fieldValuesToJsonForCalcs, error converting field to FastFieldLocation: %s", ex.getMessage()));
                    }
                }
                else if(fieldType.equals(FieldType.MULTI_PHOTO_PICKER))
                {
                    if(field.getValue() != null)
                    {
                        if (field.getValue() instanceof JSONArray)
                        {
                            JSONArray jPhotoArray = (JSONArray) field.getValue();
                            // Calculations get the number of photos, not their names. In org.json,
                            // put with a null value removes the key, so an empty or missing value
                            // leaves the key out rather than writing a JSON null.
                            if (jPhotoArray != null && jPhotoArray.length() > 0)
                            {
                                jValues.put(field.getFieldKey(), jPhotoArray.length());
                            }
                            else
                            {
                                jValues.put(field.getFieldKey(), null);
                            }
                        }
                        else if (field.getValue() instanceof List) {
                            List pList = (List) field.getValue();
                            if (pList != null && !pList.isEmpty())
                            {
                                jValues.put(field.getFieldKey(), pList.size());
                            }
                            else
                            {
                                jValues.put(field.getFieldKey(), null);
                            }
                        }
                        else
                        {
                            jValues.put(field.getFieldKey(), null);
                        }
                    }
                    else
                    {
                        jValues.put(field.getFieldKey(), null);
                    }
                }
                else if(fieldType.equals(FieldType.SUB_FORM_PICKER))
                {
                    if(field.getValue() != null)
                    {
                        // Builds the instance data without dropping excludeOnSync fields, because
                        // this overload passes false. An empty result leaves the key out.
                        JSONArray subformSectionsArray = saveSubFormData(field);
                        if (subformSectionsArray.length() > 0)
                        {
                            jValues.put(field.getFieldKey(), subformSectionsArray);
                        }
                    }
                }
                else if(fieldType.equals(FieldType.FORMATTED_INPUT))
                {
                    // String.valueOf turns a null value into the text "null" before it is cleaned.
                    jValues.put(field.getFieldKey(), FormUtils.cleanCalcValue(String.valueOf(field.getValue())));
                }
                else if(fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE) || fieldType.equals(FieldType.BARCODE_READER) || fieldType.equals(FieldType.NFC_READER) || fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER) || fieldType.equals(FieldType.SIGNATURE_CAPTURE) || fieldType.equals(FieldType.SWITCH_PICKER) || fieldType.equals(FieldType.RATING_SELECTOR) || fieldType.equals(FieldType.MULTI_LINE_ENTRY) || fieldType.equals(FieldType.THREE_STATE))
                {
                    // Strings are cleaned; numbers, booleans and other objects are passed as they
                    // are. A null value adds nothing.
                    if(field.getValue() != null)
                    {
                        if (field.getValue() instanceof String)
                        {
                            jValues.put(field.getFieldKey(), FormUtils.cleanCalcValue((String) field.getValue()));
                        }
                        else {
                            jValues.put(field.getFieldKey(), field.getValue());
                        }
                    }
                }
                else
                {
                    // Types with no branch are logged and left out of the result.
                    Utilities.logError("Form", String.format("fieldValuesToJsonForCalcs - invalid fieldType: %s", fieldType));
                }
            }
        }
        // Added after all fields, so these two keys replace any field whose key happens to match.
        jValues.put("metaSubmissionId", this.submissionId);
        jValues.put("metaStartFormTimeStamp", this.creationTimeStamp);
        return jValues;
    }

    /**
     * Gets a LinkedHashMap of fields connected to calculations
     * Uses calculations defined for Fields
     *
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToCalculations()
    {
        LinkedHashMap<String, List<String>> fieldsConnectedToCalculations = new LinkedHashMap<>();
        // Result keys are referenced field keys, values are the calculated fields whose formula
        // uses them. For example, COMPUTED_LABEL total with formula "$a$ + $mainform.b$" gives
        // {"a": ["total"]}, because keys starting with "mainform." are filtered out and only the
        // rest are recorded.
        List<Field> fieldsWithCalculations = getCalculatedFieldsAll();
        //Get fields with Calcs(var fields) and check each calculated fields formula for field keys(Do not get connected calcs)
        for (Field fieldWithCalc : fieldsWithCalculations) {
            // Calculated fields are flagged as used in a calculation even when their formula
            // references nothing.
            fieldWithCalc.setUsedInCalc(true);
            List<String> fieldKeys = Form.getFieldsConnectedToCalculatedField(fieldWithCalc);
            // Only keys without the "mainform." prefix are used for the entries and the flags
            // below.
            List<String> formFieldKeys =  fieldKeys.stream().filter(fieldKey -> !fieldKey.startsWith("mainform.")).collect(Collectors.toList());
            fieldKeys.addAll(formFieldKeys);
            for (String fkey : formFieldKeys)
            {
                // Keys that getField cannot resolve, including quoted words picked up from the
                // formula, still get an entry.
                Field field = getField(fkey);
                if(field != null)
                {
                    field.setUsedInCalc(true);
                }
                if (!fieldsConnectedToCalculations.containsKey(fkey)) {
                    List <String> calcList = new ArrayList<>();
                    calcList.add(fieldWithCalc.getFieldKey());
                    fieldsConnectedToCalculations.put(fkey, calcList);
                }
                else {
                    if(fieldsConnectedToCalculations.get(fkey) != null) {
                        fieldsConnectedToCalculations.get(fkey).add(fieldWithCalc.getFieldKey());
                    }
                }
            }
        }

        //removes duplicate keys in the fieldsConnectedToCalculations list
        for (String key : fieldsConnectedToCalculations.keySet())
        {
            Utilities.removeDuplicates(fieldsConnectedToCalculations.get(key));
        }

        return fieldsConnectedToCalculations;
    }

    private List<String> getFieldsConnectedToLookupMappingSearch(List<String> calcFields)
    {
        // Given some calculated field keys, returns the search-mapping keys of every lookup whose
        // display mapping targets one of them, with duplicates removed. For example, if lookup L
        // shows into field x and searches on field y, input ["x"] gives ["y"]. A null input
        // returns an empty list.
        List<String> searchFields = new ArrayList<>();
        List<LookupField> lookupMappingList;
        if(calcFields != null) {
            lookupMappingList = getLookupMappings();
            if (lookupMappingList != null && !lookupMappingList.isEmpty()) {
                for (LookupField lookupField : lookupMappingList) {
                    if (lookupField != null && lookupField.getDisplayMappings() != null) {
                        for (LookupFieldData displayMapping : lookupField.getDisplayMappings()) {
                            if (displayMapping != null) {
                                for (String calcField : calcFields) {
                                    if (!Utilities.stringIsBlank(calcField)) {
                                        // Display mapping keys are matched case-sensitively, and a
                                        // display mapping with a null key throws here.
                                        if (displayMapping.getFieldKey().equals(calcField)) {
                                            List <LookupFieldData> lookupSearchMappings = lookupField.getSearchMappings();
                                            if(lookupSearchMappings != null && !lookupSearchMappings.isEmpty())
                                            {
                                                for(LookupFieldData searchMapping : lookupSearchMappings)
                                                {
                                                    if (searchMapping != null) {
                                                        searchFields.add(searchMapping.getFieldKey());
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Utilities.removeDuplicates(searchFields);
        }
        return searchFields;
    }
    /**
     * Gets a LinkedHashMap of calculations connected to Fields
     * Uses calculations defined for Fields
     *
     */
    public LinkedHashMap<String, List<String>> calculationsConnectedToFields()
    {
        LinkedHashMap<String, List<String>> calculatedFieldsConnectedToFields = new LinkedHashMap<>();

        // The reverse of fieldsConnectedToCalculations: calculated field key to the keys its
        // formula uses, keeping "mainform." keys this time. Referenced fields that resolve are
        // flagged as used in a calculation.
        List<Field> fieldsWithCalculations = getCalculatedFieldsAll();
        //Get fields with Calcs(var fields) and check each calculated fields formula for field keys(Do not get connected calcs)

        for (Field fieldWithCalc : fieldsWithCalculations) {
            fieldWithCalc.setUsedInCalc(true);
            List<String> fieldKeys = Form.getFieldsConnectedToCalculatedField(fieldWithCalc);
            for (String fkey : fieldKeys)
            {
                Field field = getField(fkey);
                if(field != null)
                {
                    field.setUsedInCalc(true);
                }
            }
            // put replaces on a repeated key, so when a base section and one of its instances
            // share a calculated field key, the later field's list is kept.
            calculatedFieldsConnectedToFields.put(fieldWithCalc.getFieldKey(), fieldKeys);
        }

        //removes duplicate values in the calculatedFieldsConnectedToFields list
        for (String key : calculatedFieldsConnectedToFields.keySet())
        {
            Utilities.removeDuplicates(calculatedFieldsConnectedToFields.get(key));
        }

        return calculatedFieldsConnectedToFields;
    }

    /**
     * Gets a List of field keys used in a calcuation
     *
     * @param field
     */
    public static List<String> getFieldsConnectedToCalculatedField(Field field)
    {
        // Collects the keys a formula reads. A null formula gives an empty list.
        List<String> fieldsConnectedToCalculatedField = new ArrayList<>();
        String calculationFormulaString = field.getCalculationFormula();

        if(calculationFormulaString != null)
        {
            // The alternatives accept "$mainform.x$", "$x.timestamp$", "$mainform.x.timestamp$"
            // and "$x$". For "$mainform.a.timestamp$" the first two alternatives fail at the
            // second dot, the third matches, and the timestamp strip below leaves "mainform.a".
            Pattern pattern = Pattern.compile("\\$(mainform\\.\\w+|\\w+\\.timestamp|mainform\\.\\w+\\.timestamp|\\w+)\\$");
            Matcher matcher = pattern.matcher(calculationFormulaString);

            while (matcher.find())
            {
                String group = matcher.group();
                String value = group.replace("$", "");

                if(value.endsWith(".timestamp"))
                {
                    // Removes every ".timestamp", so "$start.timestamp$" is recorded as the plain
                    // key "start".
                    value = value.replace(".timestamp", "");
                }

                if(!value.isEmpty())
                {
                    fieldsConnectedToCalculatedField.add(value);
                }
            }

            // A second pass records any single-quoted run of word characters. In "IF($x$ = 'yes',
            // 1, 0)" this adds "yes" after "x", so quoted literals end up in the key list as well.
            Pattern pattern2 = Pattern.compile("'(\\w*?)'");
            Matcher matcher2 = pattern2.matcher(calculationFormulaString);

            while (matcher2.find())
            {
                String group = matcher2.group().replace("'","");
                if(!group.isEmpty())
                {
                    fieldsConnectedToCalculatedField.add(group);
                }
            }
        }
        return fieldsConnectedToCalculatedField;
    }
    /**
     * Computed labels and variables are the fields with formulas. Top-level sections and their
     * repeating instances are scanned, not subforms.
     */
    private List<Field> getCalculatedFieldsAll()
    {
        List<Field> fieldsWithCalculations = new ArrayList<>();

        for(Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE))  {
                        fieldsWithCalculations.add(field);
                    }
                }
                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        for (Field field : rsection.getField()) {
                            FieldType fieldType = field.getFieldType();
                            if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE))  {
                                fieldsWithCalculations.add(field);
                            }
                        }
                    }
                }
            }
        }

        return fieldsWithCalculations;
    }

    /**
     * Same selection as getCalculatedFieldsAll: computed labels and variables in top-level
     * sections and repeating instances. This one is public.
     */
    public List<Field> getCalculatedFieldsForm()
    {
        List<Field> fieldsWithCalculations = new ArrayList<>();
        for(Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE))  {
                        fieldsWithCalculations.add(field);
                    }
                }
                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        for (Field field : rsection.getField()) {
                            FieldType fieldType = field.getFieldType();
                            if (fieldType.equals(FieldType.COMPUTED_LABEL) || fieldType.equals(FieldType.VARIABLE))  {
                                fieldsWithCalculations.add(field);
                            }
                        }
                    }
                }
            }
        }

        return fieldsWithCalculations;
    }

    public List<FormIndexItem> retrieveFormIndex()
    {
        List<FormIndexItem> formIndexItemList = new ArrayList<>();
        // Starts at -1 and is incremented before the empty check, so empty pages still take up a
        // position and positions stay equal to indexes in getPage().
        int position = -1;
        for(Page page : this.getPage()){
            position++;
            if(!page.isPageEmpty()) {
                formIndexItemList.add(new FormIndexItem(null, page.getPageName(), "page", position));
                for (Section section : page.getSection()) {
                    if (Utilities.stringIsBlank(section.getSectionKey())) {
                        // A blank section key is derived from the header and written back into the
                        // section. For example, "Site Info" becomes "site_info". A null header
                        // throws here.
                        section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
                    }
                    formIndexItemList.add(new FormIndexItem(section.getSectionKey(), section.getSectionHeader(), "section", position));
                }
            }
        }
        return formIndexItemList;
    }

    /**
     * Renders display mask using field values
     *
     */
    public String renderFormDisplayMask()
    {
        // Replaces each $key$ token in the mask with that field's display value. Tokens whose
        // value is missing or cannot be shown are removed, and characters that are not allowed are
        // turned into spaces. A blank mask gives "".
        if(!Utilities.stringIsBlank(this.displayReferenceMask))
        {
            String displayMaskValue = this.displayReferenceMask;
            // Token names go into a list before any replacement, so values that themselves contain
            // $name$ text are not scanned for more tokens.
            List<String> mapping = new ArrayList<String>();
            Pattern pattern = Pattern.compile("\\$(\\w*?)\\$"); //Must Start and end with dollar sign, must be word chars inside, currently won't match spaces
            Matcher matcher = pattern.matcher(this.displayReferenceMask);
            while (matcher.find()) {
                String value = matcher.group().replace("$","");
                if(!value.isEmpty())
                {
                    mapping.add(value);
                }
            }

            for (String key : mapping)
            {
                // A null value leaves the token for now, and the cleanup loop below removes it.
                Object fieldValue = getFieldValueForDisplayMask(key);
                if(fieldValue == null)
                {
                    continue;
                }
                String mapKeyValue = String.format("$%s$", key);

                // Only a list's first element is shown. A DataSource shows its value, or nothing
                // when that is null. Other elements use String.valueOf.
                if(fieldValue instanceof List)
                {
                    List values = (List) fieldValue;
                    if(values != null && !values.isEmpty())
                    {
                        Object value = values.get(0);
                        if (value instanceof DataSource) {
                            DataSource dataSource = (DataSource) value;
                            if (dataSource != null && dataSource.getValue() != null) {
                                displayMaskValue = displayMaskValue.replace(mapKeyValue, dataSource.getValue());
                            }
                            else
                            {
                                displayMaskValue = displayMaskValue.replace(mapKeyValue, "");
                            }
                        }
                        else
                        {
                            displayMaskValue = displayMaskValue.replace(mapKeyValue, String.valueOf(value));
                        }
                    }
                    else
                    {
                        displayMaskValue = displayMaskValue.replace(mapKeyValue, "");
                    }
                }
                else if(fieldValue instanceof FastFieldLocation)
                {
                    FastFieldLocation ffLocation = (FastFieldLocation)fieldValue;
                    if (!Utilities.stringIsBlank(ffLocation.getAddress()))
                    {
                        displayMaskValue = displayMaskValue.replace(mapKeyValue, ffLocation.getAddress());
                    }
                    else {
                        // A location with a blank address and both coordinates exactly 0 is not
                        // written. Its token is removed later, so mask "Job $job$ at $site$" with
                        // job 42 gives "Job 42 at ".
                        if (ffLocation.getLatitude() != 0 || ffLocation.getLongitude() != 0)
                        {
                            displayMaskValue = displayMaskValue.replace(mapKeyValue, String.format("lat: %s, lng: %s", ffLocation.getLatitude(), ffLocation.getLongitude()));
                        }
                    }
                }
                else {
                    displayMaskValue = displayMaskValue.replace(mapKeyValue, String.valueOf(fieldValue));
                }
            }

            // Removes any token still present: null values, locations with nothing to show, and
            // names that no field has.
            for(String mapping2 : mapping)
            {
                String mapKeyValue = String.format("$%s$", mapping2);
                displayMaskValue = displayMaskValue.replace(mapKeyValue, "");
            }

            // The class covers backslash, question mark, percent, asterisk, double quote and the
            // angle brackets. Each match becomes a single space.
            String invalidCharPattern = "[\\\\?%*\"<>]";
            displayMaskValue = displayMaskValue.replaceAll(invalidCharPattern, " ");

            return displayMaskValue;
        }
        else
        {
            return "";
        }
    }

    public String formToJSonString()
    {
        // serializeSpecialFloatingPointValues lets NaN and infinite doubles be written. Gson
        // otherwise throws when it meets them, for example in computed values.
        Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
        // Marks the serialized form as using new-subform data. When the string is parsed again,
        // the constructor copies true into GlobalState.
        setNewSubForms(true);
        // Runs on the live field objects, so the changes stay in this form after serialization.
        // Only top-level section fields and subform data are touched.
        NullEmptyStrings();
        return gson.toJson(this);
    }

    public String mediaDirectory() {
        // The same folder the JSON constructor creates, since File.separator is "/" on Android. It
        // holds this submission's media files.
        return Utilities.getInternalStorageDirectory() + File.separator + this.getSubmissionId();
    }

    /**
     * For one subform section: clears signature and acknowledgment values only. Other media values
     * are kept.
     */
    private void clearSubformSignatureMedia(Section section) {
        for (Field field : section.getField()) {
            if (field.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                field.setValue(null);
            }

            if (field.getFieldType().equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                field.setValue(null);
            }
        }
    }

    /**
     * For one subform section: clears the value and the modified flag of photo, inline photo,
     * video, multi-photo, audio and signature fields. Acknowledgments lose only their value.
     * Unlike clearMedia, document viewer fields are left as they are.
     */
    private void clearSubformMedia(Section section) {
        for (Field field : section.getField()) {
            if (field.getFieldType().equals(FieldType.PHOTO_PICKER) || field.getFieldType().equals(FieldType.INLINE_PHOTO) || field.getFieldType().equals(FieldType.VIDEO_PICKER) || field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) || field.getFieldType().equals(FieldType.AUDIO_PICKER) || field.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                field.setValue(null);
                field.setModified(null);
            }

            if (field.getFieldType().equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                field.setValue(null);
            }
        }
    }

    /**
     * Appends the media file names held by one subform section's fields to mediaFiles, per type.
     * Inline photos may have their value reset to "" along the way, so this is not read-only.
     */
    private void addSubformMedia(Section section, List<String> mediaFiles) {
        for (Field field : section.getField()) {
            if (field.getFieldType().equals(FieldType.PHOTO_PICKER)) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof List) {
                        for (String ph : (List<String>) field.getValue()) {
                            if (!Utilities.stringIsBlank(ph)) {
                                mediaFiles.add(ph);
                            }
                        }
                    } else if (field.getValue() instanceof String) {
                        if (!Utilities.stringIsBlank(field.getValue())) {
                            mediaFiles.add((String) field.getValue());
                        }
                    }
                }
            } else if (field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                // Inline photos count only when annotation is allowed and the field is synced. A
                // file is added when it exists in the media folder and the field is modified.
                // Otherwise the value is cleared to "", and a blank value falls back to the
                // default value.
                if(field.getAllowAnnotation() && field.getExcludeOnSync() == false) {
                    if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                        try {
                            String path = String.format("%s/%s", Utilities.getInternalStorageDirectory(), this.submissionId);
                            File file = new File(path, (String) field.getValue());
                            if (file.exists()) {
                                if (field.getAllowAnnotation() == false)
                                    mediaFiles.add(String.valueOf(field.getValue()));
                                else if (field.getAllowAnnotation() && field.getModified())
                                    mediaFiles.add(String.valueOf(field.getValue()));
                                else
                                    field.setValue("");
                            } else
                                field.setValue("");
                        } catch (Exception ex) {
                            // Any failure while checking the file also clears the value.
                            field.setValue("");
                        }
                    } else if (!Utilities.stringIsBlank(field.getDefaultValue())) {
                        mediaFiles.add(field.getDefaultValue());
                    }
                }
            } else if (field.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (field.getValue() != null) {
                    // The value is cast to a list of MultiPhoto. Each photo's file name is added.
                    for (MultiPhoto multiPhoto : (List<MultiPhoto>) field.getValue()) {
                        if (!Utilities.stringIsBlank(multiPhoto)) {
                            mediaFiles.add(multiPhoto.getPhoto());
                        }
                    }
                }
            } else if (field.getFieldType().equals(FieldType.AUDIO_PICKER)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (field.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            }
            else if (field.getFieldType().equals(FieldType.DOCUMENT_VIEWER)) {
                // Document viewer files count only when device upload is allowed. Otherwise the
                // document is not a captured file.
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue()) && field.getAllowDeviceUpload()) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            }
        }
    }

    /**
     * Appends only signature file names from one subform section.
     */
    private void addSubformSignatureMedia(Section section, List<String> mediaFiles) {
        for (Field field : section.getField()) {
            if (field.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            }
        }
    }

    /**
     * Appends signature files from a top-level section and from each subform instance page.
     * Repeating sections inside subform instances are not visited.
     */
    private void addSignatureMedia(Section section, List<String> mediaFiles) {
        for (Field field : section.getField()) {
            FieldType fieldType = field.getFieldType();
            if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                if (field.getSubformPages() != null) {
                    for (SubForm subform : field.getSubformPages()) {
                        for (Section subformSection : subform.getSection()) {
                            addSubformSignatureMedia(subformSection, mediaFiles);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears signature and acknowledgment values, and for subform pickers does the same in every
     * instance page through clearSubformSignatureMedia.
     */
    private void clearSignatureMedia(Section section) {
        for (Field field : section.getField()) {
            FieldType fieldType = field.getFieldType();
            if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                field.setValue(null);
            }

            if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                field.setValue(null);
            } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section subformSection : subform.getSection()) {
                            clearSubformSignatureMedia(subformSection);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears media values and modified flags in one section. Document viewers are cleared only
     * when device upload is allowed, the same rule addMedia uses when it collects them.
     */
    private void clearMedia(Section section) {
        for (Field field : section.getField()) {
            FieldType fieldType = field.getFieldType();
            if (fieldType.equals(FieldType.PHOTO_PICKER) || fieldType.equals(FieldType.VIDEO_PICKER) || fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.AUDIO_PICKER) || fieldType.equals(FieldType.INLINE_PHOTO) || fieldType.equals(FieldType.SIGNATURE_CAPTURE) || (fieldType.equals(FieldType.DOCUMENT_VIEWER) && field.getAllowDeviceUpload())) {
                field.setValue(null);
                field.setModified(null);
            }

            if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                field.setValue(null);
            } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section subformSection : subform.getSection()) {
                            clearSubformMedia(subformSection);
                        }
                    }
                }
            }
        }
    }

    /**
     * The top-level counterpart of addSubformMedia: appends file names per media type and goes
     * into each subform instance page. Unlike the subform version, a blank inline photo adds
     * nothing instead of falling back to its default value.
     */
    private void addMedia(Section section, List<String> mediaFiles) {
        for (Field field : section.getField()) {
            FieldType fieldType = field.getFieldType();
            if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof List) {
                        for (String ph : (List<String>) field.getValue()) {
                            if (!Utilities.stringIsBlank(ph)) {
                                mediaFiles.add(ph);
                            }
                        }
                    } else if (field.getValue() instanceof String) {
                        if (!Utilities.stringIsBlank(field.getValue())) {
                            mediaFiles.add((String) field.getValue());
                        }
                    }
                }
            } else if (fieldType.equals(FieldType.VIDEO_PICKER)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue()) && field.getAllowDeviceUpload()) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (field.getValue() != null) {
                    for (MultiPhoto multiPhoto : (List<MultiPhoto>) field.getValue()) {
                        if (multiPhoto != null && !Utilities.stringIsBlank(multiPhoto)) {
                            mediaFiles.add(multiPhoto.getPhoto());
                        }
                    }
                }
            } else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
                if(field.getAllowAnnotation() && field.getExcludeOnSync() == false) {
                    if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                        try {
                            // Same check as the subform version: the file must exist in this
                            // submission's media folder and the field must be modified, otherwise
                            // the value becomes "".
                            File file = new File(Utilities.getInternalStorageDirectory() + "/" + this.submissionId, (String) field.getValue());
                            if (file.exists()) {
                                if (field.getAllowAnnotation() == false)
                                    mediaFiles.add(String.valueOf(field.getValue()));
                                else if (field.getAllowAnnotation() && field.getModified())
                                    mediaFiles.add(String.valueOf(field.getValue()));
                                else
                                    field.setValue("");
                            } else
                                field.setValue("");
                        } catch (Exception ex) {
                            field.setValue("");
                        }
                    }
                }
            } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                if (field.getValue() != null && !Utilities.stringIsBlank(field.getValue())) {
                    mediaFiles.add(String.valueOf(field.getValue()));
                }
            } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                // Subform instance pages come from getSubformPages, and each of their sections is
                // handled by addSubformMedia.
                if (field.getSubformPages() != null) {

                    for (SubForm subform : field.getSubformPages()) {

                        for (Section subformSection : subform.getSection()) {
                            addSubformMedia(subformSection, mediaFiles);
                        }
                    }
                }
            }
        }
    }

    public List<String> formMediaFiles() {
        // Walks each page's section list only, without the repeating-instance lists that
        // findMissingMedia also visits. Names are not deduplicated, so a file used by two fields
        // appears twice.
        List<String> mediaFiles = new ArrayList<>();
        for (Page page : getPage()) {
            for (Section section : page.getSection()) {
                addMedia(section, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Clears media in every top-level section through clearMedia. Repeating instances are not
     * walked here.
     */
    public void clearFormMediaFiles() {
        for (Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                clearMedia(section);
            }
        }
    }

    public void clearSignatureFormMediaFiles() {
        for (Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                clearSignatureMedia(section);
            }
        }
    }

    /**
     * Collects only signature file names, from top-level sections and subform instances.
     */
    public List<String> formSignatureMediaFiles() {
        List<String> mediaFiles = new ArrayList<>();
        for (Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                addSignatureMedia(section, mediaFiles);
            }
        }
        return mediaFiles;
    }

    /**
     * Returns the first field in one subform section whose value names the given file, ignoring
     * case, or null. Photo lists are read as strings, and multi-photo values may be a list of
     * MultiPhoto or a JSONArray of objects with a "photo" entry.
     */
    private Field findMissingMediaBySectionSubForm(Section section, String filename) {
        for (Field field : section.getField()) {
            if (field.getFieldType().equals(FieldType.PHOTO_PICKER)) {
                if (field.getValue() == null)
                    continue;
                if (field.getValue() instanceof List) {
                    for (String ph : (List<String>) field.getValue()) {
                        if (ph.equalsIgnoreCase(filename))
                            return field;
                    }
                } else {
                    if (String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                        return field;
                }
            } else if (field.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                if (field.getValue() == null)
                    continue;
                if (String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                if (field.getValue() == null)
                    continue;
                if (String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                if(field.getValue() == null)
                    continue;
                if(field.getValue() instanceof List) {
                    for (MultiPhoto multiPhoto : (List<MultiPhoto>) field.getValue()) {
                        // A bad entry is logged and the loop goes on, so one broken photo does not
                        // hide a later match.
                        try {
                            if (multiPhoto.getPhoto().equalsIgnoreCase(filename))
                                return field;
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("Form", String.format("fieldValuesToJson(): MultiPhotoPicker, Error getting value %s", ex.getMessage()));
                        }
                    }
                }
                else if (field.getValue() instanceof JSONArray) {

                    JSONArray jMultiPhotoValues = (JSONArray)field.getValue();
                    for (int j = 0; j < jMultiPhotoValues.length(); j++)
                    {
                        try {
                            JSONObject photoItem = jMultiPhotoValues.getJSONObject(j);
                            String photoFileNamePart = photoItem.getString("photo");
                            if (photoFileNamePart.equalsIgnoreCase(filename))
                                return field;
                        }
                        catch (JSONException ex)
                        {
                            Utilities.logException(ex);
                            Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                        }
                    }
                }
            }else if (field.getFieldType().equals(FieldType.AUDIO_PICKER)){
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (field.getFieldType().equals(FieldType.SIGNATURE_CAPTURE)){
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            }
        }
        return null;
    }

    /**
     * The top-level version of the file search. It also descends into each subform instance page,
     * checking each section and then its repeating sections.
     */
    private Field findMissingMediaBySection(Section section, String filename) {
        for (Field field : section.getField()) {
            FieldType fieldType = field.getFieldType();
            if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                if(field.getValue() == null) {
                    continue;
                }

                // A photo list of strings is compared element by element. A null element throws
                // NullPointerException, which nothing here catches.
                if (field.getValue() instanceof List) {
                    for (String ph : (List<String>) field.getValue()) {
                        if (ph.equalsIgnoreCase(filename))
                            return field;
                    }
                } else if(field.getValue() instanceof String){
                    if(((String)field.getValue()).equalsIgnoreCase(filename))
                        return field;
                }
            } else if(fieldType.equals(FieldType.VIDEO_PICKER)){
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if(fieldType.equals(FieldType.INLINE_PHOTO)){
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                if (field.getValue() != null) {
                    if (field.getValue() instanceof List) {
                        for (MultiPhoto multiPhoto : (List<MultiPhoto>) field.getValue()) {
                            try {
                                if (multiPhoto.getPhoto().equalsIgnoreCase(filename))
                                    return field;
                            } catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    } else if (field.getValue() instanceof JSONArray) {
                        JSONArray multiPhotoArray = (JSONArray) field.getValue();
                        for (int j = 0; j < multiPhotoArray.length(); j++) {
                            try {
                                JSONObject photoItem = multiPhotoArray.getJSONObject(j);
                                String photoFileNamePart = photoItem.getString("photo");
                                if (photoFileNamePart.equalsIgnoreCase(filename))
                                    return field;
                            } catch (JSONException ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", "fieldValuesToJson(): MultiPhotoPicker, Error getting value " + ex.getMessage());
                            }
                        }
                    }
                }
            } else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
                if(field.getValue() == null)
                    continue;
                if(String.valueOf(field.getValue()).equalsIgnoreCase(filename))
                    return field;
            } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {

                if(field.getSubformPages() != null) {

                    for(SubForm subform : field.getSubformPages()) {

                        for (Section subformSection : subform.getSection()) {

                            // A subform section's own fields are checked before its repeating
                            // instances, and the first field found is returned.
                            Field f = findMissingMediaBySectionSubForm(subformSection, filename);
                            if (f == null) {
                                if(subformSection.isRepeatable() && subformSection.getRepeatingSections() != null) {
                                    for (Section rsubformSection : subformSection.getRepeatingSections()) {
                                        f = findMissingMediaBySectionSubForm(rsubformSection, filename);
                                        if(f != null){
                                            return f;
                                        }
                                    }
                                }

                            } else {
                                return f;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks each section, then its repeating instances, before moving to the next section.
     * Returns the first field whose value names the file, ignoring case, or null when none does.
     */
    public Field findMissingMedia(String filename) {
        Field missingMediaField = null;
        for (Page page : this.getPage()) {
            for (Section section : page.getSection()) {
                missingMediaField = findMissingMediaBySection(section, filename);
                if (missingMediaField == null) {
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        for (Section rsection : section.getRepeatingSections()) {
                            missingMediaField = findMissingMediaBySection(rsection, filename);
                            if(missingMediaField != null){
                                return missingMediaField;
                            }
                        }
                    }
                }
                else {
                    return missingMediaField;
                }
            }
        }
        return missingMediaField;
    }

    /**
     * Writes one section's fields into jFormValues. Per-field metadata goes into
     * jFieldMetaDataArray, and list-picker selections into jFormMetaData under the full field key.
     * A boolean parameter cannot be changed for the caller, so the updated metadata flag is
     * returned and the caller passes it back in. Any exception ends this section early: it is
     * logged and the flag reached so far is returned.
     */
    private boolean formValuesToJSONObject(Section section, JSONObject jFormValues, boolean containsMetaData, JSONArray jFieldMetaDataArray, JSONObject jFormMetaData) throws JSONException {

        try {
            for (Field field : section.getField())
            {
               FieldType fieldType = field.getFieldType();

                // subform pickers get their meta data from subFormFieldMetaData
                if (!fieldType.equals(FieldType.SUB_FORM_PICKER))
                {
                    // Metadata is built before the hidden and excludeOnSync checks below, so a
                    // field that is skipped for values can still add metadata.
                    FieldMetaData fieldMetaData = section.getFieldMetaData(field.getFieldKey());
                    // A metadata object is needed when the field captured a location, is hidden on
                    // report, has a captured timestamp, or is logically hidden in a section that
                    // includes hidden data.
                    if ((field.isCaptureGeoLocation() && field.getLocation() != null)
                            || (field.getHideOnReport() != null && field.getHideOnReport())
                            || (field.isCaptureTimeStamp() && !Utilities.stringIsBlank(field.getTimestamp()))
                            || (field.isHiddenLogically() && section.includeHiddenData()))
                    {
                        if (fieldMetaData == null)
                        {
                            // Created on demand and stored on the section, so later calls for the
                            // same field find and update the same object.
                            fieldMetaData = new FieldMetaData(field.getFieldKey());
                            section.addFieldMetadata(field.getFieldKey(), fieldMetaData);
                        }
                        try
                        {
                            if (field.isCaptureGeoLocation() && field.getLocation() != null)
                            {
                                JSONObject jLocation = new JSONObject();
                                FastFieldLocation ffLocation = field.getLocation();
                                // Both coordinates must be non-zero for the location to be
                                // written. Accuracy values are added only for locations the user
                                // did not set by hand.
                                if (ffLocation != null && ffLocation.getLatitude() != 0 && ffLocation.getLongitude() != 0)
                                {
                                    if(!ffLocation.isUserDefinedLocation())
                                    {
                                        jLocation.put("horizontal_accuracy", ffLocation.getHorizontal_accuracy());
                                        jLocation.put("vertical_accuracy", ffLocation.getVertical_accuracy());
                                    }
                                    jLocation.put("latitude", ffLocation.getLatitude());
                                    jLocation.put("longitude", ffLocation.getLongitude());
                                    jLocation.put("altitude", ffLocation.getAltitude());
                                    if(!Utilities.stringIsBlank(ffLocation.isUserDefinedLocation())) {
                                        jLocation.put("isUserDefinedLocation", ffLocation.isUserDefinedLocation());
                                    }
                                    if(!Utilities.stringIsBlank(ffLocation.getSelectedMapType())) {
                                        jLocation.put("selectedMapType", ffLocation.getSelectedMapType());
                                    }
                                    if(!Utilities.stringIsBlank(ffLocation.getFormattedAddress())) {
                                        jLocation.put("formatted_address", ffLocation.getFormattedAddress());
                                    }
                                    fieldMetaData.setLocation(jLocation);
                                }
                            }

                            if (field.isCaptureTimeStamp() && !Utilities.stringIsBlank(field.getTimestamp()))
                            {
                                fieldMetaData.setTimestamp(field.getTimestamp());
                            }

                            if (field.isHiddenLogically() && section.includeHiddenData())
                            {
                                fieldMetaData.setHidden(true);
                            }

                            if (field.getHideOnReport() != null && field.getHideOnReport())
                            {
                                fieldMetaData.setHideOnReport((field.getHideReportTypes() == null) ? "" : field.getHideReportTypes());
                            }

                            containsMetaData = true;
                        }
                        catch (Exception ex)
                        {
                            // The flag is set before rethrowing, but the outer catch then ends the
                            // section and returns.
                            containsMetaData = true;
                            throw ex;
                        }
                    }

                    // Any non-empty metadata is added, including metadata stored on the section by
                    // an earlier call, even when none of the conditions above holds now.
                    if (fieldMetaData != null && !fieldMetaData.isEmpty()) {
                        try {
                            jFieldMetaDataArray.put(fieldMetaData.toJson());
                            containsMetaData = true;
                        }
                        catch (Exception ex) {
                            containsMetaData = true;
                            throw ex;
                        }
                    }
                }

                // Hidden fields are skipped unless the section includes hidden data. Text labels
                // and computed labels are kept even when hidden.
                if ((field.isHidden() || field.isSectionHidden()) && ((!section.includeHiddenData()) && (!field.getFieldType().equals(FieldType.TEXT_LABEL) && !field.getFieldType().equals(FieldType.COMPUTED_LABEL))))
                {
                    continue;
                }

                if (field.getExcludeOnSync())
                {
                    continue;
                }

                String currentKey = field.getFieldKey();
                if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                    // Repeating instance field keys carry the instance's suffix, which is cut off
                    // here so each instance object uses the base keys. For example, key "qty_2"
                    // with suffix "_2" becomes "qty".
                    currentKey = currentKey.substring(0, currentKey.length() - section.getAppended().length());
                }

                if (fieldType.equals(FieldType.SWITCH_PICKER))
                {
                    if(field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.WEB_LINK))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if(fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT))
                {
                    if(field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.BARCODE_READER))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.NFC_READER))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC))
                {
                    // Numeric strings are written as numbers. If parsing fails, a comma is tried
                    // as the decimal point, so "3,5" becomes 3.5. If that fails too, the key is
                    // left out.
                    if(!Utilities.stringIsBlank(field.getValue())) {
                        if (field.getValue() instanceof String) {
                            try {
                                jFormValues.put(currentKey, Utilities.parseDouble((String)field.getValue()));
                            }
                            catch (Exception ex)
                            {
                                Utilities.logError("Form", String.format("formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - %s", field.getValue()));
                                try {
                                    String fieldValue = (String) field.getValue();
                                    if (fieldValue != null && fieldValue.contains(","))
                                    {
                                        String updatedFieldValue = fieldValue.replace(",", ".");
                                        jFormValues.put(currentKey, Utilities.parseDouble(updatedFieldValue));
                                    }
                                }
                                catch (Exception ex2)
                                {
                                    Utilities.logError("Form", String.format("formValuesToJSONObject(): SingleLineEntryNumeric, Error converting value to Double - %s", field.getValue()));
                                }
                            }
                        }
                        else {
                            jFormValues.put(currentKey, field.getValue());
                        }
                    }
                }
                else if (fieldType.equals(FieldType.TIMER))
                {
                    if(!Utilities.stringIsBlank(field.getValue())) {
                        if (field.getValue() instanceof String) {
                            try{
                                jFormValues.put(currentKey, Utilities.parseDouble((String)field.getValue()));
                            }
                            catch(Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("Form", String.format("formValuesToJSONObject(): Error converting value to Double during numeric check, fieldKey: %s; value: '%s'", field.getFieldKey(), field.getValue()));
                            }
                        }
                        else {
                            jFormValues.put(currentKey, field.getValue());
                        }
                    }
                }
                else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.FORMATTED_INPUT))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, String.valueOf(field.getValue()));
                    }
                }
                else if(fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                {
                    // The value is cast to a list of DataSource. Values, names and scores (written
                    // as text) are gathered in selection order.
                    if(field.getValue() != null)
                    {
                        List<String> selectedValue = new ArrayList<>();
                        List<String> selectedNames = new ArrayList<>();
                        List<String> selectedScores = new ArrayList<>();
                        List<DataSource> selectedValues  = (List<DataSource>) field.getValue();
                        for (DataSource dSrc : selectedValues )
                        {
                            selectedValue.add(dSrc.getValue());
                            selectedNames.add(dSrc.getName());
                            selectedScores.add(String.valueOf(dSrc.getNumberValue()));
                        }

                        if (fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER) )
                        {
                            // Global and lookup pickers lose their data source here, so this
                            // changes the field itself, not just the output.
                            field.setDataSource(null);
                        }

                        JSONObject selectedValuesMeta = new JSONObject();

                        //setup the meta data
                        try
                        {
                            selectedValuesMeta.put("selectedNames", new JSONArray(selectedNames));
                            selectedValuesMeta.put("selectedValues", new JSONArray(selectedValue));
                            selectedValuesMeta.put("selectedScores", new JSONArray(selectedScores));
                            // Stored under the full field key, not the suffix-free key used for
                            // the value, so instances of a repeating section keep separate
                            // entries.
                            jFormMetaData.put(field.getFieldKey(), selectedValuesMeta);
                        }
                        catch (Exception ex)
                        {
                            //shouldn't have any problems here
                        }

                        JSONArray jSelectedValues = new JSONArray(selectedValue);
                        jFormValues.put(currentKey, jSelectedValues);
                    }
                }
                else if (fieldType.equals(FieldType.DATE_PICKER))
                {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.PHOTO_PICKER))
                {
                    if (field.getValue() != null)
                    {
                        if (field.getValue() instanceof List)
                        {
                            List list = (List) field.getValue();
                            if (!list.isEmpty())
                            {
                                // A list value writes only its first photo name.
                                jFormValues.put(currentKey, (String)list.get(0));
                            }
                        }
                        else if (field.getValue() instanceof String)
                        {
                            jFormValues.put(currentKey, field.getValue());
                        }
                    }
                }
                else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER))
                {
                    if (field.getValue() != null)
                    {
                        // The value is cast to a list of MultiPhoto. Each photo becomes an object
                        // with its comment and photo name.
                        List pList = (List) field.getValue();
                        if (pList != null)
                        {
                            JSONArray jPhotoArray = new JSONArray();
                            for (int i = 0; i < pList.size(); i++)
                            {
                                JSONObject jObject = new JSONObject();
                                MultiPhoto ph = (MultiPhoto) pList.get(i);
                                jObject.put("comment", ph.getComment());
                                jObject.put("photo", ph.getPhoto());
                                jPhotoArray.put(jObject);
                            }
                            jFormValues.put(currentKey, jPhotoArray);
                        }
                    }
                }
                else if (fieldType.equals(FieldType.LOCATION_PICKER))
                {
                    if (field.getValue() != null)
                    {
                        JSONObject jLocation = new JSONObject();
                        // The value is cast to a location object. Altitude, accuracy and
                        // coordinates are always written. Each address part is added only when not
                        // blank.
                        FastFieldLocation ffLocation = (FastFieldLocation)field.getValue();

                        jLocation.put("altitude", ffLocation.getAltitude());
                        jLocation.put("horizontal_accuracy", ffLocation.getHorizontal_accuracy());
                        jLocation.put("vertical_accuracy", ffLocation.getVertical_accuracy());
                        jLocation.put("latitude", ffLocation.getLatitude());
                        jLocation.put("longitude", ffLocation.getLongitude());

                        if(!Utilities.stringIsBlank(ffLocation.isUserDefinedLocation())) {
                            jLocation.put("isUserDefinedLocation", ffLocation.isUserDefinedLocation());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getSelectedMapType())) {
                            jLocation.put("selectedMapType", ffLocation.getSelectedMapType());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getFormattedAddress())) {
                            jLocation.put("formatted_address", ffLocation.getFormattedAddress());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getFeatureName())) {
                            jLocation.put("featureName", ffLocation.getFeatureName());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getSubThoroughfare())) {
                            jLocation.put("subThoroughfare", ffLocation.getSubThoroughfare());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getThoroughfare())) {
                            jLocation.put("thoroughfare", ffLocation.getThoroughfare());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getSubLocality())) {
                            jLocation.put("subLocality", ffLocation.getSubLocality());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getLocality())) {
                            jLocation.put("locality", ffLocation.getLocality());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getSubAdminArea())) {
                            jLocation.put("subAdminArea", ffLocation.getSubAdminArea());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getAdminArea())) {
                            jLocation.put("adminArea", ffLocation.getAdminArea());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getPostalCode())) {
                            jLocation.put("postalCode", ffLocation.getPostalCode());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getCountryCode())) {
                            jLocation.put("countryCode", ffLocation.getCountryCode());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getCountryName())) {
                            jLocation.put("countryName", ffLocation.getCountryName());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getPhone())) {
                            jLocation.put("phone", ffLocation.getPhone());
                        }
                        if(!Utilities.stringIsBlank(ffLocation.getPremises())) {
                            jLocation.put("premises", ffLocation.getPremises());
                        }
                        jFormValues.put(currentKey, jLocation);
                    }
                }
                else if (fieldType.equals(FieldType.INLINE_PHOTO))
                {
                    // A synced inline photo with a value is written only when annotation is
                    // allowed, the field is modified and the file exists. A missing file clears
                    // the value and writes nothing. Otherwise the default value is written when
                    // not blank.
                    if(!Utilities.stringIsBlank(field.getValue()) && field.getExcludeOnSync() == false) {
                        if(field.getAllowAnnotation() && field.getModified()) {
                            File file = new File(this.mediaDirectory(), (String) field.getValue());
                            if (file.exists())
                            {
                                jFormValues.put(currentKey, field.getValue());
                            }
                            else {
                                field.setValue("");
                            }
                        }
                        else {
                            if(!Utilities.stringIsBlank(field.getDefaultValue())) {
                                jFormValues.put(currentKey, field.getDefaultValue());
                            }
                        }
                    }
                    else {
                        // A blank or excluded inline photo writes its default value. A null
                        // default removes the key, because org.json drops keys put with null.
                        jFormValues.put(currentKey, field.getDefaultValue());
                    }
                }
                else if (fieldType.equals(FieldType.AUDIO_PICKER))
                {
                    if (field.getValue() != null)
                    {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.TEXT_LABEL))
                {
                   if(field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                   }
                }
                else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE))
                {
                    if (field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.DOCUMENT_VIEWER))
                {
                    if (field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                    else if(field.getDefaultValue() != null) {
                        jFormValues.put(currentKey, field.getDefaultValue());
                    }
                }
                else if (fieldType.equals(FieldType.RATING_SELECTOR))
                {
                    if (field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.THREE_STATE))
                {
                    if (field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.COMPUTED_LABEL))
                {
                    if (field.getValue() != null) {
                        // org.json rejects infinite numbers, so an infinite computed value is
                        // written as 0 instead.
                        if(field.getValue() instanceof Double && Double.isInfinite((Double) field.getValue())) {
                            jFormValues.put(currentKey, 0);
                        }
                        else {
                            jFormValues.put(currentKey, field.getValue());
                        }
                    }
                }
                else if (fieldType.equals(FieldType.VARIABLE))
                {
                    try {
                        if (field.getValue() != null) {
                            // A variable keyed "Username" (any case) is never written. When a
                            // field filter key is set, the output key goes through
                            // Utilities.createValidKeyName.
                            if(!field.getFieldKey().equalsIgnoreCase("Username")) {
                                if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
                                    jFormValues.put(Utilities.createValidKeyName(currentKey), field.getValue());
                                } else {
                                    jFormValues.put(currentKey, field.getValue());
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Utilities.logError("Form", "formValuesToJSONObject(), VARIABLE - exception :" +ex.getMessage());
                        // On failure the variable's value is forced to 0.0, both in the field and
                        // in the output.
                        field.setValue(0.0);
                        jFormValues.put(Utilities.createValidKeyName(currentKey), field.getValue());
                    }
                }
                else if (fieldType.equals(FieldType.SUB_FORM_PICKER))
                {
                    if (field.getSubformPages() != null && field.getSubformPages().size() > 0)
                    {
                        // true drops excludeOnSync fields from the instance data. Subform metadata
                        // is added only when some instance data was produced.
                        JSONArray jSubformSectionsArray = saveSubFormData(field, true);
                        if (jSubformSectionsArray.length() > 0 )
                        {
                            jFormValues.put(currentKey, jSubformSectionsArray);
                            if(subFormFieldMetaData(field, jFieldMetaDataArray))
                            {
                                containsMetaData = true;
                            }
                        }
                    }
                }
                else if (fieldType.equals(FieldType.VIDEO_PICKER))
                {
                    if (field.getValue() != null) {
                        jFormValues.put(currentKey, field.getValue());
                    }
                }
                else
                {
                    Utilities.logInfo("Utilities:formValuesToJson", "invalid fieldType: " + fieldType);
                }
        }
        }
        catch (Exception ex)
        {
            Utilities.logError("Form", String.format("formValuesToJSONObject(), exception: %s", ex.getMessage()));
        }

        return containsMetaData;
    }

    /**
     * Builds the submission payload. In order it adds task and device metadata, timestamps and
     * status, identity and form fields, every section's values, field metadata, alerts, summaries
     * and workflow data. The form argument is used only for the alerts. Everything else comes from
     * this object.
     */
    public JSONObject formValuesToJSONObject(Form form) throws JSONException
    {
        JSONObject jFormValues = new JSONObject();
        JSONObject jFormMetaData = new JSONObject();

        try {
            // Save tasks
            if (this.tasks != null && !this.tasks.isEmpty()) {
                JSONArray jTasksArray = new JSONArray();
                for (Task task : this.tasks) {
                    if(task != null) {
                        jTasksArray.put(task.toJson());
                    }
                }
                jFormMetaData.put("tasks", jTasksArray);
            }


            //Device info
            if(getDeviceInfo() == null){
                // Device info is fetched once and kept on the form, so later calls and the Gson
                // output reuse the same values.
                setDeviceInfo(LibraryUtils.getDeviceInfo());
            }
            JSONObject jDeviceMetaData = new JSONObject();
            jDeviceMetaData.put("appType", "Android");
            jDeviceMetaData.put("appName", getDeviceInfo().getAppName());
            jDeviceMetaData.put("appVersion", getDeviceInfo().getAppVersion());
            jDeviceMetaData.put("device", getDeviceInfo().getDevice());
            jDeviceMetaData.put("sdkInt", getDeviceInfo().getSdkInt());
            jDeviceMetaData.put("sdkRelease", getDeviceInfo().getRelease());
            jDeviceMetaData.put("brand", getDeviceInfo().getBrand());
            jDeviceMetaData.put("manufacturer", getDeviceInfo().getManufacturer());
            jDeviceMetaData.put("model", getDeviceInfo().getModel());
            jDeviceMetaData.put("product", getDeviceInfo().getProduct());
            jDeviceMetaData.put("totalMemoryMb", getDeviceInfo().getTotalMemoryMb());
            jDeviceMetaData.put("freeMemoryMb", getDeviceInfo().getFreeMemoryMb());
            jDeviceMetaData.put("totalDiskMb", getDeviceInfo().getTotalDiskMb());
            jDeviceMetaData.put("freeDiskMb", getDeviceInfo().getFreeDiskMb());

            jFormMetaData.put("deviceMetaData", jDeviceMetaData);
        }
        catch (Exception ex) {
            //errors in reading device data won't stop submission
        }

        jFormMetaData.put("startFormTimeStamp", this.getCreationTimeStamp());
        jFormMetaData.put("endFormTimeStamp", this.getEndFormTimeStamp());

        //task and validation formStatus
        if((GlobalState.getInstance().isTasksEnabled() || GlobalState.getInstance().isFormStatusEnabled()) && !Utilities.stringIsBlank(formStatus))
        {
            jFormMetaData.put("reserved_formStatus", this.formStatus);
        }

        jFormValues.put("accountId", GlobalState.getInstance().getCurrentAccountId());
        jFormValues.put("isWebForm", false);
        jFormValues.put("userId", this.getUserId());
        // The name stored at construction is preferred. A blank name falls back to the current
        // session user.
        if (!Utilities.stringIsBlank(this.getUserName())) {
            jFormValues.put("userName", this.getUserName());
        } else {
            jFormValues.put("userName", GlobalState.getInstance().getCurrentUserName());
        }

        jFormValues.put("formMetaData", jFormMetaData);
        jFormValues.put("formId", this.getFormId());
        jFormValues.put("formName", this.getFormName());
        jFormValues.put("submissionId", this.getSubmissionId());
        // This replaces the userId put earlier from the form's own field, so the payload carries
        // the current session's user id.
        jFormValues.put("userId", GlobalState.getInstance().getCurrentUserId());
        jFormValues.put("emailRecipientsOnSubmit", this.getEmailRecipientsOnSubmit());
        jFormValues.put("dispatchId", this.getDispatchId());
        jFormValues.put("formVersion", this.getVersion());

        // The display value is rendered from the field values at submission time, not read from
        // the stored displayMaskValue.
        jFormValues.put("displayReferenceValue", this.renderFormDisplayMask());
        jFormValues.put("creationTimeStamp", this.getCreationTimeStamp());
        jFormValues.put("submissionTimeStamp", this.getSubmissionTimeStamp());
        jFormValues.put("startFormTimeStamp", this.getCreationTimeStamp());
        jFormValues.put("endFormTimeStamp", this.getEndFormTimeStamp());
        jFormValues.put("updatedAt", this.getSubmissionTimeStamp());

        if(this.getTokenId() != null) {
            jFormValues.put("tokenId", this.getTokenId());
        }

        // Zero means no sequence, so the key is left out.
        if(this.getSequenceNumber() != 0) {
            jFormValues.put("sequenceNumber", this.getSequenceNumber());
        }

        if(this.getResubmit()) {
            jFormValues.put("resubmit", true);
        }

        boolean containsMetaData = false;
        JSONArray jFieldMetaDataArray = new JSONArray();

        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                // A repeatable section writes an array under its key. The base section is the
                // first element, and each instance follows with its suffix under "appended".
                // Repeatable sections whose own suffix is not blank write nothing here.
                if (section.isRepeatable())
                {
                    if (Utilities.stringIsBlank(section.getAppended()))
                    {
                        JSONArray jSectionArray = new JSONArray();
                        JSONObject jSection = new JSONObject();
                        JSONObject jSectionFields = new JSONObject();
                        containsMetaData = formValuesToJSONObject(section, jSectionFields, containsMetaData, jFieldMetaDataArray, jFormMetaData);
                        jSection.put("sectionCounter", section.getSectionCounter());
                        jSection.put("fields", jSectionFields);
                        jSectionArray.put(jSection);

                        if(section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                            for (Section rSection : section.getRepeatingSections()) {
                                JSONObject jRSection = new JSONObject();
                                JSONObject jRSectionFields = new JSONObject();
                                containsMetaData = formValuesToJSONObject(rSection, jRSectionFields, containsMetaData, jFieldMetaDataArray, jFormMetaData);
                                jRSection.put("sectionCounter", rSection.getSectionCounter());
                                jRSection.put("appended", rSection.getAppended());
                                jRSection.put("fields", jRSectionFields);
                                jSectionArray.put(jRSection);
                            }
                        }

                        jFormValues.put(section.getSectionKey(), jSectionArray);
                    }
                }
                else
                  containsMetaData = formValuesToJSONObject(section, jFormValues, containsMetaData, jFieldMetaDataArray, jFormMetaData);
            }
        }

        // The metadata array is attached only when some section reported metadata.
        if (containsMetaData)
        {
            jFormMetaData.put("fieldMetaData", jFieldMetaDataArray);
        }


        try {
            //add alert results
            List<Alert> alertList               = form.getAlertResults();
            // Alert triggers run on the argument's alert list before the JSON is made. Any failure
            // in alerts is logged and the payload is returned without them.
            RuleUtilities.performAllAlertTriggers(form, alertList);

            final JSONArray jAlertArray    = RuleUtilities.generateAlertJson(alertList);

            if (jAlertArray != null)
                jFormValues.put("alerts", jAlertArray );

        }catch (Exception ex){
            Utilities.logException(ex);
            Utilities.logError("Form", String.format("formValuesToJSONObject() - Error generating alert JSON: %s", ex.getMessage()));
        }

        try {
            // Only JSONException is caught here. Any other exception from the summary rules leaves
            // this method.
            List<SummarySection> summarySections =  RuleUtilities.fireAllSummaryRulesForForm(this);
            if (!summarySections.isEmpty()) {
                JSONArray jSummarySections = new JSONArray();
                for (SummarySection summarySection : summarySections) {
                    JSONObject joSummarySection = summarySection.toSubmissionJSON();
                    if (joSummarySection != null)
                        jSummarySections.put(joSummarySection);
                }
                if (jSummarySections.length() > 0)
                    jFormValues.put("reserved_summarySections", jSummarySections);
            }
        }
        catch (JSONException ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", String.format("formValuesToJSONObject() - Error generating summarySections: %s", ex.getMessage()));
        }

        //workflow data
        if(this.workflowData != null) {

            JSONObject jWorkflowData = new JSONObject();

            // The object is attached before it is filled. org.json stores the reference, so the
            // puts below still appear in the payload.
            jFormValues.put("workflowData", jWorkflowData);
            jWorkflowData.put("stage", this.workflowData.getStage());
            jWorkflowData.put("forwardTo", this.workflowData.getForwardTo());
            jWorkflowData.put("forwardToEmail", this.workflowData.getForwardToEmail());

            JSONArray jStageArray = new JSONArray();

            if(this.workflowData.getStages() != null) {

                for (Stage stage : this.workflowData.getStages()) {
                    JSONObject jStage = new JSONObject();
                    jStage.put("name", stage.getName());
                    jStage.put("comment", stage.getComment());
                    jStage.put("creationTimeStamp", stage.getCreationTimeStamp());
                    jStage.put("userName", stage.getUserName());
                    jStage.put("userId", stage.getUserId());
                    jStage.put("fullName", stage.getFullName());
                    jStage.put("forwardTo", stage.getForwardTo());
                    jStage.put("forwardToEmail", stage.getForwardToEmail());
                    jStageArray.put(jStage);
                }
                jWorkflowData.put("stages", jStageArray);
            }
        }

        return jFormValues;
    }

    /**
     * Writes one subform section's fields into jSection using suffix-free keys. Null values,
     * excluded fields when excludeSyncFields is set, and logically hidden fields in sections that
     * do not include hidden data are skipped. Errors are logged, and the remaining fields of the
     * section are skipped.
     */
    private void saveSubFormDataBySection(Section section, JSONObject jSection, boolean excludeSyncFields)
    {
        try
        {
            if (section != null && section.getField() != null && section.getField().size() > 0)
            {
                for(Field field : section.getField())
                {
                    boolean continueToNext = false;

                    if (excludeSyncFields && field.getExcludeOnSync())
                    {
                        continueToNext = true;
                    }

                    if (field == null) {
                        continueToNext = true;
                    }

                    if (field.getValue() == null) {
                        continueToNext = true;
                    }

                    // Only isHiddenLogically is tested here. Unlike the main form writer, isHidden
                    // and isSectionHidden are not consulted.
                    if(continueToNext || (field.isHiddenLogically() && section.includeHiddenData() == false)) {
                        continue;
                    }

                    String currentKey = field.getFieldKey();
                    if (section.isRepeatable() && !Utilities.stringIsBlank(section.getAppended())) {
                        currentKey = currentKey.substring(0, currentKey.length() - section.getAppended().length());
                    }

                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.PHOTO_PICKER))
                    {
                        if (field.getValue() instanceof List) {
                            List list = (List) field.getValue();
                            if (!list.isEmpty()) {
                                jSection.put(currentKey, (String) list.get(0));
                            }
                        } else if (field.getValue() instanceof String) {
                            jSection.put(currentKey, field.getValue());
                        }
                    } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                        if (field.getValue() != null) {
                            List pList = (List) field.getValue();
                            if (pList != null) {
                                JSONArray jPhotoArray = new JSONArray();
                                for (int i = 0; i < pList.size(); i++) {
                                    JSONObject jObject = new JSONObject();
                                    MultiPhoto ph = (MultiPhoto) pList.get(i);
                                    jObject.put("comment", ph.getComment());
                                    jObject.put("photo", ph.getPhoto());
                                    jPhotoArray.put(jObject);
                                }
                                jSection.put(currentKey, jPhotoArray);
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.LOCATION_PICKER))
                    {
                        if (field.getValue() != null)
                        {
                            JSONObject jLocation = new JSONObject();
                            FastFieldLocation ffLocation = (FastFieldLocation) field.getValue();
                            jLocation.put("horizontal_accuracy", ffLocation.getHorizontal_accuracy());
                            jLocation.put("vertical_accuracy", ffLocation.getVertical_accuracy());
                            jLocation.put("latitude", ffLocation.getLatitude());
                            jLocation.put("longitude", ffLocation.getLongitude());

                            if(!Utilities.stringIsBlank(ffLocation.isUserDefinedLocation())) {
                                jLocation.put("isUserDefinedLocation", ffLocation.isUserDefinedLocation());
                            }
                            if(!Utilities.stringIsBlank(ffLocation.getSelectedMapType())) {
                                jLocation.put("selectedMapType", ffLocation.getSelectedMapType());
                            }
                            if(!Utilities.stringIsBlank(ffLocation.getFormattedAddress())) {
                                jLocation.put("formatted_address", ffLocation.getFormattedAddress());
                            }
                            jSection.put(currentKey, jLocation);

                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER))
                    {
                        // Numeric and timer strings are parsed to numbers. A value that fails to
                        // parse is logged and left out.
                        if(!Utilities.stringIsBlank(field.getValue())) {
                            if (field.getValue() instanceof String) {
                                try{
                                    jSection.put(currentKey, Utilities.parseDouble((String)field.getValue()));
                                }
                                catch(Exception ex) {
                                    Utilities.logException(ex);
                                    Utilities.logError("Form", String.format("saveSubFormDataBySection(), Error converting value to Double during numeric check; fieldKey: %s; value: '%s'", field.getFieldKey(), field.getValue()));
                                }
                            }
                            else {
                                jSection.put(currentKey, field.getValue());
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.INLINE_PHOTO) && field.getExcludeOnSync() == false) {
                    if(field.getAllowAnnotation() && field.getModified()) {
                        if(!Utilities.stringIsBlank(field.getValue())) {
                            File file = new File(this.mediaDirectory(), (String) field.getValue());
                            if(file.exists()){
                                jSection.put(currentKey, field.getValue());
                            }
                            else {
                                field.setValue("");
                            }
                        }
                        else {
                            jSection.put(currentKey, field.getDefaultValue());
                        }
                    } else
                        jSection.put(currentKey, field.getDefaultValue());
                    }
                    else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)){
                        if(field.getValue() != null) {
                            jSection.put(currentKey, field.getValue());
                        }
                    }
                    else if (fieldType.equals(FieldType.FORMATTED_INPUT)){
                        if (!Utilities.stringIsBlank(field.getValue())) {
                            jSection.put(currentKey, String.valueOf(field.getValue()));
                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)
                            || fieldType.equals(FieldType.BARCODE_READER)
                            || fieldType.equals(FieldType.NFC_READER)
                            || fieldType.equals(FieldType.MULTI_LINE_ENTRY)
                            || fieldType.equals(FieldType.DATE_PICKER)) {
                        if (!Utilities.stringIsBlank(field.getValue())) {
                            jSection.put(currentKey, field.getValue());
                        }
                    }
                    else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        if (field.getValue() == null)
                            continue;
                        List list = new ArrayList();
                        // Only the selected values are written, with no names or scores. An empty
                        // selection adds nothing.
                        List<DataSource> selectList  = (List<DataSource>) field.getValue();
                        if (selectList != null && !selectList.isEmpty())
                        {
                            for (DataSource dSrc : selectList) {
                                list.add(dSrc.getValue());
                            }
                            JSONArray jSelectedValues = new JSONArray(list);
                            jSection.put(currentKey, jSelectedValues);
                        }
                    }
                    else if (fieldType.equals(FieldType.VARIABLE))
                    {
                        try {
                            if (field.getValue() != null) {
                                if (Utilities.stringIsBlank(field.getFieldFilterKey())) {
                                    jSection.put(currentKey, field.getValue());
                                } else {
                                    jSection.put(Utilities.createValidKeyName(currentKey), field.getValue());
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Utilities.logError("Form", "formValuesToJSONObject(), VARIABLE - exception :" +ex.getMessage());
                            field.setValue(0.0);
                            jSection.put(Utilities.createValidKeyName(currentKey), field.getValue());
                        }
                    }
                    else {
                        jSection.put(currentKey, field.getValue());
                    }
                }
            }
        }
        catch(Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "saveSubFormDataBySection() " + ex.getMessage());
        }
    }

    /**
     * Used by the calculation path. It keeps excludeOnSync fields, unlike the submission path.
     */
    private JSONArray saveSubFormData(Field field)
    {
        return saveSubFormData(field, false);
    }

    private JSONArray saveSubFormData(Field field, boolean excludeSyncFields)
    {
        // Returns one JSON object per subform instance page. Each is tagged with
        // reserved_instanceGuid taken from its first section's guid. Pages with no sections are
        // skipped. Errors are logged, and the pages built so far are returned.
        JSONArray formSectionsArray = new JSONArray();

        try
        {
            if (field.getSubformPages() != null)
            {
                for (SubForm subform : field.getSubformPages())
                {
                    if(subform != null && subform.getSection() != null && subform.getSection().size() > 0) {
                        JSONObject jPageObject = new JSONObject();
                        jPageObject.put("reserved_instanceGuid", subform.getSection().get(0).getGuid());

                        for (Section section : subform.getSection())
                        {
                            // Repeatable base sections produce an array of base plus instances
                            // under the section key, the same shape the main form uses. Sections
                            // with a non-blank suffix are skipped.
                            if (section.isRepeatable())
                            {
                                if(Utilities.stringIsBlank(section.getAppended()))
                                {
                                    JSONArray jSectionArray = new JSONArray();
                                    JSONObject jSection = new JSONObject();
                                    JSONObject jSectionFields = new JSONObject();
                                    saveSubFormDataBySection(section,jSectionFields, excludeSyncFields);
                                    jSection.put("sectionCounter", section.getSectionCounter());
                                    jSection.put("fields", jSectionFields);
                                    jSectionArray.put(jSection);
                                    if (section.isRepeatable() && section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0)
                                    {
                                        for (Section rSection : section.getRepeatingSections())
                                        {
                                            JSONObject jRSection = new JSONObject();
                                            JSONObject jRSectionFields = new JSONObject();
                                            saveSubFormDataBySection(rSection,jRSectionFields, excludeSyncFields);
                                            jRSection.put("sectionCounter", rSection.getSectionCounter());
                                            jRSection.put("appended", rSection.getAppended());
                                            jRSection.put("fields", jRSectionFields);
                                            jSectionArray.put(jRSection);
                                        }
                                    }
                                    jPageObject.put(section.getSectionKey(), jSectionArray);
                                }
                            }
                            else
                            {
                                // A non-repeatable section's fields go straight into the page
                                // object.
                                saveSubFormDataBySection(section,jPageObject, excludeSyncFields);
                            }
                        }
                        formSectionsArray.put(jPageObject);
                    }
                }
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", "saveSubFormData() " + ex.getMessage());
        }
        return formSectionsArray;
    }

    private boolean subFormFieldMetaDataBySection(Section section, JSONArray jFieldMetaDataArray) throws JSONException
    {
        // Collects metadata for one subform section. It returns true when any field met one of the
        // trigger conditions, even if the resulting metadata is empty.
        boolean containsSubformMetaData = false;

        if (section != null && section.getField() != null && section.getField().size() > 0)
        {
            for(Field field : section.getField())
            {
                FieldMetaData fieldMetaData = section.getFieldMetaData(field.getFieldKey());
                // Looser than the main form check: the geo-capture or timestamp flag alone is
                // enough, even without a location or timestamp value.
                if ( field.isCaptureGeoLocation() || field.isCaptureTimeStamp() ||
                        (field.getHideOnReport() != null && field.getHideOnReport()) ||
                        (field.isHiddenLogically() && section.includeHiddenData()))
                {
                    if (fieldMetaData == null)
                    {
                        fieldMetaData = new FieldMetaData(field.getFieldKey());
                        section.addFieldMetadata(field.getFieldKey(), fieldMetaData);
                    }

                    if (field.isCaptureGeoLocation() && field.getLocation() != null)
                    {
                        JSONObject jLocation = new JSONObject();
                        FastFieldLocation ffLocation = field.getLocation();
                        // Subform locations are written even when the coordinates are 0, unlike
                        // the main form check.
                        if (ffLocation != null)
                        {
                            jLocation.put("horizontal_accuracy", ffLocation.getHorizontal_accuracy());
                            jLocation.put("vertical_accuracy", ffLocation.getVertical_accuracy());
                            jLocation.put("latitude", ffLocation.getLatitude());
                            jLocation.put("longitude", ffLocation.getLongitude());
                            if(!Utilities.stringIsBlank(ffLocation.isUserDefinedLocation()))
                            {
                                jLocation.put("isUserDefinedLocation", ffLocation.isUserDefinedLocation());
                            }
                            if(!Utilities.stringIsBlank(ffLocation.getSelectedMapType())) {
                                jLocation.put("selectedMapType", ffLocation.getSelectedMapType());
                            }
                            if(!Utilities.stringIsBlank(ffLocation.getFormattedAddress())) {
                                jLocation.put("formatted_address", ffLocation.getFormattedAddress());
                            }
                            fieldMetaData.setLocation(jLocation);
                        }
                    }

                    if (field.isCaptureTimeStamp() && !Utilities.stringIsBlank(field.getTimestamp()))
                    {
                        fieldMetaData.setTimestamp(field.getTimestamp());
                    }

                    if (field.isHiddenLogically() && section.includeHiddenData())
                    {
                        fieldMetaData.setHidden(true);
                    }

                    if (field.getHideOnReport() != null && field.getHideOnReport())
                    {
                        fieldMetaData.setHideOnReport((field.getHideReportTypes() == null) ? "" : field.getHideReportTypes());
                    }

                    containsSubformMetaData = true;
                }

                // Any existing metadata object is appended, whether or not a trigger matched on
                // this call.
                if (fieldMetaData != null) {
                    jFieldMetaDataArray.put(fieldMetaData.toJson());
                }
            }
        }
        return containsSubformMetaData;
    }

    private boolean subFormFieldMetaData(Field field, JSONArray jFieldMetaDataArray)
    {
        // Builds {fieldKey, subformData: [...]} for one subform picker, with one entry per
        // instance page keyed by the field key and a 1-based counter. For example, picker insp
        // with two pages gives insp_1 and insp_2. Any non-empty page list counts as metadata, even
        // when every inner array is empty.
        boolean containsSubformMetaData = false;
        JSONObject jFieldMetaData       = new JSONObject();
        try{
            jFieldMetaData.put("fieldKey", field.getFieldKey());

            List<SubForm> subformPages  = field.getSubformPages();
            if(subformPages != null){
                JSONArray jSubformDataPages = new JSONArray();
                int sectionCounter = 1;
                for(SubForm subformPage : subformPages)
                {
                    JSONObject jSubformDataPage = new JSONObject();
                    JSONArray jSubformMetaDataArray  = new JSONArray();

                    if(subformPage.getSection() != null && !subformPage.getSection().isEmpty()) {
                        for (Section section : subformPage.getSection()) {

                            // Base and instance sections of a repeatable section all write into
                            // the same page array.
                            if(section.isRepeatable() && section.getRepeatingSections() != null) {
                                subFormFieldMetaDataBySection(section,jSubformMetaDataArray);
                                for (Section rSection : section.getRepeatingSections()) {
                                    subFormFieldMetaDataBySection(rSection,jSubformMetaDataArray);
                                }
                            }
                            else {
                                 subFormFieldMetaDataBySection(section,jSubformMetaDataArray);
                            }
                        }
                    }
                    jSubformDataPage.put(field.getFieldKey() + "_" + Integer.toString(sectionCounter) , jSubformMetaDataArray);
                    jSubformDataPages.put(jSubformDataPage);
                    sectionCounter++;
                }

                if(jSubformDataPages.length() > 0) {
                    jFieldMetaData.put("subformData", jSubformDataPages);
                    containsSubformMetaData = true;
                }
                else {
                    containsSubformMetaData = false;
                }
            }
            else {
                containsSubformMetaData = false;
            }
            // The object is added to the shared array only when it holds subform data. Errors are
            // logged and the result stays false.
            if(containsSubformMetaData) {
                jFieldMetaDataArray.put(jFieldMetaData);
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("Form", String.format("subFormFieldMetaData() error: %s", ex.getMessage()));
        }

        return containsSubformMetaData;

    }

    /**
     * Returns the display value of the first field whose key matches exactly, case-sensitive
     * unlike getField. Date pickers are formatted with the session's default date format.
     * Formatted input is turned into text only in top-level sections. Returns null when nothing
     * matches or the value is null.
     */
    public Object getFieldValueForDisplayMask(String fieldKey)
    {
        Object fieldValue = null;
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                for (Field field : section.getField())
                {
                    if (field.getFieldKey().equals(fieldKey))
                    {
                        if (field.getFieldType().equals(FieldType.DATE_PICKER))
                        {
                            String mask = GlobalState.getInstance().getDefaultDateFormat();
                            fieldValue = DatePicker.getDateOrTime(field, mask);
                        }
                        else if(field.getFieldType().equals(FieldType.FORMATTED_INPUT))
                        {
                            fieldValue = String.valueOf(field.getValue());
                        }
                        else
                        {
                            fieldValue = field.getValue();
                        }
                        return fieldValue;
                    }
                }

                if(section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {

                        for (Field field : rsection.getField()) {

                            if (field.getFieldKey().equals(fieldKey)) {

                                if (field.getFieldType().equals(FieldType.DATE_PICKER)) {
                                    String mask = GlobalState.getInstance().getDefaultDateFormat();
                                    fieldValue = DatePicker.getDateOrTime(field, mask);
                                } else {
                                    fieldValue = field.getValue();
                                }
                                return fieldValue;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets the value on the first field whose key matches exactly (case-sensitive). Does nothing
     * when no field matches.
     */
    public void setFieldValue(String fieldKey, Object fieldValue)
    {
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                for (Field field : section.getField())
                {
                    if (field.getFieldKey().equals(fieldKey))
                    {
                        field.setValue(fieldValue);
                        return;
                    }
                }

                if(section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section rsection : section.getRepeatingSections()) {

                        for (Field field : rsection.getField()) {

                            if (field.getFieldKey().equals(fieldKey)) {
                                field.setValue(fieldValue);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the value on every matching field in the subform instance that GlobalState's current
     * subform index selects. No match or no instance does nothing. The stored keys are trimmed but
     * the argument is not, and the match is case-sensitive.
     */
    public void setSubFormField(String subFormFieldKey, String fieldKey, Object fieldValue)
    {
        Field field = getField(subFormFieldKey);
        if(field != null)
        {
            SubForm subformPage = field.getSubformPage(GlobalState.getInstance().getCurrentSubformIndex());
            if(subformPage != null)
            {
                for(Section subFormSection : subformPage.getSection())
                {
                    if(subFormSection != null)
                    {
                        for(Field subFormField : subFormSection.getField())
                        {
                            if(subFormField != null && subFormField.getFieldKey().trim().equals(fieldKey))
                            {
                                subFormField.setValue(fieldValue);
                            }
                        }
                    }

                    if(subFormSection.isRepeatable()) {
                        if(subFormSection.getRepeatingSections() != null) {
                            for (Section rSubFormSection : subFormSection.getRepeatingSections()) {
                                for (Field subFormField : rSubFormSection.getField()) {
                                    if (subFormField != null && subFormField.getFieldKey().trim().equals(fieldKey)) {
                                        subFormField.setValue(fieldValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first field in page and section order whose key matches ignoring case, searching
     * top-level sections and then each section's repeating instances. Subform fields are not
     * found. Returns null when nothing matches.
     */
    @Override
    public Field getField(String fieldKey)
    {
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                for (Field field : section.getField())
                {
                    if (field.getFieldKey().equalsIgnoreCase(fieldKey))
                    {
                        return field;
                    }
                }

                if(section.isRepeatable() && section.getRepeatingSections() != null)
                {
                    for (Section rsection : section.getRepeatingSections()) {

                        for (Field field : rsection.getField()) {
                            if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                return field;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the subform index held in GlobalState. The overload with an explicit index does not
     * depend on that shared state.
     */
    @Deprecated
    public Field getSubFormField(String subFormFieldKey, String fieldKey)
    {
        return getSubFormField(GlobalState.getInstance().getCurrentSubformIndex(), subFormFieldKey, fieldKey);
    }

    /**
     * Finds the picker by key, ignoring case, then the instance page at the given index, and
     * returns the first field in it whose trimmed key matches exactly. Null when the picker, the
     * page or the field is missing.
     */
    public Field getSubFormField(int index, String subFormFieldKey, String fieldKey)
    {
        Field field = getField(subFormFieldKey);
        if(field != null)
        {
            SubForm subformPage = field.getSubformPage(index);
            if(subformPage != null)
            {
                for(Section subFormSection : subformPage.getSection())
                {
                    if(subFormSection != null)
                    {
                        for(Field subFormField : subFormSection.getField())
                        {
                            if(subFormField != null && subFormField.getFieldKey().trim().equals(fieldKey))
                            {
                                return subFormField;
                            }
                        }

                        if(subFormSection.isRepeatable() && subFormSection.getRepeatingSections() != null)
                        {
                            for(Section subFormRSection : subFormSection.getRepeatingSections())
                            {
                                for (Field subFormField : subFormRSection.getField()) {
                                    if (subFormField != null && subFormField.getFieldKey().trim().equals(fieldKey)) {
                                        return subFormField;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // region Getters/Setters
    public void addPage(Page page) { this.page.add(page); }

    public String getReportTemplatePdf() {
        return reportTemplatePdf;
    }

    public void setReportTemplatePdf(String reportTemplatePdf) {
        this.reportTemplatePdf = reportTemplatePdf;
    }

    @Override
    public int getFormId() {
        return formId;
    }

    public void setFormId(int formId) {
        this.formId = formId;
    }

    public String getMediaUploadEndpoint() {
        return mediaUploadEndpoint;
    }

    public void setMediaUploadEndpoint(String mediaUploadEndpoint) {
        this.mediaUploadEndpoint = mediaUploadEndpoint;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean getDeleteOnSubmission() {
        return deleteOnSubmission;
    }

    public void setDeleteOnSubmission(boolean deleteOnSubmission) {
        this.deleteOnSubmission = deleteOnSubmission;
    }

    public boolean getAllowFormSubmissionsWithErrors() { return allowFormSubmissionsWithErrors;  }

    public void setAllowFormSubmissionsWithErrors(boolean allowFormSubmissionsWithErrors) {
        this.allowFormSubmissionsWithErrors = allowFormSubmissionsWithErrors;
    }

    public String getDisplayReferenceMask() {
        return displayReferenceMask;
    }

    public void setDisplayReferenceMask(String displayReferenceMask) {
        this.displayReferenceMask = displayReferenceMask;
    }

    public boolean getEnablePDFVisualValidation() {
        return enablePDFVisualValidation;
    }

    public void setEnablePDFVisualValidation(boolean enablePDFVisualValidation) {
        this.enablePDFVisualValidation = enablePDFVisualValidation;
    }

    @Override
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getSubmitEndpoint() {
        return submitEndpoint;
    }

    public void setSubmitEndpoint(String submitEndpoint) {
        this.submitEndpoint = submitEndpoint;
    }

    public List<Page> getPage() {
        return page;
    }

    public void setPage(List<Page> page) {
        this.page = page;
    }

    public boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    @Override
    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getFormDef() {
        return formDef;
    }

    public void setFormDef(String formDef) {
        this.formDef = formDef;
    }

    public String getFormThumbnail() {
        return formThumbnail;
    }

    public void setFormThumbnail(String formThumbnail) {
        this.formThumbnail = formThumbnail;
    }

    /**
     * Private because only formValuesToJSONObject reads it, for the emailRecipientsOnSubmit key.
     */
    private String getEmailRecipientsOnSubmit() {
        return emailRecipientsOnSubmit;
    }

    public void setEmailRecipientsOnSubmit(String emailRecipientsOnSubmit) {
        this.emailRecipientsOnSubmit = emailRecipientsOnSubmit;
    }

    public int getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(int dispatchId) {
        this.dispatchId = dispatchId;
    }

    @Override
    public String getDispatchMessage() {
        return dispatchMessage;
    }

    public void setDispatchMessage(String dispatchMessage) {
        this.dispatchMessage = dispatchMessage;
    }

    public String getDisplayMaskValue() {
        return displayMaskValue;
    }

    public void setDisplayMaskValue(String displayMaskValue) {
        this.displayMaskValue = displayMaskValue;
    }

    public List<LookupField> getLookupMappings() {
        return lookupMappings;
    }

    public void setLookupMappings(List<LookupField> lookupMappings) {
        this.lookupMappings = lookupMappings;
    }

    public boolean hasLookups() {
        // True only when the list exists and holds at least one mapping.
        return (lookupMappings != null && !lookupMappings.isEmpty());
    }

    /**
     * Private and set on demand by formValuesToJSONObject. Gson serializes the field as well.
     */
    private DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    private void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    private String getSubmissionTimeStamp() {
        return submissionTimeStamp;
    }

    public void setSubmissionTimeStamp(String submissionTimeStamp) {
        this.submissionTimeStamp = submissionTimeStamp;
    }

    public boolean isNewSubForms() { return newSubForms; }

    /**
     * Private. formToJSonString is the only caller and sets it to true before serializing.
     */
    private void setNewSubForms(boolean newSubForms) { this.newSubForms = newSubForms; }

    public long getSize() {
        return this.size;
    }

    public int getSequenceNumber() { return sequenceNumber; }

    public void setSequenceNumber(int sequence) {
        this.sequenceNumber = sequence;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public Workflow getWorkflow() {
        return workflowData;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflowData = workflow;
    }

    /**
     * Private. formValuesToJSONObject is the only reader, and the session name stands in when this
     * is blank.
     */
    private String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getDispatchStatus() {
        return dispatchStatus;
    }

    public void setDispatchStatus(String dispatchStatus) {
        this.dispatchStatus = dispatchStatus;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    /**
     * Adds a newSection after the previous section key in a form
     *
     * @param previousSectionKey
     * @param newSection
     */
    public void addSectionAfter (String previousSectionKey, Section newSection)
    {
        // Inserts after the first section, on any page, whose key matches exactly. Does nothing
        // when no section matches.
        for (Page page : this.getPage())
        {
            int index = 0;
            for (Section section : page.getSection()) {
                if (section.getSectionKey().equals(previousSectionKey)) {

                    //index + 1 places the new section after the previous section
                    page.addSection(index+1, newSection);
                    // Returning right after the insert ends the loop over the section list, so the
                    // loop does not continue over a list it has just changed.
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Remove a section from a form
     *
     * @param sectionToDelete
     */
    public void removeSection (Section sectionToDelete)
    {
        // Removes the first section, on any page, whose key equals the given section's key. Keys
        // are compared, not object identity.
        for (Page page : this.getPage())
        {
            int index = 0;
            for (Section section : page.getSection()) {
                if (section.getSectionKey().equals(sectionToDelete.getSectionKey())) {

                    page.getSection().remove(index);
                    // Returning right after remove is needed. The for-each walks the same list,
                    // and with java.util's fail-fast lists another iteration step would throw
                    // ConcurrentModificationException.
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Private; formValuesToJSONObject unboxes it, so it must not be null.
     */
    private Boolean getResubmit() {
        return resubmit;
    }

    public void setResubmit(Boolean resubmit) {
        this.resubmit = resubmit;
    }

    /**
     * Returns the list of advanced form rules, may be null
     *
     * @return
     */
    public List<AdvancedFormRule> getAdvancedFormRules() {
        return advancedFormRules;
    }

    public void setAdvancedFormRules(List<AdvancedFormRule> advancedFormRules) {
        this.advancedFormRules = advancedFormRules;
    }

    /**
     * Function to make all fields readonly in form
     *
     */
    public void makeReadOnly ()
    {
        // Disables every field except photo, multi-photo, audio, document viewer and video fields.
        // Subform pickers are handled through makeSubformReadOnly. Repeating instances are
        // processed before the base section's own fields.
        for (Page page : this.getPage())
        {
            for (Section section : page.getSection())
            {
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section rsection : section.getRepeatingSections()) {
                        for (Field rSectionField : rsection.getField()) {
                            if (rSectionField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                makeSubformReadOnly(rSectionField);
                            }
                            else if(!rSectionField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !rSectionField.getFieldType().equals(FieldType.PHOTO_PICKER) && !rSectionField.getFieldType().equals(FieldType.AUDIO_PICKER) && !rSectionField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) && !rSectionField.getFieldType().equals(FieldType.VIDEO_PICKER)){
                                rSectionField.setEnabled(false);
                            }

                        }
                    }
                }
                for (Field field : section.getField())
                {
                    if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        makeSubformReadOnly(field);
                    }
                    else if(!field.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !field.getFieldType().equals(FieldType.PHOTO_PICKER) && !field.getFieldType().equals(FieldType.AUDIO_PICKER) && !field.getFieldType().equals(FieldType.DOCUMENT_VIEWER) && !field.getFieldType().equals(FieldType.VIDEO_PICKER)){
                        field.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Function to make all fields readonly in subform
     *
     */
    private void makeSubformReadOnly (Field field)
    {
        // Disables the same field types in the template subform sections, their repeating
        // instances and, in GlobalState new-subform mode, every instance page held in the value.
        // getSubForm() must not be null.
        if(field.getSubForm().getSection()!= null) {
            for (Section subformSection : field.getSubForm().getSection()) {

                if (subformSection.isRepeatable() && subformSection.getRepeatingSections() != null) {
                    for (Section rsection : subformSection.getRepeatingSections()) {
                        for (Field rsectionField : rsection.getField()) {

                            if (!rsectionField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !rsectionField.getFieldType().equals(FieldType.PHOTO_PICKER) && !rsectionField.getFieldType().equals(FieldType.AUDIO_PICKER) && !rsectionField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) && !rsectionField.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                                rsectionField.setEnabled(false);
                            }
                        }
                    }
                }

                for (Field subformField : subformSection.getField()) {
                    if (!subformField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !subformField.getFieldType().equals(FieldType.PHOTO_PICKER) && !subformField.getFieldType().equals(FieldType.AUDIO_PICKER) && !subformField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) && !subformField.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                        subformField.setEnabled(false);
                    }


                }
            }
        }
        // The value is read as a list of pages, each a list of Section. Other element types throw
        // ClassCastException.
        if(field.getValue() != null && field.getValue() instanceof List && GlobalState.getInstance().isNewSubForms()) {
            for (List subFormPage : (List<List>) field.getValue()) {
                for (Section sFormSection : (List<Section>) subFormPage) {
                    for(Field sFormField : sFormSection.getField()) {
                        if (!sFormField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER) && !sFormField.getFieldType().equals(FieldType.PHOTO_PICKER) && !sFormField.getFieldType().equals(FieldType.AUDIO_PICKER) && !sFormField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) && !sFormField.getFieldType().equals(FieldType.VIDEO_PICKER)) {
                            sFormField.setEnabled(false);
                        }
                    }
                }
            }
        }

    }

    /**
     * Gets the fields to preload from a form json
     *
     */

    public static List<Field> getPreLoadFields(JSONObject jSon) {

        // Static, so no Form is built and none of the constructor's GlobalState writes happen.
        // Returns document viewer and inline photo fields from top-level sections, plus matching
        // subform fields. Repeating instances are not scanned.
        List<Field> preLoadFields = new ArrayList<>();
        List<Page> pageList = new ArrayList<>();

        JSONArray jPageArray        = jSon.optJSONArray("page");
        if (jPageArray != null) {

            int len = jPageArray.length();
            for (int i = 0; i < len; i++) {

                JSONObject jPage    = jPageArray.optJSONObject(i);
                if(jPage !=null) {
                    pageList.add(new Page(jPage));
                }
            }
        }

        for (Page page : pageList) {
            for (Section section : page.getSection()) {
                for (Field field : section.getField()) {
                    if (field.getFieldType().equals(FieldType.DOCUMENT_VIEWER) || field.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                        preLoadFields.add(field);
                    }
                    else if (field.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                        getPreLoadSubFormFields(field, preLoadFields);
                    }
                }
            }
        }

        return preLoadFields;
    }


    /**
     * Function to get subform fields to preload
     *
     */
    private static void getPreLoadSubFormFields(Field field, List<Field> preLoadFields)
    {
        // Subform fields are added only when device upload is not allowed, a condition the
        // top-level fields do not have.
        if(field.getSubForm().getSection() != null) {
            for (Section subformSection : field.getSubForm().getSection()) {
                for (Field subformField : subformSection.getField()) {
                    if ((subformField.getFieldType().equals(FieldType.DOCUMENT_VIEWER) || subformField.getFieldType().equals(FieldType.INLINE_PHOTO)) && !subformField.getAllowDeviceUpload()) {
                        preLoadFields.add(subformField);
                    }
                }
            }
        }
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getEndFormTimeStamp() {
        return endFormTimeStamp;
    }

    public void setEndFormTimeStamp(String endFormTimeStamp) {
        this.endFormTimeStamp = endFormTimeStamp;
    }

    @Override
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormGuid() {
        return formGuid;
    }

    public void setFormGuid(String formGuid) {
        this.formGuid = formGuid;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public String getProjectName() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public String getDispatchTitle() {
        return dispatchTitle;
    }

    public void setDispatchTitle(String dispatchTitle) {
        this.dispatchTitle = dispatchTitle;
    }

    @Override
    public String getCreatedAt() {
        // Always returns null; no creation date is stored here.
        return null;
    }

    public String getFormStatus() { return formStatus; }

    public void setFormStatus(String formStatus) { this.formStatus = formStatus; }

    public List<Task> getTasks() { return tasks; }

    public void setTasks(List<Task> tasks) { this.tasks = tasks; }

    public void addTask(Task task) {
        // Null tasks are ignored, and the list is created on first use.
        if (task != null) {
            if (this.tasks == null) {
                this.tasks = new ArrayList<>();
            }
            this.tasks.add(task);
        }
    }

    /**
     * returns the number of tasks for the given field.  If fieldKeyOfSubForm is provided, the
     * per-field task count for that fieldKey in the subform instance matching subFormInstanceGuid
     * will be returned.  If fieldKeyOfSubForm is not provided, a sum of all field-level tasks of
     * that fieldKey in the main form section will be returned.
     *
     * @param fieldKey
     * @param fieldKeyOfSubForm - not required; only to be provided for subform field task checks
     * @param subFormInstanceGuid - only to be provided for subform field task checks of individual subform
     * @return count
     */
    public int getTaskCountForField(String fieldKey, String fieldKeyOfSubForm, String subFormInstanceGuid) {
        // Without fieldKeyOfSubForm, this counts tasks on fieldKey that have no subform key. With
        // it, a task must match the subform key, the instance guid and the field key. For example,
        // two tasks on field a, one of them inside subform s, give 1 for ("a", null, null). A null
        // or empty task list gives 0.
        if (this.tasks != null && !this.tasks.isEmpty()) {
            long count;
            if (fieldKeyOfSubForm == null)
                count = this.tasks.stream().filter(task -> (task.getTriggerFieldKey() != null && task.getTriggerFieldKey().equals(fieldKey) && task.getTriggerSubFormKey() == null)).count();
            else {
                count = this.tasks.stream().filter(task -> (task.getTriggerSubFormInstanceGuid() != null && task.getTriggerSubFormKey() != null && task.getTriggerSubFormKey().equals(fieldKeyOfSubForm) && task.getTriggerSubFormInstanceGuid().equals(subFormInstanceGuid) && task.getTriggerFieldKey().equals(fieldKey))).count();
            }

            return (int) count;
        }
        return 0;
    }

    public Task getTask(String taskId) {
        if (this.tasks != null) {
            // Returns the first task with that id, or null. A task with a null id throws
            // NullPointerException here.
            return (Task) this.tasks.stream().filter(task -> (task.getTaskId().equals(taskId))).findFirst().orElse(null);
        }
        return null;
    }

    public Integer getTaskIndex(String taskId) {
        // Returns a boxed index, and null when the id is not found or there are no tasks, so
        // callers must check for null before unboxing.
        if (this.tasks != null) {
            for(int i = 0; i < this.tasks.size(); i++) {
                if (this.tasks.get(i).getTaskId().equals(taskId)) {
                    return i;
                }
            }
        }
        return null;
    }

    @Override
    public List<DispatchAttachment> getDispatchAttachments() { return dispatchAttachments; }

    public void setDispatchAttachments(List<DispatchAttachment> dispatchAttachments) { this.dispatchAttachments = dispatchAttachments; }

    public void addDispatchAttachment(DispatchAttachment dispatchAttachment) {
        // Same lazy creation as addTask. Null attachments are ignored.
        if (dispatchAttachment != null) {
            if (dispatchAttachments == null) {
                dispatchAttachments = new ArrayList<>();
            }
            dispatchAttachments.add(dispatchAttachment);
        }
    }

    @Override
    public String getWorkflowStatus() { return workflowStatus; }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public Set<String> getFormStatusOverrides() { return formStatusOverrides; }

    public void setFormStatusOverrides(Set<String> formStatusOverrides) {
        this.formStatusOverrides = formStatusOverrides;
    }

    @Override
    public boolean isGroupDispatch() { return isGroupDispatch; }

    @Override
    public void setGroupDispatch(boolean isGroupDispatch) {
        this.isGroupDispatch = isGroupDispatch;
    }

    @Override
    public String getUserGroupUniqueId() {
        return userGroupUniqueId;
    }

    public void setUserGroupUniqueId(String userGroupUniqueId) {
        this.userGroupUniqueId = userGroupUniqueId;
    }

    @Override
    public String getDispatchDate() {
        return dispatchDate;
    }

    public void setDispatchDate(String dispatchDate) {
        this.dispatchDate = dispatchDate;
    }
    // endregion
}

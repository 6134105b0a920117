package com.sydadex.fastfield;

import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private String debugCalcScript;
    private String debugRuleScript;
    
    private final ArrayList<String> scripts; // set of scripts to execute for rules

    private LinkedHashMap<String, Field> mFields; //note this is a HashMap for convenience of lookup
    private LinkedHashMap<String, View> mFormFieldViews;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;        // [key is fieldKey] list of field keys to calculations
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;               // [key is fieldKey] list of field keys to rules
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;           // [key is fieldKey] list of field keys to formRules
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;           // [key is fieldKey] list of field keys for formRules
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;                      // [key is formRuleKey] list of rules connected to formRules
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;           // [key is fieldKey] list of field keys for variables

    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;        // [key is fieldKey] list of field keys for calculatons

	private ScrollView mFormScrollView;
    
	private String mCalculationTemplate;
    private String mRuleTemplate;
	private int mPageIndex;
    
    private RuleUtilities ruleUtility;
    private String script;
    private ArrayList<String> keys;
    private Boolean mEnableRules;
    private Boolean mEnableCalcs;
    private boolean lookupsExecuted;
    private boolean creatingForm;

    private ArrayList<Field> mTriggers;

    private void buildRuleScripts(boolean reset) {
        try {   
            StringBuilder scripts = new StringBuilder();
            int i = 0;
    
            // On reset the dependency maps are rebuilt from the current form; otherwise the cached
            // ones are reused.
            if ( mFieldsConnectedToRules == null || reset ) {
                mFieldsConnectedToRules = GlobalState.getInstance().currentForm.fieldsConnectedToRules();
            }
    
            if ( mRulesConnectedToFields == null || reset) {
                mRulesConnectedToFields = GlobalState.getInstance().currentForm.rulesConnectedToFields();
            }

            if ( mFieldsConnectedToFormRules == null || reset ) {
                mFieldsConnectedToFormRules = GlobalState.getInstance().currentForm.fieldsConnectedToFormRules();
            }

            if ( mFormRulesConnectedToFields == null || reset ) {
                mFormRulesConnectedToFields = GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            if ( mAssociatedRules == null || reset ) {
                mAssociatedRules = GlobalState.getInstance().currentForm.formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }

            if ( mVariablesConnectedToFields == null) {
                mVariablesConnectedToFields = GlobalState.getInstance().currentForm.variablesConnectedToFields();
            }
            
            // Runs on every build, not only on reset.
            markFieldFilters(GlobalState.getInstance().currentForm);
            
            ArrayList<Field> fields = GlobalState.getInstance().currentForm.getRuleFieldsForm();
            for (Field field : fields) {
                // The counter advances before the null check, so script numbers are unique but can
                // have gaps when a rule field has no connected keys.
                i++;
                String rule = field.getRuleScript();
                
                ArrayList<String> keys = mRulesConnectedToFields.get(field.getFieldKey());
                if (keys == null) {continue;}
                for (String key : keys) {
                    // "#$key$" must be replaced before "$key$": "$key$" is a substring of
                    // "#$key$", so the reverse order would leave a stray "#" in front of
                    // value(...).
                    rule = rule.replace("#$" + key + "$", String.format("valueNumber('%s')", key));
                    Field linkedField = mFields.get(key);
                    if (linkedField!=null && linkedField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                        rule = rule.replace("$" + key + "$", String.format("valueAsNumber('%s')", key));
                    }else {
                        rule = rule.replace("$" + key + "$", String.format("value('%s')", key));
                    }
                }
                scripts.append(String.format("\nfunction script%s() {", i));
                scripts.append("\nscriptResult = '';");
                scripts.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                scripts.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                scripts.append(String.format("\n%s", rule));
                scripts.append("\nreturn actionResult();");
                scripts.append("\n}");

                // The same name is stored both in the run list and on the field, so a full run and
                // a single-field run call the same generated function.
                this.scripts.add(String.format("script%s", i));
                field.setScript(String.format("script%s", i));
            }
    
            if (scripts.length() > 0) {
                // Keys of fields that trigger rules; their values are the data passed to the
                // script in performAllRules.
                this.keys = new ArrayList<>();
                this.keys.addAll(mFieldsConnectedToRules.keySet());
    
                JSONObject sectionFieldsJSON = null;
                try {
                    sectionFieldsJSON = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException e) {
    
                }
    
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }
                script = this.mRuleTemplate;
                // If the section JSON could not be built, the marker is replaced with an empty
                // string rather than left in the template.
                script = this.script.replace("$SECTION_FIELDS$", sectionFieldsJSON != null ?  sectionFieldsJSON.toString() : "");
                script = this.script.replace("$FIELD_RULES$", scripts.toString());
            }
        }catch (Exception exception) {
            Utilities.logException(exception);
            Utilities.logError("FormActivity", "buildRuleScripts() : Error building scripts for Form in FormActivity, " + exception.getLocalizedMessage());
        }
    }
    
    private void performAllRules(String fieldKey){
        try {
            debugRuleScript = "";
			if (!mEnableRules){return;}
            // Doubles as a re-entrancy guard: rule actions that change fields call back in here,
            // and those calls return at once until the flag is restored.
            mEnableRules = false;

			if (fieldKey != null) {
				if (!mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted) {
					// The flag has to be restored before this early return, or all later rule runs
					// would be skipped.
					mEnableRules = true;
					return;
				}
			}

            if (script != null && script.length() > 0) {
                JSONObject data = null;
                JSONObject calcNumbers = null;
                try {
                    data = GlobalState.getInstance().currentForm.fieldValuesToJson(keys);
                    calcNumbers = getCalcNumberValues();
                } catch (JSONException e) {
                    Utilities.logException(e);
                }

                // Data is substituted into a local copy, which keeps the "$CALC_DATA$" and
                // "$CALC_NUMBERS$" markers in this.script for the next run.
                String script = this.script.replace("$CALC_DATA$", data != null ? data.toString() : "");
                script = script.replace("$CALC_NUMBERS$", calcNumbers != null ? calcNumbers.toString() : "");
                
                if (fieldKey == null) {
                    // PERFORM ALL SCRIPTS

                    // execute all javascripts
                    Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                    Log.i("FormActivity", "performAllRules scriptCount: " + scripts.size());

                    JavascriptBridge javascript = new JavascriptBridge();
                    javascript.setup(script);

                    if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                        debugRuleScript = script;
                    }
                    for (String scriptName : scripts) {
                        Object result = javascript.execute(scriptName);
                        // An undefined result is logged and skipped; any other non-null result is
                        // passed on as a string rule action.
                        if (result instanceof Undefined) {
                            Utilities.logError("FormActivity",
                                    "performAllRules: script result error script: " + scriptName + " result: " + result);
                        }else{
                            if (result!=null) {
                                ruleUtility.performRuleAction(String.valueOf(result));
                            }
                        }
                    }
                    javascript.teardown();
                }else{
                    // PERFORM SCRIPTS ONLY FOR THE THE SPECIFIED FIELD KEY
                    Log.i("FormActivity", "performAllRules - Specific Scripts only");

                    // Only scripts of the rule fields linked to this key run, and they share one
                    // bridge built from the same substituted script.
                    ArrayList<String> scriptFields = mFieldsConnectedToRules.get(fieldKey);
                    if (scriptFields != null) {
                        Log.i("FormActivity", "performAllRules scriptCount: " + scriptFields.size());

                        JavascriptBridge jsProcessor = new JavascriptBridge();
                        jsProcessor.setup(script);
                        for (String scriptFieldKey : scriptFields) {
                            Field field = mFields.get(scriptFieldKey);
                            if (field != null && field.getScript() != null) {
                                Log.i("FormActivity", "performAllRules executing script : " + field.getScript());
                                Object result = jsProcessor.execute(field.getScript());
                                if (result instanceof Undefined) {
                                    Utilities.logError("FormActivity:performAllRules",
                                            "script result error script: " + field.getScript() + " result: " + result);
                                }else{
                                    if (result!=null) {
                                        ruleUtility.performRuleAction(String.valueOf(result));
                                    }
                                }
                            }
                        }
                        jsProcessor.teardown();
                    }
                }
            }
        } catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError("FormActivity", "performAllRules() : , fieldKey: " + fieldKey + " " + exception.getMessage());
        }
        // Restored after the catch, so an exception inside the run cannot leave rules disabled.
        mEnableRules = true;
    }

    private void setupTriggers(){
        // Built only once; later calls keep the first list even if the form changes.
        if (mTriggers == null) {
            mTriggers = new ArrayList<>();
            for (Page page : GlobalState.getInstance().currentForm.getPage()) {
                for (Section section : page.getSection()) {
                    //only set the field flags for non-repeatable sections here
                    for (Field field : section.getField()) {
                        if (field.hasTriggers()) {
                            mTriggers.add(field);
                        }
                    }

                    // Repeating copies carry their own field instances, so their triggers are
                    // collected from the copies, not from the template section.
                    if (section.isRepeatable() && section.getRepeatingSections() != null) {
                        //get the fields from the repeating sections, not the original section
                        for (Section repeatingSection : section.getRepeatingSections()) {
                            for (Field field : repeatingSection.getField()) {
                                if (field.hasTriggers()) {
                                    mTriggers.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void performFormRules(){
        if (!mEnableCalcs){return;}
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
    }
    
	private void performCalculations(String fieldKey){
        buildCalcVariables();
        performCalculationsNew(new ArrayList<>(), fieldKey);
    }
    
    private void performCalculationsNew(List<String> calcFieldsRun, String fieldKey){
        // Each field key runs at most once per top-level call, which stops calculations that feed
        // each other in a cycle from recursing forever.
        if (calcFieldsRun.contains(fieldKey)){
            return;
        }
        calcFieldsRun.add(fieldKey);
        debugCalcScript = "";
        if (!mEnableCalcs){
            Log.i("FormActivity", "performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: " + Encode.forJava(fieldKey));
            return;
        }

        // With lookups executed, every call counts as linked and goes on to a recalculation.
        boolean linked = mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted;

        if (linked || fieldKey == null) {
            if (Utilities.stringIsBlank(mCalculationTemplate)) {
                mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
            }
            // After lookups have executed, this branch is skipped and the full recalculation below
            // runs, even when a specific field key was given.
            if (fieldKey != null && lookupsExecuted == false) {
                ArrayList<String> keysToAffect = mFieldsConnectedToCalculations.get(fieldKey);
                if (keysToAffect!=null) {
                    JavascriptBridge javascriptBridge = new JavascriptBridge();
                    StringBuilder any = new StringBuilder();
                    for (String key : keysToAffect) {
                        any.append(key);
                        any.append(", ");
                    }
                    Log.i("FormActivity", "Calcs using this field (" + Encode.forJava(fieldKey) + "): " + any);
                    for (String keyToAffect : keysToAffect) {
                        Field calcField = mFields.get(keyToAffect);
                        Log.i("FormActivity", "runFieldCalc : " + keyToAffect);
                        runFieldCalc(calcField, javascriptBridge);
                        Log.i("FormActivity", "Making recursive call for : " + keyToAffect);
                        // Recursing on the calculated field lets calculations that depend on other
                        // calculations update in the same pass, to any depth.
                        performCalculationsNew(calcFieldsRun, keyToAffect);
                    }

                    debugCalcScript += script;
                }
            }else{
                // Set once any formula refers to a calculated field later in the list, which means
                // list order alone cannot give correct values.
                boolean wasReferenced = false;
                //loop through all of the fields that have calculation rules sequentially
                ArrayList<Field> fields = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
                Log.i("FormActivity", "performCalculations, Total Calc Fields : " + fields.size());
                JavascriptBridge javascriptBridge = new JavascriptBridge();
                int counter = 0;

                for (Field field : fields) {
                    runFieldCalc(field, javascriptBridge);
                    if (!wasReferenced) {
                        if (referencedLater(field.getCalculationFormula(), counter, fields)) {
                            wasReferenced = true;
                        }
                    }
                    counter++;
                }

                // Only one extra pass is made, so a forward reference is resolved one level deep;
                // a value that depends on a second, later-listed calculation can still hold its
                // earlier result.
                if(wasReferenced){
                    //a formula referenced a field calculated later in the list, so run all calculations a second time
                    for (Field field : fields) {
                        runFieldCalc(field, javascriptBridge);
                    }
                }
                debugCalcScript += script;
            }
        }else{
            Log.i("FormActivity", "performCalculations, ======RETURN======; fieldKey: " + Encode.forJava(fieldKey) + "; linked: " + linked);
        }
    }

    /**
     * True when the formula names any field after startIndex; e.g. startIndex 0 checks from index
     * 1 on. This is a plain substring test, so a key that is the prefix of another key also
     * matches.
     */
    private boolean referencedLater(String calcFormula, int startIndex, ArrayList<Field> fields){
        boolean wasReferenced = false;
        int counter = 0;
        for (Field padField : fields) {
            if (counter > startIndex) {//search the subsequent fields in the list
                if (calcFormula != null && calcFormula.contains(padField.getFieldKey())) {
                    wasReferenced = true;
                    break;
                }
            }
            counter++;
        }
        return wasReferenced;
    }

    private void runFieldCalc(Field calcField, JavascriptBridge javascriptBridge) {

        String calculationFormula = calcField.getCalculationFormula();
        // Fields with a blank formula are skipped without changing their value.
        if (Utilities.stringIsBlank(calculationFormula)) {
            return;
        }
        try {
            // This is a substring test: any formula containing "return" anywhere is left
            // unprefixed.
            if (!calculationFormula.contains("return")) {
                calculationFormula = "return " + calculationFormula;
            }

            // The formula is inserted as a function body, so it must end as a complete statement.
            if (!calculationFormula.endsWith(";")) {
                calculationFormula += ";";
            }
            JSONObject calcNumbers = new JSONObject();

            ArrayList<String> keys = mCalculationsConnectedToFields.get(calcField.getFieldKey());
            if (keys!=null) {
                for (String key : keys) {
                    Field field = mFields.get(key);
                    
                    if (field != null && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        Object dataSourcesObject = field.getValue();
                        if (dataSourcesObject != null) {
                            try {
                                // This is an unchecked cast; if the value is some other type, the
                                // exception is caught below and the field is left out of
                                // calcNumbers.
                                ArrayList<DataSource> dataSources = (ArrayList<DataSource>) dataSourcesObject;
                                for(DataSource dataSource : dataSources) {
                                    // Selections whose number is null or NaN are skipped, and the
                                    // rest are summed per field; e.g. selections of 2.5 and 4 put
                                    // 6.5 under the field key.
                                    if (dataSource.getNumberValue() != null && !dataSource.getNumberValue().isNaN()) {
                                        if (calcNumbers.has(field.getFieldKey())) {
                                            Double val = calcNumbers.getDouble(field.getFieldKey());
                                            val += dataSource.getNumberValue();
                                            calcNumbers.put(field.getFieldKey(), val);
                                        } else {
                                            calcNumbers.put(field.getFieldKey(), dataSource.getNumberValue());
                                        }
                                    }
                                }
                            }catch (Exception exception){
                                Utilities.logException(exception);
                                Utilities.logError("FormActivity", "performCalculations() : , calc formula: " + calculationFormula + " " + exception.getMessage());
                            }
                        }
                    }

                    if (field!=null && field.getFieldType().equals(FieldType.SUB_FORM_PICKER)){
                        calculationFormula = calculationFormula.replace("$" + key + "$", String.format("value('%s')", key));
                    }else{
                        if (field!=null) {
                            // Same order as in rule scripts: "#$key$" is replaced before "$key$"
                            // so the "#" form is not half-consumed by the plain replacement.
                            calculationFormula = calculationFormula.replace("#$" + key + "$", String.format("valueNumber('%s')", key));
                            if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)){
                                calculationFormula = calculationFormula.replace("$" + key + "$", String.format("valueAsNumber('%s')", key));
                            }else{
                                calculationFormula = calculationFormula.replace("$" + key + "$", String.format("value('%s')", key));
                            }
                        }else{
                            calculationFormula = calculationFormula.replace("$" + key + "$", String.format("value('%s')", key));
                            Utilities.logError("FormActivity:performCalculations", "Field Does Not Exist : " + key);
                        }
                    }
                }
            }

            // Only values of fields referenced by this formula are sent to the script; keys may be
            // null here when nothing is referenced.
            JSONObject data = GlobalState.getInstance().currentForm.fieldValuesToJson(keys);

            String script = this.mCalculationTemplate.replace("$CALC_DATA$", data.toString());
            script = script.replace("$CALC_RULES$", calculationFormula);
            script = script.replace("$CALC_NUMBERS$", calcNumbers.toString());

            if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                int ruleStart = script.indexOf("executeRules()");
                if (ruleStart != -1) {
                    // The search index is relative to ruleStart, which is why ruleStart is added
                    // back when cutting the substring below.
                    int ruleEnd = script.substring(ruleStart, script.length() - 1).indexOf("};");
                    if (ruleEnd != -1) {
                        debugCalcScript += "// ===== Script for calc for field : " + calcField.getFieldKey() + "'" + calcField.getFieldName() + "'\n\r";
                        debugCalcScript += script.substring(0, ruleEnd + ruleStart) + "}";
                        debugCalcScript += "// ===================== end of calc for " + calcField.getFieldKey() + "========================\n\r";
                    }
                }
            }

            // As regexes these match a literal backslash followed by t or r, so escaped tab and
            // carriage-return sequences are removed, not real tab characters.
            script = script.replaceAll("\\\\t", "");
            script = script.replaceAll("\\\\r", "");
            script = script.replace("\\\"", "\"");

            // Normalizes the result: Undefined becomes null, booleans become "true"/"false", an
            // array gives its first element, and anything that is not a finite Double becomes
            // null.
            Object result = javascriptBridge.evaluateScript(script, "executeRules");
            if (result != null) {
                if (result instanceof Undefined) {
                    result = null;
                } else if (result instanceof String) {
                    result = String.valueOf(result);
                } else if (result instanceof Boolean) {
                    if ((Boolean) result){
                        result = "true";
                    }else{
                        result = "false";
                    }
                } else if (result instanceof NativeArray) {
                    NativeArray array = (NativeArray) result;
                    result = array.get(0, array);
                } else {
                    try {
                        if (Double.isNaN((Double) result) || Double.isInfinite((Double) (result))) {
                            result = null;
                        }
                    } catch (Exception exception) {
                        result = null;
                    }
                }
            }
            // Set even when the result is null, which clears the field's value.
            calcField.setValue(result);

            View formFieldView = mFormFieldViews.get(calcField.getFieldKey());
            if (formFieldView != null) {
                ((FieldRefreshListener) formFieldView).render(calcField);
            }

            if (calcField.isUsedInFormRule()) {
                ArrayList<String> variables = mFormRulesConnectedToFields.get(calcField.getFieldKey());
                if (variables != null) {
                    // Form rules are reset once, then every variable tied to this field is run and
                    // all form rules are re-evaluated after each one.
                    ruleUtility.resetAllFormRules();
                    for (String variableName : variables) {
                        ruleUtility.runVariableByName(variableName);
                        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
                    }
                }
            }

            // Fields filtered by this calculation are re-rendered with its new filtered value.
            ArrayList<Field> filteredFields = getReferencedFilterFields(calcField.getFieldKey());
            for (Field field : filteredFields){
                View filterFormView = mFormFieldViews.get(field.getFieldKey());
                if (filterFormView != null) {
                    ((FieldRefreshFilterListener) filterFormView).render(field, calcField.getFilteredValue());
                }
            }
        }catch (Exception exception) {
            Utilities.logError("FormActivity:performCalculations", String.format("perform calculation error: %s/n calcFormula = %s", exception.getMessage(), calculationFormula));
        }
    }

    private void showFormIndex(final ArrayList<FormIndexItem> formIndexItems) {
		FormIndexItemAdapter adapter = new FormIndexItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, formIndexItems);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
		builder.setTitle("Form Index");
		// -1 means no item is checked when the dialog opens.
		builder.setSingleChoiceItems(adapter, -1, (dialog, position) -> {
			FormIndexItem item = formIndexItems.get(position);
			if (item.type.equalsIgnoreCase("page")) {
				if (item.pageIndex != mPageIndex) {
					// The current page is saved before mPageIndex changes, so entries on the page
					// being left are kept.
					new SaveFormInstanceTask(getApplicationContext()).execute();
					mPageIndex = item.pageIndex;
                    // The flag is set only for the length of renderForm.
                    creatingForm = true;
					renderForm();
                    creatingForm = false;
				}
			}else if (item.type.equalsIgnoreCase("section")) {
				if (item.pageIndex != mPageIndex) {
					new SaveFormInstanceTask(getApplicationContext()).execute();
					mPageIndex = item.pageIndex;
                    creatingForm = true;
					renderForm();
                    creatingForm = false;
				}
				// Looked up after any re-render, so this is the view on the page now shown.
				final View view = mFormFieldViews.get(item.fieldKey);
				if (view != null) {
					// Delayed so the scroll happens after layout; before layout, getTop is 0.
					mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, view.getTop()), 30);
				}
			}
			dialog.dismiss();
		});
		builder.setPositiveButton("OK", (dialog, which) -> { });
		
		final AlertDialog dialog = builder.create();
		
		// Showing a dialog on a finishing activity fails because its window is going away.
		if (!isFinishing()) {
			dialog.show();
		}
	}
}

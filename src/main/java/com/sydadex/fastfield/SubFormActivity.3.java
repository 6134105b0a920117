package com.sydadex.fastfield;

import static com.sydadex.fastfield.utility.Constants.FIELD_SUBFORMPICKER_REQUEST_CODE;
import static com.sydadex.fastfield.utility.FieldUtils.initializeTaskButton;
import static com.sydadex.fastfield.utility.Utilities.logError;
import static com.sydadex.fastfield.utility.Utilities.logException;
import static com.sydadex.fastfield.utility.Utilities.readAssetsFile;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.RuleUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

/**
 * This activity is used to edit SubForm fields.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    /**
     * Calculation field key to the field keys its formula references, including
     * "mainform."-prefixed keys.
     */
    private LinkedHashMap<String, List<String>> mCalculationsConnectedToFields;
    /**
     * Field key to dependent calculations; a key absent here does not trigger recalculation.
     */
    private LinkedHashMap<String, List<String>> mFieldsConnectedToCalculations;
    /**
     * Calculation field key to names of the rules and variables to re-run after it changes.
     */
    private LinkedHashMap<String, List<String>> mFormRulesConnectedToFields;
    /**
     * Field key to its view; views are cast to FieldRefreshListener or FieldRefreshFilterListener.
     */
    private FormActivityFieldViewMap mFormFieldViews;

    private Field mFieldAsSubForm;
    /**
     * Index of the edited subform item; -1 means a new item.
     */
    private int mItemIndex;

    RuleUtilities subformRuleUtility;

    private String mCalculationTemplate;
    private String mScript;
    private boolean mEnableCalcs;

    /**
     * When true, every change recalculates all formulas regardless of dependencies.
     */
    private boolean lookupsExecuted = false;

    private StringBuilder debugCalcScript = new StringBuilder();

    private void performCalculations(String key) {
            // The debug buffer is rebuilt on every pass, so it only ever holds the most recent
            // run.
            debugCalcScript = new StringBuilder();
            if (mEnableCalcs) {
                buildCalcVariables();
                // Runs only when the changed key feeds some calculation, when key is null
                // (recalculate everything), or once lookups have executed; any other change skips
                // all formulas.
                if (mFieldsConnectedToCalculations.containsKey(key) || key == null || lookupsExecuted) {
                    JSONObject fieldValuesForCalc;
                    if (stringIsBlank(mCalculationTemplate)) {
                        mCalculationTemplate = readAssetsFile(this.getApplicationContext(), "calculation.js");
                    }
                    final List<Field> calcFields = getCalcFields();
                    final JavascriptBridge javascriptBridge = new JavascriptBridge();
                    // One JavaScript context is shared by every calculation in this pass and is
                    // closed in the finally block even when a formula throws.
                    javascriptBridge.openContext();
                    try {
                        for (Field calcField : calcFields) {
                            String script = calcField.getCalculationFormula();
                            if (!stringIsBlank(script)) {
                                try {

                                    // Bare expressions get a leading return. "$a$ + 1" becomes
                                    // "return $a$ + 1;". Any formula already containing the text
                                    // "return" anywhere is left unprefixed.
                                    if (!script.contains("return")) {
                                        script = String.format("return %s", script);
                                    }

                                    if (!script.endsWith(";")) {
                                        script += ";";
                                    }

                                    // The item number is 1-based: stored index 0 gives "1", and
                                    // the new-item index -1 gives "0".
                                    script = script.replace("$subFormInstanceItemNumber$",
                                            Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                                    JSONObject calcNumbers = new JSONObject();
                                    JSONObject calcMetaData = new JSONObject();
                                    final List<String> connectedFields = mCalculationsConnectedToFields.get(calcField.getFieldKey());

                                    if (connectedFields != null) {

                                        for (String s : connectedFields) {

                                            // A "mainform." prefix resolves the key, with the
                                            // prefix stripped, against the parent form; other keys
                                            // resolve within this subform item.
                                            Field f = s.startsWith("mainform.")
                                                    ? GlobalState.getInstance().currentForm.getField(s.replace("mainform.", ""))
                                                    : getSubFormField(s);

                                            if (f != null) {

                                                final FieldType ft = f.getFieldType();

                                                // Selected list items are summed into calcNumbers
                                                // under the field key, skipping null or NaN numbers.
                                                // For example, selections valued 2 and 3.5 give 5.5;
                                                // with no numeric selection the key is absent.
                                                if (ft.equals(FieldType.LIST_PICKER) || ft.equals(FieldType.GLOBAL_LIST_PICKER) || ft.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                                    Object fValue = f.getValue();
                                                    if (fValue != null) {
                                                        List<DataSource> values = (List<DataSource>) fValue;
                                                        for (DataSource dv : values) {
                                                            if (dv.getNumberValue() != null && !dv.getNumberValue().isNaN()) {
                                                                if (calcNumbers.has(f.getFieldKey())) {
                                                                    Double d = calcNumbers.getDouble(f.getFieldKey());
                                                                    d += dv.getNumberValue();
                                                                    calcNumbers.put(f.getFieldKey(), d);
                                                                } else {
                                                                    calcNumbers.put(f.getFieldKey(), dv.getNumberValue());
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                // The metadata is added only when the timestamp is
                                                // non-blank, but the placeholder is rewritten to
                                                // fieldMetaValue() either way.
                                                if (script.contains(String.format("$%s.timestamp$", s))) {
                                                    final String timeStampValue = f.getTimestamp();
                                                    if (!stringIsBlank(timeStampValue)) {
                                                        final JSONObject fmd = new JSONObject();
                                                        fmd.put("timestamp", timeStampValue);
                                                        calcMetaData.put(s, fmd);
                                                    }
                                                    script = script.replace(String.format("$%s.timestamp$", s),
                                                                            String.format("fieldMetaValue('%s', 'timestamp')", s));
                                                }
                                            }

                                            // Placeholders are replaced even when the referenced field is not found
                                            script = script.replace(String.format("#$%s$", s),
                                                    String.format("valueNumber('%s')", s));
                                            // Only numeric entry and timer fields are read as
                                            // numbers; every other type, and any unresolved field,
                                            // is read through value().
                                            if (f == null || f.getFieldType() == null ||
                                                    (!f.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) &&
                                                            !f.getFieldType().equals(FieldType.TIMER))) {
                                                script = script.replace(String.format("$%s$", s),
                                                        String.format("value('%s')", s));
                                            } else {
                                                script = script.replace(String.format("$%s$", s),
                                                        String.format("valueAsNumber('%s')", s));
                                            }
                                        }
                                    }

                                    if (script.contains("$formMetadata.submissionId$")) {
                                        script = script.replace("$formMetadata.submissionId$",
                                                "formMetaValue('metaSubmissionId')");
                                    }
                                    if (script.contains("$formMetadata.startFormTimeStamp$")) {
                                        script = script.replace("$formMetadata.startFormTimeStamp$",
                                                "formMetaValue('metaStartFormTimeStamp')");
                                    }

                                    fieldValuesForCalc = fieldValuesToJsonForCalcs(connectedFields);

                                    if (calcMetaData.length() > 0) {
                                        fieldValuesForCalc.put("fieldMetaData", calcMetaData);
                                    }

                                    final String strFormFieldValues = fieldValuesForCalc.toString().replaceAll("\\\\n", "\\n");
                                    final String strFormFieldCalcNumbers = calcNumbers.toString();
                                    final String scriptTemplate = mCalculationTemplate.replace("$CALC_DATA$", strFormFieldValues)
                                            .replace("$CALC_NUMBERS$", strFormFieldCalcNumbers)
                                            .replace("$CALC_RULES$", script);


                                    if (GlobalState.getInstance().isDebug()) {
                                        // Debug builds capture the generated template up to the
                                        // end of the executeRules body for each field, plus
                                        // mScript at the end.
                                        int bodyIndex = scriptTemplate.indexOf("executeRules()");
                                        if (bodyIndex != -1) {
                                            String tmp = scriptTemplate.substring(bodyIndex, scriptTemplate.length() - 1);
                                            int bodyClose = tmp.indexOf("};");
                                            if (bodyClose != -1) {
                                                debugCalcScript.append("// ===== Script for calc for field : ").append(calcField.getFieldKey()).append("\'").append(calcField.getFieldName()).append("\'\n\r");
                                                debugCalcScript.append(scriptTemplate.substring(0, bodyIndex + bodyClose)).append("}");
                                                debugCalcScript.append("// ===================== end of calc for ").append(calcField.getFieldKey()).append("========================\n\r");
                                            }
                                        }
                                    }

                                    final Object value = javascriptBridge.evaluateWithOpenContext(scriptTemplate, "executeRules");
                                    Object result = null;

                                    // Undefined becomes null, booleans become the strings
                                    // "true"/"false", and arrays yield only element 0. A NaN or
                                    // infinite double becomes null. A non-Double number fails the
                                    // cast, the exception is swallowed, and the result stays null.
                                    if (value == null || value instanceof Undefined) {
                                        result = null;
                                    } else if (value instanceof String) {
                                        result = String.valueOf(value);
                                    } else if (value instanceof Boolean) {
                                        result = (boolean) value ? "true" : "false";
                                    } else if (value instanceof NativeArray) {
                                        NativeArray nativeArray = (NativeArray) value;
                                        result = nativeArray.get(0, nativeArray);
                                    } else {
                                        try {
                                            if (Double.isNaN((Double) value) || Double.isInfinite((Double) value)) {
                                                result = null;
                                            } else {
                                                result = value;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    try {
                                        // A rejected value is only logged; rendering and rule
                                        // processing below still run.
                                        calcField.setValue(result);
                                    } catch (Exception e) {
                                        logException(e);
                                        logError("SubFormActivity", String.format("setValue() perform calculation error: %s", e.getMessage()));
                                    }

                                    View formFieldViewValue = mFormFieldViews.get(calcField.getFieldKey());

                                    if (formFieldViewValue != null) {
                                        final FieldRefreshListener fieldRefreshListener = (FieldRefreshListener) formFieldViewValue;
                                        fieldRefreshListener.render(calcField);
                                    }

                                    if (calcField.isUsedInAdvancedFormRule()) {
                                        List<String> ruleFieldKeyValue = null;

                                        ruleFieldKeyValue = mFormRulesConnectedToFields.get(calcField.getFieldKey());
                                        if (ruleFieldKeyValue != null) {
                                            // Rules for this subform page are reset before the
                                            // rules tied to this calculation are re-run, with each
                                            // name run as a variable first and then as a form
                                            // rule.
                                            subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
                                            for (String key2 : ruleFieldKeyValue) {
                                                subformRuleUtility.runVariableByName(key2);
                                                subformRuleUtility.runFormRuleByName(key2);
                                            }
                                        }
                                    }


                                    final List<Field> filterFields = getReferencedFilterFields(calcField.getFieldKey());

                                    for (Field filteredField : filterFields) {
                                        View filteredView = mFormFieldViews.get(filteredField.getFieldKey());
                                        // Dependent filter fields are re-rendered only when the
                                        // calculation produced a non-null value, so a null result
                                        // leaves their previous filter in place.
                                        if (calcField.getValue() != null && filteredView != null) {
                                            ((FieldRefreshFilterListener) filteredView).render(filteredField, calcField.getFilteredValue());
                                        }
                                    }

                                } catch (Exception ex) {
                                    // A failure in one formula is logged and the loop continues
                                    // with the next calculation field.
                                    logException(ex);
                                    logError("SubFormActivity", String.format("perform calculation error: %s", ex.getMessage()));
                                }

                                // Task buttons are re-initialised even when the calculation above
                                // failed.
                                if (!calcField.isHidden() && calcField.isShowActionButtons()) {
                                    View formFieldViewValue = mFormFieldViews.get(calcField.getFieldKey());
                                    if (formFieldViewValue != null) {
                                        initializeTaskButton((ViewGroup) formFieldViewValue,
                                                GlobalState.getInstance().currentForm, calcField, this);
                                    }
                                }
                            }

                        }
                    } finally {
                        javascriptBridge.closeContext();
                    }
                    debugCalcScript.append(mScript);
                }
            }
    }

    public void addNewItemClick() {
        final List<ValidationItem> validationErrorList = validateForm();

        if (validationErrorList.isEmpty()) {
            try {
                // Current values are saved only after validation passes; with errors nothing is
                // saved and no new item is opened.
                saveSubFormValues();

                int newItemIndex = -1;
                // The shared subform index is updated before the new activity starts, so formulas
                // there see item number 0.
                mItemIndex = newItemIndex; // -1 means new item.
                GlobalState.getInstance().setCurrentSubformIndex(mItemIndex);

                Bundle b = new Bundle();
                // Add the parameters to the bundle
                b.putString("fieldKey", mFieldAsSubForm.getFieldKey());
                b.putInt("itemIndex", mItemIndex);

                //Create an intent object for a new SubFormActivity item
                Intent intent1 = new Intent(this, SubFormActivity.class);

                //Add the bundle to the intent.
                intent1.putExtras(b);
                // This activity is finished before the new-item activity is launched, so the new
                // activity takes its place.
                finish();

                this.startActivityForResult(intent1, FIELD_SUBFORMPICKER_REQUEST_CODE);

                Boast.makeText(SubFormActivity.this, this.getString(R.string.new_item_created), Toast.LENGTH_SHORT).show();
            } catch (Exception caught) {
                logException(caught);
            }
        } else {
            // The dialog offers only a cancel button, which lists the validation errors.
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.subform_close)
                    .setMessage(R.string.subform_validation_errors)
                    .setNegativeButton(R.string.cancel_uc, (dialog12, whichButton) -> showValidationErrors(validationErrorList));

            // A dialog shown on a finishing activity cannot attach to its window, so it is
            // skipped.
            if (!isFinishing()) {
                confirmDialog.show();
            }
        }
    }

    /**
     * Returns fields whose filter key matches the given key, ignoring case. A missing page gives
     * an empty list.
     */
    private List<Field> getReferencedFilterFields(String key) {
        List<Field> filterFields = new ArrayList<>();

        SubForm subformPage = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subformPage != null) {
            for (Section s : subformPage.getSection()) {
                for (Field f : s.getField()) {

                    if (f.getFieldFilterKey() != null
                            && !f.getFieldFilterKey().isEmpty()
                            && f.getFieldFilterKey().equalsIgnoreCase(key)) {

                        filterFields.add(f);
                    }
                }
            }
        }
        return filterFields;
    }

    /**
     * Maps field key to list-type field for the current page. Duplicate keys keep the last field
     * found.
     */
    private Map<String, Field> getListTypeFields() {
        Map<String, Field> listTypeFieldList = new HashMap<>();

        SubForm subformPage = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subformPage != null) {
            for (Section s : subformPage.getSection()) {
                for (Field f : s.getField()) {

                    if (f != null && f.getFieldType() != null &&
                            (f.getFieldType().equals(FieldType.LIST_PICKER) ||
                                    f.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                                    f.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {

                        listTypeFieldList.put(f.getFieldKey(), f);
                    }
                }
            }
        }

        return listTypeFieldList;
    }

}

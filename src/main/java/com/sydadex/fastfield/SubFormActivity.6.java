package com.sydadex.fastfield;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SubFormActivity extends AppCompatActivity implements FieldListener,
        SectionListener,
        RemoteLookupListener {

    // form helpers
    private FormActivityFieldViewMap mFormFieldViews;
    private Field mFieldAsSubForm;
    /**
     * Page index passed to getSubformPage to pick which subform page is shown and validated.
     */
    private int mItemIndex;
    private LinkedHashMap<String, List<String>> mAssociatedRules;
    private List<Field> mTriggers;
    private LinkedHashMap<String, List<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, List<Field>> mReferencedFilterFields;

    // track mapping populated fields
    private final List<String> mMappingFieldKeysPopulated;

    RuleUtilities subformRuleUtility;
    private String debugRuleScript = "";
    private StringBuilder debugCalcScript = new StringBuilder();

    private LinearLayout mFormLayout;
    private NestedScrollView mFormScrollView;
    private int mSubFormId;
    private LinkedHashMap<String, List<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, List<String>> mCalculationsConnectedToFields;

    /**
     * These are false during rendering and true once rule support is ready.
     */
    private boolean mEnableCalcs;
    private boolean mEnableRules;
    private boolean mEnableTriggers;

    /**
     * Calcs, rules and triggers stay disabled while the views and RuleUtilities are rebuilt. The
     * flags are set true only after RuleUtilities exists, and stay false if the subform page
     * cannot be loaded.
     */
    private void renderFields() {
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;

        Activity form = this;

        mFormFieldViews = new FormActivityFieldViewMap();

        mFormLayout.removeAllViews();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null) {

            // Render sections
            for (Section section : subForm.getSection()) {
                populateSectionFields(section, -1);
            }

            // Created only when absent, so a re-render keeps the existing map and RuleUtilities
            // never receives null.
            if (mReferencedFilterFields == null) {
                mReferencedFilterFields = new LinkedHashMap<>();
            }

            subformRuleUtility = new RuleUtilities(subForm, mFormFieldViews, subForm.getFieldMap(),
                    subForm.getSectionMap(), mTriggers, mAssociatedRules, subForm.getRules(),
                    subForm.getVariables(), mVariablesConnectedToFields,
                    mReferencedFilterFields);

            /* enable various form actions */
            mEnableCalcs = true;
            mEnableRules = true;
            mEnableTriggers = true;

            // clear mappings list
            mMappingFieldKeysPopulated.clear();

            // perform lookups
            performLookups(null);

            // perform triggers
            mMappingFieldKeysPopulated.clear();
            performAllTriggers(mEnableTriggers);

            // perform Advanced Form rules
            performAdvancedFormRules(null);

            // perform calcs
            performCalculations(null);

            // perform all rules
            performAllRules();

            // perform Advanced Form rules again in case rules changed multiple fields
            performAdvancedFormRules(null);

        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(form);

            // The dialog cannot be dismissed by back or outside touch. OK is the only way out, and
            // it closes the activity.
            builder.setCancelable(false);
            builder.setTitle(R.string.subform_error);
            builder.setMessage(R.string.the_selected_subform_could_not_be_loaded);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                form.finish();
            });

            // The dialog is shown only while the activity is not finishing, to avoid showing a
            // dialog on a window that is being torn down.
            if (!form.isFinishing()) builder.show();
        }
    }

    public void performValidation() {
        Activity form = this;

        List<ValidationItem> validationErrors = validateForm();

        // When there are errors, Cancel shows them and keeps the subform open, while Close
        // finishes it anyway. When there are none, the activity finishes at once.
        if (!validationErrors.isEmpty()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(form);

            builder.setCancelable(false);
            builder.setTitle(R.string.close_subform);
            builder.setMessage(R.string.subform_validation_errors_msg);

            builder.setNegativeButton(R.string.cancel_uc, (dialog, which) -> {
                showValidationErrors(validationErrors);
            });

            builder.setPositiveButton(R.string.close_uc, (dialog, which) -> {
                form.finish();
            });

            if (!form.isFinishing()) builder.show();
        }
        else {
            form.finish();
        }
    }

    private List<ValidationItem> validateForm() {
        List<ValidationItem> validationErrors = new ArrayList<>();

        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (subForm != null && subForm.getSection() != null) {

            String sectionKey = "";
            String pageKey = "";

            for (Section section : subForm.getSection()) {
                if (section == null) continue;

                // check all fields first
                for (Field field : section.getField()) {
                    if (field == null) continue;

                    // check field
                    try {
                        // Only fields that have a view and whose view is VISIBLE are validated.
                        // Hidden fields never produce errors.
                        if (mFormFieldViews.get(field.getFieldKey()) != null &&
                                mFormFieldViews.get(field.getFieldKey()).getVisibility() == View.VISIBLE &&
                                !field.valueIsValid()) {

                            // check page
                            if (pageKey != null && !pageKey.equalsIgnoreCase(subForm.getFieldName())) {
                                String pageString;

                                if (subForm.getFieldName() == null) {
                                    pageString = String.format("%s  %s", getString(R.string.subform),
                                            (subForm.getDisplayMask() == null ? "" : subForm.getDisplayMask()));
                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), pageString, 0));
                                }
                                else {
                                    pageString = String.format("%s %s", subForm.getFieldName(), subForm.getDisplayMask());
                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), pageString, 0));
                                    pageKey = subForm.getFieldKey();
                                }
                            }

                            // check section
                            if (sectionKey != null && !sectionKey.equalsIgnoreCase(section.getSectionKey())) {
                                // A section header is added only when the section key changes.
                                // This keeps the errors grouped as page, then section, then field
                                // entries.
                                validationErrors.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                sectionKey = section.getSectionKey();
                            }


                            // An exception while checking one field is logged and that field is
                            // skipped. Validation of the remaining fields continues.
                            validationErrors.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), 0));
                        }
                    }
                    catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError("SubFormActivity", String.format("validateForm() : error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));

                    }
                }

                // check repeating fields
                if (section.isRepeatable() && section.getRepeatingSections() != null) {

                    // Fields in repeated copies of a section are reported under the parent
                    // section's key and header.
                    for (Section subSection : section.getRepeatingSections()) {

                        for (Field field : subSection.getField()) {
                            if (field == null) continue;

                            try {
                                // check field
                                if (mFormFieldViews.get(field.getFieldKey()) != null &&
                                        mFormFieldViews.get(field.getFieldKey()).getVisibility() == View.VISIBLE &&
                                        !field.valueIsValid()) {

                                    // check page
                                    if (pageKey != null && !pageKey.equalsIgnoreCase(subForm.getFieldName())) {
                                        validationErrors.add(new ValidationItem("page", field.getFieldKey(),
                                                String.format("%s %s", subForm.getFieldName(), subForm.getDisplayMask()), 0));
                                        pageKey = subForm.getFieldKey();
                                    }

                                    // check section
                                    if (sectionKey != null && !sectionKey.equalsIgnoreCase(section.getSectionKey())) {
                                        validationErrors.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), 0));
                                        sectionKey = section.getSectionKey();
                                    }


                                    validationErrors.add(new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), 0));
                                }
                            }
                            catch (Exception ex) {
                                Utilities.logException(ex);
                                Utilities.logError("SubFormActivity", String.format("validateForm() : (repeating) error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));
                            }
                        }
                    }
                }
            }
        }

        return validationErrors;
    }


    private void showRulesDebug(final List<RuleDebugItem> ruleDebugItems) {

        Activity form = this;

        ListAdapter ruleDetailsArrayAdapter = new RuleDebugItemAdapter(form, android.R.layout.select_dialog_item, ruleDebugItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        builder.setTitle(Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", getString(R.string.rule_debug_results))));

        // Passing -1 leaves no item checked. The empty listener means tapping an item leaves the
        // dialog open.
        builder.setSingleChoiceItems(ruleDetailsArrayAdapter, -1, (dialog, which) -> {
        });

        // Add OK button
        builder.setPositiveButton(R.string.done_uc, (dialog, which) -> {
        });

        AlertDialog alert = builder.create();

        if (!form.isFinishing()) alert.show();
    }

    private void showScriptDebug(final String script, final String scriptType) {

        Activity form = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        builder.setTitle(String.format("%s %s", scriptType, getString(R.string.script)));
        builder.setMessage(R.string.no_data_available);

        // The "no data" message is replaced only when the script is non-blank and is not the
        // literal text "null".
        if (!Utilities.stringIsBlank(script) && !"null".equalsIgnoreCase(script)) {
            builder.setMessage(script);
        }

        builder.setPositiveButton(R.string.close, (dialog, which) -> {
        });
        builder.setNegativeButton(R.string.copy_to_clipboard, (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), script);
            clipboard.setPrimaryClip(clip);
        });
        builder.setNeutralButton(R.string.email_script, (dialog, which) -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", scriptType, getString(R.string.script_for_subform)));
            sendIntent.putExtra(Intent.EXTRA_TEXT, script);
            // This second setType replaces the first one, so the intent is sent as text/plain.
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
        });

        if (!form.isFinishing()) builder.show();
    }

    private void showValidationErrors(final List<ValidationItem> validationErrors) {

        Activity form = this;

        // populate a list view with validation errors
        ListAdapter validationErrorArrayAdapter = new ValidationItemAdapter(form, android.R.layout.select_dialog_item, validationErrors);

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        builder.setCancelable(false);
        builder.setTitle(R.string.validation_errors);

        builder.setSingleChoiceItems(validationErrorArrayAdapter, -1, (dialog, which) -> {
            // The adapter is built from the same list, so which is also an index into
            // validationErrors.
            ValidationItem selected = validationErrors.get(which);
            View errorView = mFormFieldViews.get((selected.fieldKey));
            if (errorView != null) {
                mFormScrollView.scrollTo(0, errorView.getTop());
            }
            // Not dismissed once the activity is finishing or destroyed, because the dialog's
            // window may already be gone.
            if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
        });

        // Add OK button
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        });

        AlertDialog alert = builder.create();

        if (!form.isFinishing() && !form.isDestroyed()) alert.show();
    }

    /*
     * Actions.
     */

    public void onBtnDebugClicked(View view) {

        Activity form = this;

        // There are four cases. With both debug items and scripts, a chooser is shown with Form
        // Rules plus one button for each script that exists. With debug items only, they are shown
        // directly. With scripts only, the chooser is shown without Form Rules. With neither, an
        // info dialog is shown.
        if (subformRuleUtility.getRuleDebugItems() != null &&
                !subformRuleUtility.getRuleDebugItems().isEmpty() &&
                (!Utilities.stringIsBlank(debugRuleScript) || debugCalcScript.length() > 0)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(form);
            builder.setTitle(R.string.set_up_debug);
            builder.setMessage(R.string.set_up_debug_msg);

            builder.setPositiveButton(R.string.form_rules, (dialog, which) -> {
                if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
                showRulesDebug(subformRuleUtility.getRuleDebugItems());
            });

            // The calc script is collected in a StringBuilder, so emptiness is checked by length
            // rather than by a blank-string test.
            if (debugCalcScript.length() > 0) {
                builder.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
                    showScriptDebug(debugCalcScript.toString(), getString(R.string.calc));
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!form.isFinishing()) builder.show();
        }
        else if (subformRuleUtility.getRuleDebugItems() != null && subformRuleUtility.getRuleDebugItems().size() > 0) {
            showRulesDebug(subformRuleUtility.getRuleDebugItems());
        }
        else if (!Utilities.stringIsBlank(debugRuleScript) || debugCalcScript.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(form);
            builder.setTitle(R.string.set_up_debug);
            builder.setMessage(R.string.set_up_debug_msg);

            if (debugCalcScript.length() > 0) {
                builder.setNegativeButton(R.string.calc_scripts, (dialog, which) -> {
                    if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
                    showScriptDebug(debugCalcScript.toString(), getString(R.string.calc));
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton(R.string.rule_scripts, (dialog, which) -> {
                    if (!form.isFinishing() && !form.isDestroyed()) dialog.dismiss();
                    showScriptDebug(debugRuleScript, getString(R.string.rule));
                });
            }

            if (!form.isFinishing() && !form.isDestroyed()) builder.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(form);
            builder.setTitle(R.string.no_debug_info_available);
            builder.setMessage(R.string.form_has_no_rules_vars_scripts);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            if (!form.isFinishing() && !form.isDestroyed()) builder.show();
        }
    }

    private void onBtnValidationClicked() {
        // Without the subform field, validateForm cannot read the page, so the session is logged
        // out and nothing else runs.
        if (mFieldAsSubForm == null) {
            Utilities.logError("SubFormActivity", "mField is null in btnValidationClicked. Forcing logout.");
            forceInvalidSessionLogout();
            return;
        }

        Activity form = this;

        List<ValidationItem> validationErrors = validateForm();

        if (!validationErrors.isEmpty()) {
            showValidationErrors(validationErrors);
        }
        else {
            // no errors
            AlertDialog.Builder builder = new AlertDialog.Builder(form);

            builder.setCancelable(false);
            builder.setTitle(R.string.no_validation_errors);
            builder.setMessage(R.string.form_valid_no_errors);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            if (!form.isFinishing()) builder.show();
        }
    }

    /* Getting calc vars and fields connected to calc variables */

    public void buildCalcVariables() {
        // Both maps are rebuilt together so the two directions of the field and calculation links
        // stay consistent.
        mFieldsConnectedToCalculations = fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = calculationsConnectedToFields();
    }


    /*
     * Overridden Methods
     */

    /**
     * @param item MenuItem
     * @return boolean
     * The home button validates the subform before closing the activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through validation instead of finishing directly.
        if (item.getItemId() == android.R.id.home) {
            performValidation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lookups
     */

    @SuppressWarnings("unchecked")
    public List<String> getSearchData(List<String> fieldKeys) {

        List<String> searchData = new ArrayList<>();

        // Missing fields, null values and exceptions each add "" so that key keeps its place in
        // the list. Values of other types, an empty list, or a list whose first element is neither
        // DataSource nor String add no entry at all.
        for (String fieldKey : fieldKeys) {
            try {
                Field field = getSubFormField(fieldKey);

                if (field != null) {
                    Object fieldValue = field.getValue();

                    if (fieldValue != null) {
                        // handle filter coming from selection field as DataSource type
                        if (fieldValue instanceof DataSource) {
                            // A DataSource is unwrapped first, so its inner value goes through the
                            // type checks below.
                            fieldValue = ((DataSource) fieldValue).getValue();
                        }

                        if (fieldValue instanceof String) {
                            searchData.add((String) fieldValue);
                        }
                        else if (fieldValue instanceof Integer) {
                            // Numbers are added in their toString form, for example Integer 5
                            // becomes "5" and Double 2.5 becomes "2.5".
                            searchData.add(fieldValue.toString());
                        }
                        else if (fieldValue instanceof Double) {
                            searchData.add(fieldValue.toString());
                        }
                        else if (fieldValue instanceof List) {
                            List currentArray = (List) fieldValue;
                            if (!currentArray.isEmpty()) {
                                // Only the first element of a list is used, and it is trimmed.
                                // Plain String values are added untrimmed.
                                Object arrayValue = currentArray.get(0);
                                if (arrayValue instanceof DataSource) {
                                    searchData.add(((DataSource) arrayValue).getValue().trim());
                                }
                                else if (arrayValue instanceof String) {
                                    searchData.add(((String) arrayValue).trim());
                                }

                            }
                        }
                    }
                    else {
                        searchData.add("");
                    }
                }
                else {
                    searchData.add("");
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logError("SubFormActivity",String.format("getSearchData() : Search/Lookup data error for %s not found. %s", fieldKey, ex.getMessage()));

                searchData.add("");
            }
        }

        return searchData;
    }

    public void executeLookup(final LookupField currentLookup, boolean skipIfValue) {
        if (currentLookup.isRemote()) {
            // Remote lookups need the network. When offline, a dialog is shown and no request is
            // made. Local lookups skip this check.
            if (!Utilities.isNetworkAvailable()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_retrieve_remote_lookup)
                        .setIcon(R.drawable.wifi_off_red)
                        .setCancelable(false)
                        .setMessage(R.string.remote_lookup_unavailable_offline_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        })
                        .create();

                if (!this.isFinishing()) alertDialog.show();
                return;
            }

            executeRemoteLookup(currentLookup, skipIfValue);
        }
        else {
            executeNormalLookup(currentLookup, skipIfValue);
        }
    }

    public void executeRemoteLookup(LookupField currentLookup, boolean skipIfValue) {
        // if it's a remote lookup, we're doing a web lookup
        boolean runLookup = false;
        if (currentLookup.getRemoteFieldMappings() != null) {
            String filteredValue;
            for (LookupRemoteFieldData fieldData : currentLookup.getRemoteFieldMappings()) {
                Field field = getSubFormField(fieldData.getFieldKey());
                if (field != null) {
                    filteredValue = field.getFilteredValue();
                    // A request is sent only when at least one mapped field's filtered value
                    // differs, ignoring case, from its stored lookup value. The new value is
                    // written to both the field and the mapping, so a repeat call with unchanged
                    // values sends nothing.
                    if (!filteredValue.equalsIgnoreCase(field.getLookupValue())) {
                        field.setLookupValue(filteredValue);
                        fieldData.setValue(filteredValue);
                        runLookup = true;
                    }
                }
            }
        }

        if (runLookup) {
            // submit remote lookup request to web
            try {
                // Failures to start the task are logged remotely and swallowed. No dialog is shown
                // for them.
                new FormActivity.RemoteLookupTask(currentLookup, SubFormActivity.this, mSubFormId, skipIfValue, null).execute();
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("SubFormActivity", String.format("executeRemoteLookup() : %s", ex.getMessage()));
            }
        }
    }

    // Callback from RemoteLookupTask
    @Override
    public void onRemoteLookupComplete(Map<String, String> resultsMap, LookupField currentLookup, boolean skipIfValue, String sectionFieldKeyAppend) {
        if (resultsMap != null) {
            // The loop iterates over a copy of the key set, so it stays valid if the map changes
            // while a result is processed.
            for (String key : new ArrayList<>(resultsMap.keySet())) {
                String fieldKey;
                // When a suffix is given, it is added to each result key to find the field. For
                // example, key "name" with suffix "_2" looks up field "name_2". Keys with no
                // matching field are ignored.
                if (!Utilities.stringIsBlank(sectionFieldKeyAppend)) {
                    fieldKey = String.format("%s%s", key, sectionFieldKeyAppend);
                }
                else {
                    fieldKey = key;
                }

                Field field = getSubFormField(fieldKey);
                if (field != null) {
                    String value = resultsMap.get(key);
                    processLookupResult(currentLookup, field, fieldKey, value, skipIfValue);
                }
            }
        }
    }
}

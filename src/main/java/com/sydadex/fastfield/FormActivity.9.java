package com.sydadex.fastfield;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormSectionEnd;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    private final SharedProgressDialog progressDialog;
    private boolean isActivityRunning;
    private LinearLayout mFormLayout;
    /**
     * Keyed by field or section key; end markers use the section key plus "_end".
     */
    private LinkedHashMap<String, View> mFormFieldViews;
    private ScrollView mFormScrollView;
    /**
     * Holds every field, including copies in repeating sections under their suffixed keys.
     */
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, Section> mSections;
    private ArrayList<Field> mTriggers;
    private RuleUtilities ruleUtility;
    private Field missingField;
    private int lastTrimMemory;
    private Boolean mEnableTriggers;
    private boolean lookupsExecuted;

    private static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        private final LookupField lookup;
        private final WeakReference<Context> context;

        RemoteLookupTask(LookupField lookup, Context context) {
            this.lookup = lookup;
            this.context = new WeakReference<>(context);
        }

        /**
         * Returns null when there is no lookup or the remote call throws; otherwise the result
         * maps field keys to values. The context is held weakly so the task does not keep the
         * activity alive.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... void1) {
            HashMap<String, String> remoteLookupData = null;
            try {
                if (lookup != null) {
                    LibraryUtils libraryUtils = new LibraryUtils(context.get());
                    remoteLookupData = libraryUtils.remoteLookup(lookup, GlobalState.getInstance().currentForm.getFormId());
                }
            } catch (Exception ex) {
            }
            return remoteLookupData;
        }
    }
    private AlertDialog.Builder failedWorkflowFieldKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Field Not Found in Form");
        builder.setMessage("Your workflow requires that an email be provided in the form, but the field "
                + "is not even in the form.  Please contact your Administrator to fix "
                + "this issue with the form.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        return builder;
    }
    /**
     * missingField must be set before this builder is created. OK scrolls the form to that field's
     * view after 30 ms, and does nothing if the field has no view.
     */
    private AlertDialog.Builder missingWorkflowFieldKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email Address Empty in Form");
        builder.setMessage("Your workflow requires that an email address be provided in the \""
                + missingField.getFieldName() + "\" field when submitting the form, but the field "
                + "is empty.  Please provide the required email address.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                final View field = mFormFieldViews.get(missingField.getFieldKey());
                if (field != null) {
                    mFormScrollView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mFormScrollView.scrollTo(0, field.getTop());
                                }
                            },
                            30);
                }
            }
        });
        return builder;
    }
    /**
     * Marks every field that another field is filtered by as used in a rule. This covers both the
     * repeating copies of a repeatable section and the section's own fields. Filter keys on
     * variable fields are ignored, and keys with no matching field are skipped.
     */
    private void markFieldFilters(Form form) {
        for (Page page: form.getPage()) {
            for (Section section : page.getSection()) {
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        if (repeatingSection.getField() != null) {
                            for (Field field: repeatingSection.getField()) {
                                if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                                    Field filterField = mFields.get(field.getFieldFilterKey());
                                    if (filterField != null) {
                                        filterField.setUsedInRule(true);
                                    }
                                }
                            }
                        }
                    }
                }
                for (Field field: section.getField()) {

                    // mark the field that other fields are filtered by
                    if (!Utilities.stringIsBlank(field.getFieldFilterKey()) && !field.getFieldType().equals(FieldType.VARIABLE)) {
                        Field filterField = mFields.get(field.getFieldFilterKey());
                        if (filterField != null) {
                            filterField.setUsedInRule(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * A workflow at step 3 of 3 qualifies; step 2 of 3, or 0 of 0, does not.
     */
    private boolean allowOfflineWorkflow(Workflow workflow) {
        // only the last step of a workflow may be submitted offline
        return workflow != null && workflow.getCurrent() != 0 && workflow.getTotal() != 0
                && workflow.getCurrent() == workflow.getTotal();
    }
    private void executeRemoteLookupRepeatingSection(LookupField lookup, Section section, boolean runAll) {
        boolean searchChanged = false;
        if (lookup.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData mapping : lookup.getRemoteFieldMappings()) {
                String searchKey = getRepeatingSectionField(mapping.getFieldKey(), section);
                if (!Utilities.stringIsBlank(searchKey)) {
                    Field searchField = mFields.get(searchKey);
                    // only run the remote lookup when a search value has changed
                    if (searchField != null && !searchField.getFilteredValue().equalsIgnoreCase(searchField.getLookupValue())) {
                        searchChanged = true;
                        // Storing the value now means the same value will not trigger another
                        // remote call.
                        searchField.setLookupValue(searchField.getFilteredValue());
                        mapping.setValue(searchField.getFilteredValue());
                    }
                }
            }
        }
        if (searchChanged) {
            try {
                HashMap<String, String> remoteLookupData = new RemoteLookupTask(lookup, this).execute().get();
                if (remoteLookupData != null) {
                    for (String key : new ArrayList<>(remoteLookupData.keySet())) {
                        // Result keys from the remote service are base field keys. The section's
                        // suffix is always appended, so only fields of this copy receive them.
                        Field resultField = mFields.get(key + section.getAppended());
                        if (resultField != null) {
                            processLookupResult(lookup, resultField, key + section.getAppended(), remoteLookupData.get(key), runAll);
                        }
                    }
                }
            }
            catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "executeRemoteLookup() : " + ex.getMessage());
            }
        }
    }
    private void executeLookupRepeatingSection(LookupField lookup, Section section, boolean runAll) {
        if (lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookup, section, runAll);
            }
            else {
                Toast.makeText(this,
                        "Cannot retrieve Remote Lookup " + lookup.getMappingName()
                        + " when offline or have no connectivity.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            executeNormalLookupRepeatingSection(lookup, section, runAll);
        }
    }
    private void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean runAll) {
        if (lookup != null) {
            ArrayList<LookupFieldData> searchMappings = lookup.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            // Nothing runs unless there is at least one search mapping and one display mapping.
            if (searchMappings != null && searchMappings.size() > 0 && displayMappings != null
                    && displayMappings.size() > 0) {
                ArrayList<String> displayFields = getFields(displayMappings);
                // Search fields use the copy's keys. Display fields keep their base keys, because
                // the results come back keyed by them.
                ArrayList<String> searchFields = getRepeatingSectionFields(searchMappings, section);
                ArrayList<String> displayColumns = getColumns(displayMappings);
                ArrayList<String> searchColumns = getColumns(searchMappings);
                ArrayList<String> searchData = getSearchData(searchFields);
                if (searchData.size() > 0) {
                    // Set as soon as a query runs, even if it returns no rows, so performLookups
                    // re-runs the rules.
                    lookupsExecuted = true;
                    HashMap<String, String> lookupData = new DBAdapter(this)
                            .getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayFields) {
                            String fieldKey = displayField + section.getAppended();
                            // Display fields outside this section receive the result under their
                            // unsuffixed key.
                            if (!section.fieldInSection(displayField)) {
                                fieldKey = displayField;
                            }
                            Field resultField = mFields.get(fieldKey);
                            if (resultField != null) {
                                processLookupResult(lookup, resultField, fieldKey, lookupData.get(displayField), runAll);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the first repeatable section that holds any mapped field, or null when none does or
     * mappings is null.
     */
    private Section anyRepeatingSection(ArrayList<LookupFieldData> mappings) {
        if (mappings != null) {
            for (LookupFieldData mapping : mappings) {
                Section section = GlobalState.getInstance().currentForm.getFieldSection(mapping.getFieldKey());
                if (section != null && section.isRepeatable()) {
                    return section;
                }
            }
        }
        return null;
    }
    private Section anyRemoteRepeatingSection(ArrayList<LookupRemoteFieldData> mappings) {
        if (mappings != null) {
            for (LookupRemoteFieldData mapping : mappings) {
                Section section = GlobalState.getInstance().currentForm.getFieldSection(mapping.getFieldKey());
                if (section != null && section.isRepeatable()) {
                    return section;
                }
            }
        }
        return null;
    }
    /**
     * Finds a lookup other than currentLookup (compared by reference) that also includes fieldKey.
     * Returns null when there is none.
     */
    private LookupField resultInAnotherLookup(LookupField currentLookup, String fieldKey) {
        ArrayList<LookupField> lookups = GlobalState.getInstance().currentForm.getLookupMappings();
        if (fieldKey != null && lookups != null && lookups.size() > 0) {
            for (LookupField lookup : lookups) {
                if (lookup != currentLookup) {
                    if (LookupField.isFieldInLookup(lookup, fieldKey)) {
                        return lookup;
                    }
                }
            }
        }
        return null;
    }
    /**
     * With a changed key, only the lookups that include that key are run. With null, every lookup
     * in the form is run with runAll set. Returns whether any lookup was executed; if one was,
     * calculations, rules, triggers and form rules are run again.
     */
    private boolean performLookups(String changedKey) {
        lookupsExecuted = false;
        boolean isRepeatable = false;
        ArrayList<LookupField> lookups = GlobalState.getInstance().currentForm.getLookupMappings();

        if (changedKey != null && lookups != null && lookups.size() > 0) {
            for (LookupField lookup : lookups) {
                if (LookupField.isFieldInLookup(lookup, changedKey)) {
                    Field changedField = mFields.get(changedKey);
                    Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(changedKey);
                    if (fieldSection != null && fieldSection.isRepeatable()) {
                        isRepeatable = true;
                    }

                    if (isRepeatable) {
                        // A cleared value resets the lookup's results instead of searching.
                        // Repeatable sections test for a null value, other sections for a blank
                        // filtered value.
                        if (changedField != null && changedField.getValue() == null) {
                            resetLookupRepeatingSection(lookup, fieldSection);
                        }
                        else {
                            executeLookupRepeatingSection(lookup, fieldSection, false);
                        }
                    }
                    else {
                        if (changedField != null && Utilities.stringIsBlank(changedField.getFilteredValue())) {
                            resetLookup(lookup);
                        }
                        else {
                            executeLookup(lookup, false);
                        }
                    }
                }
            }
        }
        else if (lookups!= null && changedKey == null) {
            for (LookupField lookup : lookups) {
                Section firstRepeatingSection;
                if (lookup.isRemote()) {
                    firstRepeatingSection = anyRemoteRepeatingSection(lookup.getRemoteFieldMappings());
                }
                else {
                    firstRepeatingSection = anyRepeatingSection(lookup.getSearchMappings());
                }
                // A lookup whose mapped fields lie in a repeatable section runs on that section
                // first, then on each of its repeating copies.
                if (firstRepeatingSection != null && firstRepeatingSection.isRepeatable()) {
                    // lookup is repeatable
                    executeLookupRepeatingSection(lookup, firstRepeatingSection, true);

                    if (firstRepeatingSection.getRepeatingSections() != null && firstRepeatingSection.getRepeatingSections().size() > 0) {
                        for (Section repeatingSection : firstRepeatingSection.getRepeatingSections()) {
                            executeLookupRepeatingSection(lookup, repeatingSection, true);
                        }
                    }
                }
                else {
                    // lookup is not repeatable
                    executeLookup(lookup, true);
                }
            }
        }

        if (lookupsExecuted) {
            // RE-RUN RULES BECAUSE ONE OR MORE LOOKUPS WERE EXECUTED
            // Run the calculations and rule scripts
            performCalculations(null);
            performAllRules(null);
            Log.i("RULES", "**** PERFORM LOOKUPS ****");

            ruleUtility.performAllTriggers(mEnableTriggers);

            // perform the form rules
            performFormRules();
        }

        return lookupsExecuted;
    }
    /**
     * If getAppended() returns "_2", then "qty" in the section becomes "qty_2". Keys outside the
     * section are returned unchanged.
     */
    private String getRepeatingSectionField(String fieldKey, Section section) {
        return section.fieldInSection(fieldKey) ? fieldKey + section.getAppended() : fieldKey;
    }
    private ArrayList<String> getRepeatingSectionFields(ArrayList<LookupFieldData> mappings, Section section) {
        ArrayList<String> fieldKeys = new ArrayList<>();
        for (LookupFieldData mapping : mappings) {
            if (section.fieldInSection(mapping.getFieldKey())) {
                fieldKeys.add(mapping.getFieldKey() + section.getAppended());
                continue;
            }
            fieldKeys.add(mapping.getFieldKey());
        }
        return fieldKeys;
    }
    private ArrayList<String> getFields(ArrayList<LookupFieldData> mappings) {
        ArrayList<String> fieldKeys = new ArrayList<>();
        for (LookupFieldData mapping : mappings) {
            fieldKeys.add(mapping.getFieldKey());
        }
        return fieldKeys;
    }
    private ArrayList<String> getColumns(ArrayList<LookupFieldData> mappings) {
        ArrayList<String> columns = new ArrayList<>();
        for (LookupFieldData mapping : mappings) {
            columns.add(mapping.getColumnName());
        }
        return columns;
    }

    /**
     * Re-renders every field filtered by key, using the triggering field's filtered value, or null
     * when there is no triggering field. Each such view must implement FieldRefreshFilterListener.
     */
    private void performNonLookupRules(String key, Field triggeringField) {
        ArrayList<Field> fieldFilters = getReferencedFilterFields(key);
        for (Field field : fieldFilters) {
            View filterView = mFormFieldViews.get(field.getFieldKey());
            String filteredValue = null;
            if (triggeringField != null) {
                filteredValue = triggeringField.getFilteredValue();
            }
            ((FieldRefreshFilterListener) filterView).render(field, filteredValue);
        }
    }
    /**
     * Scripts are rebuilt when a field in the section has a rule or a calculation, or when the
     * parent section key appears in the maps of fields connected to rules or calculations. Returns
     * whether a rebuild happened.
     */
    private boolean rebuildScripts(Section section) {
        boolean buildScripts = false;

        // first see if the section contains any calculations or rules
        for (Field sectionField : section.getField()) {
            if (!Utilities.stringIsBlank(sectionField.getRuleScript()) || !Utilities.stringIsBlank(sectionField.getCalculationFormula())) {
                buildScripts = true;
                break;
            }
        }

        if (!buildScripts) {
            if (mFieldsConnectedToRules.containsKey(section.getParentSectionKey()) ||
                    mFieldsConnectedToCalculations.containsKey(section.getParentSectionKey())) {
                // the section has variables in calculation or rule scripts
                buildScripts = true;
            }
        }

        if (buildScripts) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
        return buildScripts;
    }
    @Override
    public void addSection(String sectionKey, Object sectionModel) {
        Section refSection = (Section)sectionModel;
        FormSection formSection = new FormSection(this, refSection);
        mFormFieldViews.put(refSection.getSectionKey(), formSection);

        // The new copy goes after the section named by sectionKey, skipping its header and one row
        // per visual field. For example, a header at index 4 with 3 visual fields gives index 8.
        int sectionIndex = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));
        ArrayList<Field> sectionVisualFields = refSection.getVisualFields();
        int startIndex = sectionIndex + (sectionVisualFields.size() + 1);

        // A repeatable section with more than 6 visual fields that is not the parent copy takes
        // one more slot, for the end marker view that follows the earlier copy.
        if (refSection.isRepeatable() && sectionVisualFields != null && sectionVisualFields.size() > 6 && !refSection.isParentCopy()) {
            startIndex++;
        }
        // If the computed index is past the end of the layout, addView throws and the view is
        // added one position earlier instead.
        try {
            mFormLayout.addView(formSection, startIndex);
        }
        catch (Exception ex) {
            startIndex--;
            mFormLayout.addView(formSection, startIndex);
        }

        GlobalState.getInstance().currentForm.addSectionAfter(sectionKey, refSection);
        addTriggers(refSection);
        // Fields are registered in mFields before the rows are populated and the scripts rebuilt,
        // so lookups by the copy's keys resolve from here on.
        for (Field field: refSection.getField()) {
            mFields.put(field.getFieldKey(), field);
        }
        // Field rows start right after the new section header.
        startIndex++;
        int lastRowIndex = populateSectionFields(refSection, startIndex);
        mSections.put(refSection.getSectionKey(), refSection);

        // The end marker goes at the index returned by populateSectionFields. It is stored under
        // the section key plus "_end", which removeSection uses to find it again.
        if (refSection.isRepeatable() && refSection.getField() != null && refSection.getField().size() > 6) {
            FormSectionEnd sectionEnd = new FormSectionEnd(this, refSection);
            mFormFieldViews.put(refSection.getSectionKey() + "_end", sectionEnd);
            mFormLayout.addView(sectionEnd, lastRowIndex);
        }

        rebuildScripts(refSection);
        LibraryUtils.scrollToView(mFormScrollView, formSection);

        Log.i("RULES", "**** ADD SECTION ****");

        // Triggers, rules, calculations, lookups and form rules are re-run only after the layout
        // and the field map both include the new copy.
        ruleUtility.performAllTriggers(mEnableTriggers);
        performAllRules(null);
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules();
    }

    @Override
    public void removeSection(String sectionKey, Object sectionModel) {
        Section refSection = (Section)sectionModel;
        // Views are detached from the layout before their map entries are removed, because the
        // detaching looks them up by key.
        mFormLayout.removeView(mFormFieldViews.get(sectionKey));
        for (Field field : refSection.getField()) {
            mFormLayout.removeView(mFormFieldViews.get(field.getFieldKey()));
        }
        mFormFieldViews.remove(sectionKey);
        for (Field field : refSection.getField()) {
            mFormFieldViews.remove(field.getFieldKey());
        }
        if (refSection.isRepeatable() && refSection.getField() != null && refSection.getField().size() > 6) {
            mFormLayout.removeView(mFormFieldViews.get(sectionKey + "_end"));
            mFormFieldViews.remove(sectionKey + "_end");
        }

        removeTriggers(refSection);
        mSections.remove(sectionKey);
        for (Field field: refSection.getField()) {
            mFields.remove(field.getFieldKey());
        }

        // Scripts are rebuilt only after the section's fields have left mFields, so they stop
        // referring to the removed copy.
        rebuildScripts(refSection);

        GlobalState.getInstance().currentForm.removeSection(refSection);

        // Every remaining copy under the same parent is re-rendered after the removal.
        if (refSection.getParent() != null && refSection.getParent().getRepeatingSections() != null) {
            for (Section repeatingSection : refSection.getParent().getRepeatingSections()) {
                View sectionView = mFormFieldViews.get(repeatingSection.getSectionKey());
                if (sectionView != null) {
                    ((FieldRefreshListener) sectionView).render(null);
                }
            }
        }

        Log.i("RULES", "**** REMOVE SECTION ****");

        ruleUtility.performAllTriggers(mEnableTriggers);
        performAllRules(null);
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules();
    }

    private void addTriggers(Section refSection) {
        for (Field field: refSection.getField()) {
            if (field.hasTriggers()) {
                mTriggers.add(field);
            }
        }
    }

    private void removeTriggers(Section refSection) {
        for (Field field: refSection.getField()) {
            if (field.hasTriggers()) {
                mTriggers.remove(field);
            }
        }
    }

    @Override
    public boolean namesUnique(Object sectionModel) {
        Section refSection = (Section)sectionModel;
        if (refSection != null) {
            for (Field field : refSection.getField()) {
                // Copy keys are the field key plus "_" and the section counter, e.g. "qty" with
                // counter 3 gives "qty_3". Any key already present counts as a clash. A null model
                // counts as unique.
                final String fieldKey = field.getFieldKey() + "_" + refSection.getSectionCounter();
                if (mFields.containsKey(fieldKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Logs only when the level differs from the last one logged, so repeated callbacks at the same
     * level are logged once. Every level is still passed to the superclass.
     */
    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                if (lastTrimMemory != level) {
                    lastTrimMemory = level;
                    Utilities.logInfo("FormActivity", "onTrimMemory(), LEVEL =  " + level);
                }
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Dividing by 1048576 (1024 * 1024) turns bytes into whole megabytes, e.g. 268435456 bytes
        // is 256mb.
        Utilities.logError("FormActivity", "onLowMemory() - Memory low! total Memory " + runtime.totalMemory() / 1048576L + "mb, free memory = " + runtime.freeMemory() / 1048576L + "mb");
        super.onLowMemory();
    }

    @Override
    protected void onStop() {
        Utilities.logInfo("FormActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logRemote("FormActivity", "onPause");
        isActivityRunning = false;
        try {
            // The form is saved in the background on every pause unless it was just submitted. In
            // that case the flag is cleared instead, so a later pause saves again.
            if (GlobalState.getInstance().currentForm != null &&
                    !GlobalState.getInstance().isSubmitted()) {
                new FormActivity.SaveFormInstanceTask(getApplicationContext()).execute();
            }
            else {
                if (GlobalState.getInstance().isSubmitted()) {
                    // reset the submitted indicator
                    GlobalState.getInstance().setSubmitted(false);
                }
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", "Error in onPause: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        Utilities.hideKeyBoard(this);
        if (progressDialog != null) {
            this.progressDialog.hideProgress();
        }
        try {
            Utilities.logInfo("FormActivity", "onDestroy");
            // The location helper is torn down only when the form uses location and location
            // permission is held.
            if (GlobalState.getInstance().isNeedsLocation()) {
                // make sure we have location permission
                if (permissionLocation()) {
                    LocationServiceHelper.destroy();
                }
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", "Error in onDestroy: " + ex.getMessage());
        }
        super.onDestroy();
    }
}

package com.sydadex.fastfield;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen for one item of a subform field: the page at mItemIndex of mFieldAsSubForm. It handles
 * field events, adding and removing repeated sections, and remote lookups.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private LinearLayout mFormLayout;
    private NestedScrollView mFormScrollView;

    private LinkedHashMap<String, List<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, List<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, List<String>> mAssociatedRules;

    private List<Field> mTriggers;
    RuleUtilities subformRuleUtility;

    private boolean mEnableTriggers;
    private String mFieldKeyOfSubForm;
    private int mItemIndex;
    private String mItemGuid;
    private Field mFieldAsSubForm;

    private FormActivityFieldViewMap mFormFieldViews;
    private LinkedHashMap<String, List<Field>> mReferencedFilterFields;

    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

     /**
      * Maps each calculated field key to the field keys its formula uses. The calculated field and
      * every referenced field that resolves are flagged as used in calculations. Keys that do not
      * resolve stay in the list but flag nothing.
      */
     public LinkedHashMap<String, List<String>> calculationsConnectedToFields() {
        LinkedHashMap<String, List<String>> calcFields = new LinkedHashMap<String, List<String>>();

        List<Field> fields = getCalcFields();

        for (Field f : fields) {
            f.setUsedInCalc(true);
            List<String> formulaFields = Form.getFieldsConnectedToCalculatedField(f);

            for (String fieldKey : formulaFields) {
                Field field = null;

                // A "mainform." key refers to the parent form held in GlobalState and is looked up
                // there without the prefix. All other keys are looked up in this subform.
                if (fieldKey.startsWith("mainform.")) {
                    field = GlobalState.getInstance().currentForm.getField(fieldKey.replace("mainform.", ""));
                } else {
                    field = getSubFormField(fieldKey);
                }

                if (field != null) {
                    field.setUsedInCalc(true);
                }
            }

            calcFields.put(f.getFieldKey(), formulaFields);
        }

        return calcFields;
    }

    /***************
     * Rebuilds the advanceFormRules
     * if
     * 1) Any field of the section has a rule script or calculation (areScriptsAdded)
     * or not and the parent section is connected to a formRule
     */
    public void rebuildScripts(Section section) {
        // A repeated section is checked against its parent's key. Rules target the parent, not
        // each copy.
        String secKey = section.getParentSectionKey();

        boolean areScriptsAdded = false;

        for(Field field : section.getField()) {
            if (!Utilities.stringIsBlank(field.getRuleScript()) || !Utilities.stringIsBlank(field.getCalculationFormula())) {
                areScriptsAdded = true;
                break;
            }
        }

        // A rebuild is still needed when no field carries a script but a rule refers to the parent
        // section.
        if (!areScriptsAdded && mFieldsConnectedToRules.containsKey(secKey)) {
            areScriptsAdded = true;
        }

        if (areScriptsAdded) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
    }

    @Override
    public void addSection(String sectionKey, Object sectionObj) {
        Section section = (Section) sectionObj;

        if (Utilities.stringIsBlank(section.getSectionKey())) {
            section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        SubForm sf = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (sf != null) {
            int index = 0;

            for (Section fSection : sf.getSection()) {
                if (fSection.getSectionKey().equals(sectionKey)) {
                    // The new section goes directly after the section keyed sectionKey. The break
                    // is required because adding to the list inside a for-each would throw
                    // ConcurrentModificationException on the next step. If no key matches, the
                    // model is left unchanged.
                    sf.getSection().add(index + 1, section);
                    break;
                }

                index++;
            }
        }

        int previousIndex = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));
        List<Field> newFields = section.getVisualFields();

        // if we can't find previous section view, append to end and log warning
        if (previousIndex < 0) {
            Utilities.logError("SubFormActivity", String.format("addSection: previous section view not found for key '%s'. Appending to end.", sectionKey));
            previousIndex = mFormLayout.getChildCount();
        } else {
            // previousIndex points to the section header; newFields are inserted after it
            previousIndex = previousIndex + newFields.size() + 1;
        }

        // clamp to how many children actually exist
        if (previousIndex > mFormLayout.getChildCount()) {
            Utilities.logError("SubFormActivity", String.format("addSection: previousIndex %d exceeds child count %d. Clamping.", previousIndex, mFormLayout.getChildCount()));
            previousIndex = mFormLayout.getChildCount();
        }


        FormSection formSection = populateSectionFields(section, previousIndex);

        LibraryUtils.scrollToView(mFormScrollView, formSection);

        rebuildScripts(section);
        setupTriggers();

        // Created on first use so RuleUtilities always receives a non-null map.
        if (mReferencedFilterFields == null)
            mReferencedFilterFields = new LinkedHashMap<String, List<Field>>();

        // rebuild rule utility
        subformRuleUtility = new RuleUtilities(sf, mFormFieldViews, sf.getFieldMap(), sf.getSectionMap(), mTriggers, mAssociatedRules, sf.getRules(),
                sf.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        performAllTriggers(mEnableTriggers);

        // Calculations run both before and after the rules and script rebuild, so the final
        // results reflect values that rules changed.
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);

        performLookups(null);
        performAdvancedFormRules(null);
    }

    @Override
    public void removeSection(String sectionKey, Object sectionObj) {
        Section section = (Section) sectionObj;

        // Views are taken out of the layout before their map entries are removed, because finding
        // each view depends on the map.
        View view = mFormFieldViews.get(sectionKey);
        mFormLayout.removeView(view);

        // now remove sectionFields from layout.
        for (Field field : section.getField()) {
            view = mFormFieldViews.get(field.getFieldKey());
            mFormLayout.removeView(view);
        }

        mFormFieldViews.remove(sectionKey);

        for (Field field : section.getField()) {
            mFormFieldViews.remove(field.getFieldKey());
        }

        SubForm sf = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (sf != null) {
            int index = 0;

            for (Section fSection : sf.getSection()) {
                if (fSection.getSectionKey().equals(sectionKey)) {
                    // The break is needed here too: removing inside the for-each would otherwise
                    // throw on the next step.
                    sf.getSection().remove(index);
                    break;
                }

                index++;
            }
        }

        // Each remaining repeat of the parent is re-rendered. A repeat with no view in the map is
        // skipped. Section views must implement FieldRefreshListener, or the cast fails.
        if (section.getParent() != null && section.getParent().getRepeatingSections() != null) {

            for (Section repeatingSection : section.getParent().getRepeatingSections()) {

                View sectionView = mFormFieldViews.get(repeatingSection.getSectionKey());

                if (sectionView != null) {

                    FieldRefreshListener frSection = (FieldRefreshListener) sectionView;
                    frSection.render(null);
                }

            }
        }

        rebuildScripts(section);
        setupTriggers();

        if (mReferencedFilterFields == null)
            mReferencedFilterFields = new LinkedHashMap<String, List<Field>>();

        // rebuild rule utility
        subformRuleUtility = new RuleUtilities(sf, mFormFieldViews, sf.getFieldMap(), sf.getSectionMap(), mTriggers, mAssociatedRules, sf.getRules(),
                sf.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        performAllTriggers(mEnableTriggers);

        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);

        performLookups(null);
        performAdvancedFormRules(null);
    }

    /****
     * checks if the field names for the Set in questions are unique or not
     * @param sectionObj - question is whether or not that section can be repeated or not. If one or more fields
     *                   have the same key, then the program can't know which field in particular to use.
     */
    @Override
    public boolean namesUnique(Object sectionObj) {
        Section newSection = (Section) sectionObj;

        if (newSection != null) {
            for (Field field : newSection.getField()) {

                // A repeat's field keys carry a counter suffix, so "qty" in a section with counter
                // 2 is checked as "qty_2". Any existing match returns false. A null section
                // returns true.
                String key = field.getFieldKey() + "_" + newSection.getSectionCounter();

                if (getSubFormFieldExists(key)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void performAllTriggers(boolean enableTriggers) {
        subformRuleUtility.performAllTriggers(enableTriggers);
    }

    /**
     * Rebuilds the trigger list from scratch from every section and its repeats. The list is left
     * empty when the page is absent.
     */
    private void setupTriggers() {
        // populate triggers for filtering
        mTriggers = new ArrayList<Field>();

        SubForm sf = mFieldAsSubForm.getSubformPage(mItemIndex);

        if (sf != null) {
            for (Section s : sf.getSection()) {
                for (Field f : s.getField()) {
                    if (f.hasTriggers()) {
                        mTriggers.add(f);
                    }
                }

                // if the section is repeatable, populate any section repeat triggers
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section repeatSection : s.getRepeatingSections()) {
                        for (Field f : repeatSection.getField()) {
                            if (f.hasTriggers()) {
                                mTriggers.add(f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags every field that a non-variable field names as its filter key. Any exception is logged
     * and swallowed, so flags set before the failure remain.
     */
    public void markFieldFilters() {
        // mark fields referenced as filters
        try {

            for (Section s : mFieldAsSubForm.getSubformPage(mItemIndex).getSection()) {
                // if the section is repeatable, check fields of its repeated sections too
                if (s.isRepeatable() && s.getRepeatingSections() != null) {
                    for (Section repeatSection : s.getRepeatingSections()) {
                        for (Field f : repeatSection.getField()) {
                            if (!Utilities.stringIsBlank(f.getFieldFilterKey()) && !f.getFieldType().equals(FieldType.VARIABLE)) {
                                Field filterF = getSubFormField(f.getFieldFilterKey());

                                if (filterF != null) {
                                    filterF.setUsedInFieldRuleScript(true);
                                }
                            }
                        }
                    }
                }

                if (s.getField() != null) {
                    for (Field f : s.getField()) {
                        if (!Utilities.stringIsBlank(f.getFieldFilterKey()) && !f.getFieldType().equals(FieldType.VARIABLE)) {
                            Field filterF = getSubFormField(f.getFieldFilterKey());

                            if (filterF != null) {
                                filterF.setUsedInFieldRuleScript(true);
                            }
                        }
                    }
                }

            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("SubFormActivity", "markFieldFilters - Error building scripts for Form in SubFormActivity");
        }
    }

    private void forceInvalidSessionLogout() {

        Utilities.logError("SubFormActivity", String.format("forceInvalidSessionLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s",
                loggingUserId, loggingAccountId, loggingUserName));

        // The form is saved as in progress before the dialog appears, so entered data is stored
        // whether or not the user confirms.
        new SaveFormInstanceTask().execute();

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

        // Not cancelable, so the only way out is the logout path.
        dlgAlert.setCancelable(false);
        dlgAlert.setTitle(R.string.session_state);
        dlgAlert.setMessage(R.string.session_timeout_msg_extended);
        dlgAlert.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    Intent retVal = new Intent();
                    retVal.putExtra("type", "logout");

                    retVal.setClass(SubFormActivity.this, StartActivity.class);
                    startActivity(retVal);
                    finish();
                });

        // Showing a dialog on an activity that is finishing can throw, so it is skipped. The save
        // has already started either way.
        if (!this.isFinishing()){
            dlgAlert.show();
        }
    }

    public void onButtonTaskLaunchClick(View view) {
        // The subform key, item index and GUID identify which item launched the task.
        TasksUtils.handleButtonTaskLaunchClick(this, view, this.mFieldKeyOfSubForm, this.mItemIndex, this.mItemGuid);
    }

    public String getFieldKeyOfSubForm ( ) {
        return this.mFieldKeyOfSubForm;
    }

    public int getSubFormInstanceNumber ( ) {
        return this.mItemIndex;
    }

    public String getSubFormInstanceGuid ( ) {
        return this.mItemGuid;
    }

    /**
     * Static so the task holds no reference to the activity, which may finish before the save
     * completes.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {

        private final Form currentForm;
        private final String formJson;
        private final String displayMask;
        private final int accountId;
        private final int userId;

        SaveFormInstanceTask() {
            GlobalState gs = GlobalState.getInstance();
            currentForm = gs.currentForm;
            accountId = gs.getCurrentAccountId();
            userId = gs.getCurrentUserId();

            // The JSON and display mask are captured on the calling thread when the task is
            // created. doInBackground only writes them. With no current form, nulls are passed
            // through.
            if (currentForm != null) {
                formJson = currentForm.formToJSonString();
                displayMask = currentForm.renderFormDisplayMask();
            } else {
                formJson = null;
                displayMask = null;
            }
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            LibraryUtils.saveFormInstanceToLocalDb(currentForm, FormStatus.IN_PROGRESS, accountId, userId, formJson, displayMask);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utilities.logInfo("SubFormActivity", "SaveFormInstanceTask onPostExecute - Instance Saved");
        }
    }
}

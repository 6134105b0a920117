package com.sydadex.fastfield;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Shows a form one page at a time. It sends results from pickers and editors back to their fields,
 * then reruns lookups, calculations, rules and triggers.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
    private int mPageCount;
    private int mPageIndex;
    /**
     * Field views by field key; results are routed to their views through this map.
     */
    private LinkedHashMap<String, View> mFormFieldViews;
    private ScrollView mFormScrollView;
    private MenuItem mBtnPrev;
    private MenuItem mBtnNext;
    private Boolean mRenderingForm;

    /**
     * Field models by field key, read when activity results come back.
     */
    private LinkedHashMap<String, Field> mFields;

    private RuleUtilities ruleUtility;
    private String debugRuleScript;
    private String debugCalcScript;
    private boolean creatingForm;

// ---------------------------------------------------------------------------------------------------------------------
// --------------------------------- Messages & Dialogs reaction Methods
// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the document viewer's file chooser
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            // The key of the document viewer that opened the chooser is held in preferences. It is
            // read and deleted on success and just deleted on cancel, so a stale key is never
            // reused. The return keeps this result out of the field processing below.
            if (resultCode != Activity.RESULT_CANCELED) {
                if (GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey") != null) {
                    DocumentViewer docViewer;
                    docViewer = (DocumentViewer) mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                    if (docViewer != null) {
                        docViewer.processFileChooserResult(data);
                    }
                }
            } else {
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
            }
            return;
        }

        // A result code of 7600, or a form whose field map was never built, ends the session with
        // a forced logout before any field is read or changed.
        if (resultCode == 7600 || mFields == null) {
            Utilities.logError("FormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
        }

        String fieldKey = null;
        if (extras != null) {
            fieldKey = extras.getString("fieldKey");
        }

        Field field = null;
        FieldType fldType = null;
        boolean needsNestedFieldProcessing = false;

        // Photo editor, photo picker and video picker results always take this branch. Any other
        // request takes it only when the result is not OK, barcode or NFC. OK, barcode and NFC
        // results for other requests fall through to the generic branch below, which copies
        // fieldValueString into the field.
        if ((requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) ||
                (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) ||
                (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) ||
                (resultCode != Activity.RESULT_OK &&
                        resultCode != Constants.FIELD_BARCODE_CODE &&
                        resultCode != Constants.FIELD_NFC_CODE)) {

            // The photo editor result sets no value here. Only timestamp and geolocation are
            // updated for the field.
            if ((requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE)) {
                Utilities.logInfo("FormActivity:onActivityResult", "static photo annotation has closed and we need to inspect result");

                if (!Utilities.stringIsBlank(fieldKey)) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                        setTimeStampGeoLocation(field);
                    }
                }

            } else if ((requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE)) {
                Utilities.logInfo("FormActivity:onActivityResult", "photo picker has closed and we need to inspect result");
                String value = null;
                if (extras != null) {
                    value = extras.getString("fieldValueString");
                }

                if ((fieldKey != null) && !fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(value);
                        fldType = field.getFieldType();
                    }
                    new SaveFormInstanceTask(this.getApplicationContext()).execute();
                }

            } else if ((requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE)) {
                Utilities.logInfo("FormActivity:onActivityResult", "video picker has closed and we need to inspect result");
                String value = null;
                if (extras != null) {
                    value = extras.getString("fieldValueString");
                }

                if ((fieldKey != null) && !fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(value);
                        fldType = field.getFieldType();
                    }
                    new SaveFormInstanceTask(this.getApplicationContext()).execute();
                }

            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                Utilities.logInfo("FormActivity:onActivityResult", "audio picker has closed and we need to inspect result");
                String value = null;
                if (extras != null) {
                    value = extras.getString("fieldValueString");
                }

                if ((fieldKey != null) && !fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        field.setValue(value);
                        fldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                // The flag is an optional Boolean extra. An absent flag gives null, and the dialog
                // shows only when it is true.
                Boolean noLocation = null;
                if (extras != null) {
                    noLocation = (Boolean) extras.get("nolocation");
                }
                if (noLocation != null && noLocation) {

                    new AlertDialog.Builder(this)
                            .setTitle("No Location Service")
                            .setMessage("The Location Service is either unavailable, not yet available, or disabled on your device. This multi photo form field requested that Latitude/Longitude be embedded in the photo, however without the Location Service working this is not possible. The photo was saved without GPS coordinates.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

                if (data != null) {
                    // New photos are added to any photos the field already holds, each with an
                    // empty comment. If the field is missing, the list is built but not stored;
                    // the form is still saved.
                    String photos[] = data.getStringArrayExtra("photos");
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                    }
                    ArrayList<MultiPhoto> value = null;
                    if (field != null && field.getValue() != null) {
                        value = (ArrayList<MultiPhoto>) field.getValue();
                    } else {
                        value = new ArrayList<>();
                    }
                    for (String photo : photos
                    ) {
                        MultiPhoto mPhoto = new MultiPhoto();
                        mPhoto.setPhoto(photo);
                        mPhoto.setComment("");
                        value.add(mPhoto);
                    }
                    if (field != null) {
                        field.setValue(value);
                    }
                    new SaveFormInstanceTask(this.getApplicationContext()).execute();
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                if (!Utilities.stringIsBlank(fieldKey)) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                    }
                    new SaveFormInstanceTask(this.getApplicationContext()).execute();
                }

            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
                if ((fieldKey != null) && !fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                        // A memory field's selection is stored under the parent field key when
                        // there is one, otherwise under the field's own key.
                        if (field.getIsMemoryField() && (fldType.equals(FieldType.LIST_PICKER) || fldType.equals(FieldType.GLOBAL_LIST_PICKER) || fldType.equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
                        }
                        // Fields filtered by this picker lose their value. Each is re-rendered
                        // with the first selected item's value as its filter, or null when nothing
                        // is selected.
                        ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                        for (Field currFilterField : filterFields) {
                            currFilterField.setValue(null);
                            // Both the page model's Field and the mFields entry are cleared, so
                            // whichever object is read later has no value.
                            mFields.get(currFilterField.getFieldKey()).setValue(null);
                            View view = mFormFieldViews.get(currFilterField.getFieldKey());
                            ArrayList<DataSource> dsArr;
                            String value = null;
                            if (field.getValue() != null) {
                                dsArr = (ArrayList<DataSource>) field.getValue();
                                if (dsArr != null && dsArr.size() > 0) {
                                    value = dsArr.get(0).getValue();
                                }
                            }
                            ((FieldRefreshFilterListener) view).render(currFilterField, value);
                        }
                        performLookups(fieldKey);
                    }
                }
            } else if (requestCode == Constants.FIELD_SUBFORMPICKER_REQUEST_CODE) {
                if ((fieldKey != null) && !fieldKey.isEmpty()) {
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                    }
                } else {
                    // With no field key, every sub form picker on the current page is asked to
                    // re-render. A missing current form at this point forces a logout.
                    if (GlobalState.getInstance().currentForm == null) {
                        Utilities.logError("FormActivity", "GlobalState Invalid on SubForm Picker request return. Forcing Logout");
                        forceInvalidSessionLogout();
                        return;
                    }
                    // Cascade every SubFormType thru the Fields on this page and let them decide whether or not to request a render
                    Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
                    for (Section sec : page.getSection()) {
                        for (Field subFormField : sec.getField()) {
                            if (subFormField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                View view = mFormFieldViews.get(subFormField.getFieldKey());
                                if (view != null) {
                                    ((FieldRefreshListener) view).render(subFormField);
                                }
                            }
                        }
                        if (sec.isRepeatable() && sec.getRepeatingSections() != null && sec.getRepeatingSections().size() > 0) {
                            // With repeating sections present, render the sub form pickers of all sections on the page again
                            for (Section repeatingSection : page.getSection()) {
                                for (Field subFormField : repeatingSection.getField()) {
                                    if (subFormField.getFieldType().equals(FieldType.SUB_FORM_PICKER)) {
                                        View view = mFormFieldViews.get(subFormField.getFieldKey());
                                        if (view != null) {
                                            ((FieldRefreshListener) view).render(subFormField);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // These calls use a null key so lookups, calculations and rules run across the
                // whole form, not for one field.
                performLookups(null);
                performCalculations(null);
                performAllRules(null);
                needsNestedFieldProcessing = true;
            }
        } else {
            String value = null;
            if (extras != null) {
                value = extras.getString("fieldValueString");
            }
            Utilities.logInfo("FormActivity", String.format("onActivityResult - fieldKey: %s, fieldValue: %s", fieldKey, value));
            field = mFields.get(fieldKey);
            if (field != null) {
                fldType = field.getFieldType();
                // Location pickers don't take fieldValueString as their value.
                if (!fldType.equals(FieldType.LOCATION_PICKER)) {
                    field.setValue(value);
                }

                // Barcode and NFC results can feed filters. Dependent fields are cleared and
                // re-rendered with the field's filtered value, or an empty string when the field
                // has no value.
                if (resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE) {
                    // Reset the filter fields that depend on this field
                    ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                    for (Field currFilterField : filterFields) {
                        Utilities.logInfo("FormActivity:onActivityResult", "processing filter field: " + currFilterField.getFieldKey());
                        currFilterField.setValue(null);
                        mFields.get(currFilterField.getFieldKey()).setValue(null);
                        View view = mFormFieldViews.get(currFilterField.getFieldKey());
                        String fValue = "";
                        if (field.getValue() != null) {
                            fValue = field.getFilteredValue();
                        }
                        ((FieldRefreshFilterListener) view).render(currFilterField, fValue);
                    }
                }

                performLookups(fieldKey);
            }
        }

        // Follow-up work needs a field key. A sub form picker result without a key has already
        // refreshed the whole page, so it skips this block.
        if (!Utilities.stringIsBlank(fieldKey)) {
            if (field != null) {
                // A location picker keeps the value it already holds. It only gets a timestamp in
                // the device's default zone, and only when the field asks for one. All other field
                // types get timestamp and geolocation handling.
                if (fldType.equals(FieldType.LOCATION_PICKER)) {
                    if (field.isCaptureTimeStamp()) {
                        field.setTimestamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                    }
                } else {
                    setTimeStampGeoLocation(field);
                }

                // Sub form picker results have already run lookups, calculations and rules
                if (!needsNestedFieldProcessing) {
                    if (field.isUsedInCalc()) {
                        performCalculations(fieldKey);
                    }
                    if (field.isUsedInRule()) {
                        performAllRules(fieldKey);
                    }
                    if (field.hasTriggers()) {
                        ruleUtility.executeTrigger(field);
                    }
                    if (field.isUsedInFormRule()) {
                        performFormRules();
                    }
                }
            }
            // The view is rendered last so it shows the value after lookups, calculations, rules
            // and triggers have run. Views that don't implement FieldRefreshListener are left as
            // they are.
            View view = mFormFieldViews.get(fieldKey);
            if ((field != null) && (view instanceof FieldRefreshListener)) {
                ((FieldRefreshListener) view).render(field);
            }
        }
        Utilities.logRemote("FormActivity", String.format("onActivityResult() done - fieldKey: %s, fieldType: %s, requestCode: %s", fieldKey, fldType, requestCode));
    }

    private void onBtnIndexClicked() {
        // The index shows only when a current form exists.
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    private void onBtnValidationClicked() {
        ArrayList<ValidationItem> valErrors = validateForm();
        // An empty list from validateForm means the form is valid.
        if (valErrors.size() > 0) {
            showValidationErrors(valErrors);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");
            builder.setPositiveButton("OK", (dialog, which) -> {});
            // Showing a dialog while the activity is finishing would fail, so the dialog is
            // skipped.
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * There are four cases. Debug items and a script give a chooser with a Form-Rules button.
     * Items alone open the rules debug directly. Neither gives an info dialog. Scripts alone give
     * a chooser with only the script buttons.
     */
    private void onBtnDebugClicked() {
        if ((ruleUtility.getRuleDebugItems() != null) &&
                (ruleUtility.getRuleDebugItems().size() > 0) &&
                ((!Utilities.stringIsBlank(debugRuleScript)) || (!Utilities.stringIsBlank(debugCalcScript)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug.  Depending on your form, you may only see one choice. Click outside the box to cancel");
            builder.setPositiveButton("Form-Rules", (dialog, which) -> {
                dialog.dismiss();
                showRulesDebug(ruleUtility.getRuleDebugItems());
            });

            // Each script button is added only when that script exists, so the chooser may show a
            // single choice.
            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", (dialog, which) -> {
                    dialog.dismiss();
                    showScriptDebug(debugCalcScript, "Calc");
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", (dialog, which) -> {
                    dialog.dismiss();
                    showScriptDebug(debugRuleScript, "Rule");
                });
            }

            if (!isFinishing()) {
                builder.show();
            }
        } else if ((ruleUtility.getRuleDebugItems() != null) && (ruleUtility.getRuleDebugItems().size() > 0)) {
            showRulesDebug(ruleUtility.getRuleDebugItems());
        } else if ((Utilities.stringIsBlank(debugRuleScript)) && (Utilities.stringIsBlank(debugCalcScript))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Debug Information Available");
            builder.setMessage("This form has no Form Rules, Variables or Scripts.");
            builder.setPositiveButton("OK", (dialog, which) -> {});
            if (!isFinishing()) {
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set Up Debug");
            builder.setMessage("Choose which type of data to debug. Depending on your form, you may only see one choice. Click outside the box to cancel");

            if (!Utilities.stringIsBlank(debugCalcScript)) {
                builder.setNegativeButton("Calc-Scripts", (dialog, which) -> {
                    dialog.dismiss();
                    showScriptDebug(debugCalcScript, "Calc");
                });
            }

            if (!Utilities.stringIsBlank(debugRuleScript)) {
                builder.setNeutralButton("Rule-Scripts", (dialog, which) -> {
                    dialog.dismiss();
                    showScriptDebug(debugRuleScript, "Rule");
                });
            }

            if (!isFinishing()) {
                builder.show();
            }
        }

    }

    /**
     * Prior comments show only when the form's workflow has at least one stage, and never while a
     * page is rendering.
     */
    private void onBtnCommentsClicked() {
        if (mRenderingForm) {
            return;
        }

        Form form = GlobalState.getInstance().currentForm;
        if ((form != null) && (form.getWorkflow() != null) &&
            (form.getWorkflow().getStages() != null) && (form.getWorkflow().getStages().size() > 0) ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            WorkflowCommentsAdapter adapter = new WorkflowCommentsAdapter(this,
                    R.layout.dialog_workflow_prior_comments, form.getWorkflow().getStages());
            builder.setAdapter(adapter,null);
            builder.setTitle("Prior Form Comments");
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    private void onBtnSummaryClicked() {

        Intent intent = new Intent();
        intent.setClass(FormActivity.this, SummaryActivity.class);
        // If the summary screen can't be started, the error is logged and the user is logged out.
        try {
            startActivity(intent);
        } catch(Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("onBtnSummaryClicked: %s", ex.getMessage()));
            forceUnexpectedErrorLogout(null, null);
        }
    }

    private void onBtnPrevClicked() {
        creatingForm=true;
        // Navigation is ignored while a page is still rendering.
        if (mRenderingForm) {
            return;
        }

        // The instance is saved before the index moves, and the new page is then rendered from the
        // top. On the first page nothing happens.
        if (mPageIndex > 0) {
            new SaveFormInstanceTask(this.getApplicationContext()).execute();
            mPageIndex--;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm=false;
    }

    private void onBtnNextClicked() {
        creatingForm=true;
        if (mRenderingForm) {
            return;
        }

        // Moves forward only while a next page exists. For example, with 3 pages, index 2 stays
        // where it is.
        if ((mPageIndex + 1) < mPageCount) {
            new SaveFormInstanceTask(this.getApplicationContext()).execute();
            mPageIndex++;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm=false;
    }

    /**
     * Button titles name the 1-based page they lead to. For example, index 2 of 5 gives pageNum 3,
     * so Prev shows "Page 2" and Next shows "Page 4". With one page or none, both buttons are
     * disabled.
     */
    private void setPageNavButtonState() {
        if (mPageCount > 1) {
            int pageNum = mPageIndex + 1;

            // First page
            if (mPageIndex == 0) {
                mBtnPrev.setEnabled(false);
                mBtnPrev.setTitle(R.string.prev);
                mBtnNext.setEnabled(true);
                mBtnNext.setTitle(String.format("Page %s", pageNum + 1));
            // Last page
            } else if (pageNum >= mPageCount) {
                mBtnPrev.setEnabled(true);
                mBtnPrev.setTitle(String.format("Page %s", pageNum - 1));
                mBtnNext.setEnabled(false);
                mBtnNext.setTitle(R.string.next);
            // Middle page(s)
            } else {
                mBtnPrev.setEnabled(true);
                mBtnPrev.setTitle(String.format("Page %s", pageNum - 1));
                mBtnNext.setEnabled(true);
                mBtnNext.setTitle(String.format("Page %s", pageNum + 1));
            }
        } else {
            mBtnPrev.setEnabled(false);
            mBtnPrev.setTitle(R.string.prev);
            mBtnNext.setEnabled(false);
            mBtnNext.setTitle(R.string.next);
        }
    }

    /**
     * Returns the fields on the current page whose filter key matches fieldKey, ignoring case.
     * Only the current page's sections are scanned. A null key, or no current form, gives an empty
     * list.
     */
    private ArrayList<Field> getReferencedFilterFields(String fieldKey){
        String currFldKey;
        String comparisonFldKey = fieldKey;
        ArrayList<Field> filterFields = new ArrayList<>();

        if (GlobalState.getInstance().currentForm != null) {
            Page page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);
            for (Section sec : page.getSection()) {
                for (Field field : sec.getField()) {
                    if ((field.getFieldFilterKey() != null) && !field.getFieldFilterKey().isEmpty()) {
                        currFldKey = field.getFieldFilterKey();
                        if (currFldKey.equalsIgnoreCase(comparisonFldKey)) {
                            filterFields.add(field);
                        }
                    }
                }
            }
        }

        return filterFields;

    }
}

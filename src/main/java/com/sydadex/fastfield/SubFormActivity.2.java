package com.sydadex.fastfield;
import android.content.Intent;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.ui.ocr.ScanLabelSourcePickerBottomSheet;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Undefined;

public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private int mItemIndex;
    private String mFieldKeyOfSubForm;
    private int mSubFormId;
    private Field mFieldAsSubForm;
    private String mScript;
    private List<String> mKeys;
    private final List<String> mScripts = new ArrayList<>();
    private boolean mEnableRules;
    private boolean mEnableCalcs;
    RuleUtilities subformRuleUtility;

    private String debugRuleScript = ""; // populated rule script, set in performAllRules() only in debug mode
    private ActivityResultLauncher<Intent> ocrLabelScannerActivityResultLauncher;

    private void onBtnLabelScannerClicked() {
        // The source picker is offered only when account-level scanning is enabled and a network
        // is available. Otherwise the scanner opens directly.
        if (GlobalState.getInstance().isAiocrAccountLevelScanningEnabled() && Utilities.isNetworkAvailable()) {
            ScanLabelSourcePickerBottomSheet bottomSheet = new ScanLabelSourcePickerBottomSheet();
            bottomSheet.show(getSupportFragmentManager(), "ScanLabelSourcePickerBottomSheet");
        } else {
            Intent intent = new Intent(SubFormActivity.this, OCRLabelScannerActivity.class);

            // Pass required data to OCRLabelScannerActivity
            if (mFieldKeyOfSubForm != null) {
                intent.putExtra("fieldKeyOfSubForm", mFieldKeyOfSubForm);
                intent.putExtra("subFormId", mSubFormId);
                intent.putExtra("subFormInstanceNumber", mItemIndex);
            }

            ocrLabelScannerActivityResultLauncher.launch(intent);
        }
    }

    /**
     * Builds the calc/rule input keyed by each reference exactly as given. A key is absent when
     * its field or section is not found or has no usable value.
     */
    public JSONObject fieldValuesToJsonForCalcs(List<String> fieldKeyRefs) throws JSONException {
        final JSONObject fieldValues = new JSONObject();
        final Form form = GlobalState.getInstance().currentForm;

        for (final String fieldKeyRef : fieldKeyRefs) {
            Field field = null;

            // "mainform." references are resolved on the main form with the prefix stripped. The
            // output key keeps the prefix.
            if (fieldKeyRef.startsWith("mainform.")) {
                field = form.getField(fieldKeyRef.replace("mainform.", ""));
            } else {
                field = getSubFormField(fieldKeyRef);
            }

            // check that field is not hidden, and has a fieldtype and that it has not been hidden by a section that has been hidden
            // if field is null then it is probably a section, see the else below
            if (field != null && field.getFieldType() != null && ((!field.isHidden() && !field.isSectionHidden()) ||
                    field.getFieldType().equals(FieldType.TEXT_LABEL) || field.getFieldType().equals(FieldType.COMPUTED_LABEL) || field.getFieldType().equals(FieldType.VARIABLE))
            ) {
                final FieldType fieldType = field.getFieldType();
                if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    if (field.getValue() != null) {
                        fieldValues.put(fieldKeyRef, field.getValue());
                    } else {
                        // An unanswered acknowledgment counts as false rather than missing.
                        fieldValues.put(fieldKeyRef, false);
                    }
                } else if (fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        fieldValues.put(fieldKeyRef, FormUtils.cleanCalcValue((String) field.getValue()));
                    } else {
                        fieldValues.put(fieldKeyRef, "");
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER)) {
                    // A blank numeric value is left out. A value that fails to parse is logged and
                    // also left out.
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        if (field.getValue() instanceof String) {
                            try {
                                fieldValues.put(fieldKeyRef, Utilities.parseDouble((String) field.getValue()));
                            } catch (Exception excp) {
                                Utilities.logException(excp);
                                Utilities.logError("SubFormActivity", String.format("fieldValuesToJsonForCalcs(): Error converting value '%s' to Double during numeric validation, fieldKey: %s", field.getValue(), fieldKeyRef));
                            }
                        } else {
                            fieldValues.put(fieldKeyRef, field.getValue());
                        }
                    }
                } else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    if (field.getValue() != null) {
                        // An empty selection is left out. Every value is cast to String before
                        // cleaning.
                        if (!((List) field.getValue()).isEmpty()) {
                            List values;
                            if (((List<?>) field.getValue()).get(0) instanceof DataSource) {
                                values = DataSource.getValuesAsList((List<DataSource>) field.getValue());
                            } else {
                                values = (List) field.getValue();
                            }

                            List cleanedValues = (List) values.stream().map(x -> FormUtils.cleanCalcValue((String) x)).collect(Collectors.toList());
                            fieldValues.put(fieldKeyRef, new JSONArray(cleanedValues));
                        }
                    }
                } else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof String) {
                            // A single file name is passed through without cleaning. For a list,
                            // only the first name is used.
                            fieldValues.put(fieldKeyRef, field.getValue());
                        } else if (field.getValue() instanceof List) {
                            List<String> fileNames = (List<String>) field.getValue();
                            if (!fileNames.isEmpty()) {
                                fieldValues.put(fieldKeyRef, FormUtils.cleanCalcValue(fileNames.get(0)));
                            }
                        }
                    }
                } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof JSONArray) {
                            JSONArray photoArray = (JSONArray) field.getValue();
                            if (photoArray != null && photoArray.length() > 0) {
                                // Yields the photo count, e.g. three photos gives 3. Putting null
                                // removes the key in org.json, so no photos means the key is
                                // absent.
                                fieldValues.put(fieldKeyRef, photoArray.length());
                            } else {
                                fieldValues.put(fieldKeyRef, (Object) null);
                            }
                        } else {
                            fieldValues.put(fieldKeyRef, (Object) null);
                        }
                    } else {
                        fieldValues.put(fieldKeyRef, (Object) null);
                    }
                } else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
                    try {
                        FastFieldLocation cachedLocation = (FastFieldLocation) field.getValue();
                        if (cachedLocation != null) {
                            // Gives "lat, lng", e.g. "37.5, -122.1". A value that is not a
                            // FastFieldLocation is logged and left out.
                            String value = String.format("%s, %s", cachedLocation.getLatitude(), cachedLocation.getLongitude());
                            fieldValues.put(fieldKeyRef, value);
                        }
                    } catch (Exception excp) {
                        Utilities.logException(excp);
                        Utilities.logError("SubFormActivity", String.format("fieldValuesToJsonForCalcs, error converting field to FastFieldLocation: %s", excp.getMessage()));
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    // String.valueOf turns a null value into the text "null".
                    fieldValues.put(fieldKeyRef, String.valueOf(field.getValue()));
                } else if (fieldType.equals(FieldType.VIDEO_PICKER) ||
                        fieldType.equals(FieldType.COMPUTED_LABEL) ||
                        fieldType.equals(FieldType.VARIABLE) ||
                        fieldType.equals(FieldType.BARCODE_READER) ||
                        fieldType.equals(FieldType.NFC_READER) ||
                        fieldType.equals(FieldType.DATE_PICKER) ||
                        fieldType.equals(FieldType.AUDIO_PICKER)  ||
                        fieldType.equals(FieldType.SIGNATURE_CAPTURE) ||
                        fieldType.equals(FieldType.SWITCH_PICKER) ||
                        fieldType.equals(FieldType.RATING_SELECTOR) ||
                        fieldType.equals(FieldType.MULTI_LINE_ENTRY) ||
                        fieldType.equals(FieldType.THREE_STATE)
                )  {
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof String) {
                            fieldValues.put(fieldKeyRef, FormUtils.cleanCalcValue((String) field.getValue()));
                        } else {
                            fieldValues.put(fieldKeyRef, field.getValue());
                        }
                    }
                } else {
                    Utilities.logInfo("SubFormActivity", String.format("fieldValuesToJsonForCalcs - invalid fieldType: %s", fieldType));
                }
            } else {
                Section section = subformRuleUtility.getSectionBySectionKey(fieldKeyRef);
                if (section != null) {
                    JSONArray sectionSumJSONArray = FormUtils.sectionSumFields(section);

                    // Non-repeatable sections report 0. A repeatable section counts its first
                    // instance plus the extra ones, e.g. two repeats gives 3.
                    int sectionInstanceCount = 0;
                    if (section.isRepeatable()) {
                        sectionInstanceCount = 1;
                        if (section.getRepeatingSections() != null) {
                            sectionInstanceCount += section.getRepeatingSections().size();
                        }
                    }
                    // The count object is appended after the summed field entries, as the last
                    // array element.
                    sectionSumJSONArray.put(new JSONObject().put("repeatingSectionInstanceCount", sectionInstanceCount));
                    fieldValues.put(fieldKeyRef, sectionSumJSONArray);
                }
            }
        }
        // These metadata keys are written last, so they replace any field reference of the same
        // name.
        fieldValues.put("metaSubmissionId", form.getSubmissionId());
        fieldValues.put("metaStartFormTimeStamp", form.getCreationTimeStamp());
        return fieldValues;
    }

    private void performAllRules() {
        debugRuleScript = "";
        if (!mEnableRules) {
            return;
        }

        // Item rules
        mEnableRules = false;
        JSONObject args = null;

        if (mScript != null && mScript.length() > 0) {
            try {
                args = this.fieldValuesToJsonForCalcs(this.mKeys);
            } catch (JSONException e) {
                Utilities.logException(e);
            }

            // The template's $CALC_DATA$ placeholder is replaced with the JSON of the current
            // field values. Every script in mScripts then runs against this single snapshot, so
            // the data is not rebuilt between scripts.
            String script = mScript.replace("$CALC_DATA$", args.toString());
            JavascriptBridge javascriptBridge = new JavascriptBridge();
            javascriptBridge.setup(script);

            // keep the populated rule script for debugging only
            if (GlobalState.getInstance().isDebug()) {
                debugRuleScript = script;
            }

            for (String jsCode : this.mScripts) {
                Object result = javascriptBridge.execute(jsCode);
                // An Undefined result is only logged and a null result is skipped. Only other
                // values are handed to performRuleAction, as text.
                if (result instanceof Undefined) {
                    Utilities.logInfo("SubFormActivity", String.format("performAllRules - script result error script: %s result: %s", jsCode, result));
                } else {
                    if (result != null) {
                        subformRuleUtility.performRuleAction(String.valueOf(result));
                    }
                }
            }
            // The bridge is set up once per pass and torn down only after every script has run.
            javascriptBridge.teardown();
        }
        mEnableRules = true;
    }

    private void performAdvancedFormRules(final String fieldKeyUserEntered) {
        if (!mEnableCalcs) {
            return;
        }
        // Rules are reset on this item's page before anything runs. Variables run before rules so
        // the rules see the new variable values.
        subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
        subformRuleUtility.runAllVariables();
        subformRuleUtility.runAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
    }

    public boolean permissionLocation() {
        return Utilities.permissionLocation((getApplicationContext()));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so going back never finishes the activity directly. Leaving depends
        // on performValidation.
        performValidation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Missing global or form state forces a logout. An expired session does too, but only when
        // not working offline.
        if(GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError("SubFormActivity", "GlobalState is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
        } else if (!GatekeeperApiClient.getInstance().isSessionValid() && !GlobalState.getInstance().isWorkOffline()) {
            Utilities.logError("SubFormActivity", "Session is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
        } else {
            // Location updates start only when the form needs location and permission is held.
            if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
                GlobalState.getInstance().startLocationUpdates();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo("SubFormActivity", "onPause - saveSubFormValues");
        try {
            // Values are saved on every pause. If saving throws, the error is only logged and the
            // keyboard is not hidden.
            saveSubFormValues();
            Utilities.hideKeyBoard(this);
        } catch (JSONException e) {
            Utilities.logException(e);
        }
    }

}

package com.sydadex.fastfield;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.ui.ocr.ScanLabelSourcePickerRouting;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one instance (page) of a subform field of the form held in GlobalState. Rule scripts,
 * calculation variables and triggers are built against that page only.
 */
public class SubFormActivity extends AppCompatActivity
        implements FieldListener, SectionListener, RemoteLookupListener {

    private static final String TAG = "SubFormActivity";
    private NestedScrollView mFormScrollView;
    private LinearLayout mFormLayout;
    private BottomNavigationView mBottomNavigationView;
    private boolean mCreatingSubform = false;
    private LinkedHashMap<String, List<String>> mFieldsConnectedToRules, mRulesConnectedToFields, mFormRulesConnectedToFields, mAssociatedRules,
            mFieldsConnectedToFormRules, mCalculationsConnectedToFields, mVariablesConnectedToFields, mFieldsConnectedToCalculations;
    private final List<String> mScripts = new ArrayList<>();
    private List<Field> mTriggers;
    private List<String> mKeys;
    private String mFieldKeyOfSubForm, mScript, mRuleTemplate, mCalculationTemplate;
    private int mSubFormId, mItemIndex;
    private boolean lookupsExecuted = false;
    private LinkedHashMap<String, List<Field>> mReferencedFilterFields;
    private String debugRuleScript = "";
    private StringBuilder debugCalcScript = new StringBuilder();

    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    private Field mFieldAsSubForm;
    private boolean mEnableRules, mEnableCalcs, mEnableTriggers;
    private FormActivityFieldViewMap mFormFieldViews;
    private final String SUBFORM_ID_KEY = "subFormIdKey";
    private final String LOOKUPS_EXECUTED_KEY = "lookupsExecutedKey";
    private final String ENABLE_TRIGGERS_KEY = "enableTriggersKey";

    private final List<String> mMappingFieldKeysPopulated = new ArrayList<>();
    private boolean mHaveShownInvalidLookupMappingsAlert;

    private String mItemGuid;
    private FloatingActionButton mFabBtnLabelScanner;
    private ActivityResultLauncher<Intent> ocrLabelScannerActivityResultLauncher = null;
    RuleUtilities subformRuleUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        // Restores the values written by onSaveInstanceState, so the key constants must stay the
        // same on both sides. The form itself is not in the bundle.
        if (savedInstanceState != null) {
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, String.format("Populated user info from savedInstanceState in onCreate. CurrentForm null?: %s", GlobalState.getInstance().currentForm == null));

            mSubFormId = savedInstanceState.getInt(SUBFORM_ID_KEY);
            lookupsExecuted = savedInstanceState.getBoolean(LOOKUPS_EXECUTED_KEY);
            mEnableTriggers = savedInstanceState.getBoolean(ENABLE_TRIGGERS_KEY, false);
        }

        // After the process is recreated, the form in GlobalState can be null. Recovery is
        // attempted once, using the saved bundle. If the form is still missing, the session is
        // logged out and onCreate returns before any layout is set.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(SubFormActivity.this, savedInstanceState, false);
            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }

        // Stays true only while the subform is being built. The finally block below resets it even
        // when building throws.
        mCreatingSubform = true;

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        setContentView(R.layout.activity_sub_form);

        mFormLayout = findViewById(R.id.layoutSubForm);
        mFormScrollView = findViewById(R.id.scrollViewSubForm);

        mFabBtnLabelScanner = findViewById(R.id.fab_sub_ocr_label_scan);
        // The instance index comes from GlobalState, not from the intent. A value of -1 with no
        // existing pages leads to creating the first page below.
        mItemIndex = GlobalState.getInstance().getCurrentSubformIndex();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKeyOfSubForm = extras.getString("fieldKey");
        }

        // If the "fieldKey" extra is missing or unknown, this is null. The try block below then
        // fails on its first call and only logs the error.
        mFieldAsSubForm = GlobalState.getInstance().currentForm.getField(mFieldKeyOfSubForm);

        Toolbar toolbar = findViewById(R.id.sub_form_activity_toolbar);
        setSupportActionBar(toolbar);
        if(toolbar != null && getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (mFieldAsSubForm != null) {
                toolbar.setTitle(mFieldAsSubForm.getFieldName());
            }
            toolbar.setTitleTextColor(Color.WHITE);

            // NOTE: We need to use an OnApplyWindowInsetsListener to detect changes in window insets...
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.subform_activity_container), (view, windowInsets) -> {
                // Grab insets
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());


                // Set insets on toolbar so that the toolbar doesn't overlap with the system UI
                toolbar.setPadding(
                        systemBars.left | displayCutout.left,
                        systemBars.top,
                        systemBars.right | displayCutout.right,
                        toolbar.getPaddingBottom());

                // Set insets on scrollview
                if (mFormScrollView != null) {
                    mFormScrollView.setPadding(
                            systemBars.left | displayCutout.left,
                            0,
                            systemBars.right | displayCutout.right,
                            0);
                }

                // Set insets on bottom navigation view
                if (mBottomNavigationView != null) {
                    mBottomNavigationView.setPadding(
                            systemBars.left | displayCutout.left,
                            mBottomNavigationView.getPaddingTop(),
                            systemBars.right | displayCutout.right,
                            systemBars.bottom);
                }

                // add margins to OCR fab
                if (mFabBtnLabelScanner != null) {
                    CoordinatorLayout.LayoutParams fabMargins =
                            (CoordinatorLayout.LayoutParams) mFabBtnLabelScanner.getLayoutParams();
                    // Save original margins if not already saved
                    // This is needed so that the bottom system edge doesn't accumulate
                    // and is an offset from its original margin.
                    if (view.getTag(R.id.fab_ocr_label_scan) == null) {
                        int[] margins = new int[3];
                        margins[0] = fabMargins.leftMargin;
                        margins[1] = fabMargins.bottomMargin;
                        margins[2] = fabMargins.rightMargin;
                        view.setTag(R.id.fab_ocr_label_scan, margins);
                    }

                    // Margins are always the saved originals plus the current insets, so repeated
                    // inset passes do not add up. With an original bottom of 16 and a bar of 48,
                    // each pass gives 64, not 112 on the second pass.
                    int[] originalMargins = (int[]) view.getTag(R.id.fab_ocr_label_scan);

                    fabMargins.leftMargin = originalMargins[0] + (systemBars.left | displayCutout.left);
                    fabMargins.bottomMargin = originalMargins[1] + systemBars.bottom;
                    fabMargins.rightMargin = originalMargins[2] + (systemBars.right | displayCutout.right);
                    mFabBtnLabelScanner.setLayoutParams(fabMargins);
                }

                // Consuming the insets stops them from reaching child views. Every view that needs
                // padding is therefore adjusted in this listener.
                return WindowInsetsCompat.CONSUMED;
            });

            // Transparent navigation bar with light navigation icons on API 26+, black below that
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else{
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        }

        try {
            // Null when no page exists yet at the current index.
            SubForm subForm = mFieldAsSubForm.getSubformPage(this.mItemIndex);
            SubForm referenceSubForm = mFieldAsSubForm.getSubForm();
            if (referenceSubForm != null) {
                // Replaces any subform id restored from the bundle whenever the field has a
                // reference subform.
                this.mSubFormId = referenceSubForm.getFormId();
            }

            // If pages exist but none is at this index, a fresh page is appended and the index
            // becomes the old page count (three pages give index 3). If there are no pages and the
            // index is -1, the list is created if needed and the page gets index 0. In any other
            // case subForm stays null. GlobalState is updated so later code reads the same index.
            if (subForm == null) {
                //Create a new subform if none exists
                if (mFieldAsSubForm.getSubformPages() != null && !mFieldAsSubForm.getSubformPages().isEmpty()) {
                    subForm = new SubForm(mFieldAsSubForm.getSubFormJson());
                    this.mItemIndex = mFieldAsSubForm.getSubformPages().size();
                    GlobalState.getInstance().setCurrentSubformIndex(this.mItemIndex);
                    mFieldAsSubForm.addSubformPage(subForm);
                } else if (this.mItemIndex == -1) {
                    if (mFieldAsSubForm.getSubformPages() == null) {
                        mFieldAsSubForm.setSubformPages(new ArrayList<>());
                    }
                    subForm = new SubForm(mFieldAsSubForm.getSubFormJson());
                    mFieldAsSubForm.addSubformPage(subForm);
                    this.mItemIndex = 0;
                    GlobalState.getInstance().setCurrentSubformIndex(this.mItemIndex);
                }
            }

            // Variable holding the current user name
            if (subForm != null) {
                // Exposes the signed-in user name as a variable field in the first section.
                // Nothing is added when the page has no sections. The first section's GUID becomes
                // mItemGuid.
                Field currUserVar = new Field();
                currUserVar.setFieldKey("CURRENT_USER_VAR");
                currUserVar.setFieldName("current user variable");
                currUserVar.setFieldType(FieldType.VARIABLE);
                currUserVar.setFieldFilterKey("UserVariable");
                currUserVar.setValue(GlobalState.getInstance().getCurrentUserName());
                if(!Utilities.stringOrListIsEmpty(subForm.getSection())){
                    subForm.getSection().get(0).addField(currUserVar);
                    mItemGuid = subForm.getSection().get(0).getGuid();
                }
            }


            // Letting the scroll view take focus before its children, together with this listener,
            // hides the keyboard on any touch. Returning false leaves scrolling and child touch
            // handling untouched.
            mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mFormScrollView.setFocusable(true);
            mFormScrollView.setFocusableInTouchMode(true);
            mFormScrollView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utilities.hideKeyBoard(SubFormActivity.this, v);
                }
                return false;
            });

            setupNavMenu();

            initLabelScanner();

            // Registration must happen before the activity is started, which is why it is done
            // here in onCreate. Only an OK result re-renders the fields.
            ocrLabelScannerActivityResultLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            renderFields();
                        }
                    });

            buildRuleScripts();

            buildCalcVariables();

            setupTriggers();

            renderFields();
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("onCreate() : error creating subform for %s, %s", mFieldKeyOfSubForm, ex.getMessage()));
        } finally {
            // Runs whether or not building succeeded.
            mCreatingSubform = false;
        }
    }

    /**
     * Stores only ids and flags, not the form. The submission id comes back in savedInstanceState,
     * which onCreate hands to the null-form recovery.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");
        GlobalState appState = GlobalState.getInstance();
        if (appState.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", appState.currentForm.getSubmissionId());
        }
        savedInstanceState.putInt(LOGGING_ACCOUNT_ID_KEY, appState.getCurrentAccountId());
        savedInstanceState.putInt(LOGGING_USER_ID_KEY, appState.getCurrentUserId());
        savedInstanceState.putString(LOGGING_USERNAME_KEY, appState.getCurrentUserName());
        savedInstanceState.putInt(SUBFORM_ID_KEY, mSubFormId);
        savedInstanceState.putBoolean(LOOKUPS_EXECUTED_KEY, lookupsExecuted);
        savedInstanceState.putBoolean(ENABLE_TRIGGERS_KEY, mEnableTriggers);

        // Used only for the log line below. A null page is skipped.
        SubForm formFromSubField = this.mFieldAsSubForm.getSubformPage(this.mItemIndex);
        if (formFromSubField != null) {
            Utilities.logInfo(TAG, String.format("onSaveInstanceState - FormId: %s, FormVersion: %s, FormName: %s, FieldCount: %s", formFromSubField.getFormId(), formFromSubField.getVersion(), formFromSubField.getFormName(), formFromSubField.getFieldMap().size()));
        }
    }

    private void setupNavMenu() {
        mBottomNavigationView = findViewById(R.id.activity_sub_form_bottom_navigation);
        mBottomNavigationView.setItemIconTintList(null);
        // Returns true for every item. Only the validate item triggers an action.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_sub_form_item_validate) {
                onBtnValidationClicked();
            }
            return true;
        });

        FloatingActionButton addInstanceFAB = findViewById(R.id.fab_sub_form_add_instance);
        addInstanceFAB.setOnClickListener(view -> addNewItemClick());

        // Single-instance subforms hide the add button. The add-item menu text is blanked rather
        // than removed.
        if (mFieldAsSubForm != null && !mFieldAsSubForm.getAllowMulti()) {
            addInstanceFAB.setVisibility(View.GONE);
            MenuItem addInstanceText = mBottomNavigationView.getMenu().findItem(R.id.menu_sub_form_item_add_item_text);
            addInstanceText.setTitle("");
        }
    }

    private void buildRuleScripts() {
        buildRuleScripts(false);
    }

    /**
     * Without forceRebuild, relationship maps that are already computed are reused.
     * markFieldFilters runs on every call. The form-rule maps depend on
     * mFieldsConnectedToFormRules, so they are built after it.
     */
    private void buildRuleScripts(boolean forceRebuild)
    {
        try {
            StringBuilder ruleScript = new StringBuilder();
            JSONObject calcNumbers = new JSONObject();
            if (mFieldsConnectedToRules == null || forceRebuild) {
                mFieldsConnectedToRules = fieldsConnectedToFieldScriptRules();
            }

            if (mRulesConnectedToFields == null || forceRebuild) {
                mRulesConnectedToFields = rulesConnectedToFields();
            }
            markFieldFilters();

            if (mFieldsConnectedToFormRules == null || forceRebuild) {
                mFieldsConnectedToFormRules = mFieldAsSubForm.getSubformPage(this.mItemIndex).fieldsConnectedToAdvancedFormRules();
            }
            if (mFormRulesConnectedToFields == null || forceRebuild) {
                mFormRulesConnectedToFields = mFieldAsSubForm.getSubformPage(this.mItemIndex).formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }
            if (mAssociatedRules == null || forceRebuild) {
                mAssociatedRules = mFieldAsSubForm.getSubformPage(this.mItemIndex).formRulesConnectedToRules(mFieldsConnectedToFormRules);
            }
            if (mVariablesConnectedToFields == null || forceRebuild) {
                mVariablesConnectedToFields = mFieldAsSubForm.getSubformPage(this.mItemIndex).variablesConnectedToFields();
            }


            // Numbers the generated functions script1, script2 and so on. It advances for every
            // rule field, even when no function is emitted because the field has no connected
            // keys. Names in mScripts can therefore skip numbers.
            int count = 0;
            for (Field field : getFieldRuleScriptFieldsForm()) {
                count++;
                // Both spellings of the item-number placeholder become the one-based instance
                // number. Index 0 gives "1".
                String script = field.getRuleScript().replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1)).replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));
                List<String> keys = mRulesConnectedToFields.get(field.getFieldKey());

                if (keys != null) {
                    for (String fieldKey : keys) {
                        Field classInFocus = getSubFormField(fieldKey);
                        if (classInFocus != null) {
                            FieldType type = classInFocus.getFieldType();
                            // For list pickers, the number values of the selected items are summed
                            // per field key into calcNumbers. Selected items of 2.5 and 4 give
                            // 6.5. Null and NaN values are skipped.
                            if (type.equals(FieldType.LIST_PICKER) || type.equals(FieldType.GLOBAL_LIST_PICKER) || type.equals(FieldType.LOOKUP_LIST_PICKER)) {
                                Object objectList = classInFocus.getValue();
                                if(objectList != null && objectList instanceof List) {
                                    List<DataSource> listItems = (List<DataSource>)objectList;
                                    for (DataSource li : listItems) {
                                        if (li.getNumberValue() != null && !li.getNumberValue().isNaN()) {
                                            if (calcNumbers.has(classInFocus.getFieldKey())) {
                                                try {
                                                    double temp = calcNumbers.getDouble(classInFocus.getFieldKey());
                                                    temp += li.getNumberValue();
                                                    calcNumbers.put(classInFocus.getFieldKey(), temp);
                                                } catch (JSONException e) {
                                                    Utilities.logException(e);
                                                }

                                            } else {
                                                try {
                                                    calcNumbers.put(classInFocus.getFieldKey(), li.getNumberValue());
                                                } catch (JSONException e) {
                                                    Utilities.logException(e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Utilities.logInfo(TAG, String.format("buildRuleScripts() : Referenced Field Does Not Exists: %s", fieldKey));
                        }
                        // The "#$key$" form must be replaced first, because the plain "$key$"
                        // replacement would also match inside it. For example, "#$qty$ > $qty$"
                        // becomes "valueNumber('qty') > value('qty')". Numeric-entry and timer
                        // fields use valueAsNumber instead of value.
                        String newScript = script.replace(String.format("#$%s$", fieldKey), String.format("valueNumber('%s')", fieldKey));
                        if(classInFocus != null && (classInFocus.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || classInFocus.getFieldType().equals(FieldType.TIMER))){
                            script = newScript.replace(String.format("$%s$", fieldKey), String.format("valueAsNumber('%s')", fieldKey));
                        }else{
                            script = newScript.replace(String.format("$%s$", fieldKey), String.format("value('%s')", fieldKey));
                        }

                    }
                    // Each function resets scriptResult, sets the current field and its section,
                    // runs the rule body and returns actionResult().
                    ruleScript.append(String.format("\nfunction script%s() {", count));
                    ruleScript.append("\nscriptResult = '';");
                    ruleScript.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                    ruleScript.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                    ruleScript.append(String.format("\n%s", script));
                    ruleScript.append("\nreturn actionResult();");
                    ruleScript.append("\n}");
                    mScripts.add(String.format("script%s", count));
                }
            }

            // mKeys and mScript are assigned only when at least one function was generated.
            // Otherwise they keep their earlier values.
            if (ruleScript.length() > 0) {
                mKeys = new ArrayList<>();
                mKeys.addAll(mFieldsConnectedToRules.keySet());

                JSONObject sectionFieldObjects = null;
                try {
                    //JSON of form fields
                    sectionFieldObjects = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException e) {
                    Utilities.logException(e);
                }

                //Get the rules template
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }
                mScript = mRuleTemplate;

                //Map calculation result variables table to number fields from form completion
                mScript = mScript.replace("$CALC_NUMBERS$", calcNumbers.toString());

                //Add section fields from form to script
                mScript = mScript.replace("$SECTION_FIELDS$", sectionFieldObjects.toString());
                mScript = mScript.replace("$FIELD_RULES$", ruleScript.toString());
            }

        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, "Error building scripts for Form in SubFormActivity");
        }
    }

    /**
     * The scan button is shown and wired only when OCR scanning is enabled both for the account
     * and in the user's preferences. Otherwise it is hidden.
     */
    private void initLabelScanner() {
        // check if OCR label scan is enabled
        if (!GlobalState.getInstance().isOcrAccountLevelScanningEnabled() ||
                !GlobalState.getInstance().isOcrUserPrefScanningEnabled()
        ) {
            mFabBtnLabelScanner.setVisibility(View.GONE);
        }

        if (GlobalState.getInstance().isOcrAccountLevelScanningEnabled() &&
                GlobalState.getInstance().isOcrUserPrefScanningEnabled()
        ) {
            mFabBtnLabelScanner.setVisibility(View.VISIBLE);
            mFabBtnLabelScanner.setOnClickListener(view -> onBtnLabelScannerClicked());
        }

        // OCR Label Scan - set up the SCAN LABEL SOURCE PICKER
        SubFormActivity subFormActivity = this;
        // The listener is tied to this activity's lifecycle. The picker returns the chosen source
        // under "action". Its result comes back through the launcher, which re-renders on OK.
        getSupportFragmentManager().setFragmentResultListener(
                "scan_label_source_picker_request",
                this,
                (requestKey, bundle) -> {
                    String selectedScanSourceAction =
                            bundle.getString("action");

                    // Stays null when the subform field key is unknown, and null is then passed to
                    // createIntent.
                    Bundle args = null;

                    if (mFieldKeyOfSubForm != null) {
                        args = new Bundle();
                        args.putString("fieldKeyOfSubForm", mFieldKeyOfSubForm);
                        args.putInt("subFormId", mSubFormId);
                        // The zero-based page index, not the one-based number used in rule
                        // scripts.
                        args.putInt("subFormInstanceNumber", mItemIndex);
                    }

                    Intent startActivityIntent = ScanLabelSourcePickerRouting
                            .createIntent(subFormActivity, selectedScanSourceAction, args);

                    ocrLabelScannerActivityResultLauncher.launch(startActivityIntent);
                });
    }


}

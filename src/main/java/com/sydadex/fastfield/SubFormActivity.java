/*
 * Edits one page of a subform owned by a field of the form held in GlobalState. onCreate finds or
 * appends the page at the shared subform index, builds rule scripts, calculation maps and trigger
 * lists, then renderFields builds a view per field and runs lookups, triggers, calculations, rules
 * and advanced form rules. Later edits arrive through onValueChanged, onActivityResult, lookup
 * callbacks and section add or remove callbacks, which update the field model and re-run that
 * chain. mFormFieldViews maps keys to views, and subformRuleUtility must exist before triggers
 * run. Saving copies every page into the field and stores the whole form in the background.
 */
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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.ListAdapter;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.StringPair;
import com.sydadex.fastfield.ui.ocr.ScanLabelSourcePickerBottomSheet;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.LookupMappingCommon;
import com.sydadex.fastfield.utility.TasksUtils;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import static com.sydadex.fastfield.utility.Constants.FIELD_SUBFORMPICKER_REQUEST_CODE;
import static com.sydadex.fastfield.utility.FieldUtils.initializeTaskButton;
import static com.sydadex.fastfield.utility.Utilities.logError;
import static com.sydadex.fastfield.utility.Utilities.logException;
import static com.sydadex.fastfield.utility.Utilities.readAssetsFile;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

/**
 * Field views built in populateSectionFields are constructed with this activity, section views
 * call addSection, removeSection and namesUnique, and FormActivity.RemoteLookupTask reports back
 * through onRemoteLookupComplete. Field lookups, rendering and validation work on the page chosen
 * by mFieldAsSubForm and mItemIndex, while lookup mappings come from the field's reference subform
 * definition and saving covers every page.
 */
public class SubFormActivity extends AppCompatActivity
        implements FieldListener, SectionListener, RemoteLookupListener {

    private static final String TAG = "SubFormActivity";
    private NestedScrollView mFormScrollView;
    private LinearLayout mFormLayout;
    private BottomNavigationView mBottomNavigationView;
    /**
     * True only while onCreate runs; the finally block there clears it. onValueChanged returns at
     * once while it is set, so values that views or default seeding report during construction do
     * not start lookups, calculations or rules before the connection maps and subformRuleUtility
     * exist.
     */
    private boolean mCreatingSubform = false;
    /**
     * Connection maps between field keys. mFieldsConnectedToRules maps a referenced key to the
     * rule-script fields that read it, mRulesConnectedToFields maps each rule-script field to the
     * keys it reads, and the two calculation maps do the same for formulas. The rule maps and the
     * four advanced-rule maps are built once by buildRuleScripts and rebuilt only when it is
     * called with forceRebuild; the calculation maps are rebuilt on every performCalculations
     * call.
     */
    private LinkedHashMap<String, List<String>> mFieldsConnectedToRules, mRulesConnectedToFields, mFormRulesConnectedToFields, mAssociatedRules,
            mFieldsConnectedToFormRules, mCalculationsConnectedToFields, mVariablesConnectedToFields, mFieldsConnectedToCalculations;
    /**
     * Names of the JavaScript functions generated by buildRuleScripts, such as script1 and
     * script2, in the order performAllRules executes them. The list is final and cleared in place
     * on each rebuild.
     */
    private final List<String> mScripts = new ArrayList<>();
    /**
     * Fields of the current page, repeating copies included, that carry triggers. setupTriggers
     * refills it and each new RuleUtilities instance receives it, so it must be current before
     * subformRuleUtility is built.
     */
    private List<Field> mTriggers;
    /**
     * Keys of every field read by some rule script, copied from mFieldsConnectedToRules when at
     * least one rule function is generated; performAllRules passes them to
     * fieldValuesToJsonForCalcs to fill $CALC_DATA$. It stays null until a rule function has been
     * generated.
     */
    private List<String> mKeys;
    /**
     * mScript holds the rules.js template with $CALC_NUMBERS$, $SECTION_FIELDS$ and $FIELD_RULES$
     * filled in; only $CALC_DATA$ is left for performAllRules to fill on each run. mRuleTemplate
     * and mCalculationTemplate cache the raw asset text so each asset is read once per activity.
     */
    private String mFieldKeyOfSubForm, mScript, mRuleTemplate, mCalculationTemplate;
    /**
     * mSubFormId is the form id of the reference subform definition, used for remote lookups, OCR
     * extras and conflict logging. mItemIndex is the zero-based page index; -1 asks onCreate to
     * append a new page.
     */
    private int mSubFormId, mItemIndex;
    /**
     * Set when a local lookup writes results and cleared at the start of each performLookups call.
     * While true, performCalculations runs for any key, not only keys a calculation reads, and
     * performLookups re-runs calculations, rules, triggers and advanced rules. It is carried
     * across recreation in the saved state.
     */
    private boolean lookupsExecuted = false;
    /**
     * Shared with RuleUtilities; created empty on first use and reused when RuleUtilities is
     * rebuilt, so anything stored in it survives addSection and removeSection.
     */
    private LinkedHashMap<String, List<Field>> mReferencedFilterFields;
    /**
     * Debug copies of the last rule and calculation scripts, filled only when GlobalState reports
     * debug mode and shown by onBtnDebugClicked. Each perform method resets its own copy before
     * running.
     */
    private String debugRuleScript = "";
    private StringBuilder debugCalcScript = new StringBuilder();

    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    /**
     * Account id, user id and user name restored from the saved state; they are only written to
     * the log in forceInvalidSessionLogout, so a logout forced after recreation still records who
     * was signed in.
     */
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    /**
     * The parent form's field that owns the subform: it supplies the reference definition
     * (getSubForm, used for lookup mappings and the form id), the JSON for new pages, the list of
     * pages and the allow-multi flag, and it receives every page's sections as its value when
     * saved.
     */
    private Field mFieldAsSubForm;
    /**
     * Gates for the perform methods. renderFields clears all three while views are built and sets
     * them once subformRuleUtility exists. performAllRules also clears mEnableRules while it runs,
     * so rule actions that change fields and call back into onValueChanged do not start a nested
     * rule pass. performAdvancedFormRules checks mEnableCalcs, not mEnableRules.
     */
    private boolean mEnableRules, mEnableCalcs, mEnableTriggers;
    /**
     * Maps field keys and section keys to their views. renderFields replaces it, addSection and
     * removeSection add and remove entries, and validation, refreshes and RuleUtilities read views
     * through it; a field with no entry is treated as having no view.
     */
    private FormActivityFieldViewMap mFormFieldViews;
    private final String SUBFORM_ID_KEY = "subFormIdKey";
    private final String LOOKUPS_EXECUTED_KEY = "lookupsExecutedKey";
    private final String ENABLE_TRIGGERS_KEY = "enableTriggersKey";

    /**
     * Keys of fields already written by a lookup mapping. processLookupResult skips a listed field
     * when the incoming value equals its current one, so chained lookups do not rewrite and
     * re-render the same value. renderFields clears it before and after its initial lookup pass.
     */
    private final List<String> mMappingFieldKeysPopulated = new ArrayList<>();
    /**
     * Limits the lookup mapping conflict dialog to one showing per activity instance, while
     * isInvalidLookup still rejects the conflicting lookup on every call.
     */
    private boolean mHaveShownInvalidLookupMappingsAlert;

    /**
     * GUID of the page's first section, set in onCreate and passed to task launches; it stays null
     * when the page has no sections.
     */
    private String mItemGuid;
    private FloatingActionButton mFabBtnLabelScanner;
    /**
     * Registered in onCreate; both OCR flows launch through it, and a RESULT_OK result re-renders
     * every field so values written by the scanner appear.
     */
    private ActivityResultLauncher<Intent> ocrLabelScannerActivityResultLauncher = null;
    /**
     * Runs triggers, rule actions, variables and advanced form rules against the page's views. It
     * is created in renderFields and rebuilt in addSection and removeSection because it is given
     * the view, field and section maps of that moment. performAllTriggers,
     * performAdvancedFormRules and onBtnDebugClicked call it without a null check, so they must
     * not run before renderFields.
     */
    RuleUtilities subformRuleUtility;

    /**
     * Restores saved values, makes sure the shared form is loaded, resolves or creates the page,
     * wires the toolbar, insets, navigation and OCR scanner, then builds rule scripts, calculation
     * maps and triggers before rendering. renderFields needs mTriggers, mAssociatedRules and
     * mVariablesConnectedToFields to build subformRuleUtility, so that order must stay. An
     * exception in the page block is only logged, leaving the activity open with whatever was
     * rendered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window draws under the system bars from here on; the inset listener below pads the
        // toolbar, scroll view and navigation and moves the scanner button so content stays clear
        // of them.
        WindowCompat.enableEdgeToEdge(getWindow());

        // Only present after recreation. The mSubFormId read here is replaced below when the field
        // has a reference subform; the page index is not in this bundle and comes from GlobalState
        // instead.
        if (savedInstanceState != null) {
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, String.format("Populated user info from savedInstanceState in onCreate. CurrentForm null?: %s", GlobalState.getInstance().currentForm == null));

            mSubFormId = savedInstanceState.getInt(SUBFORM_ID_KEY);
            lookupsExecuted = savedInstanceState.getBoolean(LOOKUPS_EXECUTED_KEY);
            mEnableTriggers = savedInstanceState.getBoolean(ENABLE_TRIGGERS_KEY, false);
        }

        // After process death the shared form can be gone. LibraryUtils is given the saved state
        // to restore it; if the form is still missing the user is logged out and onCreate returns
        // before setContentView, so none of the view fields are assigned.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(SubFormActivity.this, savedInstanceState, false);
            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }

        // Set before any view exists so value callbacks fired while fields are built are ignored;
        // the finally block at the end clears it.
        mCreatingSubform = true;

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        setContentView(R.layout.activity_sub_form);

        mFormLayout = findViewById(R.id.layoutSubForm);
        mFormScrollView = findViewById(R.id.scrollViewSubForm);

        mFabBtnLabelScanner = findViewById(R.id.fab_sub_ocr_label_scan);
        // The page index is shared through GlobalState rather than read from the intent;
        // addNewItemClick sets it to -1 before starting a new instance of this activity.
        mItemIndex = GlobalState.getInstance().getCurrentSubformIndex();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKeyOfSubForm = extras.getString("fieldKey");
        }

        // Resolves the subform field by the key from the intent extras; everything below reads
        // pages and definitions through this object.
        mFieldAsSubForm = GlobalState.getInstance().currentForm.getField(mFieldKeyOfSubForm);

        Toolbar toolbar = findViewById(R.id.sub_form_activity_toolbar);
        setSupportActionBar(toolbar);
        // The inset listener and the navigation bar colors are only installed when both the
        // toolbar and the action bar exist.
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
                        Math.max(systemBars.left, displayCutout.left),
                        systemBars.top,
                        Math.max(systemBars.right, displayCutout.right),
                        toolbar.getPaddingBottom());

                // Set insets on scrollview
                if (mFormScrollView != null) {
                    // Horizontal padding takes the larger of the system bar and cutout insets: a
                    // left bar of 0 and a left cutout of 80 pixels gives 80. Top and bottom stay 0
                    // because the toolbar and bottom navigation take those edges.
                    mFormScrollView.setPadding(
                            Math.max(systemBars.left, displayCutout.left),
                            0,
                            Math.max(systemBars.right, displayCutout.right),
                            0);
                }

                // Set insets on bottom navigation view
                if (mBottomNavigationView != null) {
                    // The bottom navigation keeps its own top padding and takes the system bar
                    // bottom inset, so its items sit above the gesture or navigation bar.
                    mBottomNavigationView.setPadding(
                            Math.max(systemBars.left, displayCutout.left),
                            mBottomNavigationView.getPaddingTop(),
                            Math.max(systemBars.right, displayCutout.right),
                            systemBars.bottom);
                }

                // add margins to OCR fab
                if (mFabBtnLabelScanner != null) {
                    // The scanner button is shifted by margins inside the CoordinatorLayout, so
                    // the button itself moves inward rather than its content.
                    CoordinatorLayout.LayoutParams fabMargins =
                            (CoordinatorLayout.LayoutParams) mFabBtnLabelScanner.getLayoutParams();
                    // Save original margins if not already saved
                    // This is needed so that the bottom system edge doesn't accumulate
                    // and is an offset from its original margin.
                    if (view.getTag(R.id.fab_ocr_label_scan) == null) {
                        // The first pass stores the button's left, bottom and right margins in a
                        // view tag, and every pass adds the insets to those stored values. With an
                        // original bottom margin of 16 and a bottom inset of 48 each pass gives
                        // 64; adding to the current margin instead would give 64, then 112, and
                        // keep growing.
                        int[] margins = new int[3];
                        margins[0] = fabMargins.leftMargin;
                        margins[1] = fabMargins.bottomMargin;
                        margins[2] = fabMargins.rightMargin;
                        view.setTag(R.id.fab_ocr_label_scan, margins);
                    }

                    int[] originalMargins = (int[]) view.getTag(R.id.fab_ocr_label_scan);

                    fabMargins.leftMargin = originalMargins[0] + Math.max(systemBars.left, displayCutout.left);
                    fabMargins.bottomMargin = originalMargins[1] + systemBars.bottom;
                    fabMargins.rightMargin = originalMargins[2] + Math.max(systemBars.right, displayCutout.right);
                    mFabBtnLabelScanner.setLayoutParams(fabMargins);
                }

                // Consuming the insets stops them being dispatched further, since the padding and
                // margins set above already account for them.
                return WindowInsetsCompat.CONSUMED;
            });

            // Transparent navigation bar with light navigation icons on API 26+, black below that
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                // OR-ing keeps the other system UI flags already set on the decor view while
                // adding light navigation icons.
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else{
                getWindow().setNavigationBarColor(Color.BLACK);
            }
        }

        try {
            // The page at mItemIndex, or null when there is none. The reference subform holds the
            // definition, and its form id becomes mSubFormId.
            SubForm subForm = mFieldAsSubForm.getSubformPage(this.mItemIndex);
            SubForm referenceSubForm = mFieldAsSubForm.getSubForm();
            if (referenceSubForm != null) {
                this.mSubFormId = referenceSubForm.getFormId();
            }

            // With no page at the index: when pages exist, a new page is built from the subform
            // JSON and appended, and the index becomes the old page count, so with three pages the
            // new one gets index 3. When there are no pages and the index is -1, the list is
            // created if needed and the new page gets index 0. Any other case leaves subForm null,
            // and renderFields then shows the could-not-be-loaded dialog.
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
                // A VARIABLE field holding the signed-in user name is added to the page so rules
                // and calculations can read it; populateSectionFields creates no view for VARIABLE
                // fields. It is added on every onCreate, and only when the page has at least one
                // section.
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


            // The scroll view takes focus before its descendants so no field grabs focus and opens
            // the keyboard on launch. The touch listener hides the keyboard on down and up and
            // returns false, so scrolling and taps still reach the views.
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

            // registerForActivityResult has to be called while the activity is being created,
            // before it is started, which is why the launcher is registered here rather than on
            // first use.
            ocrLabelScannerActivityResultLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            renderFields();
                        }
                    });

            // buildRuleScripts and buildCalcVariables mark fields as used in rules and
            // calculations, and setupTriggers fills mTriggers; renderFields relies on all three
            // because it builds subformRuleUtility from their results and then runs every action.
            buildRuleScripts();

            buildCalcVariables();

            setupTriggers();

            renderFields();
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("onCreate() : error creating subform for %s, %s", mFieldKeyOfSubForm, ex.getMessage()));
        } finally {
            mCreatingSubform = false;
        }
    }

    /**
     * Stores what onCreate restores: user details for logout logging, the subform id, whether
     * lookups had run and the trigger flag, plus the shared form's submission id. The page index
     * is not stored here because it lives in GlobalState.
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

        SubForm formFromSubField = this.mFieldAsSubForm != null ? this.mFieldAsSubForm.getSubformPage(this.mItemIndex) : null;
        if (formFromSubField != null) {
            Utilities.logInfo(TAG, String.format("onSaveInstanceState - FormId: %s, FormVersion: %s, FormName: %s, FieldCount: %s", formFromSubField.getFormId(), formFromSubField.getVersion(), formFromSubField.getFormName(), formFromSubField.getFieldMap().size()));
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Wires the bottom navigation and the add-instance button. Only the validate item has an
     * action, and returning true marks any tapped item as selected. When the field does not allow
     * multiple items, the add button is hidden and the add-item text item gets an empty title.
     */
    private void setupNavMenu() {
        mBottomNavigationView = findViewById(R.id.activity_sub_form_bottom_navigation);
        mBottomNavigationView.setItemIconTintList(null);
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.menu_sub_form_item_validate) {
                onBtnValidationClicked();
            }
            return true;
        });

        FloatingActionButton addInstanceFAB = findViewById(R.id.fab_sub_form_add_instance);
        addInstanceFAB.setOnClickListener(view -> addNewItemClick());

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
     * Produces mScript: one JavaScript function per rule-script field plus the data tables the
     * rules.js template expects. The maps are built only when null or when forceRebuild is true,
     * which addSection, removeSection and rebuildScripts pass after the page's sections change.
     * Any exception is logged and leaves mScript as it was.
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
            // Fields named as filter keys are marked as used in rule scripts on every call,
            // whether or not the maps were rebuilt.
            markFieldFilters();

            // The advanced form rule maps come from the page itself; mFieldsConnectedToFormRules
            // is built first because the next three maps are derived from it.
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


            // count numbers the generated functions and increases for every rule-script field,
            // including ones with no entry in mRulesConnectedToFields that get no function, so
            // names can skip numbers, such as script1 then script3.
            mScripts.clear();
            int count = 0;
            for (Field field : getFieldRuleScriptFieldsForm()) {
                count++;
                // The instance-number placeholder, in either capitalization, becomes the one-based
                // page number: for page index 2 the script sees 3.
                String script = field.getRuleScript().replace("$subFormInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1)).replace("$subformInstanceItemNumber$", Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));
                List<String> keys = mRulesConnectedToFields.get(field.getFieldKey());

                // A rule field with no entry in mRulesConnectedToFields gets no function at all.
                if (keys != null) {
                    for (String fieldKey : keys) {
                        Field classInFocus = getSubFormField(fieldKey);
                        if (classInFocus != null) {
                            FieldType type = classInFocus.getFieldType();
                            // For list pickers the numeric values of all selected items are summed
                            // into calcNumbers under the field key: selections worth 2 and 3.5
                            // give 5.5. Items without a number or with NaN are skipped. These sums
                            // are taken when the script is built, not on each rule run.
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
                        // The #$key$ form is replaced before $key$, otherwise replacing $key$
                        // would also rewrite the tail of #$key$ and leave #value('key'). Numeric
                        // and timer fields are read through valueAsNumber, other fields through
                        // value, and a key whose field is missing still gets value('key').
                        String newScript = script.replace(String.format("#$%s$", fieldKey), String.format("valueNumber('%s')", fieldKey));
                        if(classInFocus != null && (classInFocus.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || classInFocus.getFieldType().equals(FieldType.TIMER))){
                            script = newScript.replace(String.format("$%s$", fieldKey), String.format("valueAsNumber('%s')", fieldKey));
                        }else{
                            script = newScript.replace(String.format("$%s$", fieldKey), String.format("value('%s')", fieldKey));
                        }

                    }
                    // Each function resets scriptResult, records the field and section it belongs
                    // to, runs the user script and returns actionResult(); performAllRules calls
                    // these by name. currentSection is looked up on the shared parent form by the
                    // field key.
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

            // The template is filled only when at least one function was generated; otherwise
            // mKeys and mScript keep their previous values. $CALC_DATA$ stays in place because it
            // must hold the field values at the time each rule pass runs.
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
     * The scanner button is shown with a click handler only when OCR label scanning is enabled
     * both for the account and in the user's preferences, and hidden otherwise. The fragment
     * result listener receives the source chosen in the picker bottom sheet under the action key
     * and routes it to an activity, adding the subform key, subform id and page index when the
     * subform key is known. The launcher is assigned later in onCreate; the listener only fires
     * after user interaction.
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
        getSupportFragmentManager().setFragmentResultListener(
                "scan_label_source_picker_request",
                this,
                (requestKey, bundle) -> {
                    String selectedScanSourceAction =
                            bundle.getString("action");

                    Bundle args = null;

                    if (mFieldKeyOfSubForm != null) {
                        args = new Bundle();
                        args.putString("fieldKeyOfSubForm", mFieldKeyOfSubForm);
                        args.putInt("subFormId", mSubFormId);
                        args.putInt("subFormInstanceNumber", mItemIndex);
                    }

                    Intent startActivityIntent = ScanLabelSourcePickerRouting
                            .createIntent(subFormActivity, selectedScanSourceAction, args);

                    ocrLabelScannerActivityResultLauncher.launch(startActivityIntent);
                });
    }

    private void onBtnLabelScannerClicked() {
        // With AI OCR enabled for the account and a network connection, the user first picks a
        // scan source in the bottom sheet; otherwise the label scanner activity opens directly
        // with the same extras.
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
     * Builds the JSON object that rule and calculation scripts read as field data, one entry per
     * requested key, plus the submission id and form start time. Keys prefixed with mainform. are
     * read from the parent form and keep the prefix as their JSON key, matching the placeholders
     * scripts use. A key that is not a field, or a hidden field, is looked up as a section, so
     * subformRuleUtility must already exist.
     */
    public JSONObject fieldValuesToJsonForCalcs(List<String> fieldKeyRefs) throws JSONException {
        final JSONObject fieldValues = new JSONObject();
        final Form form = GlobalState.getInstance().currentForm;

        for (final String fieldKeyRef : fieldKeyRefs) {
            Field field = null;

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
                // Hidden fields and fields in hidden sections are left out, except text labels,
                // computed labels and variables, which scripts can read even when hidden.
                final FieldType fieldType = field.getFieldType();
                // Acknowledgments default to false, so an unanswered one reads as false rather
                // than missing.
                if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
                    if (field.getValue() != null) {
                        fieldValues.put(fieldKeyRef, field.getValue());
                    } else {
                        fieldValues.put(fieldKeyRef, false);
                    }
                } else if (fieldType.equals(FieldType.TEXT_LABEL) || fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    // Text values pass through FormUtils.cleanCalcValue before reaching the
                    // script; blank ones become an empty string, not a missing key.
                    if (!Utilities.stringIsBlank(field.getValue())) {
                        fieldValues.put(fieldKeyRef, FormUtils.cleanCalcValue((String) field.getValue()));
                    } else {
                        fieldValues.put(fieldKeyRef, "");
                    }
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) || fieldType.equals(FieldType.TIMER)) {
                    // Numeric and timer values stored as strings are parsed to doubles, so "12.5"
                    // becomes 12.5; if parsing fails the key is left out and the error logged.
                    // Blank values are left out entirely.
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
                        // Selections become a JSON array of cleaned strings, using the DataSource
                        // values when the first element is a DataSource; an empty selection adds
                        // no key.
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
                    // Single photos give their file name, or the first name of a list. Multi
                    // photos give the photo count; putting null into a JSONObject removes the key,
                    // so a multi photo field with no photos is simply absent.
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof String) {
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
                    // A location is passed as one "latitude, longitude" string.
                    try {
                        FastFieldLocation cachedLocation = (FastFieldLocation) field.getValue();
                        if (cachedLocation != null) {
                            String value = String.format("%s, %s", cachedLocation.getLatitude(), cachedLocation.getLongitude());
                            fieldValues.put(fieldKeyRef, value);
                        }
                    } catch (Exception excp) {
                        Utilities.logException(excp);
                        Utilities.logError("SubFormActivity", String.format("fieldValuesToJsonForCalcs, error converting field to FastFieldLocation: %s", excp.getMessage()));
                    }
                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    // String.valueOf turns a null formatted input into the text "null".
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
                    // These types pass a cleaned string when the value is a string and the raw
                    // object otherwise; a null value adds no key.
                    if (field.getValue() != null) {
                        if (field.getValue() instanceof String) {
                            fieldValues.put(fieldKeyRef, FormUtils.cleanCalcValue((String) field.getValue()));
                        } else {
                            fieldValues.put(fieldKeyRef, field.getValue());
                        }
                    }
                } else {
                    // Types not handled above are logged and left out.
                    Utilities.logInfo("SubFormActivity", String.format("fieldValuesToJsonForCalcs - invalid fieldType: %s", fieldType));
                }
            } else {
                // A section key yields the section's summed field values from
                // FormUtils.sectionSumFields with one extra object giving the repeating instance
                // count: a repeatable section with two repeats gives 3, and a non-repeatable
                // section gives 0. A key that matches neither a field nor a section adds nothing.
                Section section = subformRuleUtility.getSectionBySectionKey(fieldKeyRef);
                if (section != null) {
                    JSONArray sectionSumJSONArray = FormUtils.sectionSumFields(section);

                    int sectionInstanceCount = 0;
                    if (section.isRepeatable()) {
                        sectionInstanceCount = 1;
                        if (section.getRepeatingSections() != null) {
                            sectionInstanceCount += section.getRepeatingSections().size();
                        }
                    }
                    sectionSumJSONArray.put(new JSONObject().put("repeatingSectionInstanceCount", sectionInstanceCount));
                    fieldValues.put(fieldKeyRef, sectionSumJSONArray);
                }
            }
        }
        // Written after the loop, so a field keyed metaSubmissionId or metaStartFormTimeStamp
        // would be overwritten by the metadata.
        fieldValues.put("metaSubmissionId", form.getSubmissionId());
        fieldValues.put("metaStartFormTimeStamp", form.getCreationTimeStamp());
        return fieldValues;
    }

    /**
     * Runs every generated rule function once against current values. $CALC_DATA$ is filled with
     * fieldValuesToJsonForCalcs(mKeys), one engine is set up for all functions and torn down at
     * the end, and each result that is neither Undefined nor null goes to
     * RuleUtilities.performRuleAction as a string. Undefined results are only logged.
     */
    private void performAllRules() {
        debugRuleScript = "";
        if (!mEnableRules) {
            return;
        }

        // Item rules
        mEnableRules = false;
        JSONObject args = null;

        // With no rule functions mScript is null or empty and no rule code runs.
        if (mScript != null && mScript.length() > 0) {
            try {
                args = this.fieldValuesToJsonForCalcs(this.mKeys);
            } catch (JSONException e) {
                Utilities.logException(e);
                mEnableRules = true;
                return;
            }

            String script = mScript.replace("$CALC_DATA$", args.toString());
            JavascriptBridge javascriptBridge = new JavascriptBridge();
            javascriptBridge.setup(script);

            // keep the populated rule script for debugging only
            if (GlobalState.getInstance().isDebug()) {
                debugRuleScript = script;
            }

            // All functions read the same $CALC_DATA$ taken before the loop, so a value changed by
            // one rule's action is not visible to later functions in this pass.
            for (String jsCode : this.mScripts) {
                Object result = javascriptBridge.execute(jsCode);
                if (result instanceof Undefined) {
                    Utilities.logInfo("SubFormActivity", String.format("performAllRules - script result error script: %s result: %s", jsCode, result));
                } else {
                    if (result != null) {
                        subformRuleUtility.performRuleAction(String.valueOf(result));
                    }
                }
            }
            javascriptBridge.teardown();
        }
        mEnableRules = true;
    }

    /**
     * Resets the page's form rules, runs all variables, then all form rules, so the rules see
     * variable values computed in this pass. It runs only while mEnableCalcs is set.
     */
    private void performAdvancedFormRules(final String fieldKeyUserEntered) {
        if (!mEnableCalcs) {
            return;
        }
        subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
        subformRuleUtility.runAllVariables();
        subformRuleUtility.runAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
    }

    public boolean permissionLocation() {
        return Utilities.permissionLocation((getApplicationContext()));
    }

    /**
     * Back does not leave directly: performValidation closes the page at once only when it has no
     * errors, and otherwise asks the user.
     */
    @Override
    public void onBackPressed() {
        performValidation();
    }

    /**
     * On return, a missing shared form or an expired session while online forces a logout;
     * otherwise location updates restart when the form needs location and permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError("SubFormActivity", "GlobalState is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
        } else if (!GatekeeperApiClient.getInstance().isSessionValid() && !GlobalState.getInstance().isWorkOffline()) {
            Utilities.logError("SubFormActivity", "Session is invalid in onResume. Forcing logout.");
            forceInvalidSessionLogout();
        } else {
            if (GlobalState.getInstance().isNeedsLocation() && permissionLocation()) {
                GlobalState.getInstance().startLocationUpdates();
            }
        }
    }

    /**
     * Every pause copies all pages into the subform field and starts a background save of the
     * whole form, so edits survive the activity being stopped or killed. JSON errors are only
     * logged.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo("SubFormActivity", "onPause - saveSubFormValues");
        try {
            saveSubFormValues();
            Utilities.hideKeyBoard(this);
        } catch (JSONException e) {
            Utilities.logException(e);
        }
    }


    /**
     * Evaluates every calculation formula on the page and writes the results into the fields. It
     * runs when key is null, when key is read by some calculation, or when lookupsExecuted is set;
     * the maps are rebuilt first so calculations in newly added repeating copies are included.
     * Calculations run in page order, so one that reads a calculation later in the list sees that
     * field's value from before this pass.
     */
    private void performCalculations(String key) {
            debugCalcScript = new StringBuilder();
            if (mEnableCalcs) {
                buildCalcVariables();
                if (mFieldsConnectedToCalculations.containsKey(key) || key == null || lookupsExecuted) {
                    JSONObject fieldValuesForCalc;
                    if (stringIsBlank(mCalculationTemplate)) {
                        mCalculationTemplate = readAssetsFile(this.getApplicationContext(), "calculation.js");
                    }
                    final List<Field> calcFields = getCalcFields();
                    // One JavaScript context serves all formulas in this pass; closeContext in the
                    // finally block releases it even when a formula throws.
                    final JavascriptBridge javascriptBridge = new JavascriptBridge();
                    javascriptBridge.openContext();
                    try {
                        for (Field calcField : calcFields) {
                            String script = calcField.getCalculationFormula();
                            if (!stringIsBlank(script)) {
                                try {

                                    // A bare expression is wrapped so the template can use it as a
                                    // function body: a+b becomes return a+b;.
                                    if (!script.contains("return")) {
                                        script = String.format("return %s", script);
                                    }

                                    if (!script.endsWith(";")) {
                                        script += ";";
                                    }

                                    // Only the capital-F placeholder is replaced here, with the
                                    // one-based page number.
                                    script = script.replace("$subFormInstanceItemNumber$",
                                            Integer.toString(GlobalState.getInstance().getCurrentSubformIndex() + 1));

                                    JSONObject calcNumbers = new JSONObject();
                                    JSONObject calcMetaData = new JSONObject();
                                    final List<String> connectedFields = mCalculationsConnectedToFields.get(calcField.getFieldKey());

                                    if (connectedFields != null) {

                                        for (String s : connectedFields) {

                                            Field f = s.startsWith("mainform.")
                                                    ? GlobalState.getInstance().currentForm.getField(s.replace("mainform.", ""))
                                                    : getSubFormField(s);

                                            if (f != null) {

                                                final FieldType ft = f.getFieldType();

                                                // List picker selections are summed per field into
                                                // calcNumbers as in buildRuleScripts, but afresh for
                                                // every formula.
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

                                                // A $key.timestamp$ reference becomes a
                                                // fieldMetaValue call, and the field's timestamp is
                                                // passed in fieldMetaData only when it is not blank;
                                                // the placeholder is rewritten even without a
                                                // timestamp.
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
                                            // Numeric and timer fields are read through
                                            // valueAsNumber; all other fields, including keys with
                                            // no field, through value.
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

                                    // The metadata placeholders map to the metaSubmissionId and
                                    // metaStartFormTimeStamp entries that
                                    // fieldValuesToJsonForCalcs adds after the field values.
                                    if (script.contains("$formMetadata.submissionId$")) {
                                        script = script.replace("$formMetadata.submissionId$",
                                                "formMetaValue('metaSubmissionId')");
                                    }
                                    if (script.contains("$formMetadata.startFormTimeStamp$")) {
                                        script = script.replace("$formMetadata.startFormTimeStamp$",
                                                "formMetaValue('metaStartFormTimeStamp')");
                                    }

                                    // Only the fields this formula references are serialized, plus
                                    // the form metadata.
                                    fieldValuesForCalc = fieldValuesToJsonForCalcs(connectedFields);

                                    if (calcMetaData.length() > 0) {
                                        fieldValuesForCalc.put("fieldMetaData", calcMetaData);
                                    }

                                    final String strFormFieldValues = fieldValuesForCalc.toString().replaceAll("\\\\n", "\\n");
                                    final String strFormFieldCalcNumbers = calcNumbers.toString();
                                    // The calculation template receives the field values, the list
                                    // sums and the prepared formula, and its executeRules function
                                    // is then evaluated in the shared context.
                                    final String scriptTemplate = mCalculationTemplate.replace("$CALC_DATA$", strFormFieldValues)
                                            .replace("$CALC_NUMBERS$", strFormFieldCalcNumbers)
                                            .replace("$CALC_RULES$", script);


                                    // In debug mode each template is cut at the end of its
                                    // executeRules body and appended to debugCalcScript between
                                    // header and footer lines naming the calculation field.
                                    if (GlobalState.getInstance().isDebug()) {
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

                                    // The value returned by executeRules is converted below before
                                    // it is stored.
                                    final Object value = javascriptBridge.evaluateWithOpenContext(scriptTemplate, "executeRules");
                                    Object result = null;

                                    // Undefined becomes null, booleans become the strings
                                    // "true"/"false", and arrays yield only element 0. A NaN or
                                    // infinite number becomes null. A non-numeric value fails the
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
                                            if (Double.isNaN(((Number) value).doubleValue()) || Double.isInfinite(((Number) value).doubleValue())) {
                                                result = null;
                                            } else {
                                                result = value;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // A rejected value is logged, and the rest of this
                                    // calculation's follow-up still runs.
                                    try {
                                        calcField.setValue(result);
                                    } catch (Exception e) {
                                        logException(e);
                                        logError("SubFormActivity", String.format("setValue() perform calculation error: %s", e.getMessage()));
                                    }

                                    // The view is refreshed from the model; fields with no view
                                    // are only updated in the model.
                                    View formFieldViewValue = mFormFieldViews.get(calcField.getFieldKey());

                                    if (formFieldViewValue != null) {
                                        final FieldRefreshListener fieldRefreshListener = (FieldRefreshListener) formFieldViewValue;
                                        fieldRefreshListener.render(calcField);
                                    }

                                    // Only the advanced form rules tied to this calculation field
                                    // are re-run, after resetting all of them, instead of the full
                                    // pass in performAdvancedFormRules.
                                    if (calcField.isUsedInAdvancedFormRule()) {
                                        List<String> ruleFieldKeyValue = null;

                                        ruleFieldKeyValue = mFormRulesConnectedToFields.get(calcField.getFieldKey());
                                        if (ruleFieldKeyValue != null) {
                                            subformRuleUtility.resetAllFormRules(mFieldAsSubForm.getSubformPage(mItemIndex));
                                            for (String key2 : ruleFieldKeyValue) {
                                                subformRuleUtility.runVariableByName(key2);
                                                subformRuleUtility.runFormRuleByName(key2);
                                            }
                                        }
                                    }


                                    // Fields filtered by this calculation are re-rendered with its
                                    // filtered value when it has a value; unlike onValueChanged,
                                    // their own values are not cleared here.
                                    final List<Field> filterFields = getReferencedFilterFields(calcField.getFieldKey());

                                    for (Field filteredField : filterFields) {
                                        View filteredView = mFormFieldViews.get(filteredField.getFieldKey());
                                        if (calcField.getValue() != null && filteredView != null) {
                                            ((FieldRefreshFilterListener) filteredView).render(filteredField, calcField.getFilteredValue());
                                        }
                                    }

                                } catch (Exception ex) {
                                    logException(ex);
                                    logError("SubFormActivity", String.format("perform calculation error: %s", ex.getMessage()));
                                }

                                // The task button is set up again even when evaluating the formula
                                // failed, as long as the field is visible and shows action
                                // buttons.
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
                    // After all calculation templates, debugCalcScript also receives mScript, the
                    // rule script.
                    debugCalcScript.append(mScript);
                }
            }
    }

    /**
     * Adding another item requires the current page to be valid. If it is, all pages are saved,
     * the shared index is set to -1, and this activity finishes and starts a new instance for the
     * same field; that instance's onCreate sees -1 with existing pages and appends a page at the
     * end. With errors, a dialog offers only Cancel, which lists them.
     */
    public void addNewItemClick() {
        final List<ValidationItem> validationErrorList = validateForm();

        if (validationErrorList.isEmpty()) {
            try {
                saveSubFormValues();

                int newItemIndex = -1;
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
                finish();

                this.startActivityForResult(intent1, FIELD_SUBFORMPICKER_REQUEST_CODE);

                Boast.makeText(SubFormActivity.this, this.getString(R.string.new_item_created), Toast.LENGTH_SHORT).show();
            } catch (Exception caught) {
                logException(caught);
            }
        } else {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.subform_close)
                    .setMessage(R.string.subform_validation_errors)
                    .setNegativeButton(R.string.cancel_uc, (dialog12, whichButton) -> showValidationErrors(validationErrorList));

            if (!isFinishing()) {
                confirmDialog.show();
            }
        }
    }

    /**
     * Returns the page's top-level fields whose filter key names the given key, compared without
     * case; fields inside repeating copies are not searched.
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
     * Collects the page's list, global list and lookup list pickers from top-level sections, keyed
     * by field key.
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

    /**
     * Central handler for value changes reported by field views. It stores the value with type
     * conversion, updates memory-field storage, clears and refreshes dependent filtered fields,
     * then re-runs triggers, lookups, script rebuilds for repeating sections, calculations, rules
     * and advanced form rules in that order, before refreshing the task button and focus. Keys
     * that match no field of the page are ignored.
     */
    @Override
    public void onValueChanged(String fieldKey, Object fieldValue) {
        if (!mCreatingSubform) {
            Field field = getSubFormField(fieldKey);
            if (field == null) {
                return;
            }

            FieldType fieldType = field.getFieldType();
            // Numeric and timer input is converted: with decimal positions "3.75" becomes a
            // Double; without them Integer.parseInt is used, so "3.75" throws and the string is
            // stored as typed. Blank strings store null, and a null fieldValue leaves the stored
            // value unchanged.
            if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) ||
                    fieldType.equals(FieldType.TIMER)) {
                if (fieldValue != null) {
                    try {
                        if (fieldValue instanceof String) {
                            if (!Utilities.stringIsBlank(fieldValue)) {
                                if (field.getDecimalPositions() > 0) {
                                    field.setValue(Utilities.parseDouble((String) fieldValue));
                                } else {
                                    field.setValue(Integer.parseInt((String) fieldValue));
                                }
                            } else {
                                field.setValue(null);
                            }
                        } else if (fieldValue instanceof Integer) {
                            field.setValue(fieldValue);
                        } else if (fieldValue instanceof Double) {
                            field.setValue(fieldValue);
                        }
                    } catch (Exception ex) {
                        // due to possible invalid numeric entry for fields with a special restriction (like alphanumeric with
                        // underscore), we catch a format exception and defer to leaving the string alone in that case...
                        field.setValue(fieldValue);
                    }
                }
            } else if (!fieldType.equals(FieldType.LIST_PICKER) && !fieldType.equals(FieldType.GLOBAL_LIST_PICKER) && !fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // List-type fields are not written here, so their stored value is used as it
                    // is; every other type stores the reported value directly.
                    field.setValue(fieldValue);
            }

            // Timestamp and location capture follow every change of a field that requests them.
            setTimeStampGeoLocation(field);

            // this one is a bit goofy b/c of how fieldValue is stored differently for lists...
            if (field.getIsMemoryField()) {
                // Memory values are stored per form id under the parent field key when one is set,
                // otherwise under the field's own key.
                if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (List) field.getValue());
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) fieldValue);
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    // Numeric memory values are saved as doubles; a blank or null value clears the
                    // stored memory instead, and a parse failure is logged and saves nothing.
                    if (fieldValue != null) {
                        Double numeric = null;
                        try {
                            if (fieldValue instanceof String) {
                                if (!Utilities.stringIsBlank(fieldValue)) {
                                    numeric = Utilities.parseDouble((String) fieldValue);
                                } else {
                                    // field is blank... clear the memory field!
                                    Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                                }
                            } else {
                                numeric = ((Number) fieldValue).doubleValue();
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                        }

                        if (numeric != null) {
                            Utilities.saveMemoryFieldNumeric(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), numeric);
                        }
                    } else {
                        // field is blank... clear the memory field!
                        Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey());
                    }
                } else if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                    Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(fieldValue));
                }
            }

            // check for other fields that need to be filtered based on this selection...
            // clear out the values and have the other fields refresh their data
            for (Field childField : getReferencedFilterFields(field.getFieldKey())) {
                   // Each field filtered by this one is cleared. When this field has a value and
                   // the child has a view, the child is re-rendered with the new filter and passed
                   // back through onValueChanged with null, which cascades: if A filters B and B
                   // filters C, changing A clears B and then C, and each step re-runs the full
                   // chain.
                   childField.setValue(null);
                   View fieldView = mFormFieldViews.get(childField.getFieldKey());
                   if (field.getValue() != null && fieldView != null) {
                       ((FieldRefreshFilterListener) fieldView).render(childField, field.getFilteredValue());
                       onValueChanged(childField.getFieldKey(),null);
                   }
            }
            // Triggers run only when the changed field has triggers of its own.
            if (field.hasTriggers()) {
                performAllTriggers(mEnableTriggers);
            }

            performLookups(fieldKey);

            // A change inside a repeatable section may involve scripts that reference that
            // section, so rebuildScripts decides whether rule scripts and calculation maps need
            // rebuilding.
            Section parentSection = getFieldSection(fieldKey);
            if (parentSection != null) {
                if (parentSection.isRepeatable()) {
                    rebuildScripts(parentSection);
                }
            }
            // Calculations run with a null key, so every formula is evaluated, not only those
            // reading this field.
            performCalculations(null);

            performAllRules();

            if (field.isUsedInAdvancedFormRule()) {
                performAdvancedFormRules(field.getFieldKey());
            }

            // The task button is rebuilt because the steps above can change the field's value or
            // visibility.
            if (!field.isHidden() && field.isShowActionButtons()) {
                View fieldView = mFormFieldViews.get(field.getFieldKey());
                if (fieldView != null) {
                    FieldUtils.initializeTaskButton((ViewGroup) fieldView, GlobalState.getInstance().currentForm, field, this);
                }
            }

            // pickers and date pickers get the focus moved back onto their own view
            if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER) ||
                fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {

                // first, remove focus from the current field!
                View viewWithFocus = mFormLayout.getFocusedChild();
                if (viewWithFocus != null) {
                     viewWithFocus.clearFocus();
                }

                // move focus to this field
                View fieldView = mFormFieldViews.get(fieldKey);
                if (fieldView != null) {
                    fieldView.requestFocus();
                }
            }
        }
    }
    /**
     * Finds the section holding a field key, compared without case: each top-level section's own
     * fields first, then, for a repeatable section, its repeating copies. Returns the first match
     * or null; onValueChanged and performLookups use it to tell repeated fields apart.
     */
    public Section getFieldSection(String fieldKey) {
        Section section = null;
        SubForm page = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (page != null) {
            for (Section s : page.getSection()) {
                for (Field field : s.getField()) {
                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        section = s;
                        break;
                    }
                }

                if (section == null) {
                    if (s.isRepeatable()) {
                        if (s.getRepeatingSections() != null) {
                            for (Section repeatedSection : s.getRepeatingSections()) {
                                for (Field field : repeatedSection.getField()) {
                                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                        section = repeatedSection;
                                        break;
                                    }
                                }
                                if (section != null) break;
                            }
                        }
                    }
                } else {
                    break;
                }
                if (section != null) break;
            }
        }
        return section;
    }
    /**
     * Returns the first repeatable section holding any search field of a local lookup, or null;
     * performLookups uses it to decide whether a lookup runs per repeating copy.
     */
    public Section anyRepeatingSection(List<LookupFieldData> lookupSearch) {
        if (lookupSearch != null) {
            for (LookupFieldData searchBy : lookupSearch) {
                Section searchBySection = getFieldSection(searchBy.getFieldKey());
                if (searchBySection != null && searchBySection.isRepeatable()) {
                    return searchBySection;
                }
            }
        }
        return null;
    }
    /**
     * Same as anyRepeatingSection for remote mappings; the list must not be null.
     */
    public Section anyRemoteRepeatingSection(List<LookupRemoteFieldData> lookupSearch) {
        for (LookupRemoteFieldData searchBy : lookupSearch) {
            Section searchBySection = getFieldSection(searchBy.getFieldKey());
            if (searchBySection != null && searchBySection.isRepeatable()) {
                return searchBySection;
            }
        }
        return null;
    }

    // location and timestamp gathering methods...
    public void setTimeStampGeoLocation(Field field) {
        // Location is requested only with location permission; when no fix is available the user
        // is told and the field keeps its old location. A timestamp is stored as the current
        // date-time with offset in ISO-8601 text. Errors are logged and also sent to the remote
        // log.
        try {
            if (field != null) {
                if (field.isCaptureGeoLocation() && permissionLocation()) {

                    Location location = GlobalState.getInstance().getLocation();
                    if (location != null) {
                        field.setLocation(new FastFieldLocation(location));
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(R.string.no_location_service_available);
                        alert.setMessage(R.string.no_location_service_available_msg);
                        alert.setPositiveButton(R.string.ok, (dialog, id) -> {

                        });

                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                }

                if (field.isCaptureTimeStamp()) {
                    field.setTimestamp(OffsetDateTime.now().toString());
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logRemote("SubFormActivity", String.format("setTimeStampGeoLocation() : %s", ex.getMessage()));
        }
    }

    /**
     * Results from pickers, editors and task screens. Document viewer results go to the viewer
     * whose key was saved in preferences. For everything else the matching page field is updated
     * by request code, and when the result carries a field key, timestamps, triggers, calculations
     * for that key, rules, advanced rules, the task button, rendering and focus follow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                // clear out the active fieldKey, because we canceled...
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
                return;
            }

            // so, we'll read from the global preferences and pick it up, then clear it out!
            String fieldKey = GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey");
            if (fieldKey != null) {
                // The key is read once to test it and again with deletion, so the stored key is
                // consumed by this result.
                DocumentViewer documentViewer = (DocumentViewer) mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                if (documentViewer != null) {
                    documentViewer.processFileChooserResult(data);
                    return;
                }
            }
        } else {
            // the global state object is not valid, so force the user back to the login screen
            if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID) {
                Utilities.logError("SubFormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
                forceInvalidSessionLogout();
                return;
            }

            // field and fieldType stay null when the result names no known field; the follow-up
            // steps below check field before using them.
            Field field = null;
            FieldType fieldType = null;
            Bundle extras = data != null ? data.getExtras() : null;
            String fieldKey = extras != null ? extras.getString("fieldKey") : null;

            // 1400 and 1450 are the task create and edit request codes
            if (requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE && requestCode != 1400 && requestCode != 1450
                    && (resultCode == RESULT_OK || resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE)) {
                // Branches are tested in order: for any request code other than the photo editor
                // and task codes, a RESULT_OK, barcode or NFC result takes this branch, so the
                // specific branches further down only see other result codes. Here the returned
                // string becomes the value, except for location pickers, whose value is not
                // replaced.
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                field = getSubFormField(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();

                    // this will update the field in memory
                    if (!fieldType.equals(FieldType.LOCATION_PICKER)) {
                        field.setValue(fieldValueString);
                    }

                    // check for other fields that need to be filtered based on this selection...
                    // clear out the values and have the other fields refresh their data
                    for (Field childField : getReferencedFilterFields(field.getFieldKey())) {
                        childField.setValue(null);
                        View fieldView = mFormFieldViews.get(childField.getFieldKey());
                        if (fieldView != null) {
                            ((FieldRefreshFilterListener) fieldView).render(childField, field.getFilteredValue());
                        }
                    }

                    // Lookups keyed on this field run with overwriting allowed.
                    performLookups(fieldKey);
                }
            } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    // only timestamps and location are updated here
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        setTimeStampGeoLocation(field);
                    }
                }
            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValueString);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();

                        // The list value is not read from the result in this branch; the field's
                        // current value is saved to memory storage when it is a memory list field.
                        if (field.getIsMemoryField() && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (List) field.getValue());
                        }

                        // check for other fields that need to be filtered based on this selection...
                        // clear out the values and have the other fields refresh their data
                        for (Field filteredField : getReferencedFilterFields(field.getFieldKey())) {
                            filteredField.setValue(null);
                            View fieldView = mFormFieldViews.get(filteredField.getFieldKey());
                            if (fieldView != null) {
                                ((FieldRefreshFilterListener) fieldView).render(filteredField, field.getFilteredValue());
                            }
                        }

                        ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);
                    }

                    performLookups(fieldKey);
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                if (data != null) {
                    // The returned photo names are appended to the existing photos, each with an
                    // empty comment, and the form is saved in the background.
                    String[] fieldValues = data.getStringArrayExtra("photos");

                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        List<MultiPhoto> multiPhotoList;

                        if (field.getValue() != null) {
                            multiPhotoList = (List<MultiPhoto>) field.getValue();
                        } else {
                            multiPhotoList = new ArrayList<>();
                        }

                        for (String photo : fieldValues) {
                            MultiPhoto multiPhoto = new MultiPhoto();
                            multiPhoto.setPhoto(photo);
                            multiPhoto.setComment("");
                            multiPhotoList.add(multiPhoto);
                        }

                        field.setValue(multiPhotoList);
                        new SubFormActivity.SaveFormInstanceTask().execute();
                    }
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                field = getSubFormField(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                    new SubFormActivity.SaveFormInstanceTask().execute();
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        field.setValue(fieldValueString);
                    }
                }
            } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValueString);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.TASK_CREATION_REQUEST_CODE || requestCode == Constants.TASK_EDIT_REQUEST_CODE) {
                // Task results are only processed while the shared form exists.
                Form currentForm = GlobalState.getInstance().currentForm;
                if (currentForm != null) {
                    if (fieldKey != null) {
                        field = getSubFormField(fieldKey);
                    } else {
                        field = null;
                    }

                    if (field != null) {
                        fieldType = field.getFieldType();
                    }

                    // TasksUtils handles the created or edited task and returns the key of the
                    // field that owns it, whose task button is then rebuilt.
                    String taskFieldKey = TasksUtils.handleTaskCreateActivityResult(data);

                    if (!Utilities.stringIsBlank(taskFieldKey)) {
                        Field taskField = getSubFormField(taskFieldKey);

                        View fieldView = mFormFieldViews.get(taskFieldKey);
                        if (fieldView != null) {
                            FieldUtils.initializeTaskButton((ViewGroup) fieldView, currentForm, taskField, SubFormActivity.this);
                        }
                    }

                    new SubFormActivity.SaveFormInstanceTask().execute();
                }
            }

            // The follow-up runs only when the result named a field key.
            if (!Utilities.stringIsBlank(fieldKey)) {
                // For location pickers the location is the value itself, so only the timestamp is
                // refreshed; other fields get both timestamp and location capture.
                if (field != null && fieldType.equals(FieldType.LOCATION_PICKER)) {
                    // Handle this way, if we're coming back from setting a location!
                    if (field.isCaptureTimeStamp()) {
                        field.setTimestamp(OffsetDateTime.now().toString());
                    }
                } else {
                    setTimeStampGeoLocation(field);
                }

                if (field != null && field.hasTriggers()) {
                    performAllTriggers(mEnableTriggers);
                }

                // Calculations receive the key, so they run only when it feeds a calculation or
                // lookups have just written values.
                performCalculations(fieldKey);

                performAllRules();

                if (field != null && field.isUsedInAdvancedFormRule()) {
                    performAdvancedFormRules(field.getFieldKey());
                }

                if (field != null && !field.isHidden() && field.isShowActionButtons()) {
                    View fieldView = mFormFieldViews.get(field.getFieldKey());
                    if (fieldView != null) {
                        FieldUtils.initializeTaskButton((ViewGroup) fieldView, GlobalState.getInstance().currentForm, field, this);
                    }
                }

                View fieldView = mFormFieldViews.get(fieldKey);
                // Only views implementing FieldRefreshListener are re-rendered and given focus.
                boolean isFieldView = fieldView instanceof FieldRefreshListener;
                if (isFieldView) {
                    ((FieldRefreshListener) fieldView).render(field);
                }

                if (isFieldView) {
                    // first, remove focus from the current field!
                    View viewWithFocus = mFormLayout.getFocusedChild();
                    if (viewWithFocus != null) {
                        viewWithFocus.clearFocus();
                    }

                    // move focus to this field
                    fieldView.requestFocus();
                }
            }
        }
    }

    /**
     * Copies every page's section list, skipping null pages, into the subform field's value as a
     * list of lists, then starts a background save of the entire form. When the field has no pages
     * its value is left unchanged but the form is still saved.
     */
    private void saveSubFormValues() throws JSONException {
        // now, let's do the actual SAVE of the new subform...
        if (mFieldAsSubForm != null && mFieldAsSubForm.getSubformPages() != null && !mFieldAsSubForm.getSubformPages().isEmpty()) {
            List<List<Section>> subformSections = new ArrayList<>();

            // now add these
            for (SubForm sf : mFieldAsSubForm.getSubformPages()) {
                if(sf != null) {
                    subformSections.add(sf.getSection());
                }
            }

            mFieldAsSubForm.setValue(subformSections);
        }

        new SubFormActivity.SaveFormInstanceTask().execute();
    }

    // get objects for fields
    private Field getSubFormField(String fieldKey) {
        // Finds a field on the current page by key, trimming the stored key and ignoring case, so
        // "Qty " matches "qty". Each section's own fields are searched before its repeating
        // copies, and the first match wins.
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field searchField : section.getField()) {
                    if (searchField != null && searchField.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                        return searchField;
                    }
                }

                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section repeatedSection : section.getRepeatingSections()) {
                            for (Field searchField : repeatedSection.getField()) {
                                if (searchField != null && searchField.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                                    return searchField;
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
     * Unlike getSubFormField, keys are compared case-sensitively after trimming the stored key;
     * namesUnique relies on this check.
     */
    private boolean getSubFormFieldExists(String fieldKey) {
        boolean fieldExists = false;
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field searchField : section.getField()) {
                    if (searchField != null && searchField.getFieldKey().trim().equals(fieldKey)) {
                        return true;
                    }
                }
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section repeatedSection : section.getRepeatingSections()) {
                            for (Field searchField : repeatedSection.getField()) {
                                if (searchField != null && searchField.getFieldKey().trim().equals(fieldKey)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return fieldExists;
    }


    /**
     * Builds one section view and the views for its fields, registering each under its key in
     * mFormFieldViews. fieldIndex -1 appends to the layout; any other value inserts at that
     * position and increments after each view, so the section view and its fields stay contiguous
     * and in order, which addSection relies on. A failing field is logged and skipped so the rest
     * still render, and the section view is returned even after errors.
     */
    private FormSection populateSectionFields(Section section, int fieldIndex)
    {
        FormSection formSection = new FormSection(this, section);
        try
        {
            // add the new section to the field view map
            if (Utilities.stringIsBlank(section.getSectionKey()))
            {
                // A section without a key gets one from its header: "Site Info" becomes
                // "site_info".
                section.setSectionKey(section.getSectionHeader().replace(" ","_").toLowerCase());
            }
            mFormFieldViews.put(section.getSectionKey(), formSection);

            if (fieldIndex == -1)
            {
                mFormLayout.addView(formSection);
            }
            else
            {
                mFormLayout.addView(formSection, fieldIndex++);
            }

            for (Field field : section.getField())
            {
                try
                {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.TEXT_LABEL))
                    {
                        TextLabel textLabel = new TextLabel(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), textLabel);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(textLabel);
                        }
                        else
                        {
                            mFormLayout.addView(textLabel, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.WEB_LINK))
                    {
                        // A web link with a filter key takes the filtered value of the referenced
                        // page field as its value when that field has one.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()))
                        {
                            Field filterField = getSubFormField(field.getFieldFilterKey());
                            if (filterField != null && filterField.getValue() != null)
                            {
                                // set the value to the filtered value of the referenced field
                                field.setValue(filterField.getFilteredValue());
                            }
                        }

                        // A maximum height of exactly 100 selects the plain WebLink view; every
                        // other height uses the embedded view.
                        if (field.getMaxHeight() == 100)
                        {
                            WebLink webLink = new WebLink(this, section, field);
                            mFormFieldViews.put(field.getFieldKey(), webLink);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(webLink);
                            }
                            else
                            {
                                mFormLayout.addView(webLink, fieldIndex++);
                            }
                        }
                        else
                        {
                            WebLinkEmbedded webLinkEmbedded = new WebLinkEmbedded(this, section, field);
                            mFormFieldViews.put(field.getFieldKey(), webLinkEmbedded);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(webLinkEmbedded);
                            }
                            else
                            {
                                mFormLayout.addView(webLinkEmbedded, fieldIndex++);
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.SWITCH_PICKER))
                    {
                        SwitchPicker switchPicker = new SwitchPicker(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), switchPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(switchPicker);
                        }
                        else
                        {
                            mFormLayout.addView(switchPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT))
                    {
                        RequiredAcknowledgment requiredAcknowledgment = new RequiredAcknowledgment(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), requiredAcknowledgment);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(requiredAcknowledgment);
                        }
                        else
                        {
                            mFormLayout.addView(requiredAcknowledgment, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                    {
                        String value = "";
                        if (field.getValue() != null)
                            value = (String) field.getValue();
                        // Value seeding: a memory field with no value takes the stored memory
                        // value; otherwise an empty value takes the default. Memory is tried
                        // before the default, and neither replaces a value that is already set.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null || value.length() == 0)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        SingleLineEntryAlpha singleLineEntryAlpha = new SingleLineEntryAlpha(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), singleLineEntryAlpha);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(singleLineEntryAlpha);
                        }
                        else
                        {
                            mFormLayout.addView(singleLineEntryAlpha, fieldIndex++);
                        }

                    }
                    else if (fieldType.equals(FieldType.BARCODE_READER))
                    {
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        BarCodeReader barCodeReader = new BarCodeReader(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), barCodeReader);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(barCodeReader);
                        }
                        else
                        {
                            mFormLayout.addView(barCodeReader, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.NFC_READER))
                    {
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        NFCReader nfcReader = new NFCReader(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), nfcReader);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(nfcReader);
                        }
                        else
                        {
                            mFormLayout.addView(nfcReader, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC))
                    {
                        // Numeric fields follow the same order as text fields, but the default is
                        // applied only when the value is null.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        SingleLineEntryNumeric singleLineEntryNumeric = new SingleLineEntryNumeric(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), singleLineEntryNumeric);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(singleLineEntryNumeric);
                        }
                        else
                        {
                            mFormLayout.addView(singleLineEntryNumeric, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.TIMER))
                    {
                        Timer timerField = new Timer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), timerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(timerField);
                        }
                        else
                        {
                            mFormLayout.addView(timerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY))
                    {
                        // retrieve previously saved value if memory field with no current value
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        // if not a memory field or memory field with no previous value,
                        // check if a default value was specified
                        else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                        {
                            field.setValue(field.getDefaultValue());
                        }
                        MultiLineEntry multiLineEntry = new MultiLineEntry(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), multiLineEntry);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(multiLineEntry);
                        }
                        else
                        {
                            mFormLayout.addView(multiLineEntry, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.LIST_PICKER) ||
                            fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                            fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                    {
                        // A failure to restore a list memory value is logged and leaves the field
                        // without a value.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            try
                            {
                                // retrieve previous value if it exists
                                field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
                            }
                            catch (Exception ex)
                            {
                                Utilities.logException(ex);
                                Utilities.logError("SubFormActivity", String.format("populateSectionFields, memory field error: %s", ex.getMessage()));
                            }

                        }

                        ListPicker listPicker = null;
                        ListPickerInline listPickerInline = null;
                        // The filter field is looked for on the page first and then on the parent
                        // form; when found, its current filtered value is given to the picker from
                        // the start. Without a filter key or a matching field the picker receives
                        // null.
                        if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty())
                        {
                            // first check sub-form fields
                            Field filterField = getSubFormField(field.getFieldFilterKey());

                            // then check main form fields
                            if (filterField == null)
                            {
                                filterField = GlobalState.getInstance().currentForm.getField(field.getFieldFilterKey());
                            }
                            if (filterField != null)
                            {
                                if (field.getDisplayInline())
                                {
                                    listPickerInline = new ListPickerInline(this, section, field, filterField.getFilteredValue());

                                }
                                else
                                {
                                    listPicker = new ListPicker(this, section, field, filterField.getFilteredValue(), mFieldAsSubForm.getFieldKey());
                                }
                            }
                            else
                            {
                                if (field.getDisplayInline())
                                {
                                    listPickerInline = new ListPickerInline(this, section, field, null);
                                }
                                else
                                {
                                    listPicker = new ListPicker(this, section, field, null, mFieldAsSubForm.getFieldKey());
                                }
                            }

                        }
                        else
                        {
                            if (field.getDisplayInline())
                            {
                                listPickerInline = new ListPickerInline(this, section, field, null);
                            }
                            else
                            {
                                listPicker = new ListPicker(this, section, field, null, mFieldAsSubForm.getFieldKey());
                            }

                        }
                        if (field.getDisplayInline())
                        {
                            mFormFieldViews.put(field.getFieldKey(), listPickerInline);

                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(listPickerInline);
                            }
                            else
                            {
                                mFormLayout.addView(listPickerInline, fieldIndex++);
                            }
                        }
                        else
                        {
                            mFormFieldViews.put(field.getFieldKey(), listPicker);

                            if (fieldIndex == -1 )
                            {
                                mFormLayout.addView(listPicker);
                            }
                            else
                            {
                                mFormLayout.addView(listPicker, fieldIndex++);
                            }
                        }


                        // Hidden list pickers are hidden here as well as in the common block
                        // below.
                        if (field.isHidden() && listPicker != null)
                        {
                            listPicker.setVisibility(View.GONE);
                        }
                        if (field.isHidden() && listPickerInline != null)
                        {
                            listPickerInline.setVisibility(View.GONE);
                        }

                    }
                    else if (fieldType.equals(FieldType.DATE_PICKER))
                    {
                        DatePicker datePicker = new DatePicker(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), datePicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(datePicker);
                        }
                        else
                        {
                            mFormLayout.addView(datePicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER))
                    {
                        // Media pickers receive the subform field key as their section key
                        // argument.
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        PhotoMultiPicker photoMultiPicker = new PhotoMultiPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), photoMultiPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(photoMultiPicker);
                        }
                        else
                        {
                            mFormLayout.addView(photoMultiPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.PHOTO_PICKER))
                    {
                        if (field.getShowLargeImageInline()) {
                            String sectionKey = mFieldAsSubForm.getFieldKey();
                            PhotoStatic photoStatic = new PhotoStatic(this, section, field, sectionKey);
                            mFormFieldViews.put(field.getFieldKey(), photoStatic);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(photoStatic);
                            }
                            else
                            {
                                mFormLayout.addView(photoStatic, fieldIndex++);
                            }
                        } else {
                            String sectionKey = mFieldAsSubForm.getFieldKey();
                            PhotoSinglePicker photoSinglePicker = new PhotoSinglePicker(this, section, field, sectionKey);
                            mFormFieldViews.put(field.getFieldKey(), photoSinglePicker);
                            if (fieldIndex == -1) {
                                mFormLayout.addView(photoSinglePicker);
                            } else {
                                mFormLayout.addView(photoSinglePicker, fieldIndex++);
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.INLINE_PHOTO))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        PhotoStatic photoStatic = new PhotoStatic(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), photoStatic);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(photoStatic);
                        }
                        else
                        {
                            mFormLayout.addView(photoStatic, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.VIDEO_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        VideoPicker videoPickerField = new VideoPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), videoPickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(videoPickerField);
                        }
                        else
                        {
                            mFormLayout.addView(videoPickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.LOCATION_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        LocationPicker locationPicker = new LocationPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), locationPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(locationPicker);
                        }
                        else
                        {
                            mFormLayout.addView(locationPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.AUDIO_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        AudioPicker audioPickerField = new AudioPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), audioPickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(audioPickerField);
                        }
                        else
                        {
                            mFormLayout.addView(audioPickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.DOCUMENT_VIEWER))
                    {
                        DocumentViewer documentViewer = new DocumentViewer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), documentViewer);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(documentViewer);
                        }
                        else
                        {
                            mFormLayout.addView(documentViewer, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        SignaturePicker signaturePickerField = new SignaturePicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), signaturePickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(signaturePickerField);
                        }
                        else
                        {
                            mFormLayout.addView(signaturePickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.RATING_SELECTOR))
                    {
                        RatingField ratingField = new RatingField(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), ratingField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(ratingField);
                        }
                        else
                        {
                            mFormLayout.addView(ratingField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.THREE_STATE))
                    {
                        ThreeStateField threeStateField = new ThreeStateField(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), threeStateField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(threeStateField);
                        }
                        else
                        {
                            mFormLayout.addView(threeStateField, fieldIndex++);
                        }
                    }                    
                    else if (fieldType.equals(FieldType.COMPUTED_LABEL))
                    {
                        ComputedLabel computedLabel = new ComputedLabel(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), computedLabel);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(computedLabel);
                        }
                        else
                        {
                            mFormLayout.addView(computedLabel, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.FORMATTED_INPUT))
                    {
                        // retrieve previously saved value if memory field with no current value
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                        {
                            field.setValue(field.getDefaultValue());
                        }
                        FormattedInput formattedInput = new FormattedInput(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), formattedInput);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(formattedInput);
                        }
                        else
                        {
                            mFormLayout.addView(formattedInput, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.VARIABLE))
                    {
                        // no visual representation of a variable field
                    }
                    else
                    {
                        Utilities.logError("SubFormActivity", String.format("populateSectionFields() invalid fieldType: %s", fieldType));
                    }

                    // apply any rules to the field (lock, hide)
                    if (!fieldType.equals(FieldType.VARIABLE))
                    {
                        // Every view except variables gets its enabled state and visibility from
                        // the model, then a task button when visible with action buttons on. The
                        // cast assumes each field view implements FieldRuleListener.
                        View ruleField = mFormFieldViews.get(field.getFieldKey());
                        if (ruleField != null)
                        {
                            ((FieldRuleListener) ruleField).setEnabled(field.getEnabled());
                            if (field.isHidden())
                            {
                                ruleField.setVisibility(View.GONE);
                            }

                            // Add the optional task button
                            if (!field.isHidden() && field.isShowActionButtons())
                            {
                                FieldUtils.initializeTaskButton((ViewGroup) ruleField, GlobalState.getInstance().currentForm, field, this);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    Utilities.logError("SubFormActivity", String.format("populateSectionFields() field error: %s", ex.getMessage()));
                }
            }
        }
        catch (Exception ex)
        {
            Utilities.logError("SubFormActivity", String.format("populateSectionFields() : %s", ex.getMessage()));
        }

        return formSection;
    }

    /**
     * Rebuilds every view for the page and runs all actions once. The three flags stay off while
     * views are built, subformRuleUtility is created from the finished view map, and only then are
     * they enabled. Lookups run first with null, meaning every lookup without overwriting values,
     * then triggers, advanced rules, calculations, rules, and advanced rules again because rules
     * may have changed several fields. A missing page shows a non-cancelable error whose OK closes
     * the activity.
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
            // Triggers run after lookups and see the values they wrote; the mapping list cleared
            // just above means those values are not treated as already mapped by later lookups.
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

            builder.setCancelable(false);
            builder.setTitle(R.string.subform_error);
            builder.setMessage(R.string.the_selected_subform_could_not_be_loaded);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                form.finish();
            });

            if (!form.isFinishing()) builder.show();
        }
    }

    /**
     * Closes the page when it has no errors. With errors, a non-cancelable dialog lets the user
     * list them or close anyway; either way the values stay on the page and onPause saves them.
     */
    public void performValidation() {
        Activity form = this;

        List<ValidationItem> validationErrors = validateForm();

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

    /**
     * Collects a flat list for the error dialog; only fields whose view exists, is VISIBLE and
     * whose value is invalid count. A page item is added before the first error and a section item
     * each time the section changes, so two bad fields in one section give page, section, field,
     * field. A field that throws while validating is logged and skipped.
     */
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
                        if (mFormFieldViews.get(field.getFieldKey()) != null &&
                                mFormFieldViews.get(field.getFieldKey()).getVisibility() == View.VISIBLE &&
                                !field.valueIsValid()) {

                            // check page
                            if (pageKey != null && !pageKey.equalsIgnoreCase(subForm.getFieldName())) {
                                String pageString;

                                // When the subform has no field name the page label uses the
                                // generic subform text and the display mask, and pageKey becomes
                                // null, which suppresses further page items.
                                if (subForm.getFieldName() == null) {
                                    pageString = String.format("%s  %s", getString(R.string.subform),
                                            (subForm.getDisplayMask() == null ? "" : subForm.getDisplayMask()));
                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), pageString, 0));
                                    pageKey = subForm.getFieldName();
                                }
                                else {
                                    pageString = String.format("%s %s", subForm.getFieldName(), subForm.getDisplayMask());
                                    validationErrors.add(new ValidationItem("page", field.getFieldKey(), pageString, 0));
                                    pageKey = subForm.getFieldName();
                                }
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
                        Utilities.logError("SubFormActivity", String.format("validateForm() : error validating subform field %s, %s", field.getFieldKey(), ex.getMessage()));

                    }
                }

                // check repeating fields
                if (section.isRepeatable() && section.getRepeatingSections() != null) {

                    // Repeating copies are checked under the parent section's header and key, so
                    // their errors are grouped with the section they were repeated from.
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
                                        pageKey = subForm.getFieldName();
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


    /**
     * Shows the debug items from RuleUtilities in a list; selecting an item does nothing.
     */
    private void showRulesDebug(final List<RuleDebugItem> ruleDebugItems) {

        Activity form = this;

        ListAdapter ruleDetailsArrayAdapter = new RuleDebugItemAdapter(form, android.R.layout.select_dialog_item, ruleDebugItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        // The title is wrapped in an HTML font tag to color it.
        builder.setTitle(Html.fromHtml(String.format("<font color='#FF7F27'>%s</font>", getString(R.string.rule_debug_results))));

        builder.setSingleChoiceItems(ruleDetailsArrayAdapter, -1, (dialog, which) -> {
        });

        // Add OK button
        builder.setPositiveButton(R.string.done_uc, (dialog, which) -> {
        });

        AlertDialog alert = builder.create();

        if (!form.isFinishing()) alert.show();
    }

    /**
     * Shows a script in a dialog, with a fallback message when it is blank or the text null. The
     * buttons copy it to the clipboard or send it through a share chooser; the type is set twice
     * and text/plain is the one that applies.
     */
    private void showScriptDebug(final String script, final String scriptType) {

        Activity form = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        builder.setTitle(String.format("%s %s", scriptType, getString(R.string.script)));
        builder.setMessage(R.string.no_data_available);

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
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
        });

        if (!form.isFinishing()) builder.show();
    }

    /**
     * Lists validation errors in a non-cancelable dialog; tapping one scrolls the form to the top
     * of its field's view, when that view exists, and closes the dialog.
     */
    private void showValidationErrors(final List<ValidationItem> validationErrors) {

        Activity form = this;

        // populate a list view with validation errors
        ListAdapter validationErrorArrayAdapter = new ValidationItemAdapter(form, android.R.layout.select_dialog_item, validationErrors);

        AlertDialog.Builder builder = new AlertDialog.Builder(form);
        builder.setCancelable(false);
        builder.setTitle(R.string.validation_errors);

        builder.setSingleChoiceItems(validationErrorArrayAdapter, -1, (dialog, which) -> {
            ValidationItem selected = validationErrors.get(which);
            View errorView = mFormFieldViews.get((selected.fieldKey));
            if (errorView != null) {
                mFormScrollView.scrollTo(0, errorView.getTop());
            }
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

        // Picks a dialog from what is available: with rule debug items and at least one script, a
        // chooser offers form rules and whichever scripts exist; with only debug items, they are
        // listed; with only scripts, a chooser offers those; otherwise a no-information message.
        // subformRuleUtility must exist.
        Activity form = this;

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

    /**
     * A missing subform field is handled as a broken session. Otherwise errors are listed, or a
     * dialog confirms there are none.
     */
    private void onBtnValidationClicked() {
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
        // Both calculation maps are rebuilt from the current page, which also marks each
        // calculation field and each field it reads as used in a calculation.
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

        // Turns each search field into a search string in key order: a DataSource gives its value,
        // strings pass through, Integer and Double use toString, and a list gives its first item
        // trimmed. A missing field, a null value or an error adds an empty string; a value of
        // another type, or an empty list, adds no entry.
        List<String> searchData = new ArrayList<>();

        for (String fieldKey : fieldKeys) {
            try {
                Field field = getSubFormField(fieldKey);

                if (field != null) {
                    Object fieldValue = field.getValue();

                    if (fieldValue != null) {
                        // handle filter coming from selection field as DataSource type
                        if (fieldValue instanceof DataSource) {
                            fieldValue = ((DataSource) fieldValue).getValue();
                        }

                        if (fieldValue instanceof String) {
                            searchData.add((String) fieldValue);
                        }
                        else if (fieldValue instanceof Integer) {
                            searchData.add(fieldValue.toString());
                        }
                        else if (fieldValue instanceof Double) {
                            searchData.add(fieldValue.toString());
                        }
                        else if (fieldValue instanceof List) {
                            List currentArray = (List) fieldValue;
                            if (!currentArray.isEmpty()) {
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

    /**
     * Remote lookups need a network; offline, the user is told and nothing runs. Local lookups
     * query the on-device database.
     */
    public void executeLookup(final LookupField currentLookup, boolean skipIfValue) {
        if (currentLookup.isRemote()) {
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

    /**
     * Only mapped fields whose filtered value differs, ignoring case, from the value last sent are
     * updated and mark the lookup for a run; with "A1" sent before, "a1" starts no new request.
     * The request runs asynchronously with this activity as listener and no key suffix.
     */
    public void executeRemoteLookup(LookupField currentLookup, boolean skipIfValue) {
        // if it's a remote lookup, we're doing a web lookup
        boolean runLookup = false;
        if (currentLookup.getRemoteFieldMappings() != null) {
            String filteredValue;
            for (LookupRemoteFieldData fieldData : currentLookup.getRemoteFieldMappings()) {
                Field field = getSubFormField(fieldData.getFieldKey());
                if (field != null) {
                    filteredValue = field.getFilteredValue();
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
        // Applies a remote result map. For a repeating section the suffix passed at request time
        // is appended to each result key, so key serial with suffix _2 targets serial_2. Keys are
        // copied to a list before iterating, and keys with no matching field are skipped.
        if (resultsMap != null) {
            for (String key : new ArrayList<>(resultsMap.keySet())) {
                String fieldKey;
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

    /**
     * Writes one lookup value. It applies when overwriting is allowed or the field is blank, and
     * when the field was not yet written by a mapping, has no value, or differs from the new
     * value; so the initial pass keeps user-entered values and a repeated identical result is
     * ignored. List types get the value converted to DataSource items. A field with a view is
     * re-rendered and its filtered children refreshed, and if another lookup uses the field,
     * lookups keyed on it run next.
     */
    private void processLookupResult(LookupField lookup, Field field, String key, String value, boolean skipIfValue) {
        // Only apply when allowed to overwrite, and skip values this lookup mapping already populated unchanged
        if ((!skipIfValue || Utilities.stringIsBlank(field.getFilteredValue())) && (!mMappingFieldKeysPopulated.contains(field.getFieldKey()) || field.getValue() == null || !(field.getValue().toString().equals(value)))) {
            if (field.getFieldType().equals(FieldType.LIST_PICKER) ||
                    field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                    field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                field.setValue(Field.convertListValueToDataSource(field, value));
                mMappingFieldKeysPopulated.add(field.getFieldKey());
                setTimeStampGeoLocation(field);
            } else {
                field.setValue(value);
                mMappingFieldKeysPopulated.add(field.getFieldKey());
                setTimeStampGeoLocation(field);
            }
            if (mFormFieldViews.get(key) != null) {
                ((FieldRefreshListener) mFormFieldViews.get(key)).render(field);
                performNonLookupRules(key, field);
            }
            LookupField lookupField = resultInAnotherLookup(lookup, field.getFieldKey());
            if (lookupField != null) {
                performLookups(field.getFieldKey());
            }
        }
    }

    /**
     * Returns the first other lookup, compared by identity, that includes the field, or null.
     */
    private LookupField resultInAnotherLookup(LookupField currentLookup, String fieldKey) {
        LookupField result = null;
        List<LookupField> lookups = mFieldAsSubForm.getSubForm().getLookupMappings();
        if (fieldKey != null && lookups != null && !lookups.isEmpty()) {
            for (LookupField lookup : lookups) {
                if (lookup != currentLookup && LookupField.isFieldInLookup(lookup, fieldKey)) {
                    return lookup;
                }
            }
        }
        return result;
    }

    /**
     * Runs a local lookup: the mappings give parallel lists of field keys and column names, search
     * values come from getSearchData, and DBAdapter returns values keyed by display field key.
     * With results each display field is written and lookupsExecuted is set; with an empty map
     * each display field receives null; with a null map nothing is written; with no search data
     * each receives an empty string. When overwriting, list pickers filtered by a display field
     * are then cleared and re-rendered.
     */
    public void executeNormalLookup(LookupField lookup, boolean skipIfValue) {
        if (lookup != null) {
            List<LookupFieldData> searchMappings = lookup.getSearchMappings();
            List<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && !searchMappings.isEmpty() && displayMappings != null && !displayMappings.isEmpty()) {
                List<String> displayFields = getFields(displayMappings);
                List<String> searchFields = getFields(searchMappings);
                List<String> displayColumns = getColumns(displayMappings);
                List<String> searchColumns = getColumns(searchMappings);
                List<String> searchData = getSearchData(searchFields);
                HashMap<String, String> results;
                if (searchData != null && !searchData.isEmpty()) {
                    DBAdapter db = new DBAdapter();
                    results = db.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (results != null && !results.isEmpty()) {
                        for (String fieldKey : displayFields) {
                            Field field = getSubFormField(fieldKey);
                            if (field != null) {
                                lookupsExecuted = true;
                                processLookupResult(lookup, field, fieldKey, results.get(fieldKey), skipIfValue);
                            }
                        }
                    } else {
                        for (String fieldKey : displayFields) {
                            Field field = getSubFormField(fieldKey);
                            if (field != null && results != null) {
                                processLookupResult(lookup, field, fieldKey, results.get(fieldKey), skipIfValue);
                            }
                        }
                    }
                } else {
                    for (String fieldKey : displayFields) {
                        Field field = getSubFormField(fieldKey);
                        if (field != null) {
                            processLookupResult(lookup, field, fieldKey, "", skipIfValue);
                        }
                    }
                }
                if (!skipIfValue) {
                    Map<String, Field> fieldMap = getListTypeFields();
                    for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) &&
                                displayFields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null);
                            FieldRefreshListener v = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                            if (v != null) {
                                v.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the section's suffix to mapping keys that belong to the section and leaves the rest, so
     * one lookup can mix repeated fields with fields outside the section.
     */
    public List<String> getRepeatingSectionFields(List<LookupFieldData> lookupFieldData, Section section) {
        List<String> fields = new ArrayList<>();
        for (LookupFieldData fieldData : lookupFieldData) {
            if (section.fieldInSection(fieldData.getFieldKey())) {
                fields.add(fieldData.getFieldKey() + section.getAppended());
            } else {
                fields.add(fieldData.getFieldKey());
            }
        }
        return fields;
    }

    /**
     * Same routing as executeLookup, for a lookup whose fields sit in a repeating section.
     */
    public void executeLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        if (lookup.isRemote()) {
            if (Utilities.isNetworkAvailable()) {
                executeRemoteLookupRepeatingSection(lookup, section, skipIfValue);
            } else {
                AlertDialog remoteOfflineDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.cannot_retrieve_remote_lookup)
                        .setIcon(R.drawable.wifi_off_red)
                        .setCancelable(false)
                        .setMessage(R.string.remote_lookup_unavailable_offline_msg)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                        })
                        .create();
                if (! isFinishing()) { remoteOfflineDialog.show(); }
            }
        } else {
            executeNormalLookupRepeatingSection(lookup, section, skipIfValue);
        }
    }

    /**
     * Remote variant for repeating sections: mapped keys are resolved to the section's copies,
     * changed filtered values are recorded, and the section suffix travels with the request so
     * onRemoteLookupComplete writes into the same copy.
     */
    public void executeRemoteLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        boolean hasValueChanged = false;
        if (lookup.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData remoteFieldData : lookup.getRemoteFieldMappings()) {
                String fieldKey = getRepeatingSectionField(remoteFieldData.getFieldKey(), section);
                if (!Utilities.stringIsBlank(fieldKey)) {
                    Field field = getSubFormField(fieldKey);
                    if (field != null) {
                        if (!field.getFilteredValue().equalsIgnoreCase(field.getLookupValue())) {
                            field.setLookupValue(field.getFilteredValue());
                            remoteFieldData.setValue(field.getFilteredValue());
                            hasValueChanged = true;
                        }
                    }
                }
            }
        }
        if (hasValueChanged) {
            try {
                new FormActivity.RemoteLookupTask(lookup, this, mSubFormId, skipIfValue, section.getAppended()).execute();
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote(
                        "SubFormActivity",
                        String.format("executeRemoteLookup() : %s", ex.getMessage())
                );
            }
        }
    }

    /**
     * Adds the section's suffix only when the key belongs to the section: for a suffix _2, a field
     * of the section becomes key_2 and an outside field keeps its key.
     */
    public String getRepeatingSectionField(String fieldKey, Section section) {
        String result = fieldKey;
        if (section.fieldInSection(fieldKey)) {
            result = String.format("%s%s", fieldKey, section.getAppended());
        }
        return result;
    }

    /**
     * Local lookup within one repeating copy. lookupsExecuted is set as soon as there is search
     * data, before the query, so a query that finds nothing still counts. Display fields get the
     * suffix only when they belong to the section, and an empty or missing result resets the
     * copy's display fields. When overwriting, list pickers whose filter key is a suffixed display
     * key are cleared and re-rendered.
     */
    public void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean skipIfValue) {
        if (lookup != null) {
            List<LookupFieldData> searchMappings = lookup.getSearchMappings();
            List<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && !searchMappings.isEmpty() && displayMappings != null && !displayMappings.isEmpty()) {
                List<String> displayFields = getFields(displayMappings);
                List<String> searchFields = getRepeatingSectionFields(searchMappings, section);
                List<String> displayColumns = getColumns(displayMappings);
                List<String> searchColumns = getColumns(searchMappings);
                List<String> searchData = getSearchData(searchFields);
                HashMap<String, String> results;
                if (searchData != null && !searchData.isEmpty()) {
                    lookupsExecuted = true;
                    DBAdapter db = new DBAdapter();
                    results = db.getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (results != null && !results.isEmpty()) {
                        for (String f : displayFields) {
                            String fieldKey = f + section.getAppended();
                            if (!section.fieldInSection(f)) {
                                fieldKey = f;
                            }
                            Field field = getSubFormField(fieldKey);
                            if (field != null) {
                                processLookupResult(lookup, field, fieldKey, results.get(f), skipIfValue);
                            }
                        }
                    } else {
                        resetLookupFieldsRepeatingSection(displayFields, section);
                    }
                } else {
                    resetLookupFieldsRepeatingSection(displayFields, section);
                }
                if (!skipIfValue) {
                    List<String> fields = new ArrayList<>();
                    for (String f : displayFields) {
                        fields.add(String.format("%s%s", f, section.getAppended()));
                    }
                    Map<String, Field> fieldMap = getListTypeFields();
                    for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
                        if (entry != null && entry.getValue() != null && !Utilities.stringIsBlank(entry.getValue().getFieldFilterKey()) &&
                                fields.contains(entry.getValue().getFieldFilterKey())) {
                            entry.getValue().setValue(null);
                            FieldRefreshListener v = (FieldRefreshListener) mFormFieldViews.get(entry.getKey());
                            if (v != null) {
                                v.render(entry.getValue());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the suffixed copies of the display fields: list pickers become null, other fields an
     * empty string, and fields with a view are re-rendered with their filtered children refreshed.
     */
    private void resetLookupFieldsRepeatingSection(List<String> displayFields, Section section) {
        for (String f : displayFields) {
            String fieldKey = f + section.getAppended();
            Field field = getSubFormField(fieldKey);
            if (field != null) {
                if (field.getFieldType().equals(FieldType.LIST_PICKER) ||
                        field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                        field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    field.setValue(null);
                } else {
                    field.setValue("");
                }
                if (mFormFieldViews.get(fieldKey) != null) {
                    ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);
                    performNonLookupRules(fieldKey, field);
                }
            }
        }
    }

    /**
     * Re-renders the fields filtered by this field with its new filtered value when it has a
     * value; unlike onValueChanged it does not clear them.
     */
    public void performNonLookupRules(String key, Field field) {
        if (field != null) {
            List<Field> fields = getReferencedFilterFields(field.getFieldKey());
            for (Field f : fields) {
                View view = mFormFieldViews.get(f.getFieldKey());
                if (field.getValue() != null && view != null) {
                    ((FieldRefreshFilterListener) view).render(f, field.getFilteredValue());
                }
            }
        }
    }

    /**
     * With a key, every lookup including that field runs with overwriting allowed, per repeating
     * section when the field's section is repeatable. With null, every lookup runs without
     * overwriting, and lookups tied to a repeatable section run for that section and each of its
     * repeating copies. Mappings come from the reference subform definition, and conflicting
     * lookups are skipped. If a local lookup wrote values, calculations, rules, triggers and
     * advanced rules re-run; remote results arrive later through onRemoteLookupComplete.
     */
    public void performLookups(String key) {
        lookupsExecuted = false;
        SubForm form = mFieldAsSubForm.getSubForm();
        List<LookupField> lookups = form.getLookupMappings();
        if (key != null && lookups != null && !lookups.isEmpty()) {
            boolean valid = false;
            for (LookupField lookup : lookups) {
                if (LookupField.isFieldInLookup(lookup, key)) {
                    // isInvalidLookup may show the conflict dialog on its first rejection, so this
                    // check can raise UI while lookups run.
                    valid = !isInvalidLookup(lookup, lookups, form.getFormId());
                    if (valid) {
                        Section section = getFieldSection(key);
                        if (section != null && section.isRepeatable()) {
                            executeLookupRepeatingSection(lookup, section, false);
                        } else {
                            executeLookup(lookup, false);
                        }
                    }
                }
            }
        } else if (lookups != null && key == null) {
            boolean valid = false;
            for (LookupField lookup : lookups) {
                valid = !isInvalidLookup(lookup, lookups, form.getFormId());
                if (valid) {
                    Section section = null;
                    if (lookup.isRemote()) {
                        section = anyRemoteRepeatingSection(lookup.getRemoteFieldMappings());
                    } else {
                        section = anyRepeatingSection(lookup.getSearchMappings());
                    }
                    if (section != null && section.isRepeatable()) {
                        // skipIfValue is true on the initial pass, so lookups do not overwrite
                        // values already on the page.
                        executeLookupRepeatingSection(lookup, section, true);
                        if (section.getRepeatingSections() != null && section.getRepeatingSections().size() > 0) {
                            for (Section s : section.getRepeatingSections()) {
                                executeLookupRepeatingSection(lookup, s, true);
                            }
                        }
                    } else {
                        executeLookup(lookup, true);
                    }
                }
            }
        }
        if (lookupsExecuted) {
            performCalculations(null);
            performAllRules();
            performAllTriggers(mEnableTriggers);
            performAdvancedFormRules(null);
        }
    }

    /**
     * A lookup is invalid when LookupMappingCommon reports conflicting mapping pairs for it. The
     * pairs are shown and logged only once per activity, but every call with conflicts returns
     * true so the lookup is skipped. A pair a and b appears as 'a' & 'b' in the dialog and a-b in
     * the log.
     */
    private boolean isInvalidLookup(LookupField currentLookup, List<LookupField> lookups, int subFormId) {
        boolean result = false;
        Set<StringPair> conflicts = LookupMappingCommon.ConflictingMappingsExist(currentLookup, lookups);
        if (!conflicts.isEmpty()) {
            StringBuilder mappings = new StringBuilder();
            StringBuilder mappingsAsString = new StringBuilder();
            mappingsAsString.append(getString(R.string.lookup_mapping_conflicts));
            for (StringPair pair : conflicts) {
                mappingsAsString.append("\n'");
                mappingsAsString.append(pair.firstItem);
                mappingsAsString.append("' & '");
                mappingsAsString.append(pair.secondItem);
                mappingsAsString.append("'");
                mappings.append(pair.firstItem);
                mappings.append("-");
                mappings.append(pair.secondItem);
                mappings.append(" ");
            }
            AlertDialog invalidMappingsDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.warning)
                    .setTitle(getString(R.string.lookup_mapping_conflicts_title))
                    .setMessage(mappingsAsString)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    })
                    .create();
            if (! mHaveShownInvalidLookupMappingsAlert && ! isFinishing() && ! isDestroyed()) {
                String msg = String.format(
                        "isInvalidLookup: Lookup Mapping Conflicts Detected, SubFormId: %s; Conflicting mapping pairs: %s",
                        subFormId, mappings
                );
                Utilities.logInfo("SubFormActivity", msg);
                invalidMappingsDialog.show();
                mHaveShownInvalidLookupMappingsAlert = true;
            }
            result = true;
        }
        return result;
    }

    /**
     * getFields and getColumns return keys and column names in mapping order, so index i in one
     * matches index i in the other.
     */
    public List<String> getFields(List<LookupFieldData> fieldData) {
        List<String> fields = new ArrayList<>();
        for (LookupFieldData field : fieldData) {
            fields.add(field.getFieldKey());
        }
        return fields;
    }

    public List<String> getColumns(List<LookupFieldData> fieldData) {
        List<String> columns = new ArrayList<>();
        for (LookupFieldData column : fieldData) {
            columns.add(column.getColumnName());
        }
        return columns;
    }

    /**
     * Inverts the rule references: for a rule on total that reads qty and price, the map gets qty
     * to [total] and price to [total]. Keys keep the order first met, duplicates in each list are
     * removed, and every rule field and every referenced field found on the page is marked as used
     * in a rule script.
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToFieldScriptRules() {
        LinkedHashMap<String, List<String>> fieldsDict = new LinkedHashMap<>();
        List<Field> ruleFields = getFieldRuleScriptFieldsAll();
        for (Field field: ruleFields){
            field.setUsedInFieldRuleScript(true);
            List<String> keys = Form.getFieldsConnectedToFieldRuleScript(field);
            for (String key: keys){
                Field subFormField = getSubFormField(key);
                if (subFormField != null) {
                    subFormField.setUsedInFieldRuleScript(true);
                }
                if (!fieldsDict.containsKey(key)){
                    List<String> ruleFieldKeys = new ArrayList<>();
                    ruleFieldKeys.add(field.getFieldKey());
                    fieldsDict.put(key, ruleFieldKeys);
                } else {
                    fieldsDict.get(key).add(field.getFieldKey());
                }
            }
        }
        for (String key: fieldsDict.keySet()){
            Utilities.removeDuplicates(fieldsDict.get(key));
        }
        return fieldsDict;
    }

    /**
     * Forward map from each rule-script field to the keys its script reads, such as total to [qty,
     * price]; buildRuleScripts uses it to know which placeholders each script needs replaced.
     * Duplicates in each list are removed in place.
     */
    public LinkedHashMap<String, List<String>> rulesConnectedToFields() {
        LinkedHashMap<String, List<String>> fieldRulesDict = new LinkedHashMap<>();
        List<Field> ruleFields = getFieldRuleScriptFieldsAll();
        for (Field field: ruleFields){
            field.setUsedInFieldRuleScript(true);
            List<String> keys = Form.getFieldsConnectedToFieldRuleScript(field);
            for (String key: keys){
                Field subFormField = getSubFormField(key);
                if (subFormField != null) {
                    subFormField.setUsedInFieldRuleScript(true);
                }
            }
            fieldRulesDict.put(field.getFieldKey(), keys);
        }
        for (String key: fieldRulesDict.keySet()){
            Utilities.removeDuplicates(fieldRulesDict.get(key));
        }
        return fieldRulesDict;
    }

    /**
     * Same inversion for calculation formulas. Keys with the mainform. prefix are looked up on the
     * parent form and kept with the prefix, so a calculation reading a parent field is listed
     * under mainform.key.
     */
    public LinkedHashMap<String, List<String>> fieldsConnectedToCalculations() {
        LinkedHashMap<String, List<String>> fieldsDict = new LinkedHashMap<>();
        List<Field> calcFields = getCalcFields();
        for (Field field: calcFields) {
            field.setUsedInCalc(true);
            List<String> keys = Form.getFieldsConnectedToCalculatedField(field);
            for (String key : keys) {
                Field subFormField = null;
                // Keys prefixed with "mainform." refer to fields of the parent form
                if (key.startsWith("mainform.")) {
                    String mainFormKey = key.replace("mainform.", "");
                    subFormField = GlobalState.getInstance().currentForm.getField(mainFormKey);
                } else {
                    subFormField = getSubFormField(key);
                }
                if (subFormField != null) {
                    subFormField.setUsedInCalc(true);
                }
                if (!fieldsDict.containsKey(key)) {
                    List<String> ruleFieldKeys = new ArrayList<>();
                    ruleFieldKeys.add(field.getFieldKey());
                    fieldsDict.put(key, ruleFieldKeys);
                } else {
                    if (fieldsDict.get(key) != null) {
                        fieldsDict.get(key).add(field.getFieldKey());
                    }
                }
            }
        }
        for (String key: fieldsDict.keySet()){
            Utilities.removeDuplicates(fieldsDict.get(key));
        }
        return fieldsDict;
    }

    /**
     * Collects fields with a non-blank formula from top-level sections and their repeating copies,
     * in page order; performCalculations evaluates them in this order.
     */
    private List<Field> getCalcFields() {
        List<Field> fields = new ArrayList<>();
        SubForm form = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (form != null) {
            for (Section section : form.getSection()) {
                for (Field field : section.getField()) {
                    if (! Utilities.stringIsBlank(field.getCalculationFormula())) {
                        fields.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            if (! Utilities.stringIsBlank(field.getCalculationFormula())) {
                                fields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Rule-script fields of the page in page order, repeating copies included; buildRuleScripts
     * numbers its functions in this order.
     */
    public List<Field> getFieldRuleScriptFieldsForm() {
        List<Field> results = new ArrayList<>();
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        results.add(field);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section repeatingSection : section.getRepeatingSections()) {
                        for (Field field : repeatingSection.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                results.add(field);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Same collection as getFieldRuleScriptFieldsForm, but each field found is also marked as used
     * in a rule script.
     */
    private List<Field> getFieldRuleScriptFieldsAll() {
        List<Field> results = new ArrayList<>();
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field field : section.getField()) {
                    if (!Utilities.stringIsBlank(field.getRuleScript())) {
                        results.add(field);
                        field.setUsedInFieldRuleScript(true);
                    }
                }
                if (section.isRepeatable() && section.getRepeatingSections() != null) {
                    for (Section s : section.getRepeatingSections()) {
                        for (Field field : s.getField()) {
                            if (!Utilities.stringIsBlank(field.getRuleScript())) {
                                results.add(field);
                                field.setUsedInFieldRuleScript(true);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }


     /**
      * Maps each calculation field to the keys its formula reads, mainform. prefix kept;
      * performCalculations uses it to pick which placeholders to replace and which values to
      * serialize.
      */
     public LinkedHashMap<String, List<String>> calculationsConnectedToFields() {
        LinkedHashMap<String, List<String>> calcFields = new LinkedHashMap<String, List<String>>();

        List<Field> fields = getCalcFields();

        for (Field f : fields) {
            f.setUsedInCalc(true);
            List<String> formulaFields = Form.getFieldsConnectedToCalculatedField(f);

            for (String fieldKey : formulaFields) {
                Field field = null;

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
        // secKey is the key of the section this copy was repeated from; a rule that reads that
        // section key also forces a rebuild.
        String secKey = section.getParentSectionKey();

        boolean areScriptsAdded = false;

        for(Field field : section.getField()) {
            if (!Utilities.stringIsBlank(field.getRuleScript()) || !Utilities.stringIsBlank(field.getCalculationFormula())) {
                areScriptsAdded = true;
                break;
            }
        }

        if (!areScriptsAdded && mFieldsConnectedToRules.containsKey(secKey)) {
            areScriptsAdded = true;
        }

        if (areScriptsAdded) {
            buildCalcVariables();
            buildRuleScripts(true);
        }
    }

    /**
     * Inserts a repeated section after the section keyed sectionKey, in the page model and in the
     * layout, then rebuilds everything that depends on the page's fields. Scripts and triggers are
     * rebuilt, RuleUtilities is recreated with the new views, and triggers, calculations, rules,
     * lookups and advanced rules run again.
     */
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
                    // The copy goes right after the matching section in the page's list; if no
                    // section matches, the model is unchanged but views are still added.
                    sf.getSection().add(index + 1, section);
                    break;
                }

                index++;
            }
        }

        int previousIndex = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));
        // The new position is the previous section view's index plus the new section's visual
        // field count plus one: a section view at child 4 with 3 visual fields gives 8. This lands
        // after the previous block when the previous section has the same fields as the new copy.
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


        // The views are inserted from the computed position, and the scroll then brings the new
        // section into view.
        FormSection formSection = populateSectionFields(section, previousIndex);

        LibraryUtils.scrollToView(mFormScrollView, formSection);

        rebuildScripts(section);
        setupTriggers();

        if (mReferencedFilterFields == null)
            mReferencedFilterFields = new LinkedHashMap<String, List<Field>>();

        // rebuild rule utility
        subformRuleUtility = new RuleUtilities(sf, mFormFieldViews, sf.getFieldMap(), sf.getSectionMap(), mTriggers, mAssociatedRules, sf.getRules(),
                sf.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

        performAllTriggers(mEnableTriggers);

        // Rules run with the existing script, the rule script is then rebuilt with force, and
        // calculations run again with the rebuilt maps.
        performCalculations(null);
        performAllRules();
        buildRuleScripts(true);
        performCalculations(null);

        performLookups(null);
        performAdvancedFormRules(null);
    }

    /**
     * Removes a section's view and its field views from the layout and the view map, then the
     * section from the page by key. The remaining repeating copies of the same parent are
     * re-rendered with render(null), and the same rebuild and re-run sequence as addSection
     * follows.
     */
    @Override
    public void removeSection(String sectionKey, Object sectionObj) {
        Section section = (Section) sectionObj;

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
                    sf.getSection().remove(index);
                    break;
                }

                index++;
            }
        }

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
        // Builds the keys the new copy's fields would take, field key, underscore and section
        // counter, so field qty with counter 3 gives qty_3. If any such key already exists on the
        // page, compared case-sensitively, false is returned.
        Section newSection = (Section) sectionObj;

        if (newSection != null) {
            for (Field field : newSection.getField()) {

                String key = field.getFieldKey() + "_" + newSection.getSectionCounter();

                if (getSubFormFieldExists(key)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Delegates to RuleUtilities; subformRuleUtility must already exist.
     */
    private void performAllTriggers(boolean enableTriggers) {
        subformRuleUtility.performAllTriggers(enableTriggers);
    }

    /**
     * Refills mTriggers from scratch, so triggers of removed copies drop out and new copies are
     * added; it must run before a new RuleUtilities is built.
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
     * Marks every field named as a filter key by another non-variable field of the page, repeating
     * copies included, as used in a rule script. Errors, such as a missing page, are logged.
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

    /**
     * Logs the saved user details, starts a background save of the form, and shows a
     * non-cancelable dialog whose OK opens StartActivity with type logout and finishes this
     * activity.
     */
    private void forceInvalidSessionLogout() {

        Utilities.logError("SubFormActivity", String.format("forceInvalidSessionLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s",
                loggingUserId, loggingAccountId, loggingUserName));

        new SaveFormInstanceTask().execute();

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);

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

        if (!this.isFinishing()){
            dlgAlert.show();
        }
    }

    /**
     * Launches a task for the clicked button with this page's subform key, index and first-section
     * GUID.
     */
    public void onButtonTaskLaunchClick(View view) {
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
     * Saves the shared form as in progress. The constructor runs on the calling thread and takes
     * the form JSON, display mask and user ids at that moment, so the background write stores that
     * snapshot even if fields change afterwards. Being static, it holds no reference to the
     * activity.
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
            // The result is always true and is only logged on completion.
            LibraryUtils.saveFormInstanceToLocalDb(currentForm, FormStatus.IN_PROGRESS, accountId, userId, formJson, displayMask);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utilities.logInfo("SubFormActivity", "SaveFormInstanceTask onPostExecute - Instance Saved");
        }
    }


}

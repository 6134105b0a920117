/*
 * Runs the on-screen editing of the form held in GlobalState.currentForm, showing one page at a
 * time and keeping field values, rule scripts, calculations, lookups and triggers in step as the
 * user edits. onCreate loads the field and section maps from the form, builds the rule script,
 * calculation maps and trigger list, and then calls renderForm. renderForm creates one view per
 * field, registers each in mFormFieldViews and builds the RuleUtilities that rules and triggers
 * act through. Field views report edits through onValueChanged and picker screens through
 * onActivityResult; both update the Field model and then rerun whatever depends on it. Submission
 * validates every page, takes an offline, no-network, workflow or plain path, saves with
 * SaveFormInstanceTask and sends with SubmitFormResultTask, whose failures record an ErrorType on
 * the activity and end in a logout dialog.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import com.sydadex.fastfield.ui.ocr.ScanLabelSourcePickerBottomSheet;
import com.sydadex.fastfield.ui.ocr.ScanLabelSourcePickerRouting;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.core.widget.NestedScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.TasksUtils;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import com.sydadex.fastfield.adapters.FormIndexItemAdapter;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.adapters.WorkflowAdapter;
import com.sydadex.fastfield.adapters.WorkflowCommentsAdapter;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.FormIndexItem;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Stage;
import com.sydadex.fastfield.fieldmodels.Workflow;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormSectionEnd;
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
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.JavascriptBridge;
import com.sydadex.fastfield.utility.WorkflowUtility;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.owasp.encoder.Encode;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    /**
     * Log tag for the Utilities logging calls that pass TAG; most other logging calls in this
     * class pass the class name as a literal instead.
     */
    private static final String TAG = "FormActivity";

    /**
     * Last trim-memory level that was logged; onTrimMemory logs a level only when it differs from
     * this one, so a run of identical callbacks produces a single log entry.
     */
    private int lastTrimMemory;
    /**
     * Maps each field key, section key and section end-marker key ("<sectionKey>_end") of the page
     * on screen to its view. renderForm replaces it with a new map on every render and publishes
     * it through GlobalState; RuleUtilities is rebuilt with the new map each time.
     */
    private LinkedHashMap<String, View> mFormFieldViews;
    private BottomNavigationView mBottomNavigationView;
    private NestedScrollView mFormScrollView;
    private LinearLayout mFormLayout;
    /**
     * Taken from currentForm.getFieldMap() in onCreate and used for every key-to-Field lookup
     * here; addSection and removeSection put and remove the fields of repeated section copies so
     * their suffixed keys resolve as well.
     */
    private LinkedHashMap<String, Field> mFields; // field key : field
    private LinkedHashMap<String, Section> mSections; // section key : section
    /**
     * Number of pages, read in onCreate and again on each render; setPageNavButtonState and
     * onBtnNextClicked use it as the upper bound for the page index.
     */
    private int mPageCount;
    /**
     * Menu items of the bottom navigation; setPageNavButtonState sets their enabled state and
     * their "Page n" titles after each render.
     */
    private MenuItem mBtnPrev;
    private MenuItem mBtnNext;

    // ************ Misc ****************
    private int mPageIndex = 0;
    private TextView mPage;
    /**
     * Scroll position from saved state; renderForm applies it once after the page is built and
     * then resets both values to 0, so later renders start at the top.
     */
    private int mSavedScrollX;
    private int mSavedScrollY;
    /**
     * Text of the rules.js asset, read on first use and reused by every buildRuleScripts call.
     */
    private String mRuleTemplate;
    /**
     * Rule-owning field key to the keys its rule script refers to; buildRuleScripts uses it to
     * rewrite "$key$" tokens, and getCalcNumberValues uses it to find the referenced list pickers.
     */
    private LinkedHashMap<String, List<String>> mRulesConnectedToFields;
    /**
     * Field key to the keys of the fields whose rule scripts refer to it;
     * performAllRules(fieldKey) runs only the scripts listed here, and its key set is what
     * buildRuleScripts captures for the script data.
     */
    private LinkedHashMap<String, List<String>> mFieldsConnectedToRules;
    /**
     * The two form-rule maps link fields and advanced form rules in both directions; runFieldCalc
     * uses mFormRulesConnectedToFields to find the variables to rerun after a calculated value
     * changes.
     */
    private LinkedHashMap<String, List<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, List<String>> mFormRulesConnectedToFields;
    /**
     * Text of the calculation.js asset, read on first use; runFieldCalc fills its placeholders
     * separately for each calculated field.
     */
    private String mCalculationTemplate;
    /**
     * Loaded once on the first buildRuleScripts call and not reloaded on reset; it is handed to
     * RuleUtilities on each render.
     */
    private LinkedHashMap<String, List<String>> mVariablesConnectedToFields;
    /**
     * Field key to the calculated fields whose formulas use it; performCalculationsNew walks it to
     * update only the dependents of a changed field.
     */
    private LinkedHashMap<String, List<String>> mFieldsConnectedToCalculations;
    /**
     * Links between advanced form rules, built from mFieldsConnectedToFormRules and passed to
     * RuleUtilities.
     */
    private LinkedHashMap<String, List<String>> mAssociatedRules;
    /**
     * Created empty on the first render and kept across renders, so RuleUtilities receives the
     * same map each time it is rebuilt.
     */
    private LinkedHashMap<String, List<Field>> mReferencedFilterFields;
    /**
     * Calculated field key to the keys its formula refers to; runFieldCalc rewrites those tokens
     * and collects list-picker numbers for them.
     */
    private LinkedHashMap<String, List<String>> mCalculationsConnectedToFields;
    /**
     * True between a passing session check in onResume and the next onPause; the logout dialog of
     * SubmitFormResultTask is shown only while it is true.
     */
    private boolean isActivityRunning;
    /**
     * Fields that carry triggers, built once by setupTriggers and kept current by addTriggers and
     * removeTriggers as repeated sections come and go.
     */
    private ArrayList<Field> mTriggers;
    public static final String VISIBLE = "visible";

    /**
     * Set in onCreate when either the data or the media post override URL is non-blank. It changes
     * how a 401 is classified in processGateKeepException and lets the server's error text replace
     * the standard submit-failure messages.
     */
    private boolean isDirectPostAccount = false;
    /**
     * Gates for calculations (and form rules), rule scripts and triggers. renderForm clears all
     * three while views are built and sets them once the page exists; performAllRules also clears
     * mEnableRules while it runs, so nested calls return at once.
     */
    private Boolean mEnableCalcs = false;
    private Boolean mEnableRules = false;
    private Boolean mEnableTriggers = false;
    /**
     * True while renderForm runs; the page buttons and the notes item ignore taps while it is set.
     */
    private Boolean mRenderingForm = false;
    /**
     * Recreated on every render with the current maps and views, so it is null until the first
     * page has been built.
     */
    private RuleUtilities ruleUtility;
    /**
     * The rule template with section fields and all rule functions filled in; the $CALC_DATA$ and
     * $CALC_NUMBERS$ placeholders are left in it for performAllRules to fill on each run.
     */
    private String script;
    /**
     * Script text shown by the debug dialog; each is cleared at the start of a rule or calculation
     * call and filled again as scripts run.
     */
    private String debugRuleScript = "";
    private String debugCalcScript = "";
    /**
     * Function names "script1", "script2" and so on, in the order buildRuleScripts emitted them;
     * performAllRules(null) runs them in this order.
     */
    private final ArrayList<String> scripts = new ArrayList<String>();
    /**
     * Set as soon as any rendered field has a summary trigger and never reset; it makes the
     * Summary popup item visible.
     */
    private boolean mFormHasSummaryTriggers;

    /**
     * Failure details of the last submit attempt, written by SubmitFormResultTask on its
     * background thread and by processGateKeepException, then read in onPostExecute to pick the
     * error dialog. errorType starts as OTHER, so a failure that sets nothing is reported as
     * unknown.
     */
    private ErrorType errorType = ErrorType.OTHER;
    private String errorFileName = "";
    private String exceptionMsg = "";
    private String errorMediaDirectory = "";
    /**
     * Field whose missing media or empty workflow e-mail the next dialog reports;
     * missingWorkflowFieldKey reads its name and key, so it has to be set before that builder is
     * created.
     */
    private Field missingField = null;

    // true while the form is being created in onCreate
    private boolean creatingForm = true;

    /**
     * Reset to false at the start of every performLookups call and set when a local lookup query
     * runs. While true, performAllRules and performCalculationsNew treat any key as linked, and
     * the calculation pass runs every formula instead of only the dependents.
     */
    private boolean lookupsExecuted = false;
    /**
     * Index into the recipient list of the workflow dialog; -1 means no recipient chosen, and the
     * forward button then falls back to user id 0 and an empty e-mail.
     */
    private int mWorkflowPosition = -1;

    /**
     * Process-wide progress dialog shared with the background tasks, which show, update and hide
     * it.
     */
    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    /**
     * Bundle keys for the page index and scroll position, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private final String CURRENT_PAGE_INDEX_KEY = "mCurrentPageIndex";
    private final String SAVED_SCROLL_X_KEY = "mSavedScrollX";
    private final String SAVED_SCROLL_Y_KEY = "mSavedScrollY";
    /**
     * Bundle keys and copies of the account id, user id and user name; they are restored in
     * onCreate only so the logout log lines still name the user after the activity was recreated.
     * -1 and "" mean nothing was restored.
     */
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated; the page, scroll position and
        // logging details come back before the form is checked.
        if(savedInstanceState != null){
            mPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX_KEY, 0); // Restore the last page index
            mSavedScrollX = savedInstanceState.getInt(SAVED_SCROLL_X_KEY, 0);
            mSavedScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y_KEY, 0);
            // These getInt calls have no default, so a bundle without the keys yields 0 rather
            // than -1, and getString yields null.
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, "Populated user info from savedInstanceState in onCreate. CurrentForm null?: " + (GlobalState.getInstance().currentForm == null));
        }

        // After the process was recreated the in-memory form can be gone; LibraryUtils gets one
        // chance to restore it before the screen gives up.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);

            // Check again after the recovery attempt
            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                // Returns before setContentView, so the logout dialog is shown over an empty
                // activity and none of the view and map fields below are set.
                forceInvalidSessionLogout();
                return;
            }
        }

        creatingForm = true;
        // Clearing the submitted flag lets onPause and SaveFormInstanceTask save this instance; a
        // leftover true from a previous submission would skip every save.
        GlobalState.getInstance().setSubmitted(false);

        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
            GlobalState.getInstance().startLocationUpdates();

        setContentView(R.layout.activity_form);
        setSupportActionBar(findViewById(R.id.form_activity_toolbar));
        // Registers this screen in GlobalState; onDestroy removes it only if no newer form screen
        // has taken its place.
        GlobalState.getInstance().setCurrentFormActivity(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // A form opened from an anonymous dispatch gets no Up button; onCreateOptionsMenu
            // shows the exit item for that case instead.
            if(GlobalState.getInstance().isAnonDispatchLaunch()) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setTitle("Form Instance");
        }

        // setupNavMenu looks up its own views, so it can run before the scroll view and layout
        // fields below are assigned.
        setupNavMenu();
        mFormScrollView = findViewById(R.id.scrollViewFormActivity);
        mFormLayout = findViewById(R.id.layoutFormActivity);
        
        // An account is a direct post account when it has a data or media post override URL
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl()) || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl());

        // The scroll view takes focus ahead of its children, so building the page does not hand
        // focus, and the keyboard, to the first text field.
        mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);
        // Hides the keyboard on every press and release inside the form; returning false leaves
        // the event to the scroll view, so scrolling and taps still work.
        mFormScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
                    Utilities.hideKeyBoard(FormActivity.this, v);
                return false;
            }
        });
        
        // These maps must be set before the build steps below, which read mFields to decide how
        // field tokens are rewritten.
        mFields = GlobalState.getInstance().currentForm.getFieldMap();
        mSections = GlobalState.getInstance().currentForm.getSectionMap();
        mPageCount = GlobalState.getInstance().currentForm.getPage().size();

        // Order matters: the rule script and its maps, the calculation maps and the trigger list
        // all have to exist before renderForm, because renderForm hands them to a new
        // RuleUtilities and at once runs lookups, calculations, rules and triggers.
        buildRuleScripts();
        buildCalcVariables();
        setupTriggers();
        renderForm();
        // From here on onValueChanged handles edits; during the first render it returned
        // immediately.
        creatingForm = false;

        // The first-form tutorial is laid over the rendered form while it is switched on and not yet seen.
        FormTutorialManager formTutorialManager = new FormTutorialManager(this, FirebaseAnalytics.getInstance(this));
        if (formTutorialManager.shouldShowFormTutorial()) {
            formTutorialManager.show();
        }
    }

    /**
     * Wires the bottom navigation, the submit and label-scan buttons and the overflow popup. The
     * form is read once here, so the Directions and Notes decisions use the form that was current
     * when the menu was built.
     */
    private void setupNavMenu() {
        final Form form = GlobalState.getInstance().currentForm;

        final PopupMenu popupMenu = new PopupMenu(FormActivity.this, mBottomNavigationView);

        mBottomNavigationView = findViewById(R.id.activity_form_bottom_navigation);
        mBtnPrev = mBottomNavigationView.getMenu().findItem(R.id.menu_form_activity_item_previous);
        mBtnNext = mBottomNavigationView.getMenu().findItem(R.id.menu_form_activity_item_next);

        // Every item returns true, which the bottom navigation takes as handled; the menu item
        // opens the popup and each other item calls its matching handler.
        mBottomNavigationView.setOnNavigationItemSelectedListener((menuId) -> {
            int id = menuId.getItemId();
            if( id == R.id.menu_form_activity_item_menu) {
                // MenuPopupHelper is used so that icons are forced to show in the popup; the
                // visibility changes below run after show() has been called.
                MenuPopupHelper popupHelper = new MenuPopupHelper(FormActivity.this, (MenuBuilder) popupMenu.getMenu(), mBottomNavigationView);
                popupHelper.setForceShowIcon(true);
                popupHelper.show();
                // The Summary item only ever becomes visible here, matching
                // mFormHasSummaryTriggers, which also never goes back to false.
                if(mFormHasSummaryTriggers) {
                    MenuItem item = popupMenu.getMenu().findItem(R.id.menu_item_form_summary);
                    if(item != null) {
                        item.setVisible(true);
                    }
                }
                // Show Directions only if the form has a lat/lon or address location
                MenuItem directionsMenuItem = popupMenu.getMenu().findItem(R.id.menu_item_form_directions);
                if (!MappingUtils.formHasLatLonLocation(form) && !MappingUtils.formHasAddressLocation(form)) {
                    directionsMenuItem.setVisible(false);
                } else {
                    if(directionsMenuItem != null) {
                        directionsMenuItem.setVisible(true);
                    }
                }
            } else if(id == R.id.menu_form_activity_item_index) {
                onBtnIndexClicked();
            } else if( id == R.id.menu_form_activity_item_submit) {
                onSubmitButtonClick();
            } else if (id == R.id.menu_form_activity_item_previous) {
                onBtnPrevClicked();
            } else if (id == R.id.menu_form_activity_item_next) {
                onBtnNextClicked();
            }
            return true;
        });
        // The floating button runs the same submit flow as the bottom navigation item.
        FloatingActionButton btnSubmit = findViewById(R.id.fab_form_submit);
        btnSubmit.setOnClickListener((v) -> { onSubmitButtonClick(); });

        // OCR label scan: shown only when scanning is enabled for the account and the user. The
        // scanners write into the form's fields, so the form is re-rendered on OK.
        ActivityResultLauncher<Intent> ocrLabelScannerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        renderForm();
                    }
                });
        // The launcher above is registered while onCreate runs, which registerForActivityResult
        // requires; registering it on the first tap instead would be too late.
        FloatingActionButton btnLabelScanner = findViewById(R.id.fab_ocr_label_scan);
        // Both the account setting and the user preference must be on; otherwise the button is
        // removed from the layout (GONE), not just made invisible.
        boolean labelScanEnabled = GlobalState.getInstance().isOcrAccountLevelScanningEnabled() &&
                GlobalState.getInstance().isOcrUserPrefScanningEnabled();
        btnLabelScanner.setVisibility(labelScanEnabled ? View.VISIBLE : View.GONE);
        btnLabelScanner.setOnClickListener((v) -> {
            // The source picker is offered only with AI scanning enabled and a network.
            if (GlobalState.getInstance().isAiocrAccountLevelScanningEnabled() && Utilities.isNetworkAvailable()) {
                // The bottom sheet answers through the fragment result listener registered below,
                // not through a return value.
                new ScanLabelSourcePickerBottomSheet().show(getSupportFragmentManager(), "ScanLabelSourcePickerBottomSheet");
            } else {
                ocrLabelScannerLauncher.launch(new Intent(FormActivity.this, OCRLabelScannerActivity.class));
            }
        });
        // Receives the source picked in the bottom sheet under its "action" extra, turns it into
        // an Intent through ScanLabelSourcePickerRouting and launches it with the same launcher,
        // so an OK result re-renders the form just as for the direct scanner.
        getSupportFragmentManager().setFragmentResultListener("scan_label_source_picker_request", this,
                (requestKey, bundle) -> ocrLabelScannerLauncher.launch(
                        ScanLabelSourcePickerRouting.createIntent(FormActivity.this, bundle.getString("action"), null)));

        // The popup's items are inflated here, before the Notes and Debug items are looked up
        // below.
        popupMenu.inflate(R.menu.menu_form_activity_popup);

        // A tap on a popup item runs the matching handler; the Tasks item is present but does
        // nothing.
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_item_form_validate) {
                onBtnValidationClicked();
            } else if (id == R.id.menu_item_form_notes) {
                onBtnCommentsClicked();
            } else if (id == R.id.menu_item_form_tasks) {
                // tasks item has no action
            } else if (id == R.id.menu_item_form_directions) {
                // Coordinates take priority: a form with both a lat/lon and an address opens the
                // map at the coordinates.
                if (MappingUtils.formHasLatLonLocation(form)) {
                    MappingUtils.launchMapIntent(FormActivity.this, form.getLocation().getLatitude(), form.getLocation().getLongitude());
                } else if (MappingUtils.formHasAddressLocation(form)) {
                    MappingUtils.launchMapIntent(FormActivity.this, form.getLocation().getAddress());
                }
            } else if (id == R.id.menu_item_form_summary) {
                onBtnSummaryClicked();
            } else if (id == R.id.menu_item_form_debug) {
                onBtnDebugClicked();
            }
            return true;
        });

        // Notes lists prior workflow comments, so it is shown only when the form's workflow has at
        // least one stage.
        MenuItem notesItem = popupMenu.getMenu().findItem(R.id.menu_item_form_notes);
        if (form != null && form.getWorkflow() != null && form.getWorkflow().getStages() != null && form.getWorkflow().getStages().size() > 0 && notesItem != null) {
            notesItem.setVisible(true);
        } else {
            notesItem.setVisible(false);
        }

        MenuItem debugItem = popupMenu.getMenu().findItem(R.id.menu_item_form_debug);
        // The debug item is offered in dev builds or when the debug setting is on.
        if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
            debugItem.setVisible(true);
        } else {
            debugItem.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");
        // Save the current page
        savedInstanceState.putInt(CURRENT_PAGE_INDEX_KEY, mPageIndex);
        // The scroll view is null when onCreate returned early for lack of a form, so scroll
        // values are saved only once the layout exists.
        if (mFormScrollView != null) {
            savedInstanceState.putInt(SAVED_SCROLL_X_KEY, mFormScrollView.getScrollX());
            savedInstanceState.putInt(SAVED_SCROLL_Y_KEY, mFormScrollView.getScrollY());
        }

        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        // These three values are read back in onCreate only for the logout log lines.
        savedInstanceState.putInt(LOGGING_ACCOUNT_ID_KEY, globalState.getCurrentAccountId());
        savedInstanceState.putInt(LOGGING_USER_ID_KEY, globalState.getCurrentUserId());
        savedInstanceState.putString(LOGGING_USERNAME_KEY, globalState.getCurrentUserName());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reloads both calculation maps from the form. performCalculations calls it before every pass,
     * so fields added or removed with repeated sections are picked up.
     */
    private void buildCalcVariables() {
        mFieldsConnectedToCalculations = GlobalState.getInstance().currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = GlobalState.getInstance().currentForm.calculationsConnectedToFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The form-clear item is usable only in kiosk mode and the exit item only for
        // anonymous-dispatch launches; outside those cases each is both disabled and hidden.
        getMenuInflater().inflate(R.menu.menu_form_activity_action_items, menu);

        // outside kiosk mode, hide the form clear menu option
        if (!GlobalState.getInstance().isKioskMode()) {
            MenuItem formClearItem = menu.findItem(R.id.action_formclear);
            if (formClearItem != null) {
                formClearItem.setEnabled(false);
                formClearItem.setVisible(false);
            }
        }

        if (!GlobalState.getInstance().isAnonDispatchLaunch()) {
            MenuItem formExitItem = menu.findItem(R.id.action_formexit);
            if (formExitItem != null) {
                formExitItem.setEnabled(false);
                formExitItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public void onResume() {
        // Re-checks state and session each time the screen comes back. A missing form or an
        // invalid session ends in the logout dialog; only a passing check sets isActivityRunning.
        super.onResume();

        if (GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState Invalid in onResume. Forcing Logout.");
            forceInvalidSessionLogout();
        } else {

            if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                GlobalState.getInstance().startLocationUpdates();

            boolean invalidSession = false;

            // A valid session or offline mode is enough to keep working; offline mode needs no
            // session at all.
            if (GatekeeperApiClient.getInstance().isSessionValid() || GlobalState.getInstance().isWorkOffline()) {
                if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                    GlobalState.getInstance().startLocationUpdates();
            } else if (GlobalState.getInstance().isKioskMode()) {
                // if in kiosk mode, attempt to get a session token
                if (GlobalState.getInstance().getKioskFormId() != 0 && !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName()) && !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentPassword())) {

                    // The login task is read with get(), so the UI thread waits for the network
                    // call to finish before the screen goes on.
                    AuthenticateResult result = null;
                    try {
                        result = new PerformLoginTask(this).execute(GlobalState.getInstance().getCurrentUserName(), GlobalState.getInstance().getCurrentPassword()).get();
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, "onResume() : kiosk mode - PerformLoginTask() task exception " + ex.getLocalizedMessage());
                    }

                    // A successful kiosk login does not keep the current entries: clearFormKiosk
                    // drops the form and restarts the screen with a fresh copy of the kiosk form.
                    // A failed login, or missing kiosk credentials or form id, counts as an
                    // invalid session.
                    if (result != null) {
                        clearFormKiosk();
                    } else {
                        invalidSession = true;
                    }

                } else {
                    invalidSession = true;
                }
            } else {
                invalidSession = true;
            }

            if (invalidSession) {
                Utilities.logError(TAG, "Session Invalid in onResume. Possible shared login? Forcing Logout.");
                forceInvalidSessionLogout();
            } else {
                isActivityRunning = true;
            }
        }
    }

    /**
     * Replaces the current form with a fresh copy of the kiosk library form and restarts this
     * screen. The current form is set to null first, so nothing of the old entries is carried over
     * even if the reload fails.
     */
    private void clearFormKiosk() {
        GlobalState.getInstance().currentForm = null;

        LibraryUtils libraryUtils = new LibraryUtils(this);

        // load and launch the default form for kiosk
        int kioskFormID = GlobalState.getInstance().getKioskFormId();
        Form refreshedForm = libraryUtils.retrieveLibraryForm(kioskFormID);
        if (refreshedForm != null) {
            // The new instance's creation time is stamped in the device time zone before it is
            // started.
            final DateTime now = new DateTime().withZone(DateTimeZone.getDefault());
            refreshedForm.setCreationTimeStamp(now.toString());
            LibraryUtils.startFormInstance(refreshedForm, this);

            // Finishing and then starting the same intent recreates the screen, so onCreate
            // renders the new form from scratch.
            Intent refresh = getIntent();
            this.finish();
            startActivity(refresh);
        } else {
            Utilities.logError(TAG, String.format("Error in clearFormKiosk - Form ID %s is null after attempting load", kioskFormID));
            forceUnexpectedErrorLogout("Error", "The previous form was cleared, but the default Kiosk form was not found to restart. Please login again, verify the form is available and restart Kiosk mode. If the issue persists, please contact support.");
        }
    }

    /**
     * Checks every page, not only the one on screen, and returns rows for the validation dialog.
     * Hidden fields and fields in hidden sections are skipped. Each invalid field gets a "field"
     * row, preceded by a "page" row when the page name differs from the last one used and a
     * "section" row when the section key differs. Example: fields f1 in section s1 and f2 in s2
     * invalid on page "Main" give rows page Main, section s1, field f1, section s2, field f2, all
     * with page index 0.
     */
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationItemArrayList = new ArrayList<>();
        Form currentForm = GlobalState.getInstance().currentForm;

        if (currentForm != null && currentForm.getPage() != null) {
            String lastPage = "";
            String lastSection = "";
            // Counts pages so each row records which page to open; it advances for every page,
            // including pages without errors.
            int pageIndex = 0;
            for (Page page : currentForm.getPage()) {
                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        if (!field.isHidden() && !field.isSectionHidden() && !field.valueIsValid()) {

                            // Pages are compared by name ignoring case, so two neighbouring pages
                            // with the same name share one page row; header rows carry the key of
                            // the first invalid field that caused them.
                            if (!lastPage.equalsIgnoreCase(page.getPageName())) {
                                validationItemArrayList.add(new ValidationItem("page", field.getFieldKey(), page.getPageName(), pageIndex));
                                lastPage = page.getPageName();
                            }
                            if (!lastSection.equalsIgnoreCase(section.getSectionKey())) {
                                validationItemArrayList.add(new ValidationItem("section", field.getFieldKey(), section.getSectionHeader(), pageIndex));
                                lastSection = section.getSectionKey();
                            }

                            ValidationItem validationItem = new ValidationItem("field", field.getFieldKey(), field.getValidationErrorText(), pageIndex);
                            validationItemArrayList.add(validationItem);
                        }
                    }
                }
                pageIndex++;
            }
        }
        return validationItemArrayList;
    }

    /**
     * Builds the number map for the rule scripts from list pickers that rule scripts refer to. For
     * each picker only the first selected option with a number is kept; later ones are skipped by
     * the has() check. Example: picker "p" with selected options numbered 2 and 5 yields {"p":2},
     * whereas runFieldCalc sums the same selections to 7.
     */
    private JSONObject getCalcNumberValues() {
        // numbers for calculations
        JSONObject calcNumberValues = new JSONObject();
        // mRulesConnectedToFields must already be loaded, which buildRuleScripts does before
        // performAllRules can run.
        for (Field field : GlobalState.getInstance().currentForm.getRuleScriptFieldsForForm()) {
            List<String> referencedCalcKeys = mRulesConnectedToFields.get(field.getFieldKey());
            if (referencedCalcKeys != null) {
                for (String referenced : referencedCalcKeys) {
                    Field referencedField = mFields.get(referenced);
                    if (referencedField != null && (referencedField.getFieldType().equals(FieldType.LIST_PICKER) || referencedField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || referencedField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        ArrayList<DataSource> selections = (ArrayList<DataSource>) referencedField.getValue();
                        if (selections != null) {
                            for (DataSource ds : selections) {
                                //If getNumberValue is present for datasource then add to Number Values.
                                if(ds.getNumberValue() != null) {
                                    if(!calcNumberValues.has(referencedField.getFieldKey())){
                                        try {
                                            calcNumberValues.put(referencedField.getFieldKey(), ds.getNumberValue());
                                        } catch (JSONException e) {
                                            Utilities.logException(e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return calcNumberValues;
    }

    // ********************************************************************************************
    // RuleEngine
    // ********************************************************************************************

    private void buildRuleScripts() {
        // Builds with the cached link maps; only a reset reloads them.
        buildRuleScripts(false);
    }
    /**
     * The key set of mFieldsConnectedToRules, captured when a rule script is built;
     * performAllRules sends only these fields' values to the scripts.
     */
    private ArrayList<String> keys;

    /**
     * Turns each field's rule script into a named JavaScript function and joins them into the
     * rules.js template. With reset true the link maps are reloaded from the form, which
     * addSection, removeSection and rebuildScripts need after repeated sections change the field
     * keys; without it the maps from the last build are reused. Any exception is logged and the
     * previous script stays in place.
     */
    private void buildRuleScripts(boolean reset) {
        try {   
            StringBuilder scripts = new StringBuilder();
            int i = 0;
            // The name list is cleared and the counter starts again at 0, so function names are
            // handed out afresh on every build and each field's script reference is rewritten.
            this.scripts.clear();
    
            if ( mFieldsConnectedToRules == null || reset ) {
                mFieldsConnectedToRules = GlobalState.getInstance().currentForm.fieldsConnectedToFieldScriptRules();
            }
    
            if ( mRulesConnectedToFields == null || reset) {
                mRulesConnectedToFields = GlobalState.getInstance().currentForm.fieldScriptRulesConnectedToFields();
            }

            if ( mFieldsConnectedToFormRules == null || reset ) {
                mFieldsConnectedToFormRules = GlobalState.getInstance().currentForm.fieldsConnectedToAdvancedFormRules();
            }

            if ( mFormRulesConnectedToFields == null || reset ) {
                mFormRulesConnectedToFields = GlobalState.getInstance().currentForm.formRulesConnectedToFields(mFieldsConnectedToFormRules);
            }

            if ( mAssociatedRules == null || reset ) {
                mAssociatedRules = GlobalState.getInstance().currentForm.advancedFormRulesConnectedToOtherAdvancedFormRules(mFieldsConnectedToFormRules);
            }

            if ( mVariablesConnectedToFields == null) {
                mVariablesConnectedToFields = GlobalState.getInstance().currentForm.variablesConnectedToFields();
            }
            
            // Marks the fields other fields filter on, so a change to them reruns rule scripts
            // through onValueChanged.
            markFieldFilters(GlobalState.getInstance().currentForm);
            
            List<Field> fields = GlobalState.getInstance().currentForm.getRuleScriptFieldsForForm();
            for (Field field : fields) {
                // The counter moves before the skip, so a field whose script refers to no other
                // field uses up a number without producing a function. Example: with fields a (no
                // references) and b, b's function is script2 and no script1 exists.
                i++;
                String rule = field.getRuleScript();
                
                List<String> keys = mRulesConnectedToFields.get(field.getFieldKey());
                // Such a field gets no function and keeps whatever script reference it had before.
                if (keys == null) {continue;}
                for (String key : keys) {
                    // "#$key$" has to be replaced before "$key$": the plain form is contained in
                    // the hashed one, and the other order would leave "#value('key')". Example:
                    // "$qty$ > #$price$" with qty a numeric entry becomes "valueAsNumber('qty') >
                    // valueNumber('price')".
                    rule = rule.replace("#$" + key + "$", String.format("valueNumber('%s')", key));
                    Field linkedField = mFields.get(key);
                    if (linkedField!=null && linkedField.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                        rule = rule.replace("$" + key + "$", String.format("valueAsNumber('%s')", key));
                    }else {
                        rule = rule.replace("$" + key + "$", String.format("value('%s')", key));
                    }
                }
                // Each function resets scriptResult, names its own field and section, runs the
                // rule and returns actionResult(); performAllRules passes that returned string to
                // ruleUtility.performRuleAction.
                scripts.append(String.format("\nfunction script%s() {", i));
                scripts.append("\nscriptResult = '';");
                scripts.append(String.format("\ncurrentField = '%s';", field.getFieldKey()));
                scripts.append(String.format("\ncurrentSection = '%s';", GlobalState.getInstance().currentForm.getFieldSectionKey(field.getFieldKey())));
                scripts.append(String.format("\n%s", rule));
                scripts.append("\nreturn actionResult();");
                scripts.append("\n}");

                this.scripts.add(String.format("script%s", i));
                // The field keeps its function name so performAllRules(fieldKey) can call just the
                // scripts linked to a changed field.
                field.setScriptReference(String.format("script%s", i));
            }
    
            // When no function was produced, script and keys keep what they held before, which is
            // null until a form with rule scripts has been built.
            if (scripts.length() > 0) {
                this.keys = new ArrayList<>();
                this.keys.addAll(mFieldsConnectedToRules.keySet());
    
                JSONObject sectionFieldsJSON = null;
                // A JSON error leaves sectionFieldsJSON null, and the $SECTION_FIELDS$ placeholder
                // is then replaced with an empty string.
                try {
                    sectionFieldsJSON = GlobalState.getInstance().currentForm.sectionFieldsFormToJson();
                } catch (JSONException e) {
    
                }
    
                if (Utilities.stringIsBlank(mRuleTemplate)) {
                    mRuleTemplate = Utilities.readAssetsFile(getApplicationContext(), "rules.js");
                }
                // Only the section fields and the rule functions are filled here; the data
                // placeholders are filled per run because field values change between runs.
                script = this.mRuleTemplate;
                script = this.script.replace("$SECTION_FIELDS$", sectionFieldsJSON != null ?  sectionFieldsJSON.toString() : "");
                script = this.script.replace("$FIELD_RULES$", scripts.toString());
            }
        }catch (Exception exception) {
            Utilities.logException(exception);
            Utilities.logError("FormActivity", "buildRuleScripts() : Error building scripts for Form in FormActivity, " + exception.getLocalizedMessage());
        }
    }
    
    /**
     * Runs rule script functions and applies what each returns through ruleUtility. With a null
     * key every function runs in build order; with a key only the scripts of fields linked to it
     * run. mEnableRules is cleared while the scripts run, so rule actions that change fields and
     * reach onValueChanged do not start a nested rule pass; it is set again at the end, also after
     * an exception.
     */
    private void performAllRules(String fieldKey){
        try {
            debugRuleScript = "";
			// Returns with debugRuleScript already cleared, so the debug dialog shows nothing for
			// a pass that was blocked.
			if (!mEnableRules){return;}
            mEnableRules = false;

			if (fieldKey != null) {
				// A field that no rule depends on returns at once unless a lookup just ran; the
				// flag is restored before that return.
				if (!mFieldsConnectedToRules.containsKey(fieldKey) && !lookupsExecuted) {
					mEnableRules = true;
					return;
				}
			}

            // script is null or empty when the form has no rule functions, and then nothing runs.
            if (script != null && script.length() > 0) {
                JSONObject data = null;
                JSONObject calcNumbers = null;
                try {
                    data = GlobalState.getInstance().currentForm.fieldValuesToJsonForCalcs(keys);
                    calcNumbers = getCalcNumberValues();
                } catch (JSONException e) {
                    Utilities.logException(e);
                }

                // The placeholders are filled on a local copy, so this.script keeps them for the
                // next run. Values are limited to the keys captured in buildRuleScripts.
                String script = this.script.replace("$CALC_DATA$", data != null ? data.toString() : "");
                script = script.replace("$CALC_NUMBERS$", calcNumbers != null ? calcNumbers.toString() : "");
                
                if (fieldKey == null) {
                    // PERFORM ALL SCRIPTS

                    // execute all javascripts
                    Log.i("FormActivity", "performAllRules - ALL SCRIPTS");
                    Log.i("FormActivity", "performAllRules scriptCount: " + scripts.size());

                    // One bridge per pass: setup loads the whole script once, each function is
                    // then called by name, and teardown ends the pass.
                    JavascriptBridge javascript = new JavascriptBridge();
                    javascript.setup(script);

                    if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                        debugRuleScript = script;
                    }
                    for (String scriptName : scripts) {
                        Object result = javascript.execute(scriptName);
                        // Undefined means the function returned nothing usable; it is logged, its
                        // action is skipped and the loop moves on to the next function.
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

                    // The scripts to run come from mFieldsConnectedToRules; a linked field with no
                    // script reference, because no function was built for it, is skipped.
                    List<String> scriptFields = mFieldsConnectedToRules.get(fieldKey);
                    if (scriptFields != null) {
                        Log.i("FormActivity", "performAllRules scriptCount: " + scriptFields.size());

                        JavascriptBridge jsProcessor = new JavascriptBridge();
                        jsProcessor.setup(script);
                        for (String scriptFieldKey : scriptFields) {
                            Field field = mFields.get(scriptFieldKey);
                            if (field != null && field.getScriptReference() != null) {
                                Log.i("FormActivity", "performAllRules executing script : " + field.getScriptReference());
                                Object result = jsProcessor.execute(field.getScriptReference());
                                if (result instanceof Undefined) {
                                    Utilities.logError("FormActivity:performAllRules",
                                            "script result error script: " + field.getScriptReference() + " result: " + result);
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
        mEnableRules = true;
    }

    /**
     * Collects every field with triggers, once per activity. Fields of a repeatable section's
     * template and of each of its repeated copies are both added; copies created later are handled
     * by addTriggers and removeTriggers.
     */
    private void setupTriggers(){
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

    /**
     * Reruns the advanced form rules: all rule results are reset, every variable is evaluated,
     * then every form rule runs against the current form. It is gated by mEnableCalcs rather than
     * mEnableRules, so it is off during a render but still runs while a rule script pass is under
     * way.
     */
    private void performFormRules(){
        if (!mEnableCalcs){return;}
        ruleUtility.resetAllFormRules();
        ruleUtility.runAllVariables();
        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
    }
    
	/**
	 * Entry point for a calculation pass: reloads the link maps and starts with an empty list of
	 * visited keys. A null key recalculates every formula.
	 */
	private void performCalculations(String fieldKey){
        buildCalcVariables();
        performCalculationsNew(new ArrayList<>(), fieldKey);
    }
    
    /**
     * Recursive body of a calculation pass. calcFieldsRun holds every key already handled in this
     * pass, so each key is expanded once and cycles end. Example: if a's formula uses b and b's
     * uses a, changing a runs b, recurses on b, runs a, recurses on a and stops because a is
     * already listed. The check comes before the enable check, so a null key is recorded too and
     * the full pass runs once.
     */
    private void performCalculationsNew(List<String> calcFieldsRun, String fieldKey){
        if (calcFieldsRun.contains(fieldKey)){
            return;
        }
        calcFieldsRun.add(fieldKey);
        debugCalcScript = "";
        if (!mEnableCalcs){
            Log.i("FormActivity", "performCalculations, mEnabledCalcs = FALSE; RETURN; fieldKey: " + Encode.forJava(fieldKey));
            return;
        }

        // A key counts as linked when some formula uses it, or whenever a lookup ran in the
        // current lookup call.
        boolean linked = mFieldsConnectedToCalculations.containsKey(fieldKey) || lookupsExecuted;

        if (linked || fieldKey == null) {
            if (Utilities.stringIsBlank(mCalculationTemplate)) {
                mCalculationTemplate = Utilities.readAssetsFile(getApplicationContext(), "calculation.js");
            }
            // Targeted path: each formula that uses the changed field runs, then the pass recurses
            // on that calculated field so values depending on it follow. Example: total = qty *
            // price and grand = total + tax; changing qty runs total, and the recursion on total
            // runs grand.
            if (fieldKey != null && lookupsExecuted == false) {
                List<String> keysToAffect = mFieldsConnectedToCalculations.get(fieldKey);
                if (keysToAffect!=null) {
                    // One bridge serves the formulas at this level; each recursion creates its
                    // own.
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
                        performCalculationsNew(calcFieldsRun, keyToAffect);
                    }

                    debugCalcScript += script;
                }
            }else{
                // Full path, taken for a null key or after a lookup: every calculated field runs
                // in list order with one shared bridge.
                boolean wasReferenced = false;
                //loop through all of the fields that have calculation rules sequentially
                List<Field> fields = GlobalState.getInstance().currentForm.getCalculatedFieldsForm();
                Log.i("FormActivity", "performCalculations, Total Calc Fields : " + fields.size());
                JavascriptBridge javascriptBridge = new JavascriptBridge();
                int counter = 0;

                for (Field field : fields) {
                    runFieldCalc(field, javascriptBridge);
                    if (!wasReferenced) {
                        // Once one formula is found to mention a later field, the search is not
                        // repeated for the remaining fields.
                        if (referencedLater(field.getCalculationFormula(), counter, fields)) {
                            wasReferenced = true;
                        }
                    }
                    counter++;
                }

                // A formula that reads a field computed later in the list saw that field's old
                // value, so the whole list runs once more. Example: [total = $a$ + $b$, a = $x$ *
                // 2]; the first pass computes total with the old a, the second with the new one.
                // There are at most two passes.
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
     * Tells whether calcFormula mentions the key of any field after startIndex in the list. It is
     * a plain text search, so a key that appears inside a longer key or word also counts, and a
     * null formula never matches. Example: fields [total, a], startIndex 0 and formula "$a$ + $b$"
     * give true because "a" occurs in it.
     */
    private boolean referencedLater(String calcFormula, int startIndex, List<Field> fields){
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

    /**
     * Evaluates one calculated field's formula and pushes the result to its view and to everything
     * that reads it. A blank formula does nothing. The formula becomes a returning JavaScript
     * statement, its field tokens are rewritten, and it is placed into the calculation.js template
     * with current values and list-picker numbers. The result is normalized, stored with setValue
     * and rendered, then form rules and filtered fields are refreshed. An error is logged, and one
     * thrown before setValue leaves the value unchanged.
     */
    private void runFieldCalc(Field calcField, JavascriptBridge javascriptBridge) {

        String calculationFormula = calcField.getCalculationFormula();
        if (Utilities.stringIsBlank(calculationFormula)) {
            return;
        }
        try {
            // Bare expressions get a return and a closing semicolon. Example: "$a$ + $b$" becomes
            // "return $a$ + $b$;". The check looks for "return" anywhere, so a formula containing
            // that word elsewhere gets no return added.
            if (!calculationFormula.contains("return")) {
                calculationFormula = "return " + calculationFormula;
            }

            if (!calculationFormula.endsWith(";")) {
                calculationFormula += ";";
            }
            // For each list picker the formula refers to, the numbers of all selected options are
            // summed, skipping null and NaN. Example: picker "p" with options numbered 2 and 5
            // selected gives {"p":7}.
            JSONObject calcNumbers = new JSONObject();

            List<String> keys = mCalculationsConnectedToFields.get(calcField.getFieldKey());
            if (keys!=null) {
                for (String key : keys) {
                    Field field = mFields.get(key);
                    
                    if (field != null && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        Object dataSourcesObject = field.getValue();
                        if (dataSourcesObject != null) {
                            try {
                                ArrayList<DataSource> dataSources = (ArrayList<DataSource>) dataSourcesObject;
                                for(DataSource dataSource : dataSources) {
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

                    // Sub form pickers are read only as value('key'); other fields get the same
                    // rewriting as rule scripts, with "#$key$" first. A key with no field is still
                    // rewritten to value('key') and logged.
                    if (field!=null && field.getFieldType().equals(FieldType.SUB_FORM_PICKER)){
                        calculationFormula = calculationFormula.replace("$" + key + "$", String.format("value('%s')", key));
                    }else{
                        if (field!=null) {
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

            // Only the referenced fields' values are sent; a formula with no references passes a
            // null key list.
            JSONObject data = GlobalState.getInstance().currentForm.fieldValuesToJsonForCalcs(keys);

            String script = this.mCalculationTemplate.replace("$CALC_DATA$", data.toString());
            script = script.replace("$CALC_RULES$", calculationFormula);
            script = script.replace("$CALC_NUMBERS$", calcNumbers.toString());

            // In debug mode the script from its start up to the first "};" after executeRules() is
            // added to debugCalcScript between header and footer lines naming the field.
            if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
                int ruleStart = script.indexOf("executeRules()");
                if (ruleStart != -1) {
                    int ruleEnd = script.substring(ruleStart, script.length() - 1).indexOf("};");
                    if (ruleEnd != -1) {
                        debugCalcScript += "// ===== Script for calc for field : " + calcField.getFieldKey() + "'" + calcField.getFieldName() + "'\n\r";
                        debugCalcScript += script.substring(0, ruleEnd + ruleStart) + "}";
                        debugCalcScript += "// ===================== end of calc for " + calcField.getFieldKey() + "========================\n\r";
                    }
                }
            }

            // Removes the two-character text sequences backslash-t and backslash-r and turns
            // backslash-quote into a plain quote before evaluation; replaceAll takes a regex, so
            // four backslashes in the pattern match one in the text.
            script = script.replaceAll("\\\\t", "");
            script = script.replaceAll("\\\\r", "");
            script = script.replace("\\\"", "\"");

            // Normalizes the result: Undefined becomes null, booleans become "true"/"false", an
            // array gives its first element, and anything that is not a finite number becomes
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
                        if (Double.isNaN(((Number) result).doubleValue()) || Double.isInfinite(((Number) result).doubleValue())) {
                            result = null;
                        }
                    } catch (Exception exception) {
                        result = null;
                    }
                }
            }
            // null is a valid result and clears the field.
            calcField.setValue(result);

            // A calculated field on another page has no view here; only its value is updated.
            View formFieldView = mFormFieldViews.get(calcField.getFieldKey());
            if (formFieldView != null) {
                ((FieldRefreshListener) formFieldView).render(calcField);
            }

            // When the result feeds advanced form rules, every variable linked to the field is
            // rerun and all form rules run after each one, so n variables mean n full form-rule
            // runs after a single reset.
            if (calcField.isUsedInAdvancedFormRule()) {
                List<String> variables = mFormRulesConnectedToFields.get(calcField.getFieldKey());
                if (variables != null) {
                    ruleUtility.resetAllFormRules();
                    for (String variableName : variables) {
                        ruleUtility.runVariableByName(variableName);
                        ruleUtility.runAllFormRules(GlobalState.getInstance().currentForm);
                    }
                }
            }

            // Fields on this page filtered by the calculated field are redrawn with its new
            // filtered value.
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

    /**
     * Shows the form's page and section index. Choosing an entry on another page saves the
     * instance in the background and renders that page; a section entry also scrolls to its
     * header. creatingForm is set around each render so the new views do not trigger
     * onValueChanged.
     */
    private void showFormIndex(final List<FormIndexItem> formIndexItems) {
		FormIndexItemAdapter adapter = new FormIndexItemAdapter(FormActivity.this, android.R.layout.select_dialog_item, formIndexItems);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
		builder.setTitle("Form Index");
		builder.setSingleChoiceItems(adapter, -1, (dialog, position) -> {
			FormIndexItem item = formIndexItems.get(position);
			if (item.type.equalsIgnoreCase("page")) {
				if (item.pageIndex != mPageIndex) {
					// The save runs in the background while the new page renders from the same
					// in-memory form.
					new SaveFormInstanceTask(getApplicationContext()).execute();
					mPageIndex = item.pageIndex;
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
				final View view = mFormFieldViews.get(item.fieldKey);
				if (view != null) {
					// Scrolling is posted with a short delay so the newly added views have been
					// laid out; before layout getTop() returns 0.
					mFormScrollView.postDelayed(() -> mFormScrollView.scrollTo(0, view.getTop()), 30);
				}
			}
			dialog.dismiss();
		});
		builder.setPositiveButton("OK", (dialog, which) -> { });
		
		final AlertDialog dialog = builder.create();
		
		if (!isFinishing()) {
			dialog.show();
		}
	}

    /**
     * Lists the rows from validateForm. Only "field" rows react: they switch to the field's page
     * when needed (saving first), scroll to the field and close the dialog. A tap on a page or
     * section row does nothing and leaves the list open.
     */
    private void showValidationErrors(final ArrayList<ValidationItem> index) {
        ListAdapter adapter = new ValidationItemAdapter(this, android.R.layout.select_dialog_item, index);
        final Context context = this;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(Html.fromHtml("<font color='#FF7F27'>Validation Errors</font>"));
        dialogBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ValidationItem vI = index.get(item);
                if (vI.type.equalsIgnoreCase("field")) {
                    final View v;

                    if (vI.pageIndex != mPageIndex) {
                        new SaveFormInstanceTask(getApplicationContext()).execute();
                        mPageIndex = vI.pageIndex;
                        creatingForm = true;
                        renderForm();
                        creatingForm = false;
                    }
                    v = mFormFieldViews.get(vI.fieldKey);

                    if (v != null) {
                        mFormScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mFormScrollView.scrollTo(0, v.getTop());
                            }
                        }, 30);
                    }

                    dialog.dismiss();
                }
            }
        });

        dialogBuilder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //noop
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows the debug items of the last rule run; taps on the items do nothing.
     */
    private void showRulesDebug(final List<RuleDebugItem> debug) {
        ListAdapter adapter = new RuleDebugItemAdapter(this, android.R.layout.select_dialog_item, debug);
        final Context context = this;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(Html.fromHtml("<font color='#FF7F27'>Rule Debug Results (last executed)</font>"));
        dialogBuilder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                //noop
            }
        });
        dialogBuilder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //noop
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Shows a rule or calculation script with buttons to copy it or send it through a share
     * chooser. The message stays "No Data Available" for a blank script or the text "null".
     */
    private void showScriptDebug(final String script, final String scriptType) {
        final Context context = this;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(scriptType + " Script");
        dialogBuilder.setMessage("No Data Available");
        if(!Utilities.stringIsBlank(script) && !"null".equalsIgnoreCase(script)){
            dialogBuilder.setMessage(script);
        }
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        dialogBuilder.setNegativeButton("Copy-to-Clipboard", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip =
                        android.content.ClipData.newPlainText("Copied Text", script);
                clipboard.setPrimaryClip(clip);
            }
        });

        dialogBuilder.setNeutralButton("Email-Script", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // setType is called twice; the later call replaces the first, so the intent goes
                // out as text/plain.
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, scriptType + " Script");
                sendIntent.putExtra(Intent.EXTRA_TEXT, script);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Send Email"));
            }
        });

        if (!isFinishing()) {
            dialogBuilder.show();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the focused text field clears its focus, which ends editing in that
        // field. The event is always passed on, so the tap still reaches whatever lies under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onValueChanged(String fieldKey, Object newValue) {
        // Called by field views when a value changes. It stores the value on the Field (list
        // pickers excepted), stamps time and location, saves memory values, clears and redraws
        // fields filtered by this one, runs lookups, rebuilds scripts for repeated sections, and
        // reruns calculations, rules, triggers and form rules as the field's flags require. Any
        // exception is logged and the remaining steps for this change are skipped.
        try {

            //quick escape if still creating form fields - we don't want onValueChanged() events firing during this time
            if (creatingForm) {
                return;
            }

            // Each edit restarts location updates when the form needs location and permission is
            // held.
            if (GlobalState.getInstance().isNeedsLocation()) {
                if (permissionLocation()) {
                    GlobalState.getInstance().startLocationUpdates();
                }
            }

            //get the values from current field
            Field field = mFields.get(fieldKey);

            // mFields.get returns null for an unknown key; getFieldType then throws and the catch
            // at the end logs it.
            FieldType fieldType = field.getFieldType();

            // Numeric entries store numbers: a String is parsed as a double when decimals are
            // allowed, otherwise as an int, and blank text stores null. Example: "12.5" on a field
            // with no decimal places fails Integer.parseInt, and the catch stores the text "12.5"
            // itself. A null newValue leaves the stored value as it was, and number types other
            // than Integer and Double are not stored.
            if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                if(newValue!=null){
                    try {
                        if(newValue instanceof String) {
                            if(!Utilities.stringIsBlank(newValue)){
                                if(field.getDecimalPositions() > 0) {
                                    field.setValue(Utilities.parseDouble((String) newValue));
                                } else {
                                    field.setValue(Integer.parseInt((String) newValue));
                                }
                            } else {
                                field.setValue(null);
                            }
                        } else if(newValue instanceof Integer || newValue instanceof Double){
                            field.setValue(newValue);
                        }
                    } catch (Exception e) {
                        field.setValue(newValue);
                    }
                }
            } else if (!fieldType.equals(FieldType.LIST_PICKER) && !fieldType.equals(FieldType.GLOBAL_LIST_PICKER) &&
                    !fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                // List pickers are not assigned here; the steps below read their current value
                // with field.getValue().
                field.setValue(newValue);
            }

            // Set Geo Timestamp when field value is being set
            this.setTimeStampGeoLocation(field);

            // Memory values are saved under the parent field key when the field has one, otherwise
            // under its own key, scoped to this form's id; populateSectionFields reads them back
            // when a field is empty.
            if (field.getIsMemoryField()) {
                if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                        fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(),
                            (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                            (ArrayList<DataSource>) field.getValue());

                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(),
                            (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                            (String) newValue);
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    if (newValue != null && !Utilities.stringIsBlank(newValue)) {
                        // This defaults to 0.0, so a failed parse saves 0.0. A value that is not a
                        // number also saves 0.0. A blank value clears the memory value.
                        Double doubleValue = 0.0;
                        try {
                            if(newValue instanceof String) {
                                if(!Utilities.stringIsBlank(newValue)){
                                    doubleValue = Utilities.parseDouble((String)newValue);
                                }
                            } else {
                                doubleValue = ((Number) newValue).doubleValue();
                            }
                        } catch (Exception e) {
                            //noop
                        }
                        Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(),
                                (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                                doubleValue);
                    } else {
                        Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(),
                                (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()));
                    }


                } else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                    Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(),
                            (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                            String.valueOf(newValue));
                }
            }



            //Refresh all dependent filtered lists
            if (fieldType.equals(FieldType.LIST_PICKER) ||
                    fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                    fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                        // For list pickers every field filtered by this one is cleared and redrawn
                        // with the value of the first selected option (null with no selection),
                        // then handled as a change itself, so chains clear in turn. Example:
                        // Country filters State and State filters City; choosing a country clears
                        // State, and the recursive call clears City. A field that filters on
                        // itself is not recursed into.
                        for (Field f : getReferencedFilterFields(field.getFieldKey())) {
                            f.setValue(null);
                            String filterValue = null;
                            if (field.getValue() != null) {
                                ArrayList<DataSource> dataSources = (ArrayList<DataSource>) field.getValue();
                                if (dataSources != null && dataSources.size() > 0) {
                                    filterValue = dataSources.get(0).getValue();
                                }
                            }
                            View child = mFormFieldViews.get(f.getFieldKey());
                            if (child != null) {
                                ((FieldRefreshFilterListener) child).render(f, filterValue);
                            }
                            if (!f.getFieldKey().equals(field.getFieldKey()))
                                this.onValueChanged(f.getFieldKey(), null);
                        }
            } else {
                        // Other field types also clear the value in the form model and pass their
                        // own filtered value; a view that can't take a filter value is reported to
                        // the remote log instead.
                        for (Field f : getReferencedFilterFields(field.getFieldKey())) {
                            f.setValue(null);
                            GlobalState.getInstance().currentForm.setFieldValue(f.getFieldKey(), null);
                            View child = mFormFieldViews.get(f.getFieldKey());
                            if (child != null) {
                                if (child instanceof FieldRefreshFilterListener) {
                                    ((FieldRefreshFilterListener) child).render(f, field.getFilteredValue());
                                } else {
                                    Utilities.logRemote("FormActivity", "onValueChanged() :  Field does not support FieldRefreshFilterListener " + f.getFieldType());
                                }
                            }

                            if (!f.getFieldKey().equals(field.getFieldKey()))
                                this.onValueChanged(f.getFieldKey(), null);
                        }

            }

            // Lookups run before calculations and rules so those see the values a lookup filled
            // in.
            this.performLookups(fieldKey);

            //repeatables require iterative script rebuilding
            Section s = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);

            // Fields of a repeated section have suffixed keys, so the scripts may need rebuilding
            // to name them; rebuildScripts decides whether that is needed.
            if (s != null && s.isRepeatable()) {
                this.rebuildScripts(s);
            }

            //recalculate and rerun rules when other fields depend on this field
            if (field.isUsedInCalc() || field.isUsedInFieldRuleScript()) {
                // In a repeatable section the whole calculation list runs rather than only this
                // key's dependents. Every rule script runs afterwards, not only those linked to
                // this field.
                if(s != null && s.isRepeatable()){
                    this.performCalculations(null);
                } else {
                    this.performCalculations(fieldKey);
                }
                this.performAllRules(null);
            }

            if (field.hasTriggers()) {
                Log.i("RULES","**** ON VALUE CHANGED ****");
                // Triggers can change other fields, so a full calculation pass follows them.
                this.ruleUtility.performAllTriggers(true);
                this.performCalculations(null);
            }

            if (field.isUsedInAdvancedFormRule()) {
                this.performFormRules();
            }

            //Hide keyboard
            if (!fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) &&
                    !fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) &&
                    !fieldType.equals(FieldType.MULTI_LINE_ENTRY) &&
                    !fieldType.equals(FieldType.FORMATTED_INPUT)) {

                // Picker-like fields close the keyboard unless a text field still holds focus;
                // text fields keep the keyboard while typing.
                if (!(getCurrentFocus() instanceof EditText)) {
                    View fieldView = mFormFieldViews.get(fieldKey);
                    Utilities.hideKeyBoard(this, fieldView);
                }
            }

            // Dates and list pickers take focus after a change.
            if (fieldType.equals(FieldType.DATE_PICKER) ||
                    fieldType.equals(FieldType.LIST_PICKER) ||
                    fieldType.equals(FieldType.LOOKUP_LIST_PICKER) ||
                    fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {
                View v = mFormFieldViews.get(fieldKey);
                if (v != null) {
                    v.requestFocus();
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "onValueChanged() : " + e.getMessage());
        }
    }

    /**
     * Stamps location and time on a field when its settings ask for them. Without location
     * permission nothing is stored and no message appears; with permission but no current fix the
     * user is told and the field's location stays as it was. The timestamp is set even when the
     * location failed.
     */
    private void setTimeStampGeoLocation(Field field) {
        if (field != null) {
            try {
                if (field.isCaptureGeoLocation()) {
                    // Store Location
                    if (permissionLocation()) {
                        // The current GlobalState location is copied into a new FastFieldLocation
                        // for the field.
                        FastFieldLocation location = GlobalState.getInstance().getLocation() != null ? new FastFieldLocation(GlobalState.getInstance().getLocation()) : null;

                        if (location != null) {
                            field.setLocation(location);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setTitle("No Location Service Available");
                            dialogBuilder.setMessage("This field is requesting a Geo Location timestamp, but the Location Service for your device is either not available, not yet available or not working. Please try again, and/or verify that the Location Service is enabled for the device and for the application.");
                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            if (!this.isFinishing()) {
                                dialogBuilder.show();
                            }
                        }
                    }
                }
                if (field.isCaptureTimeStamp()) {
                    //Save as ISO 8601 string with the device's time zone offset
                    field.setTimestamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                }
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logRemote("FormActivity", "setTimeStampGeoLocation() : " + e.getMessage());
            }
        }
    }

// ---------------------------------------------------------------------------------------------------------------------
// --------------------------------- Messages & Dialogs reaction Methods
// ---------------------------------------------------------------------------------------------------------------------

    /** The field footer's Tasks button (android:onClick in field_shared_footer). */
    public void onButtonTaskLaunchClick(View view) {
        // All extra arguments are passed as null from this screen.
        TasksUtils.handleButtonTaskLaunchClick(this, view, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the document viewer's file chooser
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            // The document viewer stores the active field key in preferences before launching; it
            // is read and deleted here, and also deleted on cancel so a later result can't reach
            // the wrong field. This runs before the state check below, so it works even without
            // the field map.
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

        // A missing field map means onCreate never finished loading the form, so nothing below
        // could be applied.
        if (resultCode == Constants.RESULT_GLOBAL_STATE_INVALID || mFields == null) {
            Utilities.logError("FormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }

        // Task create and edit results are stored on the form, the field's task button is
        // refreshed and the instance saved, as in SubFormActivity.
        if (requestCode == Constants.TASK_CREATION_REQUEST_CODE || requestCode == Constants.TASK_EDIT_REQUEST_CODE) {
            if (GlobalState.getInstance().currentForm != null) {
                // TasksUtils reads the task from the result and returns the key of its field; a
                // blank key skips the button refresh, but the instance is still saved.
                String taskFieldKey = TasksUtils.handleTaskCreateActivityResult(data);
                if (!Utilities.stringIsBlank(taskFieldKey)) {
                    Field taskField = mFields.get(taskFieldKey);
                    View fieldView = mFormFieldViews.get(taskFieldKey);
                    if (fieldView != null) {
                        FieldUtils.initializeTaskButton((ViewGroup) fieldView, GlobalState.getInstance().currentForm, taskField, FormActivity.this);
                    }
                }
                new SaveFormInstanceTask(getApplicationContext()).execute();
            }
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

        // The branch depends on both codes: photo editor, photo picker and video requests, and any
        // result other than RESULT_OK, FIELD_BARCODE_CODE or FIELD_NFC_CODE, go through the
        // request-specific branches; every other result takes the generic branch that stores
        // "fieldValueString". Audio, multi photo, list filter and sub form results reach their own
        // branches only with a result code outside those three.
        if ((requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) ||
                (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) ||
                (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) ||
                (resultCode != Activity.RESULT_OK &&
                        resultCode != Constants.FIELD_BARCODE_CODE &&
                        resultCode != Constants.FIELD_NFC_CODE)) {

            // After the photo editor the field's value is not changed here; only its time and
            // location stamps are refreshed.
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
                // A missing extra leaves value null, which clears the field.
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
                    // The instance is saved right away, so a new photo or video is stored before
                    // the next page change or pause.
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
                // The picker reports "nolocation" when photos were taken without coordinates; the
                // warning is shown but the photos are still added.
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
                    String photos[] = data.getStringArrayExtra("photos");
                    field = mFields.get(fieldKey);
                    if (field != null) {
                        fldType = field.getFieldType();
                    }
                    // New photos are appended to the existing list with empty comments. Example: a
                    // field with 2 photos and 3 returned paths ends up with 5.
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
                // The multi photo editor has already changed the list; only the save is needed
                // here.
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
                        // A memory list picker stores its new selection right away, scoped to the
                        // form id.
                        if (field.getIsMemoryField() && (fldType.equals(FieldType.LIST_PICKER) || fldType.equals(FieldType.GLOBAL_LIST_PICKER) || fldType.equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (ArrayList<DataSource>) field.getValue());
                        }
                        ArrayList<Field> filterFields = getReferencedFilterFields(field.getFieldKey());
                        // Filtered fields on this page are cleared and redrawn with the first
                        // selected option's value, as in onValueChanged, before lookups run.
                        for (Field currFilterField : filterFields) {
                            currFilterField.setValue(null);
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
                            // With repeating sections present, render the sub form pickers of the repeated copies too
                            for (Section repeatingSection : sec.getRepeatingSections()) {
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
                // A sub form result runs lookups, calculations and rules in full, so
                // needsNestedFieldProcessing skips the per-field steps at the end.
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
            // Generic branch: the "fieldValueString" extra is stored for any field except a
            // location picker.
            field = mFields.get(fieldKey);
            if (field != null) {
                fldType = field.getFieldType();
                if (!fldType.equals(FieldType.LOCATION_PICKER)) {
                    field.setValue(value);
                }

                // Barcode and NFC results clear the fields filtered by this one and redraw them;
                // the filter value is "" when the field has no value.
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

        // Common tail for results that named a field.
        if (!Utilities.stringIsBlank(fieldKey)) {
            if (field != null) {
                // A location picker only receives a timestamp, with no location check; other
                // fields go through setTimeStampGeoLocation.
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
                    if (field.isUsedInFieldRuleScript()) {
                        performAllRules(fieldKey);
                    }
                    if (field.hasTriggers()) {
                        ruleUtility.executeTrigger(field);
                    }
                    if (field.isUsedInAdvancedFormRule()) {
                        performFormRules();
                    }
                }
            }
            // The field's view is redrawn last, after the dependent updates, when it supports
            // rendering.
            View view = mFormFieldViews.get(fieldKey);
            if ((field != null) && (view instanceof FieldRefreshListener)) {
                ((FieldRefreshListener) view).render(field);
            }
        }
        Utilities.logRemote("FormActivity", String.format("onActivityResult() done - fieldKey: %s, fieldType: %s, requestCode: %s", fieldKey, fldType, requestCode));
    }

    /**
     * The index list comes from the form and is shown only when a form is present.
     */
    private void onBtnIndexClicked() {
        if (GlobalState.getInstance().currentForm != null) {
            showFormIndex(GlobalState.getInstance().currentForm.retrieveFormIndex());
        }
    }

    /**
     * Lists errors from every page, or reports that there are none.
     */
    private void onBtnValidationClicked() {
        ArrayList<ValidationItem> valErrors = validateForm();
        if (valErrors.size() > 0) {
            showValidationErrors(valErrors);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Validation Errors");
            builder.setMessage("This form is valid and contains no validation errors.");
            builder.setPositiveButton("OK", (dialog, which) -> {});
            if (!isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Picks what to show from what the last runs left behind. With rule debug items and at least
     * one script, a chooser offers Form-Rules plus Calc-Scripts and Rule-Scripts for whichever
     * script is non-blank. With items only, the item list opens directly. With neither, a no-data
     * dialog appears. With scripts only, the chooser appears without Form-Rules.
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
     * Shows prior workflow comments stage by stage; it does nothing while a page is rendering or
     * when the workflow has no stages.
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

    /**
     * Opens the summary screen; a failure to start it ends in the unexpected-error logout.
     */
    private void onBtnSummaryClicked() {

        Intent intent = new Intent();
        intent.setClass(FormActivity.this, SummaryActivity.class);
        try {
            startActivity(intent);
        } catch(Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", String.format("onBtnSummaryClicked: %s", ex.getMessage()));
            forceUnexpectedErrorLogout(null, null);
        }
    }

    /**
     * Goes back one page, saving first and scrolling to the top; on the first page nothing
     * changes. creatingForm is held true so the rebuilt views do not report changes.
     */
    private void onBtnPrevClicked() {
        if (mRenderingForm) {
            return;
        }
        creatingForm=true;

        if (mPageIndex > 0) {
            new SaveFormInstanceTask(this.getApplicationContext()).execute();
            mPageIndex--;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm=false;
    }

    /**
     * Advances one page while a next page exists, with the same save, render and scroll as going
     * back.
     */
    private void onBtnNextClicked() {
        if (mRenderingForm) {
            return;
        }
        creatingForm=true;

        if ((mPageIndex + 1) < mPageCount) {
            new SaveFormInstanceTask(this.getApplicationContext()).execute();
            mPageIndex++;
            renderForm();
            mFormScrollView.scrollTo(0, 0);
        }
        creatingForm=false;
    }

    /**
     * Sets the previous and next items from the page position; titles name the target page
     * counting from 1. Example with 3 pages: index 0 disables previous and titles next "Page 2";
     * index 1 gives "Page 1" and "Page 3"; index 2 gives "Page 2" and disables next. A single page
     * disables both.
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
     * Returns the fields in the current page's sections whose filter key equals fieldKey, ignoring
     * case. The list is empty when there is no form or no such field, so callers can loop without
     * checks.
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

	/** renders all of the Fields in the passed in Section and adds them to the layout
	 *
	 * @param section The Section to render
	 * @param sectionIndex - Add the fields at the specific index of the form layout, or -1 to append them
	 * @return Int - returns the layout index following the last added Field of the section
	 */
	private int populateSectionFields(Section section, int sectionIndex) {
		Field field=null;
		View view;
		FieldType fieldType;
		// fieldCount starts at the insertion index and moves one per view added at an index.
		// Example: index 5 with three views places them at 5, 6 and 7 and returns 8; with -1 views
		// are appended and -1 comes back unchanged.
		int fieldCount = sectionIndex;

		// Each field has its own try, so one field that fails to build is logged and the rest of
		// the section still appears.
		for (Field soField : section.getField()) {
			try {
				field = soField;
				fieldType = field.getFieldType();

				if (fieldType.equals(FieldType.TEXT_LABEL)) {
					TextLabel textLabel = new TextLabel(this, section, field);
					// Each view is registered under its field key before it is added, which the
					// enabled, visibility and task-button steps at the end of the loop rely on.
					mFormFieldViews.put(field.getFieldKey(), textLabel);
					if (sectionIndex == -1)
						mFormLayout.addView(textLabel);
					else
						mFormLayout.addView(textLabel, fieldCount++);
				} else if (fieldType.equals(FieldType.WEB_LINK)) {
					//  look for filtered field, use value from filter field and reset the default value in this field
					if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
						Field filterField = mFields.get(field.getFieldFilterKey());
						if (filterField != null && filterField.getValue() != null) {
							// A web link with a filter takes the filter field's filtered value,
							// replacing whatever value it had.
							field.setValue(filterField.getFilteredValue());
						}
					}

					// A max height of exactly 100 gives a WebLink; any other value gives the
					// embedded view.
					if (field.getMaxHeight() == 100) {
						WebLink webLink = new WebLink(this, section, field);
						mFormFieldViews.put(field.getFieldKey(), webLink);
						if (sectionIndex == -1)
							mFormLayout.addView(webLink);
						else
							mFormLayout.addView(webLink, fieldCount++);
					} else {
						WebLinkEmbedded webLinkEmbedded = new WebLinkEmbedded(this, section, field);
						mFormFieldViews.put(field.getFieldKey(), webLinkEmbedded);
						if (sectionIndex == -1)
							mFormLayout.addView(webLinkEmbedded);
						else
							mFormLayout.addView(webLinkEmbedded, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.SWITCH_PICKER)) {
					SwitchPicker switchPicker = new SwitchPicker(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), switchPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(switchPicker);
					else
						mFormLayout.addView(switchPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
					RequiredAcknowledgment requiredAcknowledgment = new RequiredAcknowledgment(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), requiredAcknowledgment);
					if (sectionIndex == -1)
						mFormLayout.addView(requiredAcknowledgment);
					else
						mFormLayout.addView(requiredAcknowledgment, fieldCount++);
				} else if (fieldType.equals(FieldType.VARIABLE) && !Utilities.stringIsBlank(field.getDefaultValue())) {
					// Only variables with a default value get a view; the VARIABLE branch further
					// down catches the rest and adds nothing.
					Variable variable = new Variable(this, field);
					mFormFieldViews.put(field.getFieldKey(), variable);
					if (sectionIndex == -1)
						mFormLayout.addView(variable);
					else
						mFormLayout.addView(variable, fieldCount++);
				} else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						// The default applies when the value is null or an empty string, and only
						// when the memory branch was not taken; a memory field with no stored
						// value does not get the default.
						field.setValue(field.getDefaultValue());
					}

					SingleLineEntryAlpha singleLineEntry = new SingleLineEntryAlpha(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), singleLineEntry);
					if (sectionIndex == -1)
						mFormLayout.addView(singleLineEntry);
					else
						mFormLayout.addView(singleLineEntry, fieldCount++);
				} else if (fieldType.equals(FieldType.BARCODE_READER)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					BarCodeReader barCodeReader = new BarCodeReader(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), barCodeReader);
					if (sectionIndex == -1)
						mFormLayout.addView(barCodeReader);
					else
						mFormLayout.addView(barCodeReader, fieldCount++);
				} else if (fieldType.equals(FieldType.NFC_READER)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					NFCReader NFCReader = new NFCReader(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), NFCReader);
					if (sectionIndex == -1)
						mFormLayout.addView(NFCReader);
					else
						mFormLayout.addView(NFCReader, fieldCount++);
				} else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						// Numeric fields take the default only when the value is null.
						field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if (field.getValue() == null && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					SingleLineEntryNumeric singleLineEntryNumeric = new SingleLineEntryNumeric(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), singleLineEntryNumeric);
					if (sectionIndex == -1)
						mFormLayout.addView(singleLineEntryNumeric);
					else
						mFormLayout.addView(singleLineEntryNumeric, fieldCount++);
				} else if (fieldType.equals(FieldType.TIMER)) {
					Timer timerField = new Timer(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), timerField);
					if (sectionIndex == -1)
						mFormLayout.addView(timerField);
					else
						mFormLayout.addView(timerField, fieldCount++);
				} else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
					//  the default value fills an empty field
					if (field.getValue() == null && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					MultiLineEntry multiLineEntry = new MultiLineEntry(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), multiLineEntry);
					if (sectionIndex == -1)
						mFormLayout.addView(multiLineEntry);
					else
						mFormLayout.addView(multiLineEntry, fieldCount++);
				} else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
					// A stored selection is loaded for memory list pickers with no value; a
					// failure is logged and the picker starts empty.
					if (field.getIsMemoryField() && field.getValue() == null) {
						try {
							field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
						} catch (Exception ex) {
							Utilities.logException(ex);
							Utilities.logError("FormActivity:populateSectionFields", "memory field error: " + ex.getMessage());
						}
					}

					// Inline and dialog list pickers are built the same way: the filter key is
					// looked up as given and then in lower case, and the filter field's filtered
					// value goes to the view. A missing filter field is logged and the picker is
					// built unfiltered.
					if (field.getDisplayInline()) {
						ListPickerInline listPickerInline;

						//  look for filtered field
						if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
							Field filterField = mFields.get(field.getFieldFilterKey());
							if (filterField == null) filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
							if (filterField != null) {
								listPickerInline = new ListPickerInline(this, section, field, filterField.getFilteredValue());
							} else {
								Utilities.logError("populateSectionFields", "(Inline)Filtered Field not Found : " + field.getFieldFilterKey(), false);
								listPickerInline = new ListPickerInline(this, section, field, null);
							}
						} else {
							listPickerInline = new ListPickerInline(this, section, field, null);
						}

						mFormFieldViews.put(field.getFieldKey(), listPickerInline);
						if (sectionIndex == -1)
							mFormLayout.addView(listPickerInline);
						else
							mFormLayout.addView(listPickerInline, fieldCount++);
					} else {
						ListPicker listPicker;

						//  look for filtered field
						if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
							Field filterField = mFields.get(field.getFieldFilterKey());
							if (filterField == null) filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
							if (filterField != null) {
								listPicker = new ListPicker(this, section, field, filterField.getFilteredValue(), null);
							} else {
								Utilities.logError("populateSectionFields", "Filtered Field not Found : " + field.getFieldFilterKey(), false);
								listPicker = new ListPicker(this, section, field, null, null);
							}
						} else {
							listPicker = new ListPicker(this, section, field, null, null);
						}

						mFormFieldViews.put(field.getFieldKey(), listPicker);
						if (sectionIndex == -1)
							mFormLayout.addView(listPicker);
						else
							mFormLayout.addView(listPicker, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.DATE_PICKER)) {
					DatePicker datePicker = new DatePicker(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), datePicker);
					if (sectionIndex == -1)
						mFormLayout.addView(datePicker);
					else
						mFormLayout.addView(datePicker, fieldCount++);
				} else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
					PhotoMultiPicker photoMultiPicker = new PhotoMultiPicker(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), photoMultiPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(photoMultiPicker);
					else
						mFormLayout.addView(photoMultiPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
					// A photo picker set to show its image large uses the static photo view.
					if (field.getShowLargeImageInline()) {
						PhotoStatic photoStatic = new PhotoStatic(this, section, field, null);
						mFormFieldViews.put(field.getFieldKey(), photoStatic);
						if (sectionIndex == -1)
							mFormLayout.addView(photoStatic);
						else
							mFormLayout.addView(photoStatic, fieldCount++);
					} else {
						PhotoSinglePicker photoSinglePicker = new PhotoSinglePicker(this, section, field, null);
						mFormFieldViews.put(field.getFieldKey(), photoSinglePicker);
						if (sectionIndex == -1)
							mFormLayout.addView(photoSinglePicker);
						else
							mFormLayout.addView(photoSinglePicker, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
					PhotoStatic photoStatic = new PhotoStatic(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), photoStatic);
					if (sectionIndex == -1)
						mFormLayout.addView(photoStatic);
					else
						mFormLayout.addView(photoStatic, fieldCount++);
				} else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
					LocationPicker locationPicker = new LocationPicker(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), locationPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(locationPicker);
					else
						mFormLayout.addView(locationPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
					AudioPicker audioPicker = new AudioPicker(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), audioPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(audioPicker);
					else
						mFormLayout.addView(audioPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
					SubFormPicker subFormPicker = new SubFormPicker(this, field);
					mFormFieldViews.put(field.getFieldKey(), subFormPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(subFormPicker);
					else
						mFormLayout.addView(subFormPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
					DocumentViewer documentViewer = new DocumentViewer(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), documentViewer);
					if (sectionIndex == -1)
						mFormLayout.addView(documentViewer);
					else
						mFormLayout.addView(documentViewer, fieldCount++);
				} else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
					SignaturePicker signaturePicker = new SignaturePicker(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), signaturePicker);
					if (sectionIndex == -1)
						mFormLayout.addView(signaturePicker);
					else
						mFormLayout.addView(signaturePicker, fieldCount++);
				} else if (fieldType.equals(FieldType.RATING_SELECTOR)) {
					RatingField ratingField = new RatingField(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), ratingField);
					if (sectionIndex == -1)
						mFormLayout.addView(ratingField);
					else
						mFormLayout.addView(ratingField, fieldCount++);
				} else if (fieldType.equals(FieldType.THREE_STATE)) {
					ThreeStateField threeStateField = new ThreeStateField(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), threeStateField);
					if (sectionIndex == -1)
						mFormLayout.addView(threeStateField);
					else
						mFormLayout.addView(threeStateField, fieldCount++);
				} else if (fieldType.equals(FieldType.COMPUTED_LABEL)) {
					ComputedLabel computedLabel = new ComputedLabel(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), computedLabel);
					if (sectionIndex == -1)
						mFormLayout.addView(computedLabel);
					else
						mFormLayout.addView(computedLabel, fieldCount++);
				} else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {

					// A memory formatted input with no value takes the stored text; otherwise a
					// blank value takes the default filled into the display mask.
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if (Utilities.stringIsBlank(field.getValue()) && !Utilities.stringIsBlank(field.getDefaultValue())){
						//  apply mask to default value
						field.setValue(FormattedInput.fillValueWithMask(field.getDefaultValue(), field.getDisplayMask()));
					}

					FormattedInput formattedInput = new FormattedInput(this, section, field);
					mFormFieldViews.put(field.getFieldKey(), formattedInput);
					if (sectionIndex == -1)
						mFormLayout.addView(formattedInput);
					else
						mFormLayout.addView(formattedInput, fieldCount++);
				} else if (fieldType.equals(FieldType.VIDEO_PICKER)) {
					VideoPicker videoPicker = new VideoPicker(this, section, field, null);
					mFormFieldViews.put(field.getFieldKey(), videoPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(videoPicker);
					else
						mFormLayout.addView(videoPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.VARIABLE)) {
					//  variable with no default value is not added to the layout
				} else {
					// Unknown types are logged and get no view; the steps below then find nothing
					// for the key.
					Utilities.logInfo("FormActivity", "renderForm invalid fieldType: " + fieldType);
				}

				view = mFormFieldViews.get(field.getFieldKey());
				// Every registered view is enabled or disabled from the field, hidden when the
				// field or its section is hidden, and given a task button when visible with action
				// buttons on.
				if (view != null) {
					((FieldRuleListener)view).setEnabled(field.getEnabled());

					if (field.isHidden() || section.isHidden()) {
						view.setVisibility(View.GONE);
					}
					if (!field.isHidden() && field.isShowActionButtons()) {
						FieldUtils.initializeTaskButton((ViewGroup) view, GlobalState.getInstance().currentForm, field, this);
					}
				}

				// One field with a summary trigger on any rendered page is enough to show the
				// Summary item.
				if (field.getSummaryTrigger() != null) {
					mFormHasSummaryTriggers = true;
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
				Utilities.logError("FormActivity - populateSectionFields", "*** ERROR *** Error Adding field to Form, field key = " + (field != null ? field.getFieldKey() : " null field") + e.getMessage());
				Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
			}
		}

		return fieldCount;
	}

    /**
     * Adds the view for a section to the form layout and populates its fields.
     *
     * @param section
     */
    private void populateSection(Section section) {

        FormSection formSection = new FormSection(this, section);

        // A section without a key gets one from its header: "Site Details" becomes "site_details".
        // The key must exist because the section view is registered under it.
        if (Utilities.stringIsBlank(section.getSectionKey())) {
            section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        // The section view goes into the map and the layout before its fields, so addSection can
        // find it and insert repeated copies after its rows.
        mFormFieldViews.put(section.getSectionKey(), formSection);
        mFormLayout.addView(formSection);

        // A hidden section's header is GONE; its fields are hidden in populateSectionFields
        // through section.isHidden().
        formSection.setVisibility(section.isHidden() ? View.GONE : View.VISIBLE);

        populateSectionFields(section, -1);

    }

    /**
     * Renders the current page of the current form and runs lookups, calculations, rules and triggers.
     */
    private void renderForm() {

        // All engines are disabled while views are built; field views created below may report
        // values, and no calculation, rule or trigger should run against a page that is only
        // partly built.
        mRenderingForm = true;
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;
        String mCurrentFormName = null;

        if (GlobalState.getInstance().currentForm != null) {

            mCurrentFormName = GlobalState.getInstance().currentForm.getFormName();
            // Only the part before the first "~" is shown. Example: "Daily Check~copy" is shown as
            // "Daily Check".
            if (mCurrentFormName.contains("~")) {
                mCurrentFormName = mCurrentFormName.split("~")[0];
            }

            if (getSupportActionBar() != null) {

                String formName = mCurrentFormName;

                if (GlobalState.getInstance().isKioskMode()) {
                    formName = String.format("Exit Kiosk (%s)", formName);
                }

                getSupportActionBar().setTitle(formName);
            }
            // make sure map is fresh
            mFormFieldViews = new LinkedHashMap<>();
            // GlobalState gets the same new map, so other screens that read the current views see
            // this page.
            GlobalState.getInstance().setCurrentFormFieldViews(mFormFieldViews);
            mFormLayout.removeAllViews();

            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            setPageNavButtonState();

            Page page = null;

            // The page index is zero-based and can point past the last page, for instance when
            // restored from saved state; the first failure falls back to page 0, and a second
            // failure leaves page null.
            try {
                page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);

            } catch (Exception pageErr) {
                Utilities.logError("FormActivity", "renderForm() : error finding page " + pageErr.getMessage());
                mPageIndex = 0;

                try {
                    page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);

                } catch (Exception re) {
                    Utilities.logError("FormActivity", "renderForm() : error finding page defaulted to 0 - " + pageErr.getMessage());
                }
            }

            if (page != null) {

                for (Section section : page.getSection()) {
                    populateSection(section);
                }

                // Engines are enabled only now that every view of the page exists.
                mEnableCalcs = true;
                mEnableRules = true;
                mEnableTriggers = true;

                Form mForm = GlobalState.getInstance().currentForm;

                if (mReferencedFilterFields == null) {
                    mReferencedFilterFields = new LinkedHashMap<>();
                }

                // RuleUtilities has to be rebuilt before any engine runs, because performLookups
                // and the steps below call it, and it must see this page's view map.
                ruleUtility = new RuleUtilities(mForm, mFormFieldViews, mFields, mSections, mTriggers, mAssociatedRules, mForm.getAdvancedFormRules(), mForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

                // Calculations, rules and triggers only run here when no lookups were started
                if (!performLookups(null)) {
                    // Reached only when performLookups(null) returned false; when a local query
                    // ran it already ran calculations, rules, triggers and form rules itself. Form
                    // rules run again at the end so they see the results of the others.
                    performFormRules();
                    performCalculations(null);
                    performAllRules(null);
                    ruleUtility.performAllTriggers(mEnableTriggers);
                    performFormRules();
                }

                // The scroll position from saved state is applied once, then forgotten.
                if (mSavedScrollX != 0 || mSavedScrollY != 0) {
                    mFormScrollView.scrollTo(mSavedScrollX, mSavedScrollY);
                    mSavedScrollX = 0;
                    mSavedScrollY = 0;
                }

            } else {
                // Without a page the layout stays empty and the user is told to restart.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Form Error - Page Not Found");
                Utilities.logError("FormActivity", "renderForm() : error finding page - " + GlobalState.getInstance().currentForm.getFormName());
                builder.setMessage("The page you have tried to move to cannot be found. Please exit the application and restart to fix this problem. If this problem continues, please contact Customer Support.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                if (!isFinishing())  {
                    builder.show();
                }
            }
        }

        // mRenderingForm is cleared even when no form was present.
        mRenderingForm = false;
    }

    /**
     * Checks whether the location permission is granted
     * @return
     */
    private boolean permissionLocation () {

        return Utilities.permissionLocation(getApplicationContext());
    }

    /**
     * Sets the error type and message for a failed form submission.
     * @param ex
     * @param formName
     */
    private void processGateKeepException(GatekeeperException ex, String formName) {

        // Maps a gateway error status to errorType and keeps the server message in exceptionMsg
        // for the submit error dialog. A direct post account's 401 is checked first. Example: a
        // 401 on a direct post account gives DIRECT_POST and on another account AUTHENTICATION;
        // 301 gives CLIENT_PROTOCOL_AUTH, 403 SESSION_BAD, and any other code, such as 500,
        // FORM_DATA. errMsg is only written to the log.
        String errMsg;
        int errCode = ex.getStatusCode();
        exceptionMsg = ex.getErrorMessage();

        Utilities.logError("FormActivity", "Submitting form FAILED, Error: " + errorType);

        if (isDirectPostAccount && ex.getStatusCode() == 401) {

            errorType = ErrorType.DIRECT_POST;
            errMsg = "Error Saving Form : \"" + formName + "\"";

        } else if (errCode == 301) {
            // Moved permanently

            errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
            errMsg = "Error Saving Form : \"" + formName + "\"";

        }   else if (errCode == 401) {
            // Unauthorized

            errorType = ErrorType.AUTHENTICATION;
            errMsg = "Error Saving Form : \"" + formName + "\"";

        }   else if (errCode == 403) {
            // Forbidden
            errorType = ErrorType.SESSION_BAD;
            errMsg = "Error Saving Form : \"" + formName + "\"";

        } else {

            errorType = ErrorType.FORM_DATA;
            errMsg = "Error Saving Form : \"" + formName + "\"" + "errorCode = " + errCode;
        }

        Utilities.logError("FormActivity", "Submitting form FAILED, ErrorMessage: " + errMsg);
    }

    /**
     * In kiosk mode, asks for the admin password; otherwise back is ignored.
     */
    @Override
    public void onBackPressed() {

        // super is not called, so back never closes the form on its own; outside kiosk mode it
        // does nothing.
        if (GlobalState.getInstance().isKioskMode()) {
            checkPasswordDialog();
        }
    }

    /**
     * Asks for the admin password and leaves kiosk mode when it matches.
     */
    private void checkPasswordDialog() {

        // The entry must match the current user's password exactly, and a blank entry never
        // matches. A match turns kiosk mode off, clears the kiosk form id and closes the form. A
        // mismatch offers RETRY, which opens this dialog again, or CANCEL.
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_kiosk_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.kioskPassword);

        builder.setCancelable(false).setTitle("Exiting Kiosk Mode").setMessage("Please enter the Admin Password to exit Kiosk mode : ").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String password = userInput.getText().toString();

                if (!Utilities.stringIsBlank(password) && password.equals(GlobalState.getInstance().getCurrentPassword()))
                {
                    GlobalState.getInstance().setKioskMode(false);
                    GlobalState.getInstance().setKioskFormId(0);

                    Utilities.hideKeyBoard(FormActivity.this, userInput);
                    finish();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage("The password you have entered is incorrect. \n \nPlease try again.");
                    builder.setNegativeButton("CANCEL", null);
                    builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            checkPasswordDialog();
                        }
                    });
                    if (!isFinishing())  {
                        builder.create().show();
                    }
                }
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        if (!isFinishing())  {
            alertDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();

        // Up asks for the admin password in kiosk mode and otherwise finishes; the instance is
        // then saved by onPause as the screen goes away.
        if (itemId == android.R.id.home) {

            if (GlobalState.getInstance().isKioskMode()) {
                checkPasswordDialog();
            } else {
                finish();
            }

            return (true);
        }

        if (itemId == R.id.action_formexit) {
            returnToAnonDispatch();
            return (true);
        }

        // Clearing is confirmed first; YES reloads the kiosk form through clearFormKiosk,
        // discarding all entries.
        if (itemId == R.id.action_formclear) {
            // Ask the user if they want to clear the form data
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Clear Form");
            builder.setMessage("This action will delete all information on this form and restart the form. All data gathered for this form will be lost. \n Are you sure you want to clear this data?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    clearFormKiosk();
                }
            });

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            if (!isFinishing())  {
                builder.show();
            }
            return (true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the workflow information for the given form in the background.
     * Returns null when the lookup fails.
     */
    private static class WorkflowTask extends AsyncTask<Object, String, WorkflowWrapper> {

		@Override
		protected WorkflowWrapper doInBackground(Object... params) {

			WorkflowWrapper workflowWrapper;

			try {

				// params[0] must be the Form; callers read the result with get(), so they wait for
				// this lookup.
				Form form = (Form)params[0];
				workflowWrapper = WorkflowUtility.checkForWorkflowInfo(form);

			}
			catch(Exception ex)
			{
				Utilities.logError("WorkflowTask", ex.getMessage());
				workflowWrapper = null;
			}

			return workflowWrapper;
		}
    }

    /**
     * Handles the submit flow: validates the form, handles preview, offline and
     * network states, and prompts for workflow details before submission.
     */
    private void onSubmitButtonClick() {
        if (GlobalState.getInstance().currentForm == null) {
            Utilities.logError("FormActivity",
                    "GlobalState Invalid in onOptionsItemSelected action_formresult. Forcing Logout");
            forceInvalidSessionLogout();
            return;
        }
        // Validation covers every page; the dialog's OK button opens the error list.
        ArrayList validations = validateForm();
        boolean allowFormSubmissionsWithErrors = GlobalState.getInstance().currentForm
                .getAllowFormSubmissionsWithErrors();
        if (validations.size() > 0 && !allowFormSubmissionsWithErrors) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Form Submit");
            builder.setMessage("This form contains validation errors and cannot be submitted.  Please Fix and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FormActivity.this.showValidationErrors(validations);
                }
            });
            if (!isFinishing()) {
                builder.show();
            }
        } else if (GlobalState.getInstance().currentForm.isPreview() && GlobalState.getInstance().isWorkOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Cannot End Preview");
            builder.setMessage("You must be online when ending the Preview of a form, so that the form dispatch can be recalled. Please move to the application to online mode and try again.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            if (!isFinishing()) {
                builder.show();
            }
        } else {
            // The end time is stamped before the confirmation appears, so it is set even if the
            // user then cancels.
            GlobalState.getInstance().currentForm
                    .setEndFormTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (GlobalState.getInstance().currentForm.isPreview()) {
                builder.setTitle("End Preview?");
                builder.setMessage("Are you sure you want to end this Preview of the form? It will no longer be available for editing.");
            } else {
                builder.setTitle("Submit?");
                builder.setMessage("Are you sure you want to submit this form? It will no longer be available for editing.");
            }
            builder.setNegativeButton("CANCEL", null);
            builder.setPositiveButton("OK", (dialog, which) -> {
                // The form may have been dropped while the dialog was open; that case ends in the
                // logout dialog.
                if (GlobalState.getInstance().currentForm == null) {
                    Utilities.logError("FormActivity", "GlobalState current form null on submit click. Forcing Logout.");
                    forceInvalidSessionLogout();
                    return;
                }
                // Offline mode: a workflow that is not at its last step can't be sent. A preview
                // is then saved as PREVIEWED and closed; a regular form is saved IN_PROGRESS and
                // stays open.
                if (GlobalState.getInstance().isWorkOffline()) {
                    if (GlobalState.getInstance().currentForm.getWorkflow() != null
                            && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            resultBuilder.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                        } else {
                            resultBuilder.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and log back in, or switch to Online mode and try again.");
                        }
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            if (GlobalState.getInstance().currentForm.isPreview()) {
                                new LibraryUtils(getApplicationContext())
                                        .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                        FormStatus.PREVIEWED);
                                GlobalState.getInstance().currentForm = null;
                                finish();
                            } else {
                                new LibraryUtils(getApplicationContext())
                                        .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                        FormStatus.IN_PROGRESS);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else if (GlobalState.getInstance().isEmailOnSubmit()) {
                        // Offline with e-mail on submit: OK keeps the form IN_PROGRESS and open;
                        // "No Email" moves it to SYNC and closes it.
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        resultBuilder.setMessage("You are currently working offline. In Settings you have elected to send an email when submitting the form. This can only be done when online. You can skip the email step by selecting the No Email button and the form will be moved to the Sync folder.");
                        resultBuilder.setPositiveButton("OK",
                                (innerDialog, innerWhich) -> new LibraryUtils(getApplicationContext())
                                .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                FormStatus.IN_PROGRESS));
                        resultBuilder.setNegativeButton("No Email", (innerDialog, innerWhich) -> {
                            new LibraryUtils(getApplicationContext())
                                    .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            GlobalState.getInstance().currentForm = null;
                            finish();
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else {
                        // Otherwise an offline form is saved as PREVIEWED or SYNC and closed.
                        // Kiosk mode stores it through createFormInstanceKiosk instead of
                        // saveFormInstanceToLocalDb and then shows the kiosk completion screen.
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("Working Offline");
                        if (GlobalState.getInstance().currentForm.isPreview()) {
                            resultBuilder.setMessage("You are currently working offline. This will end Preview Mode for this form (you cannot edit or access it again).");
                        } else {
                            resultBuilder.setMessage("You are currently working offline. This form will be saved in the Sync folder and can then be submitted when you are online again (not working offline).");
                        }
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            if (GlobalState.getInstance().currentForm == null) {
                                Utilities.logError("FormActivity",
                                        "GlobalState Invalid in Working Offline form result. Forcing Logout");
                                forceInvalidSessionLogout();
                                return;
                            }
                            if (GlobalState.getInstance().currentForm.isPreview()) {
                                LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                if (GlobalState.getInstance().isKioskMode()) {
                                    utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm,
                                            FormStatus.PREVIEWED);
                                } else {
                                    utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                            FormStatus.PREVIEWED);
                                }
                            } else {
                                LibraryUtils utils = new LibraryUtils(getApplicationContext());
                                if (GlobalState.getInstance().isKioskMode()) {
                                    utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm,
                                            FormStatus.SYNC);
                                } else {
                                    utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                            FormStatus.SYNC);
                                }
                            }
                            GlobalState.getInstance().currentForm = null;
                            finish();
                            if (GlobalState.getInstance().isKioskMode()) {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                startActivity(intent);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    }
                } else if (!Utilities.isNetworkAvailable()) {
                    // Online mode without a network: a workflow form not at its last step stays
                    // IN_PROGRESS; other forms go to SYNC and close, as when offline.
                    if (GlobalState.getInstance().currentForm.getWorkflow() != null
                            && !allowOfflineWorkflow(GlobalState.getInstance().currentForm.getWorkflow())) {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("No Internet Connection");
                        resultBuilder.setMessage("You must have valid Internet connection and working online to submit a form that contains a multi-stage workflow.  Please log-off and back in, or switch to Online mode and try again.");
                        resultBuilder.setPositiveButton("OK",
                                (innerDialog, innerWhich) -> new LibraryUtils(getApplicationContext())
                                .saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm,
                                FormStatus.IN_PROGRESS));
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    } else {
                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(this);
                        resultBuilder.setTitle("No Internet Connection");
                        resultBuilder.setMessage("Please verify you have a connected mobile data connection or that your wifi is connected and working.  Your form will be moved into the Sync folder. Please Sync the form when you have better internet access.");
                        resultBuilder.setPositiveButton("OK", (innerDialog, innerWhich) -> {
                            LibraryUtils utils = new LibraryUtils(getApplicationContext());
                            if (GlobalState.getInstance().isKioskMode()) {
                                utils.createFormInstanceKiosk(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            } else {
                                utils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.SYNC);
                            }
                            GlobalState.getInstance().currentForm = null;
                            finish();
                            if (GlobalState.getInstance().isKioskMode()) {
                                Intent intent = new Intent();
                                intent.setClass(getBaseContext(), KioskCompleteActivity.class);
                                startActivity(intent);
                            }
                        });
                        if (!isFinishing()) {
                            resultBuilder.show();
                        }
                    }
                } else if (GlobalState.getInstance().currentForm.getWorkflow() != null) {
                    // Online with a workflow: the workflow details are fetched first, waiting on
                    // WorkflowTask.
                    try {
                        // Waits for the workflow lookup before deciding how to submit
                        WorkflowWrapper wrapper = (WorkflowWrapper) new WorkflowTask()
                                .execute(GlobalState.getInstance().currentForm).get();
                        ArrayList<Stage> stages = GlobalState.getInstance().currentForm.getWorkflow().getStages();
                        // When the workflow takes its recipient from a form field, the prompt
                        // always appears.
                        if (wrapper != null && wrapper.isUseFieldForUsername()) {
                            promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm,
                                    wrapper.getRecipients(),
                                    GlobalState.getInstance().currentForm.getWorkflow().getStages());
                        } else {
                            String notProvided = "Not Provided";
                            // && binds tighter than ||, so this holds when there are stages, or
                            // when the wrapper lists at least one recipient. In the inner else the
                            // wrapper is null, so the first half must have held and stages is
                            // non-empty there.
                            if (stages != null && stages.size() != 0 || wrapper != null
                                    && wrapper.getRecipients() != null && wrapper.getRecipients().size() != 0) {
                                if (wrapper != null) {
                                    promptUserForWorkflowInfo(this, GlobalState.getInstance().currentForm,
                                            wrapper.getRecipients(),
                                            GlobalState.getInstance().currentForm.getWorkflow().getStages());
                                } else {
                                    // Without workflow details the current stage is recorded with
                                    // an empty comment, the current user and time, and no forward
                                    // target (0 and ""), then saved and submitted.
                                    Stage stage;
                                    stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(),
                                            "", new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                            GlobalState.getInstance().getCurrentUserName(),
                                            GlobalState.getInstance().getCurrentUserId(),
                                            !Utilities.stringIsBlank(GlobalState.getInstance().getFullName())
                                            ? GlobalState.getInstance().getFullName() : notProvided, 0, "");
                                    stages.add(stage);
                                    GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                    // The save is awaited with get(), so the submit starts only
                                    // after the instance is stored.
                                    new SaveFormInstanceTask(getApplicationContext()).execute().get();
                                    new SubmitFormResultTask(this, progressDialog, true)
                                            .execute(GlobalState.getInstance().currentForm);
                                }
                            } else {
                                // With no stages and no recipients the stage list is created when
                                // missing and the current stage appended the same way.
                                Stage stage;
                                stage = new Stage(GlobalState.getInstance().currentForm.getWorkflow().getStage(), "",
                                        new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        !Utilities.stringIsBlank(GlobalState.getInstance().getFullName())
                                        ? GlobalState.getInstance().getFullName() : notProvided, 0, "");
                                if (stages == null) {
                                    stages = new ArrayList<>();
                                }
                                stages.add(stage);
                                GlobalState.getInstance().currentForm.getWorkflow().setStages(stages);
                                new SaveFormInstanceTask(getApplicationContext()).execute().get();
                                new SubmitFormResultTask(this, progressDialog, true)
                                        .execute(GlobalState.getInstance().currentForm);
                            }
                        }
                    } catch (Exception e) {
                        Utilities.logException(e);
                        Utilities.logError("FormActivity",
                                "onOptionsItemSelected() : Error prompting the user for workflow information");
                    }
                } else {
                    // A form without a workflow is saved, waited for, then submitted;
                    // doAppReviewCheck is true on this path.
                    try {
                        new SaveFormInstanceTask(getApplicationContext()).execute().get();
                        new SubmitFormResultTask(this, progressDialog, true)
                                .execute(GlobalState.getInstance().currentForm);
                    } catch (Exception e) {
                        Utilities.logError("FormActivity", "onOptionsItemSelected() Submitting " + e.getMessage());
                    }
                }
                dialog.dismiss();
            });
            if (!isFinishing()) {
                builder.show();
            }
        }
    }


		/**
		 * Shows the workflow dialog for picking the next recipient and adding a comment, then
		 * records the stage and submits. It fetches the workflow details again to learn whether
		 * the recipient comes from a form field and which field. When that field is missing or
		 * empty a message appears instead of the dialog. The recipient count sets the layout: none
		 * (or a field-driven target) hides the list, one shows a fixed line, several need a choice
		 * before forwarding.
		 */
		private void promptUserForWorkflowInfo(final Context context, final Form form,
                                           final ArrayList<WorkflowInfo> workflowinfo, final ArrayList<Stage> stages)
    {
        try {

			WorkflowTask task = new WorkflowTask();
			AsyncTask<Object, String, WorkflowWrapper> asyncTask = task.execute(GlobalState.getInstance().currentForm);
			WorkflowWrapper workflowWrapper = asyncTask.get();

			final boolean useFieldForWorkflow;

			final Field   workflowEmailField;

			useFieldForWorkflow = workflowWrapper.isUseFieldForUsername();
			workflowEmailField = mFields.get(workflowWrapper.getFieldKey());

            final AppCompatDialog dialog = new AppCompatDialog(context);

            dialog.setContentView(R.layout.dialog_workflow_picker);
            // The dialog can't be cancelled with back or an outside tap; only Cancel, which asks
            // first, or forward closes it.
            dialog.setTitle("Workflow - Additional Information Needed - " + form.getWorkflow().getStage());
            dialog.setCancelable(false);

            final TextView workflowEmails = (TextView) dialog.findViewById(R.id.workflowEmails);
            final EditText comments       = (EditText) dialog.findViewById(R.id.comments);
            final SearchView searchView   = (SearchView) dialog.findViewById(R.id.search_view);

            comments.setHint("Add Comments Here");

            final ListView emailList = (ListView) dialog.findViewById(R.id.emaillist);
            emailList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            final Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            final Button priorButton  = (Button) dialog.findViewById(R.id.dialogButtonPrior);

            // Prior comments are offered only when stages exist.
            if (stages == null || stages.size() == 0)
            {
                priorButton.setVisibility(View.GONE);
            }

            priorButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setAdapter(new WorkflowCommentsAdapter(context, R.layout.dialog_workflow_prior_comments, stages), null);
                    dialogBuilder.setTitle("Prior Form Comments");


                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {

                            arg0.dismiss();
                        }
                    });

                    if (!isFinishing()) {
                        dialogBuilder.show();
                    }
                }
            });

            // Cancel asks for confirmation, then closes both the confirmation and the workflow
            // dialog without saving or submitting.
            cancelButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setTitle("Cancelling Submit");
                    dialogBuilder.setMessage("Cancelling the Submission. To submit the form select the Submit menu item again.");

                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            dialogInterface.dismiss();
                            dialog.dismiss();
                        }
                    });

                    if (!isFinishing()) {
                        dialogBuilder.show();
                    }
                }
            });

            final Button forwardButton = okButton;

            // Forward records the current stage, sets the workflow's forward target, saves and
            // submits.
            forwardButton.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            ArrayList<Stage> prioreStages = null;

                            WorkflowInfo workflowInfo    = null;
                            Workflow workflow = form.getWorkflow();
                            Stage stage       = null;


                            if (workflow != null) {

                                prioreStages = workflow.getStages();

                                if (prioreStages != null )
                                {
                                    // Looks for a stage whose trimmed name equals the workflow's
                                    // current stage; the first match is updated instead of a new
                                    // stage being added.
                                    Iterator<Stage> iterator = workflow.getStages().iterator();

                                    while(iterator.hasNext())
                                    {
                                        Stage test = iterator.next();

                                        if (test.getName().trim().equals(workflow.getStage().trim()))
                                        {
                                            stage = test;
                                            break;

                                        }
                                    }

                                }
                                else
                                {
                                    // A workflow with no stage list gets an empty one so the new
                                    // stage below can be added.
                                    prioreStages = new ArrayList<Stage>();
                                    workflow.setStages(prioreStages);
                                }
                            }

                            // The chosen index is used only when it lies inside the list; with -1
                            // the size check is skipped by short-circuit evaluation, and 0 and ""
                            // become the target.
                            if (mWorkflowPosition >=0 &&
                                    mWorkflowPosition < workflowinfo.size()) {
                                workflowInfo = workflowinfo.get(mWorkflowPosition);
                            }

                            // A new stage takes the comment, the current time, user and full name
                            // ("Not Provided" when blank) and the forward target.
                            if (stage == null) {

                                stage = new Stage(workflow.getStage(), comments.getText().toString(),
                                        new DateTime().withZone(DateTimeZone.getDefault()).toString(),
                                        GlobalState.getInstance().getCurrentUserName(),
                                        GlobalState.getInstance().getCurrentUserId(),
                                        Utilities.stringIsBlank(GlobalState.getInstance().getFullName()) ? "Not Provided" : GlobalState.getInstance().getFullName(),
                                        workflowInfo == null ? 0 : workflowInfo.getUserId(),
                                        workflowInfo == null ? "" : workflowInfo.getEmail());

                                prioreStages.add(stage);

                            }
                            else
                            {

                                    // An existing stage is updated in place; its full name is set
                                    // to "Not Available".
                                    stage.setComment(comments.getText().toString());
                                    stage.setCreationTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
                                    stage.setUserName(GlobalState.getInstance().getCurrentUserName());
                                    stage.setUserId(GlobalState.getInstance().getCurrentUserId());
                                    stage.setFullName("Not Available");
                                    stage.setForwardTo(workflowInfo == null ? 0 : workflowInfo.getUserId());
                                    stage.setForwardToEmail(workflowInfo == null ? "" : workflowInfo.getEmail());
                            }


                            // Field-driven workflows send to the e-mail typed into the form;
                            // forwardTo is then left as it was.
                            if (useFieldForWorkflow && workflowEmailField != null)
                            {
                                // send the email in the field
                                workflow.setForwardToEmail(workflowEmailField.getFilteredValue());
                            }
                            else {
                                workflow.setForwardTo(workflowInfo == null ? 0 : workflowInfo.getUserId());
                                workflow.setForwardToEmail(workflowInfo == null ? "" : workflowInfo.getEmail());
                            }

                            try {

                                SaveFormInstanceTask saveFormInstanceTask = new SaveFormInstanceTask(getApplicationContext());
                                AsyncTask<Object, String, Boolean> asyncTask = saveFormInstanceTask.execute();
                                // The save is awaited before the submit starts; this submit passes
                                // doAppReviewCheck false.
                                asyncTask.get();

                                SubmitFormResultTask task = new SubmitFormResultTask(FormActivity.this, progressDialog, false);
                                task.execute(form);

                            }
                            catch(Exception ex)
                            {
                                Utilities.logError("FormActivity", "forwardButton.setOnClickListener(), Submitting " + ex.getMessage());
                            }

                            dialog.dismiss();

                        }

                    });

            // now a test for a missing field that is needed to drive the workflow

            if (useFieldForWorkflow && workflowEmailField != null && Utilities.stringOrListIsEmpty(workflowEmailField.getValue())) {

                // The empty field is remembered so the message can name it and its OK button can
                // scroll to it; the workflow dialog itself is not shown.
                missingField = workflowEmailField;
                AlertDialog.Builder dialogBuilder = missingWorkflowFieldKey();
                dialogBuilder.setCancelable(false);

                if (!isFinishing()) {
                    dialogBuilder.show();
                    return;
                }
            }

            if (useFieldForWorkflow && workflowEmailField == null)
            {
                // A field-driven workflow whose field is not in the form can't continue; the
                // message appears and the workflow dialog is not shown.
                AlertDialog.Builder dialogBuilder = failedWorkflowFieldKey();
                dialogBuilder.setCancelable(false);

                if (!isFinishing()) {
                    dialogBuilder.show();
                    return;
                }

            }

            // With no recipients or a field-driven target there is nothing to choose, so
            // forwarding is enabled at once with no recipient index.
            if (workflowinfo == null || workflowinfo.size() == 0 || useFieldForWorkflow) {

                workflowEmails.setVisibility(View.GONE);
                emailList.setVisibility(View.GONE);
                forwardButton.setEnabled(true);
                mWorkflowPosition = -1;
                searchView.setVisibility(View.GONE);

           }
            else
            {
                // A single recipient is chosen automatically and shown as "Full Name - email", or
                // just the e-mail when the name is blank.
                if (workflowinfo.size() == 1) {

                    WorkflowInfo info = workflowinfo.get(0);
                    workflowEmails.setText(Html.fromHtml("<b>This form will be forwarded to :</b> <br>" +
                                    ((Utilities.stringIsBlank(info.getFullName()) ? "" : info.getFullName() + " - ") + info.getEmail()))
                    );
                    emailList.setVisibility(View.GONE);
                    searchView.setVisibility(View.GONE);
                    mWorkflowPosition = 0;

                } else {

                    workflowEmails.setTypeface(null, Typeface.BOLD);
                    // Forward stays disabled until a recipient is picked.
                    forwardButton.setEnabled(false);

                    ArrayList<String> list = new ArrayList<>();

                    for (WorkflowInfo workflowInfo : workflowinfo) {
                        list.add((Utilities.stringIsBlank(workflowInfo.getFullName()) ? "" : workflowInfo.getFullName() + " - ") + workflowInfo.getEmail());
                    }

                    final WorkflowAdapter adapter = new WorkflowAdapter(context, android.R.layout.simple_list_item_1, list);
                    emailList.setAdapter(adapter);

                    emailList.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                            forwardButton.setEnabled(true);

                            // Resets the background of the rows currently on screen; getChildAt
                            // returns null for rows that are not. The adapter's selected position
                            // then marks the chosen row.
                            int length = emailList.getAdapter().getCount();

                            for (int i = 0; i < length; i++) {
                                View item = emailList.getChildAt(i);
                                if (item != null) {
                                    item.setBackgroundColor(Color.WHITE);
                                }
                            }

                            WorkflowAdapter adapter = (WorkflowAdapter) emailList.getAdapter();
                            adapter.setSelectedPosition(position);
                            adapter.notifyDataSetChanged();

                            // position is a row of the searched (filtered) list; the recipient
                            // is looked up in the full list.
                            mWorkflowPosition = list.indexOf(parent.getItemAtPosition(position).toString());

                            Toast.makeText(context, "When submitted, this Form will be forwarded to : " +
                                    parent.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Prepare the search.

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String data) {
                            // Typing filters the adapter's rows; positions in the click handler
                            // are then positions in the filtered list.
                            adapter.getFilter().filter(data);
                            return true;
                        }
                    });
                }
            }

            if (!isFinishing()) {
                dialog.show();
            }
        }
        catch(Exception ex)
        {
            Utilities.logException(ex);
			Utilities.logError("FormActivity","promptUserForWorkflowInfo() : Error prompting the user for workflow information");
        }
    }
	/*
	 * Gets search data either from the fields' values or, for list
	 * fields, from the value of their DataSource.
	 */
	private ArrayList<String> getSearchData(ArrayList<String> fields) {
		// Example: keys [a, b] where a holds "  x " and b holds options "y" and "z" give ["x",
		// "y"]. A missing field or an exception adds "" so later entries keep their positions; a
		// null value or an unsupported type adds nothing.
		ArrayList<String> data = new ArrayList<String>();
		for (String fieldKey : fields) {
			try
			{
			Field f = mFields.get(fieldKey);
			if (f != null)
			{
				String d = null;
				Object value = f.getValue();
				if (value != null) {
					// A single DataSource is unwrapped to its value first and then handled as a
					// String.
					if (value instanceof DataSource) // lookup list items,
														// auto-fills etc
					{
						value = ((DataSource) value).getValue(); //set this so we can treat the same as a string value
					}
					if (value instanceof String) {
						d = (String) value;
						data.add(d.trim());
					}
					else if (value instanceof Integer) {
						d = value.toString();
						data.add(d.trim());
					}
					else if (value instanceof Double) {
						d = value.toString();
						data.add(d.trim());
					}
					else if (value instanceof ArrayList) {
						// A list is matched on its first element only, using a DataSource's value
						// or the element cast to String.
						ArrayList<?> lst = (ArrayList<?>)value;
						if (lst != null && lst.size() > 0) {
							Object item = ((ArrayList<?>) value).get(0); // we
																			// will
																			// only
																			// match
																			// the
																			// first
																			// one
							if (item instanceof DataSource) {
								d = ((DataSource) item).getValue();
							}
							else {
								d = (String) item;
							}
							data.add(d.trim());
						}
					}
				}
			}
			else
			{
				Utilities.logError("FormActivity","getSearchData() : Search/Lookup data for " + fieldKey + " not found. Field does not exist");
				data.add("");
			}
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("FormActivity","getSearchData() : Search/Lookup data error for " + fieldKey + " not found. " + e.getMessage());
				data.add("");
			}
			
		}

		return data;
	}
	

	/*
	 * Gets data based on key from remote table
	 */
	static class RemoteLookupTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		/**
		 * Runs a remote lookup on a background thread and returns a map from field key to value,
		 * or null on failure. This screen uses the two-argument constructor and reads the result
		 * with get(); the callback constructor delivers it to a RemoteLookupListener instead.
		 */
		private final LookupField lookup;
		/**
		 * Weak references keep the task from holding a closed screen in memory.
		 */
		private final WeakReference<Context> context;
		private final int formId;
		private WeakReference<RemoteLookupListener> listener;
		private boolean skipIfValue;
		private String sectionFieldKeyAppend;

        RemoteLookupTask(LookupField lookup, Context context) {
            this.lookup = lookup;
            this.context = new WeakReference<>(context);
            // The form id is taken from the current form when the task is built.
            this.formId = GlobalState.getInstance().currentForm.getFormId();
        }

        /**
         * Callback form, used by screens that are their own RemoteLookupListener: the result is
         * handed to onRemoteLookupComplete in onPostExecute instead of being read with get().
         */
        RemoteLookupTask(LookupField lookup, RemoteLookupListener listener, int formId, boolean skipIfValue, String sectionFieldKeyAppend) {
            this.lookup = lookup;
            this.context = new WeakReference<>((Context) listener);
            this.formId = formId;
            this.listener = new WeakReference<>(listener);
            this.skipIfValue = skipIfValue;
            this.sectionFieldKeyAppend = sectionFieldKeyAppend;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            // With the two-argument constructor listener is null and nothing is called here.
            if (listener != null && listener.get() != null) {
                listener.get().onRemoteLookupComplete(result, lookup, skipIfValue, sectionFieldKeyAppend);
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(Void... void1) {
            HashMap<String, String> remoteLookupData = null;
            try {
                // A null lookup returns null without contacting the service.
                if (lookup != null) {
                    LibraryUtils libraryUtils = new LibraryUtils(context.get());
                    remoteLookupData = libraryUtils.remoteLookup(lookup, formId);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "RemoteLookupTask.doInBackground() : " + ex.getMessage());
            }
            return remoteLookupData;
        }

	}
	
	/*
	 * Performs lookup data query based on remote key
	 */
	private void executeRemoteLookup(LookupField lookup,boolean useCurrentDataIfFieldNotEmpty) {
		// Reruns a remote lookup only when one of its search fields changed since its last lookup.
		// Each mapped field's filtered value is compared with its stored lookup value ignoring
		// case; a change updates the stored value and the mapping value sent to the service.
		// Example: a field that held "A1" at the last lookup and now holds "a1" causes no new
		// lookup.
		boolean reload = false;
		if (lookup.getRemoteFieldMappings() != null) {
			for (LookupRemoteFieldData map : lookup.getRemoteFieldMappings()) {
				Field remoteField = mFields
						.get(map.getFieldKey());
				if (remoteField != null) {
					if (!remoteField.getFilteredValue().equalsIgnoreCase(
							remoteField.getLookupValue())) {
						reload = true;
						// update lookup field
						remoteField.setLookupValue(remoteField
								.getFilteredValue());
						map.setValue(remoteField.getFilteredValue()); 
					}
				}
			}
		}

		if (reload) {
			try {
				// The call waits with get(), so the UI thread is held until the service answers.
				// Each returned key that names a field is written through processLookupResult.
				HashMap<String, String> result = new RemoteLookupTask(lookup,
						this).execute().get();
				if (result != null && result.size() > 0) {
					ArrayList<String> remoteLookupRtnKeys = new ArrayList<String>(
							result.keySet());
					for (String remoteLookupRtnKey : remoteLookupRtnKeys) {
						Field field = mFields.get(remoteLookupRtnKey);
						if (field != null) {
							processLookupResult(lookup, field,
									remoteLookupRtnKey,
									result.get(remoteLookupRtnKey),useCurrentDataIfFieldNotEmpty);
						}
					}
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity","executeRemoteLookup() : " +  e.getMessage());
			}
		}
	}
	
	/**
	 * Writes one lookup result into a field, redraws it, refreshes the fields it filters and
	 * follows any other lookup the field feeds.
	 */
	private void processLookupResult(LookupField lookup, Field f, String fieldKey,String value,boolean useCurrentDataIfFieldNotEmpty)
	{
		if (f != null) {
			// With useCurrentDataIfFieldNotEmpty a field that already has a value keeps it and
			// nothing else happens, chaining included.
			if (useCurrentDataIfFieldNotEmpty) //only set if no value
			{
				if (!Utilities.stringIsBlank(f.getFilteredValue()))
				{
					return;
				}
			}
			// List pickers store DataSource values, so the raw result is converted to the
			// field's data sources.
			if (f.getFieldType().equals( FieldType.LIST_PICKER)
					|| f.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
					|| f.getFieldType().equals( FieldType.LOOKUP_LIST_PICKER)) {
				f.setValue(Field.convertListValueToDataSource(
						f, value)); //This will set the value to the datasources
				// Time and location are stamped as for a user edit.
				setTimeStampGeoLocation(f);
			}
			else {
				f.setValue(value);
				setTimeStampGeoLocation(f);
			}

			// Only fields with a view on this page are redrawn and their filtered fields
			// refreshed; others just take the value.
			if (mFormFieldViews.get(fieldKey) != null) {
				((FieldRefreshListener) mFormFieldViews.get(fieldKey))
						.render(f); //make sure the view is updated
				performNonLookupRules(fieldKey, f); //check for other non-lookup rules in the case of a list 
			}

			// Feeding another lookup starts a nested performLookups for this field, which resets
			// lookupsExecuted and runs its own calculation and rule pass when it queries.
			if (resultInAnotherLookup(lookup, f.getFieldKey()) != null) {
				performLookups(f.getFieldKey()); //keep going down the rabbit 
										// hole (be careful of infinite loops)
			}
		}
	}
	/*
	 * Resets all values for repeating sections based on the keys
	 */
	private void resetLookupFieldsRepeatingSection(ArrayList<String> fieldKeys,
			Section s) { 
		// Clears the copies of the given fields in one repeated section: each key gets the
		// section's suffix from getAppended(). List pickers become null and other fields "", then
		// fields on this page are redrawn and their filtered fields refreshed.
		for (String fieldKey : fieldKeys) {
			String keyToUse = fieldKey + s.getAppended();
			Field field = mFields.get(keyToUse);
			if (field != null) {
				if (field.getFieldType().equals( FieldType.LIST_PICKER)
						|| field.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
						|| field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
					field.setValue(null);
				} else {
					field.setValue("");
				}

				if (mFormFieldViews.get(keyToUse) != null) {
					((FieldRefreshListener) mFormFieldViews.get(keyToUse))
							.render(field);
					performNonLookupRules(keyToUse, field);
				}
			}

		}
	
	}
	
	
	/*
	 * Resets all values based on the keys
	 */
	private void resetLookupFields(ArrayList<String> fieldKeys) {
		// The same clearing for unsuffixed keys: list pickers to null, others to "", with redraw
		// and filter refresh when on this page.
		for (String fieldKey : fieldKeys) {
			Field field = mFields.get(fieldKey);
			if (field != null) {
				if (field.getFieldType().equals( FieldType.LIST_PICKER)
						|| field.getFieldType().equals( FieldType.GLOBAL_LIST_PICKER)
						|| field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
					field.setValue(null);
				} else {
					field.setValue("");
				}

				if (mFormFieldViews.get(fieldKey) != null) {
					((FieldRefreshListener) mFormFieldViews.get(fieldKey))
							.render(field);
					performNonLookupRules(fieldKey, field);
				}
			}

		}
	
	}

	/*
	 * Notify fields linked to this field
	 */
	private void resetLookupRepeatingSection(LookupField lookup, Section s) {
		// Clears the display fields of a lookup within one repeated section; a lookup without
		// display mappings clears nothing.
		if (lookup != null) {
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			if (displayMappings != null && displayMappings.size() > 0) {
				resetLookupFieldsRepeatingSection(getFields(displayMappings), s);

			}

		}
	}

	/*
	 * Notify fields linked to this field
	 */
	private void resetLookup(LookupField lookup) {
		// Clears every display field of a lookup, used when its search field is emptied.
		if (lookup != null) {
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			if (displayMappings != null && displayMappings.size() > 0) {
				resetLookupFields(getFields(displayMappings));

			}

		}
	}

	/*
	 * Executes a lookup based on the search criteria gathered from the entered
	 * fields
	 */
	private void executeLookup(LookupField lookup,boolean useCurrentValueIfNotEmpty) {

		// Run key value pair of search/display 
		// if lookup fields empty; then values should be reset
		if (lookup.isRemote()) {
			// Remote lookups need a network; without one the user sees a toast and the fields keep
			// their values.
			if (Utilities.isNetworkAvailable()) {
				executeRemoteLookup(lookup,useCurrentValueIfNotEmpty);
			} else {
				Toast.makeText(
						this,
						"Cannot retrieve Remote Lookup "
								+ lookup.getMappingName()
								+ " when offline or have no connectivity.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			executeNormalLookup(lookup,useCurrentValueIfNotEmpty);
		}

	}

	/**
	 * Runs a lookup against the local list data. Both mapping lists must be non-empty. Search
	 * values are read from the search fields in mapping order and matched against the search
	 * columns; display columns are read into the display fields.
	 */
	private void executeNormalLookup(LookupField lookup,boolean useCurrentValueIfNotEmpty) {
		if (lookup != null) {
			ArrayList<LookupFieldData> searchMappings = lookup
					.getSearchMappings();
			ArrayList<LookupFieldData> displayMappings = lookup
					.getDisplayMappings();
			if (searchMappings != null && searchMappings.size() > 0
					&& displayMappings != null && displayMappings.size() > 0) {
				ArrayList<String> displayFields = getFields(displayMappings);
				ArrayList<String> searchFields = getFields(searchMappings);
				ArrayList<String> displayColumns = getColumns(displayMappings);
				ArrayList<String> searchColumns = getColumns(searchMappings);
				ArrayList<String> searchData = getSearchData(searchFields);
				if (searchData != null && searchData.size() > 0) {
					// Only a local query sets lookupsExecuted; remote lookups leave it as it was.
					lookupsExecuted = true;
					DBAdapter db = new DBAdapter();
					HashMap<String, String> lookupData = db.getLookupData(
							lookup.getLookupListId(), searchColumns,
							displayColumns, searchData, displayFields);
					// Each display field receives its value through processLookupResult; a missing
					// entry arrives as null.
					if (lookupData != null && lookupData.size() > 0) {
						for (String field : displayFields) {
							Field f = mFields.get(field);
							processLookupResult(lookup, f, field, lookupData.get(field), useCurrentValueIfNotEmpty);
						}
					} else {
						// No match clears the display fields, unless current values are being
						// kept.
						if (!useCurrentValueIfNotEmpty) {
							resetLookupFields(displayFields);
						}
					}
				}
				else
				{
					// getSearchData never returns null, so this branch runs when no search field
					// produced a value.
					if (!useCurrentValueIfNotEmpty) {
						resetLookupFields(displayFields);
					}
				}
			}

		}
	}
    /**
     * Builds, without showing, the message for a field-driven workflow whose e-mail field is not
     * in the form.
     */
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
     * Builds the message for an empty workflow e-mail field; missingField must be set first. OK
     * scrolls to that field when it is on this page.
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
     * Marks every field that another field filters on as used in a rule script, covering repeated
     * copies of repeatable sections and ordinary section fields. Variables are skipped as
     * filtering fields. Filter keys are looked up as given, with no lower-case fallback.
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
                                        filterField.setUsedInFieldRuleScript(true);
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
                            filterField.setUsedInFieldRuleScript(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Example: step 3 of 3 is allowed; 2 of 3 is not; 0 of 0 or a null workflow is not.
     */
    private boolean allowOfflineWorkflow(Workflow workflow) {
        // only the last step of a workflow may be submitted offline
        return workflow != null && workflow.getCurrent() != 0 && workflow.getTotal() != 0
                && workflow.getCurrent() == workflow.getTotal();
    }
    /**
     * Remote lookup for one repeated section. Search keys that belong to the section are read from
     * the section's copies, others from the base fields, and only a changed search value triggers
     * the call, as in executeRemoteLookup. runAll is passed on as the keep-current-values flag.
     */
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
                        // Result keys always get the section suffix, so a result for a field
                        // outside the section is looked up under the suffixed key as well.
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
    /**
     * Chooses the remote or local variant for a repeated section; remote needs a network.
     */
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
    /**
     * Local lookup for one repeated section: search values come from the section's copies where
     * the search field belongs to it. Unlike executeNormalLookup, an empty search or no match
     * clears nothing.
     */
    private void executeNormalLookupRepeatingSection(LookupField lookup, Section section, boolean runAll) {
        if (lookup != null) {
            ArrayList<LookupFieldData> searchMappings = lookup.getSearchMappings();
            ArrayList<LookupFieldData> displayMappings = lookup.getDisplayMappings();
            if (searchMappings != null && searchMappings.size() > 0 && displayMappings != null
                    && displayMappings.size() > 0) {
                ArrayList<String> displayFields = getFields(displayMappings);
                ArrayList<String> searchFields = getRepeatingSectionFields(searchMappings, section);
                ArrayList<String> displayColumns = getColumns(displayMappings);
                ArrayList<String> searchColumns = getColumns(searchMappings);
                ArrayList<String> searchData = getSearchData(searchFields);
                if (searchData.size() > 0) {
                    lookupsExecuted = true;
                    HashMap<String, String> lookupData = new DBAdapter()
                            .getLookupData(lookup.getLookupListId(), searchColumns, displayColumns, searchData, displayFields);
                    if (lookupData != null && lookupData.size() > 0) {
                        for (String displayField : displayFields) {
                            String fieldKey = displayField + section.getAppended();
                            // Display fields outside the section use their plain key.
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
     * Returns the section of the first search mapping field that is in a repeatable section, or
     * null; performLookups uses it to tell repeatable lookups apart.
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
    /**
     * The same test for remote mappings.
     */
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
     * Returns the first lookup other than currentLookup (compared by identity) that includes
     * fieldKey, or null; processLookupResult uses it to chain lookups.
     */
    private LookupField resultInAnotherLookup(LookupField currentLookup, String fieldKey) {
        List<LookupField> lookups = GlobalState.getInstance().currentForm.getLookupMappings();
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
     * Runs the lookups a change affects, or all lookups when changedKey is null, then reruns
     * calculations, rules, triggers and form rules if a local query ran. It returns whether one
     * did; renderForm uses that to skip its own pass.
     */
    private boolean performLookups(String changedKey) {
        lookupsExecuted = false;
        boolean isRepeatable = false;
        List<LookupField> lookups = GlobalState.getInstance().currentForm.getLookupMappings();

        // Changed field: each lookup that includes it runs with current values replaced, or resets
        // its display fields when the field was emptied.
        if (changedKey != null && lookups != null && lookups.size() > 0) {
            for (LookupField lookup : lookups) {
                if (LookupField.isFieldInLookup(lookup, changedKey)) {
                    Field changedField = mFields.get(changedKey);
                    Section fieldSection = GlobalState.getInstance().currentForm.getFieldSection(changedKey);
                    if (fieldSection != null && fieldSection.isRepeatable()) {
                        // isRepeatable is declared outside the loop, so once a changed field in a
                        // repeatable section is seen it stays true for the remaining lookups of
                        // this call.
                        isRepeatable = true;
                    }

                    if (isRepeatable) {
                        // In repeated sections the reset test is a null value; elsewhere it is a
                        // blank filtered value.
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
            // No changed key (a render or section change): every lookup runs and keeps existing
            // values (the true flag). A repeatable lookup runs for its first repeatable section
            // and then for each of that section's repeated copies.
            for (LookupField lookup : lookups) {
                Section firstRepeatingSection;
                if (lookup.isRemote()) {
                    firstRepeatingSection = anyRemoteRepeatingSection(lookup.getRemoteFieldMappings());
                }
                else {
                    firstRepeatingSection = anyRepeatingSection(lookup.getSearchMappings());
                }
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

        // When a query ran, the dependent engines run in full; ruleUtility must exist, which
        // renderForm ensures before its first call.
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
     * Example: if getAppended() returns "_2", "qty" in the section becomes "qty_2"; a key outside
     * the section comes back unchanged.
     */
    private String getRepeatingSectionField(String fieldKey, Section section) {
        return section.fieldInSection(fieldKey) ? fieldKey + section.getAppended() : fieldKey;
    }
    /**
     * Maps each mapping's field key the same way, keeping mapping order so positions match the
     * search columns.
     */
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
    /**
     * Field keys of the mappings in order; getColumns returns the matching column names, so index
     * i of both lists belongs together.
     */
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
     * Redraws the fields filtered by key with the triggering field's filtered value, or null when
     * there is no triggering field.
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
     * Rebuilds the calculation maps and the rule scripts (with reset) when a repeated section
     * takes part in scripts: one of its fields has a rule or formula, or its parent section key
     * appears in the rule or calculation link maps. Returns whether it rebuilt.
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
    /**
     * Inserts a new repeated copy of a section into the page after the section keyed sectionKey
     * and wires it into the form model and every engine.
     */
    @Override
    public void addSection(String sectionKey, Object sectionModel) {
        Section refSection = (Section)sectionModel;
        FormSection formSection = new FormSection(this, refSection);
        mFormFieldViews.put(refSection.getSectionKey(), formSection);

        int sectionIndex = mFormLayout.indexOfChild(mFormFieldViews.get(sectionKey));
        ArrayList<Field> sectionVisualFields = refSection.getVisualFields();
        // Insertion point: after the anchor section view and its visual field rows. Example: an
        // anchor at index 10 with 4 visual fields gives 15.
        int startIndex = sectionIndex + (sectionVisualFields.size() + 1);

        // A repeatable copy with more than 6 visual fields that is not the parent copy moves the
        // point one slot further.
        if (refSection.isRepeatable() && sectionVisualFields != null && sectionVisualFields.size() > 6 && !refSection.isParentCopy()) {
            startIndex++;
        }
        try {
            // addView throws when the index is past the last child; the retry puts the section one
            // slot earlier.
            mFormLayout.addView(formSection, startIndex);
        }
        catch (Exception ex) {
            startIndex--;
            mFormLayout.addView(formSection, startIndex);
        }

        // The form model, trigger list and field map learn of the copy before its views are built,
        // so filter lookups during building find its fields.
        GlobalState.getInstance().currentForm.addSectionAfter(sectionKey, refSection);
        addTriggers(refSection);
        for (Field field: refSection.getField()) {
            mFields.put(field.getFieldKey(), field);
        }
        // Field rows go directly after the new section header.
        startIndex++;
        int lastRowIndex = populateSectionFields(refSection, startIndex);
        mSections.put(refSection.getSectionKey(), refSection);

        // Copies with more than 6 fields also get an end-marker view after their last row,
        // registered as "<sectionKey>_end".
        if (refSection.isRepeatable() && refSection.getField() != null && refSection.getField().size() > 6) {
            FormSectionEnd sectionEnd = new FormSectionEnd(this, refSection);
            mFormFieldViews.put(refSection.getSectionKey() + "_end", sectionEnd);
            mFormLayout.addView(sectionEnd, lastRowIndex);
        }

        // Rebuild, scroll to the new section, then rerun every engine; the rule script is rebuilt
        // again with reset before calculations and lookups run.
        rebuildScripts(refSection);
        LibraryUtils.scrollToView(mFormScrollView, formSection);

        Log.i("RULES", "**** ADD SECTION ****");

        ruleUtility.performAllTriggers(mEnableTriggers);
        performAllRules(null);
        buildRuleScripts(true);
        performCalculations(null);
        performLookups(null);
        performFormRules();
    }

    /**
     * Takes a repeated copy off the page and out of the form, the trigger list and the maps, then
     * reruns every engine.
     */
    @Override
    public void removeSection(String sectionKey, Object sectionModel) {
        Section refSection = (Section)sectionModel;
        mFormLayout.removeView(mFormFieldViews.get(sectionKey));
        for (Field field : refSection.getField()) {
            mFormLayout.removeView(mFormFieldViews.get(field.getFieldKey()));
        }
        mFormFieldViews.remove(sectionKey);
        for (Field field : refSection.getField()) {
            mFormFieldViews.remove(field.getFieldKey());
        }
        // The end-marker view exists only for copies with more than 6 fields, matching addSection.
        if (refSection.isRepeatable() && refSection.getField() != null && refSection.getField().size() > 6) {
            mFormLayout.removeView(mFormFieldViews.get(sectionKey + "_end"));
            mFormFieldViews.remove(sectionKey + "_end");
        }

        removeTriggers(refSection);
        mSections.remove(sectionKey);
        for (Field field: refSection.getField()) {
            mFields.remove(field.getFieldKey());
        }

        // Scripts are rebuilt before the section leaves the form model.
        rebuildScripts(refSection);

        GlobalState.getInstance().currentForm.removeSection(refSection);

        // Each remaining copy of the parent section redraws itself with render(null).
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

    /**
     * Adds the copy's trigger fields; removeTriggers takes them out again by equality.
     */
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
        // Checks whether the keys a new copy would get are free; each is built as field key + "_"
        // + section counter. Example: field "qty" with counter 3 gives "qty_3"; if mFields already
        // holds it the answer is false.
        Section refSection = (Section)sectionModel;
        if (refSection != null) {
            for (Field field : refSection.getField()) {
                final String fieldKey = field.getFieldKey() + "_" + refSection.getSectionCounter();
                if (mFields.containsKey(fieldKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only logs; no memory is released here. Each listed level is logged once per run of equal
        // levels.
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
        // Byte counts are divided by 1048576 to show whole megabytes.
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
        // Saves the instance each time the screen is paused unless the form was just submitted; in
        // that case the submitted flag is reset so the next instance saves normally.
        // isActivityRunning goes false, which keeps the submit task's logout dialog off a paused
        // screen.
        super.onPause();
        Utilities.logRemote("FormActivity", "onPause");
        isActivityRunning = false;
        try {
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
        // Hides the keyboard and the shared progress dialog before teardown.
        Utilities.hideKeyBoard(this);
        if (progressDialog != null) {
            this.progressDialog.hideProgress();
        }
        try {
            Utilities.logInfo("FormActivity", "onDestroy");
            // Location updates are stopped only when the form uses location and location
            // permission is held.
            if (GlobalState.getInstance().isNeedsLocation()) {
                // make sure we have location permission
                if (permissionLocation()) {
                    GlobalState.getInstance().stopLocationUpdates();
                }
            }
        }
        catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError("FormActivity", "Error in onDestroy: " + ex.getMessage());
        }
        // A newer form screen may already have registered itself.
        if (GlobalState.getInstance().getCurrentFormActivity() == this) {
            GlobalState.getInstance().setCurrentFormActivity(null);
            GlobalState.getInstance().setCurrentFormFieldViews(null);
        }
        super.onDestroy();
    }


    /**
     * YES opens the anonymous-dispatch completion screen with Status "Save"; this screen is not
     * finished here, and the instance is saved by onPause as the new screen comes to the front.
     */
    private void returnToAnonDispatch(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Form?");
        builder.setMessage("Your form data will be saved on this device but not submitted.  You may continue later.");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Toast.makeText(FormActivity.this,"Saving Form Data...",Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), AnonymousDispatchCompleteActivity.class);
                    intent.putExtra("Status", "Save");
                    startActivity(intent);
                } catch (Exception e) {
                    Utilities.logError("FormActivity", e.getMessage());
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * The dialog can't be dismissed; OK opens the start screen with "type" "logout" and finishes
     * this one. Nothing is shown when the activity is already finishing.
     */
    private void forceInvalidSessionLogout(){
        // logout for bad/invalid session but NOT for unauthenticated

        Utilities.logError("FormActivity", "forceInvalidSessionLogout. loggingUserId: "+loggingUserId+"; loggingAccountId: "+loggingAccountId+"; loggingUserName: "+loggingUserName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Session/State");
        builder.setMessage("Your session has timed out or the application is in an invalid state. Please login again to continue working on your forms.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: FA1");

        builder.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("type", "logout");
            intent.setClass(getBaseContext(), StartActivity.class);
            startActivity(intent);
            finish();
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * A null title or message gets a standard one; OK leads to the same logout as
     * forceInvalidSessionLogout.
     */
    private void forceUnexpectedErrorLogout(String title, String optionalMessage){

        Utilities.logError("FormActivity", String.format("forceUnexpectedErrorLogout. loggingUserId: %s; loggingAccountId: %s; loggingUserName: %s optionalMessage: %s", loggingUserId, loggingAccountId, loggingUserName, optionalMessage));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        if (title == null) {
            title = "Unexpected Error";
        }
        builder.setTitle(title);
        if (optionalMessage == null) {
            optionalMessage = "An unexpected error has occurred. Please login again to continue working on your forms.\n\nIf this issue continues please contact support with any details on steps to re-create the issue.\nRef: FA2";
        }
        builder.setMessage(optionalMessage);

        builder.setPositiveButton("OK", (dialog, which) -> {
            Intent intent = new Intent();
            intent.putExtra("type", "logout");
            intent.setClass(getBaseContext(), StartActivity.class);
            startActivity(intent);
            finish();
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Logs in on a background thread with params[0] as user name and params[1] as password. Any
     * failure is logged and gives null, which onResume treats as an invalid session.
     */
    private static class PerformLoginTask extends AsyncTask<String, String, AuthenticateResult> {

        private final WeakReference<Context> context;

        PerformLoginTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected AuthenticateResult doInBackground(String... params) {

            Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - entry  ");

            String username = params[0];
            String password = params[1];

            AuthenticateResult result = null;

            try {

                LibraryUtils libUtils = new LibraryUtils(context.get());
                result = libUtils.authenticate(username, password, "");
                Utilities.logRemoteDebug("FormActivity", "=== DEBUG === PerformLoginTask() doInBackground() - after authenticate() ");

            } catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() GEX " + e.getLocalizedMessage());
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "PerformLoginTask() doInBackground() exception " + e.getLocalizedMessage());
            }

            return result;
        }
    }


    /**
     * Downloads the server's PDF report for the current submission into internal storage and
     * returns its path, or null on failure; errorCode keeps the status of a gateway error for the
     * message.
     */
    private static class DownloadPDFTask extends AsyncTask<Object, String, String> {
        private int errorCode = 0;
        String mMediaPath = null;
        SharedProgressDialog progressDialog;

        private final WeakReference<FormActivity> formActivity;

        DownloadPDFTask(FormActivity activity, SharedProgressDialog sharedProgressDialog) {
            this.formActivity = new WeakReference<>(activity);
            this.progressDialog = sharedProgressDialog;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(formActivity.get(), "Generating PDF Report...");
        }

        @Override
        protected String doInBackground(Object... params) {

            Form form = GlobalState.getInstance().currentForm;
            int bytesRead = 0;
            try  {
                InputStream inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());
                if (inputStream!=null){
                    String fileName = form.getSubmissionId(); // use submission ID if not using display mask
                    // With a display mask the file is named after the rendered mask, with "/"
                    // turned into "_" so the name can't create a subdirectory.
                    if (!Utilities.stringIsBlank(form.getDisplayReferenceMask())){
                        fileName = form.renderFormDisplayMask();
                        fileName = fileName.replaceAll("/","_");
                    }
                    mMediaPath = Utilities.getInternalStorageDirectory()+String.format("/%s.pdf", fileName);
                    File pdfFile = new File(mMediaPath);
                    // An existing file of the same name is deleted first.
                    if (pdfFile.exists())
                    {
                        pdfFile.delete();
                        pdfFile = new File(mMediaPath);
                    }

                    try {
                        bytesRead = Utilities.copy(inputStream, pdfFile);
                    } finally {
                        // The stream is closed even when the copy fails.
                        inputStream.close();
                    }
                }
            } catch (GatekeeperException e) {
                Utilities.logError("FormActivity", "DownloadPDFTask() " + e.getMessage());
                errorCode = e.getStatusCode();
                return null;
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity", "DownloadPDFTask() " + e.getMessage());
                return null;
            }

            // a download this small is treated as a failed report
            if (bytesRead < 2000) {
                return null;
            }

            return mMediaPath;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null path shows an error; 401 gets an authentication message and any other failure
            // a general one.
            if (result == null || result.isEmpty()){
                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    progressDialog.hideProgress();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());

                // handle different error causes explicitly, rather than a singular generic message
                if (errorCode == 401) {
                    builder.setTitle("FORM PDF REPORT - AUTHENTICATION ERROR");
                    builder.setMessage("Error generating PDF report due to invalid authentication. Please confirm you are not logged into another device or sharing your username with another user and try to login again.");
                } else {
                    builder.setTitle("FORM PDF REPORT - ERROR");
                    builder.setMessage("Error generating PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.");
                }

                builder.setPositiveButton("OK", (dialog, which) -> { });
                builder.show();
            } else {

                if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                    progressDialog.hideProgress();
                }

                // Success is checked once more by the file's existence.
                File mediaFile = new File(result);
                if (!mediaFile.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                    builder.setTitle("FORM PDF REPORT - GENERATION ERROR");
                    builder.setMessage("Error generating PDF report. Please verify that this form has not been deleted on the server.");
                    builder.setPositiveButton("OK", (dialog, which) -> { });
                    builder.show();
                }
            }
        }
    }

    /**
     * Uploads a form's media and data on a background thread, or recalls the dispatch for a
     * preview, then on the UI thread either finishes the screen or shows the error chosen from the
     * activity's errorType.
     */
    private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<FormActivity> formActivity;
        private SharedProgressDialog progressDialog;
        /**
         * When true, a successful finish returns RESULT_OK with "doAppReviewCheck" to the calling
         * screen.
         */
        private boolean doAppReviewCheck;

        SubmitFormResultTask(FormActivity activity, SharedProgressDialog sharedProgressDialog, boolean doAppReviewCheck) {
            this.formActivity = new WeakReference<>(activity);
            this.progressDialog = sharedProgressDialog;
            this.doAppReviewCheck = doAppReviewCheck;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.updateProgressMessage(progress[0]);
        }

        @Override
        protected void onCancelled() {
            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress text depends on whether a preview is being ended.
            if (GlobalState.getInstance().currentForm.isPreview()) {
                progressDialog.showProgress(formActivity.get(), "Ending Preview of Form...");
            } else {
                progressDialog.showProgress(formActivity.get(), "Submitting Form...");
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Boolean result = false;
            Form form = (Form) params[0];

            int accountId = GlobalState.getInstance().getCurrentAccountId();
            int userId = GlobalState.getInstance().getCurrentUserId();

            // Both ids must be non-zero; only anonymous-dispatch launches may submit with user id
            // 0. A zero id is treated as a bad session.
            if (accountId == 0 || (userId == 0 && !GlobalState.getInstance().isAnonDispatchLaunch())) { // Anon Dispatch userId Can be 0
                Utilities.logError("SubmitFormResultTask", String.format("Submit FAILED - accountId and/or userId was 0. accountId: %s, userId: %s", accountId, userId));
                formActivity.get().errorType = ErrorType.SESSION_BAD;
                return false;
            }

            try {

                LibraryUtils libUtils;
                if(!form.isPreview()) {
                    libUtils = new LibraryUtils(formActivity.get().getApplicationContext());

                    result = false;
                    // Media files are uploaded before the data, sorted by name, with progress "n
                    // of total". Example: 3 files publish "1 of 3", "2 of 3" and "3 of 3". One set
                    // of upload parameters is fetched for all files.
                    List<String> mediaFiles = form.formMediaFiles();
                    JSONObject amazonAuthParms = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParamsAll(); // same auth for all media
                    if (mediaFiles != null && mediaFiles.size() > 0) {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : uploading %s media files", mediaFiles.size()));
                        Collections.sort(mediaFiles);

                        publishProgress("Uploading Media...");
                        int fileCount = 0;
                        int fileTotal = mediaFiles.size();

                        for (String mediaFileName : mediaFiles) {

                            // create progress message
                            fileCount += 1;
                            String taskMessage = String.format("Uploading Media, ...%s of %s media files\nFor Form\"%s\"", fileCount, fileTotal, form.getFormName());
                            publishProgress(taskMessage);

                            try {
                                libUtils.saveFormMedia(accountId, amazonAuthParms, form, mediaFileName, fileCount, fileTotal);
                            } catch (GatekeeperException e) {
                                // The first failed upload stops the submit: its status picks the
                                // error type (301, 401, 403, or MEDIA for any other), and the file
                                // name and media directory are kept so onPostExecute can check
                                // whether the file still exists.
                                String msg;
                                int errorCode = e.getStatusCode();
                                if (errorCode == 301) {
                                    formActivity.get().errorType = ErrorType.CLIENT_PROTOCOL_AUTH;
                                    msg = e.getMessage();
                                } else if (errorCode == 401) {
                                    formActivity.get().errorType = ErrorType.AUTHENTICATION; // 401 unauthorized
                                    msg = e.getMessage();
                                } else if (errorCode == 403) {
                                    formActivity.get().errorType = ErrorType.SESSION_BAD;
                                    msg = e.getMessage();
                                } else {
                                    formActivity.get().errorType = ErrorType.MEDIA;
                                    msg = "Error Saving Media : " + mediaFileName;
                                }
                                // The media directory and file are recorded for every upload
                                // failure, whatever the status code.
                                formActivity.get().errorMediaDirectory = form.mediaDirectory();
                                formActivity.get().errorFileName = mediaFileName;

                                Utilities.logError("FormActivity", String.format("SubmitFormResultTask : upload of media files failed, Error: %s, Error Message: %s, FileName = %s, %s of %s media files", formActivity.get().errorType, msg, mediaFileName, fileCount, fileTotal));

                                return false;
                            }
                        }
                        Utilities.logRemote("FormActivity", "SubmitFormResultTask : uploading media files SUCCESSFUL");
                    }

                    publishProgress(String.format("Submitting Data for Form \n\"%s\"", form.getFormName()));
                    try {
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Submitting form, has workflow : %s", form.getWorkflow() != null));
                        // The data is sent once every file is uploaded; a false result ends the
                        // attempt with errorType unchanged.
                        result = libUtils.saveFormDataResult(amazonAuthParms, form, false, formActivity.get(), accountId, userId);
                        Utilities.logRemote("FormActivity", String.format("SubmitFormResultTask : Form Submit Status = %s", result));

                    } catch (GatekeeperException e) {
                        formActivity.get().processGateKeepException(e, form.getFormName());
                        return false;
                    }

                    if (!result){
                        String.format("Error Saving Form : '%s'", form.getFormName());
                        return result;
                    }

                } else {
                    libUtils = new LibraryUtils(formActivity.get().getApplicationContext());
                    // A preview is not uploaded; its dispatch is recalled instead.
                    libUtils.formDispatchRecall(form.getDispatchId());
                }
            } catch (GatekeeperException e) {
                if (formActivity.get() != null) {
                    formActivity.get().processGateKeepException(e, form.getFormName());
                } else {
                    Utilities.logError("FormActivity", String.format("SubmitFormResultTask : doInBackground, GatekeeperException: %s", e.getMessage()));
                }
                return false;
            } catch (Exception e) {
                Utilities.logError("FormActivity", "SubmitFormResultTask : doInBackground, Error: " + e.getMessage());
                return false;
            }

            // True is reached only when every step above finished without an exception or a false
            // result. The submitted flag keeps onPause from saving the instance again.
            GlobalState.getInstance().setSubmitted(true);
            return true;
        }

        /**
         * Finishes the screen after a successful submit. In kiosk mode the form is dropped and the
         * kiosk completion screen opens.
         */
        private void finishActivityAndCheckKiosk() {

            if (formActivity.get() != null) {

                if (doAppReviewCheck) {
                    Intent intent = new Intent();
                    intent.putExtra("doAppReviewCheck", doAppReviewCheck);
                    formActivity.get().setResult(AppCompatActivity.RESULT_OK, intent);
                }

                formActivity.get().finish();

                if (GlobalState.getInstance().isKioskMode()) {
                    GlobalState.getInstance().currentForm = null;
                    Intent intent = new Intent();
                    intent.setClass(formActivity.get().getBaseContext(), KioskCompleteActivity.class);
                    formActivity.get().startActivity(intent);
                }
            }
        }

        /**
         * Constructor with doAppReviewCheck left false.
         */
        SubmitFormResultTask(FormActivity formActivity, SharedProgressDialog progressDialog) {
            this.formActivity = new WeakReference<>(formActivity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPostExecute(Boolean trusted)
        {
            // trusted is the result of doInBackground: false leads to the failure handling for
            // errorType, true to the success steps below.
            if(!trusted)
            {
                // When the screen is gone or finishing, the helper below shows nothing.
                FormActivity activity = formActivity.get();
                if ( activity == null || activity.isFinishing()) {
                    Utilities.logError("FormActivity", "Error Submitting Form - onPostExecute, FormActivity null or finishing.");
                    forceInvalidSessionLogout("Error Submitting Form", "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Unknown]");
                    return;
                }
                progressDialog.hideProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setCancelable(false);

                // For direct post accounts the server's message, when present, replaces the
                // standard text of the logout messages below.
                String typeObj = "";
                if (!Utilities.stringIsBlank(formActivity.get().exceptionMsg) && formActivity.get().isDirectPostAccount) {
                    typeObj = formActivity.get().exceptionMsg;
                }
                switch (formActivity.get().errorType) {
                    // A media failure first checks whether the file is still on disk. When it is
                    // missing, the field it belongs to is found and the user is sent there to
                    // capture it again; without such a field the form is closed. When the file is
                    // present, the failure ends in logout like a session problem.
                    case MEDIA:
                        // Even though they have received an error on media, the file may have been removed for some reason.
                        // Let's verify it's truly missing first.
                        File tempMediaFile = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);
                        if (!tempMediaFile.exists()) {
                            formActivity.get().missingField = GlobalState.getInstance().currentForm.findMissingMedia(formActivity.get().errorFileName);
                            if (formActivity.get().missingField != null) {
                                final String mediaError = "The media file for the field \"" + formActivity.get().missingField.getFieldName() + " : " + formActivity.get().missingField.getFieldType() + "\" cannot be found. This is usually because the photo, video, etc. was manually deleted. \nPlease fix this by re-capturing the missing media.";
                                Utilities.logError("Form Submit Error", mediaError);
                                builder.setTitle("Form Submit Error");
                                builder.setMessage(mediaError);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final View fieldView = formActivity.get().mFormFieldViews.get(formActivity.get().missingField.getFieldKey());
                                        if (fieldView != null) {
                                            formActivity.get().mFormScrollView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    formActivity.get().mFormScrollView.scrollTo(0, fieldView.getTop());
                                                }
                                            }, 30);
                                        }
                                    }
                                });
                            } else {
                                final String missingFileError = "The media file \"" + formActivity.get().errorFileName + "\" cannot be found. The form field associated with this media cannot be found either.  Please contact support for assistance with this problem";
                                Utilities.logError("Form Submit Error", missingFileError);
                                builder.setTitle("Form Submit Error");
                                builder.setMessage(missingFileError);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        GlobalState.getInstance().currentForm = null;
                                        formActivity.get().finish();
                                    }
                                });
                            }
                            builder.create().show();
                        } else {
                            // Media file is actually there, so the user is logged out and has to resubmit the form.
                            if (Utilities.stringIsBlank(typeObj)) {
                                typeObj = "Form submit error. " + formActivity.get().errorType + ". This could possibly be related to slow or no internet connectivity, or your application has been idle too long and your session has expired (you need to log back in).  When you have better connectivity or have re-logged in, attempt to submit again. The form will start submitting from where it left off. \n If the problem persists contact support.";
                            }
                            Utilities.logError("FormActivity", typeObj);
                            forceInvalidSessionLogout("Form Submit Error", typeObj);
                            return;
                        }
                        break;
                    case DIRECT_POST:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  Please check your account settings in the online web portal or check with your account administrator. You will now be logged out so new configuration can be loaded once the account settings are corrected.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Direct Post: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Direct Post", typeObj);
                        break;
                    case CLIENT_PROTOCOL_AUTH:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user. Please try again after a new login.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Authentication, Session Invalidated: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Authentication, Session Invalidated", typeObj);
                        break;
                    case AUTHENTICATION:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user and try to login again.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Authentication: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Authentication", typeObj);
                        break;
                    case SESSION_BAD:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device or sharing your username with another user and try to login again.";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Session Bad: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Session", typeObj);
                        break;
                    case FORM_DATA:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed to submit the form data. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Form Data]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Form Data: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Form Data", typeObj);
                        break;
                    case OTHER:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Other]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Other: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Unknown", typeObj);
                        break;
                    default:
                        if (Utilities.stringIsBlank(typeObj)) {
                            typeObj = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again and attempt to resubmit the form. [FA - Unknown]";
                        }
                        Utilities.logError("FormActivity", "Error Submitting Form - Default: " + typeObj);
                        forceInvalidSessionLogout("Error Submitting Form - Default", typeObj);
                        break;
                }

                return;
            }

            String returnURL = null;
            Intent returnIntent = null;

            boolean doReturnToUrl = false;
            boolean isIntentSafe = false;
            Uri resultPage;
            // A return URL gets "?SubmissionId=<id>" appended and is opened only if some app can
            // handle it; the flag is cleared so it is used once.
            if (GlobalState.getInstance().isReturnToURLOnSubmit() && GlobalState.getInstance().currentForm != null) {
                doReturnToUrl = true;
                returnURL = GlobalState.getInstance().currentForm.getSubmissionId();
                resultPage = Uri.parse(GlobalState.getInstance().getReturnUrl() + "?SubmissionId=" + returnURL);
                returnIntent = new Intent(Intent.ACTION_VIEW, resultPage);
                returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Make sure there is an app to handle this intent.
                List<ResolveInfo> activities = formActivity.get().getPackageManager().queryIntentActivities(returnIntent, 0);
                isIntentSafe = !activities.isEmpty();
                GlobalState.getInstance().setReturnToURLOnSubmit(false);
            }

            if (formActivity.get() != null && !formActivity.get().isFinishing()) {
                progressDialog.hideProgress();
            }

            // Anonymous-dispatch launches drop the form and show the completion screen with Status
            // "Success".
            if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                GlobalState.getInstance().currentForm = null;
                formActivity.get().finish();
                Intent intent = new Intent();
                intent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
                intent.putExtra("Status", "Success");
                formActivity.get().startActivity(intent);
            }

            // With e-mail on submit the user may send the PDF report first; either answer finishes
            // the screen and then opens the return URL when one applies.
            if (GlobalState.getInstance().isEmailOnSubmit()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setTitle("Email PDF");
                builder.setMessage("In your device settings you have elected to email a PDF of this report. Would you like to do so now?");
                final boolean isDoReturnToUrlFinal = doReturnToUrl;
                final boolean isIntentSafeFinal = isIntentSafe;
                final Intent returnIntentFinal = returnIntent;
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The PDF download is awaited with get() on the UI thread; a null path
                            // skips the e-mail but the screen still finishes.
                            String pdfFilePath = new DownloadPDFTask(formActivity.get(), progressDialog).execute().get();
                            if (pdfFilePath != null) {
                                File pdfFile = new File(pdfFilePath);
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Form PDF for " + (GlobalState.getInstance().currentForm != null ? GlobalState.getInstance().currentForm.getFormName() : ""));
                                emailIntent.setType("application/octet-stream");
                                // The PDF is shared through the FileProvider instead of a file:// Uri.
                                Uri contentUri = FileProvider.getUriForFile(formActivity.get(), formActivity.get().getApplicationContext().getPackageName() + ".provider", pdfFile);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                formActivity.get().startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
                            }
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("FormActivity", "Error in Email PDF onClick: " + ex.getMessage());
                        } finally {
                            finishActivityAndCheckKiosk();

                            // need to return to url here if isDoReturnToUrlFinal
                            if (isDoReturnToUrlFinal &&
                                    isIntentSafeFinal) {
                                GlobalState.getInstance().currentForm = null;
                                formActivity.get().startActivity(returnIntentFinal);
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel Email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivityAndCheckKiosk();

                        // need to return to url here if isDoReturnToUrlFinal
                        if (isDoReturnToUrlFinal &&
                                isIntentSafeFinal) {
                            GlobalState.getInstance().currentForm = null;
                            formActivity.get().startActivity(returnIntentFinal);
                        }
                    }
                });
                if (!formActivity.get().isFinishing()) {
                    AlertDialog emailAlert = builder.create();
                    emailAlert.show();
                }
            } else {
                finishActivityAndCheckKiosk();

                if (doReturnToUrl &&
                        isIntentSafe &&
                        formActivity.get() != null) {
                    GlobalState.getInstance().currentForm = null;
                    formActivity.get().startActivity(returnIntent);
                }
            }
        }

        /**
         * The task's own logout dialog: a blank title or message gets the standard text, and the
         * dialog appears only when the screen is running and not finishing.
         */
        private void forceInvalidSessionLogout(String title, String message) {
            if (formActivity.get() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
                builder.setCancelable(false);
                if (Utilities.stringIsBlank(title)) {
                    builder.setTitle("Session/State");
                } else {
                    builder.setTitle(title);
                }
                if (Utilities.stringIsBlank(message)) {
                    builder.setMessage("Your session has timed out or the application is in an invalid state. Please login again to continue working on your forms.\n\nIf this issue continues unexpectedly and your username is not being used on multiple devices at the same time, please contact support.\nRef: FA2");
                } else {
                    builder.setMessage(message);
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("type", "logout");
                        intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
                        formActivity.get().startActivity(intent);
                        formActivity.get().finish();
                    }
                });
                if (!formActivity.get().isFinishing() && formActivity.get().isActivityRunning) {
                    AlertDialog errAlert = builder.create();
                    errAlert.show();
                }
            }
        }
    }


    /**
     * Saves the current form as IN_PROGRESS in the local database on a background thread. It skips
     * kiosk mode, a missing form and a submitted form, always returns true and only logs failures.
     */
    private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<Context> context;

        SaveFormInstanceTask(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            try {
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().isSubmitted()) {
                    LibraryUtils libraryUtils = new LibraryUtils(context.get());
                    libraryUtils.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "SaveFormInstanceTask.doInBackground(), Error:   : " + ex.getMessage());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            try {
                // Logs whether the save applied; kiosk mode or a missing form is logged as not
                // saved.
                if (!GlobalState.getInstance().isKioskMode() && GlobalState.getInstance().currentForm != null) {
                    Utilities.logInfo("FormActivity", "Form Instance Saved");
                } else {
                    Utilities.logInfo("FormActivity", "Kiosk Mode - Form Instance NOT Saved");
                }
            } catch (Exception ex) {
                Utilities.logException(ex);
                Utilities.logRemote("FormActivity", "SaveFormInstanceTask.onPostExecute() Error:  " + ex.getMessage());
            }
        }
    }

}

package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.MappingUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private static final String TAG = "FormActivity";

    private int lastTrimMemory;
    private LinkedHashMap<String, View> mFormFieldViews;
    private BottomNavigationView mBottomNavigationView;
    private ScrollView mFormScrollView;
    private LinearLayout mFormLayout;
    private LinkedHashMap<String, Field> mFields; // field key : field
    private LinkedHashMap<String, Section> mSections; // section key : section
    private int mPageCount;
    private MenuItem mBtnPrev;
    private MenuItem mBtnNext;
    private int mPageIndex;
    private TextView mPage;
    private int mSavedScrollX;
    private int mSavedScrollY;
    private String mRuleTemplate;
    private LinkedHashMap<String, ArrayList<String>> mRulesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToRules;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToFormRules;
    private LinkedHashMap<String, ArrayList<String>> mFormRulesConnectedToFields;
    private String mCalculationTemplate;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private LinkedHashMap<String, ArrayList<String>> mFieldsConnectedToCalculations;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    private LinkedHashMap<String, ArrayList<String>> mCalculationsConnectedToFields;
    private boolean isActivityRunning;
    private ArrayList<Field> mTriggers;
    public static final String VISIBLE = "visible";
    private boolean isDirectPostAccount;
    private Boolean mEnableCalcs = false;
    private Boolean mEnableRules = false;
    private Boolean mEnableTriggers = false;
    private Boolean mRenderingForm = false;
    private RuleUtilities ruleUtility;
    private String script;
    private String debugRuleScript = "";
    private String debugCalcScript = "";
    private final ArrayList<String> scripts = new ArrayList<String>();
    private boolean mFormHasSummaryTriggers;

    private ErrorType errorType = ErrorType.OTHER;
    private String errorFileName = "";
    private String exceptionMsg = "";
    private String errorMediaDirectory = "";
    private Field missingField = null;

    // true while the form is being created in onCreate
    private boolean creatingForm = true;

    private boolean lookupsExecuted = false;
    private int mWorkflowPosition = -1;

    private final SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
    private final String CURRENT_PAGE_INDEX_KEY = "mCurrentPageIndex";
    private final String SAVED_SCROLL_X_KEY = "mSavedScrollX";
    private final String SAVED_SCROLL_Y_KEY = "mSavedScrollY";
    private static final String LOGGING_ACCOUNT_ID_KEY = "accountIdKey";
    private static final String LOGGING_USER_ID_KEY = "userIdKey";
    private static final String LOGGING_USERNAME_KEY = "userNameKey";
    private int loggingAccountId = -1;
    private int loggingUserId = -1;
    private String loggingUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state exists only when the system recreates the activity. Page and scroll default
        // to 0 when their keys are absent.
        if(savedInstanceState != null){
            mPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX_KEY, 0); // Restore the last page index
            mSavedScrollX = savedInstanceState.getInt(SAVED_SCROLL_X_KEY, 0);
            mSavedScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y_KEY, 0);
            loggingAccountId = savedInstanceState.getInt(LOGGING_ACCOUNT_ID_KEY);
            loggingUserId = savedInstanceState.getInt(LOGGING_USER_ID_KEY);
            loggingUserName = savedInstanceState.getString(LOGGING_USERNAME_KEY);
            Utilities.logInfo(TAG, "Populated user info from savedInstanceState in onCreate. CurrentForm null?: " + (GlobalState.getInstance().currentForm == null));
        }

        // After the process has been recreated, the global form can be gone. Recovery gets one
        // attempt; if it fails, the activity logs out and returns before setContentView, so none
        // of the view fields below are assigned.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, false);

            // Check again after the recovery attempt
            if (GlobalState.getInstance().currentForm == null) {
                Utilities.logError(TAG, "GlobalState current form still null after recovery attempt in onCreate. Forcing Logout.");
                forceInvalidSessionLogout();
                return;
            }
        }

        // Stays true through script, calculation and trigger setup and rendering, and is cleared
        // only after renderForm returns.
        creatingForm = true;
        // A newly opened form instance always starts unsubmitted.
        GlobalState.getInstance().setSubmitted(false);

        if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
            LocationServiceHelper.getInstance(getApplicationContext()).onResume();

        setContentView(R.layout.activity_form);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            // An anonymous dispatch launch gets no Up button.
            if(GlobalState.getInstance().isAnonDispatchLaunch()) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setTitle("Form Instance");
        }

        // setupNavMenu looks up its own views, so it has to run after setContentView.
        setupNavMenu();
        mFormScrollView = findViewById(R.id.scrollViewFormActivity);
        mFormLayout = findViewById(R.id.layoutFormActivity);
        
        // An account is a direct post account when it has a data or media post override URL
        isDirectPostAccount = !Utilities.stringIsBlank(Utilities.retrieveDataPostOverrideUrl(this.getApplicationContext())) || !Utilities.stringIsBlank(Utilities.retrieveMediaPostOverrideUrl(this.getApplicationContext()));

        // The scroll view takes focus ahead of its fields, so no field is focused just by
        // rendering.
        mFormScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mFormScrollView.setFocusable(true);
        mFormScrollView.setFocusableInTouchMode(true);
        mFormScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on touch down and up. Returning false still lets the scroll
                // view handle the touch.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
                    Utilities.hideKeyBoard(FormActivity.this, v);
                return false;
            }
        });
        
        // The field map, section map and page count come from the current form before the script,
        // calculation and trigger setup and rendering that follow.
        mFields = GlobalState.getInstance().currentForm.getFieldMap();
        mSections = GlobalState.getInstance().currentForm.getSectionMap();
        mPageCount = GlobalState.getInstance().currentForm.getPage().size();

        buildRuleScripts();
        buildCalcVariables();
        setupTriggers();
        renderForm();
        creatingForm = false;
    }

    /**
     * Wires the bottom navigation, the submit button and the overflow popup. Summary and
     * Directions visibility is refreshed each time the menu item is tapped.
     */
    private void setupNavMenu() {
        final Form form = GlobalState.getInstance().currentForm;

        final PopupMenu popupMenu = new PopupMenu(FormActivity.this, mBottomNavigationView);

        mBottomNavigationView = findViewById(R.id.activity_form_bottom_navigation);
        mBtnPrev = mBottomNavigationView.getMenu().findItem(R.id.menu_form_activity_item_previous);
        mBtnNext = mBottomNavigationView.getMenu().findItem(R.id.menu_form_activity_item_next);

        mBottomNavigationView.setOnNavigationItemSelectedListener((menuId) -> {
            int id = menuId.getItemId();
            if( id == R.id.menu_form_activity_item_menu) {
                MenuPopupHelper popupHelper = new MenuPopupHelper(FormActivity.this, (MenuBuilder) popupMenu.getMenu(), mBottomNavigationView);
                popupHelper.setForceShowIcon(true);
                popupHelper.show();
                // The summary item is only ever switched on here, never hidden.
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
            // Returning true lets the tapped item show as selected.
            return true;
        });
        FloatingActionButton btnSubmit = findViewById(R.id.fab_form_submit);
        btnSubmit.setOnClickListener((v) -> { onSubmitButtonClick(); });

        popupMenu.inflate(R.menu.menu_form_activity_popup);

        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.menu_item_form_validate) {
                onBtnValidationClicked();
            } else if (id == R.id.menu_item_form_notes) {
                onBtnCommentsClicked();
            } else if (id == R.id.menu_item_form_tasks) {
                // tasks item has no action
            } else if (id == R.id.menu_item_form_directions) {
                // When a form has both a lat/lon and an address, the lat/lon is used.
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

        // Notes is shown only when the form has a workflow with at least one stage.
        MenuItem notesItem = popupMenu.getMenu().findItem(R.id.menu_item_form_notes);
        if (form != null && form.getWorkflow() != null && form.getWorkflow().getStages() != null && form.getWorkflow().getStages().size() > 0 && notesItem != null) {
            notesItem.setVisible(true);
        } else {
            notesItem.setVisible(false);
        }

        MenuItem debugItem = popupMenu.getMenu().findItem(R.id.menu_item_form_debug);
        // Debug is shown in dev builds or when the debug flag is set.
        if (Constants.DEV_MODE || GlobalState.getInstance().isDebug()) {
            debugItem.setVisible(true);
        } else {
            debugItem.setVisible(false);
        }
    }

    /**
     * The page and scroll keys written here are the ones onCreate reads back. The submission id is
     * stored only while a form is loaded. The logging identity is saved so that it survives
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Utilities.logInfo(TAG, "onSaveInstanceState - save needed information");
        // Save the current page
        savedInstanceState.putInt(CURRENT_PAGE_INDEX_KEY, mPageIndex);
        if (mFormScrollView != null) {
            savedInstanceState.putInt(SAVED_SCROLL_X_KEY, mFormScrollView.getScrollX());
            savedInstanceState.putInt(SAVED_SCROLL_Y_KEY, mFormScrollView.getScrollY());
        }

        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            savedInstanceState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }

        savedInstanceState.putInt(LOGGING_ACCOUNT_ID_KEY, globalState.getCurrentAccountId());
        savedInstanceState.putInt(LOGGING_USER_ID_KEY, globalState.getCurrentUserId());
        savedInstanceState.putString(LOGGING_USERNAME_KEY, globalState.getCurrentUserName());
        super.onSaveInstanceState(savedInstanceState);
    }

    private void buildCalcVariables() {
        mFieldsConnectedToCalculations = GlobalState.getInstance().currentForm.fieldsConnectedToCalculations();
        mCalculationsConnectedToFields = GlobalState.getInstance().currentForm.calculationsConnectedToFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Form Clear is offered only in kiosk mode, and Form Exit only on an anonymous dispatch
        // launch.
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

    /**
     * Order matters here. A valid session token or offline mode continues as is. In kiosk mode
     * with a kiosk form id and stored credentials, a fresh login is tried, and on success the
     * kiosk form restarts. Every other path logs out. isActivityRunning is set only when no logout
     * was forced.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (GlobalState.getInstance() == null || GlobalState.getInstance().currentForm == null) {
            Utilities.logError(TAG, "GlobalState Invalid in onResume. Forcing Logout.");
            forceInvalidSessionLogout();
        } else {

            if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                LocationServiceHelper.getInstance(getApplicationContext()).onResume();

            boolean invalidSession = false;

            if (GatekeeperApiClient.getInstance().isSessionTokenValid() || GlobalState.getInstance().isWorkOffline()) {
                if (GlobalState.getInstance().isNeedsLocation() && permissionLocation())
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
            } else if (GlobalState.getInstance().isKioskMode()) {
                // if in kiosk mode, attempt to get a session token
                if (GlobalState.getInstance().getKioskFormId() != 0 && !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentUserName()) && !Utilities.stringIsBlank(GlobalState.getInstance().getCurrentPassword())) {

                    AuthenticateResult result = null;
                    try {
                        // get() waits for the login task's result. An exception leaves result
                        // null, which is handled like a failed login.
                        result = new PerformLoginTask(this).execute(GlobalState.getInstance().getCurrentUserName(), GlobalState.getInstance().getCurrentPassword()).get();
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError(TAG, "onResume() : kiosk mode - PerformLoginTask() task exception " + ex.getLocalizedMessage());
                    }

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
     * Drops the current form and starts a new instance of the library kiosk form, stamped with the
     * current time in the device zone. The activity then restarts with its own intent, so it is
     * rebuilt against the new global form. If the library form is not found, the user is logged
     * out with an explanation.
     */
    private void clearFormKiosk() {
        GlobalState.getInstance().currentForm = null;

        LibraryUtils libraryUtils = new LibraryUtils(this);

        // load and launch the default form for kiosk
        int kioskFormID = GlobalState.getInstance().getKioskFormId();
        Form refreshedForm = libraryUtils.retrieveLibraryForm(kioskFormID);
        if (refreshedForm != null) {
            // toString() gives an ISO 8601 timestamp with the device zone's offset.
            final DateTime now = new DateTime().withZone(DateTimeZone.getDefault());
            refreshedForm.setCreationTimeStamp(now.toString());
            LibraryUtils.startFormInstance(refreshedForm, this);

            // finish() comes before startActivity, so only the restarted copy stays on the back
            // stack.
            Intent refresh = getIntent();
            this.finish();
            startActivity(refresh);
        } else {
            Utilities.logError(TAG, String.format("Error in clearFormKiosk - Form ID %s is null after attempting load", kioskFormID));
            forceUnexpectedErrorLogout("Error", "The previous form was cleared, but the default Kiosk form was not found to restart. Please login again, verify the form is available and restart Kiosk mode. If the issue persists, please contact support.");
        }
    }

    /**
     * Walks pages, sections and fields in display order and reports only fields that are invalid,
     * not hidden and not in a hidden section. A "page" item comes before the first reported field
     * of each page, and a "section" item before the first of each section; both carry that field's
     * key. Names and keys are compared case-insensitively. For example, two errors in section A on
     * page 0 and one in section B on page 2 give page, section, field, field, page, section,
     * field, with indices 0, 0, 0, 0, 2, 2, 2. A null form or page list gives an empty list.
     */
    private ArrayList<ValidationItem> validateForm() {
        ArrayList<ValidationItem> validationItemArrayList = new ArrayList<>();
        Form currentForm = GlobalState.getInstance().currentForm;

        if (currentForm != null && currentForm.getPage() != null) {
            String lastPage = "";
            String lastSection = "";
            int pageIndex = 0;
            for (Page page : currentForm.getPage()) {
                for (Section section : page.getSection()) {
                    for (Field field : section.getField()) {
                        if (!field.getHidden() && !field.isSectionHidden() && !field.valueIsValid()) {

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
                // The index counts every page, including pages with no errors, so it stays the
                // page's position in the form.
                pageIndex++;
            }
        }
        return validationItemArrayList;
    }

    /**
     * Builds a JSON object of field key to number for the list-picker fields connected to rule
     * fields. Only the first selection that has a number value is kept, because the has() check
     * skips the rest. For example, selections with no number, 3 and 5 give {key: 3}. Keys missing
     * from mFields and non-picker fields are skipped.
     */
    private JSONObject getCalcNumberValues() {
        // numbers for calculations
        JSONObject calcNumberValues = new JSONObject();
        for (Field field : GlobalState.getInstance().currentForm.getRuleFieldsForm()) {
            ArrayList<String> referencedCalcKeys = mRulesConnectedToFields.get(field.getFieldKey());
            if (referencedCalcKeys != null) {
                for (String referenced : referencedCalcKeys) {
                    Field referencedField = mFields.get(referenced);
                    if (referencedField != null && (referencedField.getFieldType().equals(FieldType.LIST_PICKER) || referencedField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || referencedField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                        // Values of the three list-picker types are read as lists of DataSource
                        // selections. A null value adds nothing.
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
        buildRuleScripts(false);
    }

}

package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    private LinearLayout mFormLayout;
    private ScrollView mFormScrollView;
    private LinkedHashMap<String, View> mFormFieldViews;

    private LinkedHashMap<String, Section> mSections;
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, ArrayList<String>> mAssociatedRules;
    private LinkedHashMap<String, ArrayList<Field>> mReferencedFilterFields;
    private LinkedHashMap<String, ArrayList<String>> mVariablesConnectedToFields;
    private ArrayList<Field> mTriggers;

    private boolean isDirectPostAccount = false;

    /**
     * These are Boolean objects and stay null until renderForm first assigns them.
     */
    private Boolean mEnableTriggers, mEnableRules, mEnableCalcs, mRenderingForm;
    private int mPageCount, mPageIndex, mSavedScrollX, mSavedScrollY;

    private ErrorType errorType;
    private RuleUtilities ruleUtility;
    private String exceptionMsg;

    /**
     * Adds the view for a section to the form layout and populates its fields.
     *
     * @param section
     */
    private void populateSection(Section section) {

        FormSection formSection = new FormSection(this, section);

        if (Utilities.stringIsBlank(section.getSectionKey())) {
            // A blank key is derived from the header by turning spaces into underscores and
            // lowercasing, so "Site Audit" becomes "site_audit". Sections whose headers give the
            // same key share one map entry: the later view replaces the earlier in the map, while
            // both stay in the layout.
            section.setSectionKey(section.getSectionHeader().replace(" ", "_").toLowerCase());
        }

        mFormFieldViews.put(section.getSectionKey(), formSection);
        mFormLayout.addView(formSection);

        formSection.setVisibility(section.isHidden() ? View.GONE : View.VISIBLE);

        populateSectionFields(section, -1);

    }

    /**
     * Renders the current page of the current form and runs lookups, calculations, rules and triggers.
     */
    private void renderForm() {

        // Calculations, rules and triggers stay off while the sections are built. They are
        // switched on only once every section of the page is in place. mRenderingForm is cleared
        // at the end even when there is no current form.
        mRenderingForm = true;
        mEnableCalcs = false;
        mEnableRules = false;
        mEnableTriggers = false;
        String mCurrentFormName = null;

        if (GlobalState.getInstance().currentForm != null) {

            mCurrentFormName = GlobalState.getInstance().currentForm.getFormName();
            // Only the text before the first "~" is shown, so "Inspection~2" is titled
            // "Inspection".
            if (mCurrentFormName.contains("~")) {
                mCurrentFormName = mCurrentFormName.split("~")[0];
            }

            if (getSupportActionBar() != null) {

                String formName = mCurrentFormName;

                if (GlobalState.getInstance().isKioskMode()) {
                    // In kiosk mode the title reads e.g. "Exit Kiosk (Inspection)". The home
                    // button then asks for the admin password instead of finishing.
                    formName = String.format("Exit Kiosk (%s)", formName);
                }

                getSupportActionBar().setTitle(formName);
            }
            // make sure map is fresh
            mFormFieldViews = new LinkedHashMap<>();
            mFormLayout.removeAllViews();

            mPageCount = GlobalState.getInstance().currentForm.getPage().size();
            setPageNavButtonState();

            Page page = null;

            try {
                page = GlobalState.getInstance().currentForm.getPage().get(mPageIndex);

            } catch (Exception pageErr) {
                Utilities.logError("FormActivity", "renderForm() : error finding page " + pageErr.getMessage());
                // An index outside the page list falls back to the first page. If that also fails,
                // page stays null and the error dialog is shown instead.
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

                mEnableCalcs = true;
                mEnableRules = true;
                mEnableTriggers = true;

                Form mForm = GlobalState.getInstance().currentForm;

                if (mReferencedFilterFields == null) {
                    mReferencedFilterFields = new LinkedHashMap<>();
                }

                // Rebuilt on every render so it works on the fresh view map. The filter-field map,
                // created once above, is reused across renders.
                ruleUtility = new RuleUtilities(mForm, mFormFieldViews, mFields, mSections, mTriggers, mAssociatedRules, mForm.getRules(), mForm.getVariables(), mVariablesConnectedToFields, mReferencedFilterFields);

                // Calculations, rules and triggers only run here when no lookups were started
                if (!performLookups(null)) {
                    performFormRules();
                    performCalculations(null);
                    performAllRules(null);
                    ruleUtility.performAllTriggers(mEnableTriggers);
                    performFormRules();
                }

                // A saved position is applied once and then cleared. A saved position of exactly
                // (0, 0) counts as none.
                if (mSavedScrollX != 0 || mSavedScrollY != 0) {
                    mFormScrollView.scrollTo(mSavedScrollX, mSavedScrollY);
                    mSavedScrollX = 0;
                    mSavedScrollY = 0;
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Form Error - Page Not Found");
                Utilities.logError("FormActivity", "renderForm() : error finding page - " + GlobalState.getInstance().currentForm.getFormName());
                builder.setMessage("The page you have tried to move to cannot be found. Please exit the application and restart to fix this problem. If this problem continues, please contact Customer Support.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Showing a dialog on a finishing activity can fail because its window is going
                // away.
                if (!isFinishing())  {
                    builder.show();
                }
            }
        }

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

        String errMsg;
        int errCode = ex.getStatusCode();
        exceptionMsg = ex.getErrorMessage();

        Utilities.logError("FormActivity", "Submitting form FAILED, Error: " + errorType);

        // This must come before the plain 401 branch. Otherwise a direct-post account's 401 would
        // be reported as AUTHENTICATION.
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
            // Only unlisted codes carry the code in the message. A 500 for "Site Audit" logs
            // `Error Saving Form : "Site Audit"errorCode = 500`.
            errMsg = "Error Saving Form : \"" + formName + "\"" + "errorCode = " + errCode;
        }

        Utilities.logError("FormActivity", "Submitting form FAILED, ErrorMessage: " + errMsg);
    }

    /**
     * In kiosk mode, asks for the admin password; otherwise back is ignored.
     */
    @Override
    public void onBackPressed() {

        // super is not called, so back never leaves the form; outside kiosk mode it does nothing.
        if (GlobalState.getInstance().isKioskMode()) {
            checkPasswordDialog();
        }
    }

    /**
     * Asks for the admin password and leaves kiosk mode when it matches.
     */
    private void checkPasswordDialog() {

        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_kiosk_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(promptsView);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.kioskPassword);

        // Not cancelable, so the dialog closes only through OK or CANCEL.
        builder.setCancelable(false).setTitle("Exiting Kiosk Mode").setMessage("Please enter the Admin Password to exit Kiosk mode : ").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String password = userInput.getText().toString();

                // A blank entry never matches; otherwise the text must equal the stored password
                // exactly.
                if (!Utilities.stringIsBlank(password) && password.equals(GlobalState.getInstance().getCurrentPassword()))
                {
                    // Kiosk state is cleared before finish(), so the next screen starts outside
                    // kiosk mode.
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
                            // Each retry opens a new password dialog; there is no limit on
                            // attempts.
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

        if (itemId == R.id.action_formclear) {
            // Ask the user if they want to clear the form data
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Clear Form");
            builder.setMessage("This action will delete all information on this form and restart the form. All data gathered for this form will be lost. \n Are you sure you want to clear this data?");

            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The form is cleared only after the user confirms with YES.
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
}

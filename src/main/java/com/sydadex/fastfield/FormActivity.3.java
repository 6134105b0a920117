package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.adapters.RuleDebugItemAdapter;
import com.sydadex.fastfield.adapters.ValidationItemAdapter;
import com.sydadex.fastfield.data.RuleDebugItem;
import com.sydadex.fastfield.data.ValidationItem;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.location.LocationServiceHelper;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.Utilities;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This activity hosts one page of a form at a time. It receives field and section events and keeps
 * the field models, their views, memory values, filters, calculations and rules in step.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

    // ************ Model and Views *************
    private LinkedHashMap<String, Field> mFields;
    private LinkedHashMap<String, View> mFormFieldViews;
    private ScrollView mFormScrollView;

    // ************ Misc ****************
    private int mPageIndex = 0;
    private boolean creatingForm = false;

    private RuleUtilities ruleUtility;

    /**
     * This lists validation errors. Tapping an item of type "field" saves the form, switches to
     * that field's page if needed, scrolls to the field and closes the dialog. Other item types
     * leave the dialog open.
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
                        // The creatingForm flag is raised around renderForm() so that value events
                        // fired while the new page's views are built return early from
                        // onValueChanged(). The save task is started before mPageIndex changes.
                        creatingForm = true;
                        renderForm();
                        creatingForm = false;
                    }
                    // This lookup runs after any re-render, so it finds the view on the page now
                    // shown. It is null when the field has no view there, and then no scroll
                    // happens.
                    v = mFormFieldViews.get(vI.fieldKey);

                    if (v != null) {
                        // The 30 ms delay lets the freshly rendered layout place v before getTop()
                        // is read. Read at once, it can still be 0.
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
        // The dialog is not shown while the activity is finishing, because a dialog attached to a
        // closing window cannot be displayed.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showRulesDebug(final ArrayList<RuleDebugItem> debug) {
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

    private void showScriptDebug(final String script, final String scriptType) {
        final Context context = this;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(scriptType + " Script");
        dialogBuilder.setMessage("No Data Available");
        // The literal string "null" is treated as no script, the same as a blank one.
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
        // A tap outside the focused text box drops its focus. The event is still passed on to
        // super, so the tap reaches its target.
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
        try {

            //quick escape if still creating form fields - we don't want onValueChanged() events firing during this time
            if (creatingForm) {
                return;
            }

            // Location updates are resumed on every value change when the form needs location and
            // permission is granted.
            if (GlobalState.getInstance().isNeedsLocation()) {
                if (permissionLocation()) {
                    LocationServiceHelper.getInstance(getApplicationContext()).onResume();
                }
            }

            //get the values from current field
            Field field = mFields.get(fieldKey);

            FieldType fieldType = field.getFieldType();

            // Numeric input is stored as a Double when decimal positions are set, otherwise as an
            // Integer. A blank string clears the value, and a null newValue leaves the old value
            // untouched. If parsing fails, the raw value is stored as is, e.g. "12.5" with 0
            // decimal positions makes Integer.parseInt throw and keeps the string "12.5". Types
            // other than String, Integer and Double are ignored.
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
                field.setValue(newValue);
            }

            // Set Geo Timestamp when field value is being set
            this.setTimeStampGeoLocation(field);

            if (field.getIsMemoryField()) {
                if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                        fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // A memory value is stored under the parent field key when there is one,
                    // otherwise under the field's own key.
                    Utilities.saveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(),
                            (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                            (ArrayList<DataSource>) field.getValue());

                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    Utilities.saveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(),
                            (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                            (String) newValue);
                } else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    if (newValue != null) {
                        // This defaults to 0.0, so a blank string or a failed parse saves 0.0
                        // rather than clearing the memory value. An Integer value fails the Double
                        // cast and also saves 0.0.
                        Double doubleValue = 0.0;
                        try {
                            if(newValue instanceof String) {
                                if(!Utilities.stringIsBlank(newValue)){
                                    doubleValue = Utilities.parseDouble((String)newValue);
                                }
                            } else {
                                doubleValue = (Double) newValue;
                            }
                        } catch (Exception e) {
                            //noop
                        }
                        Utilities.saveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(),
                                (field.getParentFieldKey()!=null?field.getParentFieldKey():field.getFieldKey()),
                                doubleValue);
                    } else {
                        Utilities.clearMemoryField(this, GlobalState.getInstance().currentForm.getFormId(),
                                field.getFieldKey());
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
                        // Each field filtered by this picker is reset to null and re-rendered with
                        // the first selected item's value as its filter. An empty or null
                        // selection gives a null filter. The recursive call with null spreads the
                        // reset down the filter chain. The key check stops a field that filters on
                        // itself from recursing forever.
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
                        // For non-picker sources the dependent field is also cleared in the
                        // current form's stored values. It is filtered by this field's
                        // getFilteredValue().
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

            // Order matters here: lookups, then script rebuild, calculations, rules, triggers and
            // form rules. Each later step reads values the earlier ones may have set.
            this.performLookups(fieldKey);

            //repeatables require iterative script rebuilding
            Section s = GlobalState.getInstance().currentForm.getFieldSection(fieldKey);

            // Fields in a repeatable section need their scripts rebuilt for every repetition
            // before any calculation runs.
            if (s != null && s.isRepeatable()) {
                this.rebuildScripts(s);
            }

            //recalculate and rerun rules when other fields depend on this field
            if (field.isUsedInCalc() || field.isUsedInRule()) {
                // In a repeatable section every calculation is re-run (null). Otherwise only those
                // tied to this key are re-run.
                if(s.isRepeatable()){
                    this.performCalculations(null);
                } else {
                    this.performCalculations(fieldKey);
                }
                this.performAllRules(null);
            }

            if (field.hasTriggers()) {
                Log.i("RULES","**** ON VALUE CHANGED ****");
                // Triggers can change field values, so calculations are run again after them.
                this.ruleUtility.performAllTriggers(true);
                this.performCalculations(null);
            }

            if (field.isUsedInFormRule()) {
                this.performFormRules();
            }

            //Hide keyboard
            if (!fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA) &&
                    !fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) &&
                    !fieldType.equals(FieldType.MULTI_LINE_ENTRY) &&
                    !fieldType.equals(FieldType.FORMATTED_INPUT)) {

                // The keyboard is hidden only for non-text field types, and only when focus has
                // not already moved to another text box.
                if (!(getCurrentFocus() instanceof EditText)) {
                    View fieldView = mFormFieldViews.get(fieldKey);
                    Utilities.hideKeyBoard(this, fieldView);
                }
            }

            // Picker and date fields take focus after a change. This pulls focus away from any
            // text box that still held it.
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
            // Any failure is logged, locally and remotely, and swallowed, so one bad field update
            // cannot crash the form.
            Utilities.logException(e);
            Utilities.logRemote("FormActivity", "onValueChanged() : " + e.getMessage());
        }
    }

    /**
     * The location and timestamp are stamped only on fields that ask for them. Errors are logged
     * and never reach the caller.
     */
    private void setTimeStampGeoLocation(Field field) {
        if (field != null) {
            try {
                if (field.isCaptureGeoLocation()) {
                    // Store Location
                    if (permissionLocation()) {
                        FastFieldLocation location = LocationServiceHelper.getInstance(getApplicationContext()).getLocationObject();

                        if (location != null) {
                            field.setLocation(location);
                        } else {
                            // A missing location does not block the change. The value is already
                            // stored, and the user is only warned.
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
}

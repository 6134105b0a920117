package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.DataTableListPickerActivity;
import com.sydadex.fastfield.ListPickerFilterActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.model.DataTable;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.DataTableUtils;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders a field that lets the user pick one or more values from a list by tapping a button.
 * Values can optionally be filtered by the value of a parent field.
 * NOTE :
 * The type of ListPicker is determined by the field.setFieldType value that is assigned.
 * See FieldType for more details.
 */
public class ListPicker extends ConstraintLayout implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private static final String TAG = "ListPicker";

    private Activity mActivity;                     // Hosting Activity
    private Section mContainingSection;             // Hosting Section
    private Field mField;                           // The backing field definition

    private List<DataSource> mSelectedValues;       // Selected Values (aka DataSources)
    private List<DataSource> mDataSources;          // Cached List of Values to display

    private TextView mTxtName;                      // Static TextView For The Field Name
    private TextView mTxtListValue;                 // Holds Value(s) If Any Have Been Selected and more...
    private ImageButton mImgBtnListPicker;          // ImageButton To Launch List Picker

    private String mFilterValue;                    // The filter value we will use to show specific values.
    private String mParentFieldKey;                 // The Key Of Our Parent Field. Set If We Are A Child With A Filter Parent.

    /**
     * Constructor.
     *
     * @param activity          activity that is hosting this field.
     * @param currentSection    the hosting section.
     * @param f                 field we are loading.
     * @param filterValue       value of the filter field.
     * @param parentFieldKey    key of our parent field.
     */
    public ListPicker(Activity activity, Section currentSection, Field f, String filterValue, String parentFieldKey) {
        super(activity);
        mActivity = activity;
        mContainingSection = currentSection;
        mField = f;
        mFilterValue = filterValue;
        // These fields must be set before initialize(), which reads mActivity, mContainingSection
        // and mField. initialize() must also run before render(), because render() writes to the
        // views that initialize() looks up.
        mParentFieldKey = parentFieldKey;

        // Always call the base.
        initialize();

        // Render our data into the viewgroup.
        render(mField, mFilterValue);
    }

    /**
     * Constructor.
     *
     * @param context   context.
     */
    public ListPicker(Context context) {
        // This constructor skips initialize(), so the views, field and section stay null.
        // render(), setEnabled() and the click handler cannot be used on an instance built this
        // way.
        super(context);
    }

    //==============================================================================
    // SETUP DATA SOURCE AND SORT AND FILTER
    //==============================================================================

    /**
     * Loads the list of values for this field type and applies any filter.
     *
     * @param ds    current list of values.
     */
    private void setupDataSource(List<DataSource> ds) {
        // Initialize.
        mDataSources = ds;

        // Populate our private List<DataSource> from the field list only if that is not populated.
        if (mDataSources == null || mDataSources.isEmpty()) {
            // The list is only loaded when the caller passes null or an empty list. A non-empty
            // list is kept as it is, with no filtering and no duplicate removal.
            LibraryUtils libraryUtils = new LibraryUtils();
            if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                mDataSources = libraryUtils.getDataSources(mField.getListId());
                // The cast needs an ArrayList at runtime. Any other List type throws
                // ClassCastException here.
                mField.setDataSource((ArrayList<DataSource>) mDataSources);
            }
            else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                mDataSources = libraryUtils.getLookupListDataSources(mField);
                mField.setDataSource((ArrayList<DataSource>) mDataSources);
            }
            else if (mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                // A plain list picker uses the field's own list. It is only written back if
                // duplicates are removed below.
                mDataSources = mField.getDataSource();
            }
            if (mDataSources != null && !mDataSources.isEmpty()) {
                // Initialize
                if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    List<DataSource> tempList = LibraryUtils.filterList(mDataSources, mFilterValue);
                    mDataSources = tempList;
                }
            }
            else {
                // For lists that are neither global nor lookup lists, display a message that the list does not contain any data.
                if (!mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && !mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The empty-list dialog is shown only for types other than global and lookup
                    // lists. Empty global and lookup lists are handled by the load prompt in the
                    // click handler. Showing a dialog on a finishing or destroyed activity would
                    // fail, so the dialog is skipped then.
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.list_picker_no_data);
                        builder.setMessage(R.string.list_picker_no_data_msg);
                        builder.setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                });
                        builder.show();
                    }
                }
            }
            // Duplicates are only removed when there are at least two entries. The result replaces
            // the field's list for every type, so later calls to getDataSource() see the filtered,
            // deduplicated subset.
            if (mDataSources != null && mDataSources.size() > 1) {
                List<DataSource> tempList = Utilities.removeDataSourceDuplicates(mDataSources);
                mDataSources = tempList;
                mField.setDataSource((ArrayList<DataSource>) mDataSources);
            }
        }
    }

    //==============================================================================
    // BUSINESS RULES
    //==============================================================================

    /**
     * Displays a list of data source names and allows the user to select specific items.
     */
    private void displayList() {
        // Nothing is launched when the field has no values. The extras match those sent by the
        // click handler, so the filter screen gets the same field key, parent key and filter value
        // either way.
        if (mField.getDataSource() != null && !mField.getDataSource().isEmpty()) {
            Bundle data = new Bundle();
            data.putString("fieldKey", mField.getFieldKey());
            data.putString("parentFieldKey", mParentFieldKey);
            data.putString("filterValue", mFilterValue);
            Intent listPickerFilterIntent = new Intent(mActivity, ListPickerFilterActivity.class);
            listPickerFilterIntent.putExtras(data);
            mActivity.startActivityForResult(listPickerFilterIntent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
        }
    }

    //==============================================================================
    // INITIALIZATION
    //==============================================================================

    /**
     * Creates our view for this field, attaches events to it as needed, ensures it is valid being used.
     */
    private void initialize() {
        // Get a Global State Object
        final GlobalState globalState = GlobalState.getInstance();

        // Inflate our viewgroup
        LayoutInflater inf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout directly to this ConstraintLayout.
        inf.inflate(R.layout.field_list_picker, this);

        // Verify that our hosting class implements our implementation or throw an error
        @SuppressWarnings("unused")
        FieldListener fieldListener;
        try {
            // The cast result is unused. The cast only makes construction fail at once when the
            // host activity does not implement FieldListener.
            fieldListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }

        // Get the Field Description TextView, Text of the List Value, Button that is styled as a dropdown picker
        mTxtName = findViewById(R.id.txt_field_description);
        // All view lookups must happen before the setId calls below. After the IDs are reassigned,
        // the layout IDs no longer find these views.
        mTxtListValue = findViewById(R.id.listValue);
        mImgBtnListPicker = findViewById(R.id.listPicker);
        MaterialButton btnTask = findViewById(R.id.btn_task_launch);

        // Reassign an ID to each view of this instance based on the current parent section guid and field key
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(),mField.getFieldKey(),"txt_field_description"));
        // Each view's ID comes from the section guid plus the field key. Several list pickers
        // built from the same layout therefore do not share view IDs.
        mTxtListValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(),mField.getFieldKey(),"listValue"));
        mImgBtnListPicker.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(),mField.getFieldKey(),"listPicker"));
        btnTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(),mField.getFieldKey(),"btn_task_launch"));
        btnTask.setTag("taskButton");

        // Anchor our field value underneath our label
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtListValue,mTxtName);

        // Anchor our field value above our task button
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtListValue, btnTask);

        // Anchor our field value to the start of our parent view.
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtListValue);

        // Anchor our field value to the start of our button.
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtListValue,mImgBtnListPicker);

        // Anchor our button underneath our label
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mImgBtnListPicker,mTxtName);

        // Anchor our button above our task button
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mImgBtnListPicker,btnTask);

        // Anchor our button to the end of our parent view.
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mImgBtnListPicker);

        // Set Focus
        mTxtListValue.setFocusable(true);
        mImgBtnListPicker.setFocusable(true);

        // Render a multi pick icon depending on the field status
        if (mField.getAllowMultiSelect()) {
            // The icon shows whether several values can be picked.
            mImgBtnListPicker.setImageResource(R.drawable.form_listmulti);
        } else {
            mImgBtnListPicker.setImageResource(R.drawable.form_list);
        }

        // Data Tables
        if (globalState.isDataTablesEnabled() &&
                mField.getDatasourceType() != null && mField.getDatasourceType().equals("DataTable") &&
                mField.getLookupListId() != null &&
                mField.getValue() != null && mField.getValue() instanceof List<?> && !((List<?>) mField.getValue()).isEmpty() &&
                (((List<?>) mField.getValue()).get(0) instanceof DataSource)) {
            // Data table metadata is only filled in when the value is a non-empty list whose first
            // element is a DataSource. Only that first element is checked before the unchecked
            // cast to List<DataSource>.
            DBAdapter dbAdapter = new DBAdapter();
            DataTable dataTable = dbAdapter.dataTableGetDefinition(mField.getLookupListId());
            DataTableUtils.populateDataTableMetaData((List<DataSource>)mField.getValue(), dataTable, mField, mContainingSection);
        }

        // Set Colors
        mImgBtnListPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));

        // Attach an onClick Event To The List DropDown
        mImgBtnListPicker.setOnClickListener(btnListPickerView -> {
            // Any non-null filter, even a blank one, clears the stored list of a global or lookup
            // list picker. This forces the reload and re-filter further down. Plain list pickers
            // keep their own list.
            if (mFilterValue != null && !mField.getFieldType().equals(FieldType.LIST_PICKER)){
                mField.setDataSource(null);
            }
            // The data source type is checked before the field type. A DataTable source always
            // goes to the data table picker or to the "not active" message, whatever the field
            // type.
            if (mField.getDatasourceType() != null && mField.getDatasourceType().equals("DataTable")) {
                // Only open the data table picker when data tables are enabled.
                if (globalState.isDataTablesEnabled()) {
                    Bundle data = new Bundle();
                    data.putString("fieldKey", mField.getFieldKey());
                    data.putString("parentFieldKey", mParentFieldKey);
                    data.putString("filterValue", mFilterValue);
                    // Only the data table picker also receives the section guid.
                    data.putString("currentSectionKey", mContainingSection.getGuid());
                    Intent dataListPickerFilterIntent = new Intent(mActivity, DataTableListPickerActivity.class);
                    dataListPickerFilterIntent.putExtras(data);
                    mActivity.startActivityForResult(dataListPickerFilterIntent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                }
                else {
                    // Display To The User That Is Not Enabled.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.list_picker_no_data);
                    // The message names both the field and its key.
                    builder.setMessage(globalState.getString(R.string.data_tables_not_active, mField.getFieldName(),mField.getFieldKey()));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            dialog.dismiss();
                        }
                    });
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        builder.show();
                    }
                }
            }
            else {
                // Global and lookup lists are reloaded when they are empty or a filter value is set.
                if ((mField.getDataSource() == null || mField.getDataSource().isEmpty() || !Utilities.stringIsBlank(mFilterValue)) &&
                        (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) ||
                                mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                    // setup our list of data to local store and apply any applicable filter if the field configuration specifies that
                    setupDataSource(mField.getDataSource());

                    // Fix Values (just in case we need to do so).
                    fixValues();
                } else {
                    // Don't wipe out if closed w/o change
                    if (mDataSources == null) {
                        // If the picker was closed without a change, the cached list is kept
                        // rather than replaced.
                        mDataSources = mField.getDataSource();
                    }
                }
                // If the datasource is null or empty, go look if possible.
                if ((mField.getDataSource() == null || mField.getDataSource().isEmpty()) && !Utilities.stringIsBlank(mField.getListId())) {
                    // This fallback fetches by getListId() for any field type. The result is
                    // stored without filtering or duplicate removal.
                    LibraryUtils libraryUtils = new LibraryUtils();
                    mField.setDataSource(libraryUtils.getDataSources(mField.getListId()));
                }
                // This launch and the data table picker share one request code.
                if (mField.getDataSource() != null && !mField.getDataSource().isEmpty()) {
                    Bundle data = new Bundle();
                    data.putString("fieldKey", mField.getFieldKey());
                    data.putString("parentFieldKey", mParentFieldKey);
                    data.putString("filterValue", mFilterValue);
                    Intent listPickerFilterIntent = new Intent(mActivity, ListPickerFilterActivity.class);
                    listPickerFilterIntent.putExtras(data);
                    mActivity.startActivityForResult(listPickerFilterIntent, Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE);
                } else {
                    // Prompt the user if possible based on network connectivity and the list type...
                    if (Utilities.isNetworkAvailable()) {
                        // Offer to load the global list from the server.
                        if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) {
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.list_picker_no_data_global_list);
                                builder.setMessage(String.format("%s, %s, %s", mField.getFieldName(), mActivity.getString(R.string.list_picker_no_data_global_list_msg), mActivity.getString(R.string.list_picker_no_data_list_msg_contd)));
                                builder.setPositiveButton(R.string.load_uc, (dialog, which) -> {
                                    try {
                                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                            // The prompt is closed before the load starts. The
                                            // task shows its own progress dialog.
                                            dialog.dismiss();
                                        }
                                        // Global lists are fetched by getListId(). On success the
                                        // task calls finishListLoadTask(), which opens the picker.
                                        new LoadGlobalListByIdTask(mActivity, ListPicker.this).execute(mField.getListId());
                                    } catch (Exception e) {
                                        Utilities.logException(e);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_uc,
                                        (dialog, which) -> {
                                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                                dialog.dismiss();
                                            }
                                        });
                                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                    builder.show();
                                }
                            }
                        } else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.list_picker_no_data_lookup_list);
                                builder.setMessage(String.format("%s, %s, %s", mActivity.getString(R.string.list_picker_no_data_lookup_list_msg), mField.getFieldName(), mActivity.getString(R.string.list_picker_no_data_list_msg_contd)));
                                builder.setPositiveButton(R.string.load_uc, (dialog, which) -> {
                                    try {
                                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                            dialog.dismiss();
                                        }
                                        // Lookup lists are fetched by getLookupListId(), not
                                        // getListId().
                                        new LoadLookupByIdTask(mActivity, ListPicker.this).execute(mField.getLookupListId());
                                    } catch (Exception e) {
                                        Utilities.logException(e);
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel_uc,
                                        (dialog, which) -> {
                                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                                dialog.dismiss();
                                            }
                                        });
                                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                    builder.show();
                                }
                            }
                        } else {
                            // Tell The User The List Has No Values
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.no_data_for_list);
                                builder.setMessage(String.format("%s %s %s", mActivity.getString(R.string.list_picker_this_list), mField.getFieldName(), mActivity.getString(R.string.list_picker_this_list_no_data_contd)));
                                builder.setPositiveButton(R.string.ok,
                                        (dialog, which) -> {
                                        });
                                builder.show();
                            }
                        }
                    } else {
                        // Tell The User The List Has No Values
                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(R.string.no_data_for_list);
                            builder.setMessage(String.format("%s %s %s", mActivity.getString(R.string.list_picker_this_list), mField.getFieldName(), mActivity.getString(R.string.list_picker_this_list_no_data_contd)));
                            builder.setPositiveButton(R.string.ok,
                                    (dialog, which) -> {
                                    });
                            builder.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Finishes out the steps after an async task call to load the list data and then displays list for user to select from.
     */
    private void finishListLoadTask() {
        // Each step needs the one before it. setupDataSource() reloads from the local database
        // that the task just wrote, because the field's list is still empty. fixValues() needs the
        // reloaded mDataSources. displayList() needs the field's list to be non-empty. Any
        // exception is logged and swallowed, so a failed load just leaves the picker closed.
        try {
            setupDataSource(mField.getDataSource());
            fixValues();
            displayList();
        } catch (Exception e) {
            Utilities.logException(e,e.getMessage());
            Utilities.logError(TAG, String.format("finishListLoadTask: %s",e.getMessage()));
        }
    }

    /**
     * When a filter value is set, keeps only the selected values that are still present in the data source list.
     */
    private void fixValues() {
        // The selection is only trimmed when a filter value is set. When the filtered list is
        // empty, the selection is left unchanged.
        if (!Utilities.stringIsBlank(mFilterValue)) {
            // Update the selected values array with what's in our datasource list.
            if (mSelectedValues != null && !mSelectedValues.isEmpty()) {
                if (mDataSources != null && !mDataSources.isEmpty()) {
                    List<DataSource> newList = new ArrayList<>();
                    // Selection order is kept, and a duplicate in the selection is kept once per
                    // occurrence. Example: selected [A, B], filtered list [B, C] gives [B].
                    for (DataSource dsSel : mSelectedValues) {
                        for (DataSource dSLatest : mDataSources) {
                            if (dsSel.equals(dSLatest)) {
                                newList.add(dsSel);
                                break;
                            }
                        }
                    }
                    mSelectedValues = newList;
                    // The trimmed selection is also written back to the field's value.
                    mField.setValue(mSelectedValues);
                }
            }
        }
    }

    //==============================================================================
    // REFRESH, DATA, & UI
    //==============================================================================

    /**
     * Displays the rendered view of the field on the parent section.
     */
    @Override
    public void render(Field f, String filterValue) {
        // A null field keeps the current one. The filter value is always replaced, even by null.
        if (f != null) {
            mField = f;
        }
        mFilterValue = filterValue;
        if (mField != null) {
            if (mField.getValue() != null) {
                // The value is cast without an instanceof check. A non-list value throws
                // ClassCastException here, whereas render(Field) falls back to an empty list.
                mSelectedValues = (List<DataSource>) mField.getValue();
            } else {
                mSelectedValues = new ArrayList<>();
            }
            String fieldName = mField.getFieldName();
            // An empty name leaves the label text as it was. A required field gets the required
            // prefix.
            if (!fieldName.isEmpty()) {
                boolean required = mField.getRequired();
                if (required) {
                    mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldName));
                } else {
                    mTxtName.setText(fieldName);
                }
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
                // A custom font color also colors the value text. With no custom color, only the
                // label is reset, because setDisplayValue() picks the value's color.
                mTxtListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }
        setDisplayValue();
    }

    /**
     * Updates the field using only current field data without having to reload the field from the backing object.
     */
    @Override
    public void render(Field f) {
        // Unlike the other render(), this keeps the current filter value and does not change the
        // label text.
        if (f != null) {
            mField = f;
        }
        if (mField != null) {
            if (mField.getValue() != null && mField.getValue() instanceof List<?>) {
                mSelectedValues = (List<DataSource>) mField.getValue();
            } else {
                mSelectedValues = new ArrayList<>();
            }
            if (!Utilities.stringIsBlank(mField.getBgColor())) {
                setBackgroundColor(Color.parseColor(mField.getBgColor()));
            } else {
                setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
            }
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
                mTxtListValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
            setDisplayValue();
        }
    }

    /**
     * Displays the selected value(s), or the placeholder when nothing is selected.
     */
    private void setDisplayValue() {
        // A custom font color always wins. Otherwise the color shows the state: orange for a
        // multi-select count, black for a single selection, gray for the placeholder.
        boolean isFontColorDefined = !Utilities.stringIsBlank(mField.getFontColor());
        if (mField.getAllowMultiSelect()) {
            // mSelectedValues is not null-checked here. It relies on render() having assigned it
            // first.
            if (!mSelectedValues.isEmpty()) {
                // Multi-select shows only how many values are selected. For example, three
                // selected values display as "3".
                mTxtListValue.setText(String.valueOf(mSelectedValues.size()));
                if (!isFontColorDefined) {
                    int msgColor = ContextCompat.getColor(mActivity, android.R.color.holo_orange_dark);
                    mTxtListValue.setTextColor(msgColor);
                }
            } else {
                mTxtListValue.setText(mField.getPlaceholderText());
                if (!isFontColorDefined) {
                    mTxtListValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            if (mSelectedValues != null && !mSelectedValues.isEmpty()) {
                // Single select shows the name of the first selected value only.
                String DsValue = mSelectedValues.get(0).getName();
                mTxtListValue.setText(DsValue);
                if (!isFontColorDefined) {
                    mTxtListValue.setTextColor(Color.BLACK);
                }
            } else {
                mTxtListValue.setText(mField.getPlaceholderText());
                if (!isFontColorDefined) {
                    mTxtListValue.setTextColor(Color.GRAY);
                }
            }
        }
        // A hidden label is removed when tasks are disabled. When tasks are enabled it becomes
        // INVISIBLE and keeps its space. This code never makes the label visible again.
        if (mField.getLabelHidden()) {
            boolean tasksEnabled = GlobalState.getInstance().isTasksEnabled();
            if (!tasksEnabled) {
                mTxtName.setVisibility(GONE);
            } else {
                mTxtName.setVisibility(INVISIBLE);
            }
        }
    }

    //==============================================================================
    // FIELD AND OBJECT METHODS
    //==============================================================================

    /**
     * Determines if a value is in the list.
     * @return  true/false
     */
    public static boolean inList(List<DataSource> list, DataSource s) {
        // Matching uses DataSource.equals(). An empty list returns false, and a null list throws.
        if (!list.isEmpty()) {
            for (DataSource ndAdd : list) {
                if (ndAdd.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a specific set of values from a list of DataSource objects.
     *
     * @param dsList    list of DataSource objects.
     * @return          list of values.
     */
    public static List<String> getValuesFromList(List<DataSource> dsList) {
        // Order and duplicates are kept, one value per entry. A null list throws.
        List<String> result = new ArrayList<>();
        for (DataSource ds : dsList) {
            result.add(ds.getValue());
        }
        return result;
    }

    /**
     * Enables or disables a ListPicker.
     *
     * @param blnEnabled enable = true, disable = false
     */
    @Override
    public void setEnabled(Boolean blnEnabled) {
        // Passing a null Boolean throws NullPointerException on unboxing.
        mImgBtnListPicker.setEnabled(blnEnabled);
        mTxtName.setEnabled(blnEnabled);
        mTxtListValue.setEnabled(blnEnabled);
    }

    /**
     * Clears the field value if applicable.
     */
    @Override
    public void clearValue() {
        // Intentionally does nothing for a list picker.
    }

    /**
     * Gets the field key.
     */
    @Override
    public String getFieldKey(){
        // Returns null when no field has been set.
        if (mField != null) {
            return mField.getFieldKey();
        }
        return null;
    }

    /**
     * Returns the containing section for the field.
     * @return  section.
     */
    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

    //==============================================================================
    // LOAD ASYNC TASKS
    //==============================================================================

    /**
     * Implementation of AsyncTask, to load a lookup list by its id on a background thread.
     * It returns an error message, or null on success.
     */
    private static class LoadLookupByIdTask extends AsyncTask<String, String, String> {

        private static final String TAG = "LoadLookupByIdTask";

        /**
         * Weak references let the activity and the view be collected while the task is still
         * running.
         */
        private final WeakReference<Activity> activity;
        private final WeakReference<ListPicker> listPicker;
        ProgressDialog pDialog;

        LoadLookupByIdTask(Activity activity, ListPicker listPicker) {
            this.activity = new WeakReference<>(activity);
            this.listPicker = new WeakReference<>(listPicker);
        }

        /**
         * Before starting background thread Show Progress Dialog.
         */
        @Override
        protected void onPreExecute() {
            // No progress dialog is created for a finishing or destroyed activity. pDialog then
            // stays null, and the dismiss below checks for that.
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) {
                return;
            }
            pDialog = new ProgressDialog(activity.get());
            pDialog.setMessage(activity.get().getString(R.string.loading_lookup_list));
            pDialog.show();
        }

        /**
         * Loads the lookup list definition by its identifier and stores its data locally.
         */
        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used, as the list id.
            String listId = params[0];
            String errMsg = null;
            LookupData lookupData;
            try {
                // Get the lookup list data...
                lookupData = GatekeeperApiClient.getInstance().retrieveLookupListDefinitionById(listId);
                if (lookupData != null) {
                    try {
                        // Then write it to disk...
                        DBAdapter dbAdapter = new DBAdapter();
                        // First ensure the lookup list tables exist, if not create if they do not.
                        if (dbAdapter.createLookupListTable()) {
                            // Clear out any previous definition and values of this list.
                            dbAdapter.deleteLookupListDefinition(listId);
                            dbAdapter.deleteLookupListDataTable(listId);
                            // Re/load data into data table.
                            try {
                                dbAdapter.createAndLoadLookupDataTable(lookupData);
                            } catch (Exception e) {
                                errMsg = "Error in loading the Lookup List. Please verify that it has not been deleted on the server.";
                                Utilities.logException(e);
                                Utilities.logError(TAG, String.format("LoadLookupByIdTask - Error in loadLookupData. listId = %s, listName = %s. Exception : %s", lookupData.getListId(), lookupData.getName(), e.getMessage()));
                            }
                        } else {
                            errMsg = "The Lookup List tables could not be found or created.";
                        }
                    } catch (Exception e) {
                        errMsg = "Error in loading the Lookup List.";
                        Utilities.logError(TAG, String.format("Error in loadLookupData task : %s", e.getMessage()));
                    }
                } else {
                    errMsg = "Lookup list was not found. Please verify that it has not been deleted.";
                }
            } catch (Exception e) {
                errMsg = e.getMessage();
            }
            return errMsg;
        }

        /**
         * After completing background task.
         */
        @Override
        protected void onPostExecute(String errMsg) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) {
                return;
            }
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // Notify the user if an error occurred.
            if (!Utilities.stringIsBlank(errMsg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                builder.setTitle(R.string.error_loading_lookup_list);
                builder.setMessage(String.format("%s %s", activity.get().getString(R.string.error_loading_lookup_list_msg), errMsg));
                builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
                builder.show();
            } else {
                // No errors. We should proceed with list display...
                if (listPicker.get() != null) {
                    listPicker.get().finishListLoadTask();
                }
            }
        }
    }

    /**
     * Implementation of AsyncTask, to load the values of a global list by its id on a background thread.
     * It returns an error message, or null on success.
     */
    private static class LoadGlobalListByIdTask extends AsyncTask<String, String, String> {

        private static final String TAG = "LoadGlobalListByIdTask";

        private final WeakReference<Activity> activity;
        private final WeakReference<ListPicker> listPicker;
        private ProgressDialog pDialog;

        LoadGlobalListByIdTask(Activity activity, ListPicker listPicker) {
            this.activity = new WeakReference<>(activity);
            this.listPicker = new WeakReference<>(listPicker);
        }

        /**
         * Before starting background thread Show Progress Dialog.
         */
        @Override
        protected void onPreExecute() {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) {
                return;
            }
            pDialog = new ProgressDialog(activity.get());
            pDialog.setMessage(activity.get().getString(R.string.loading_global_list));
            pDialog.show();
        }

        /**
         * Shows a notice published from the background thread.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) {
                return;
            }
            Toast.makeText(activity.get(), values[0], Toast.LENGTH_LONG).show();
        }

        /**
         * Loads the global list by its identifier and stores its values locally.
         */
        @Override
        protected String doInBackground(String... params) {
            String listId = params[0];
            String errMsg = null;
            GlobalListData globalListData;
            try {
                // Anonymous dispatch launches use the anonymous endpoint.
                if (GlobalState.getInstance().isAnonDispatchLaunch()) {
                    globalListData = GatekeeperApiClient.getInstance().retrieveAnonymousGlobalListById(listId);
                } else {
                    globalListData = GatekeeperApiClient.getInstance().retrieveGlobalListById(listId);
                }
                if (globalListData != null) {
                    try {
                        // Write to db:
                        DBAdapter dbAdapter = new DBAdapter();
                        if (dbAdapter.createGlobalListTables()) {
                            dbAdapter.deleteGlobalListLookupRecord(listId);
                            dbAdapter.deleteGlobalListValues(listId);
                            ArrayList<DataSource> lstGlVals = new LibraryUtils().loadFile(globalListData.getPath());
                            // A missing list file is not treated as an error. The lookup record is
                            // still written and the task still returns success.
                            if (lstGlVals == null) {
                                // The list file could not be loaded, indicate so.
                                publishProgress(String.format("%s %s\u2026", activity.get().getString(R.string.global_list_file_missing), globalListData.getListName()));
                            } else {
                                // Populate the "Global List Values" table
                                dbAdapter.addGlobalListValues(listId, lstGlVals);
                            }
                            // Populate the "Global List Lookup" table
                            dbAdapter.addGlobalListLookupRecord(globalListData);
                        } else {
                            errMsg = activity.get().getString(R.string.global_list_tables_failed_find_or_create);
                        }
                    } catch (Exception e) {
                        errMsg = activity.get().getString(R.string.global_list_tables_failed_to_load);
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Error in loadGlobalLists %s", e.getMessage()));
                    }
                } else {
                    errMsg = activity.get().getString(R.string.global_list_file_missing_msg);
                }
            } catch (Exception e) {
                errMsg = e.getMessage();
            }
            return errMsg;
        }

        /**
         * After completing background task.
         */
        @Override
        protected void onPostExecute(String errMsg) {
            if (activity.get() == null || activity.get().isFinishing() || activity.get().isDestroyed()) {
                return;
            }
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // Notify the user if an error occurred.
            if (!Utilities.stringIsBlank(errMsg)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                builder.setTitle(R.string.global_list_error_loading);
                builder.setMessage(String.format("%s %s", activity.get().getString(R.string.global_list_error_loading_msg), errMsg));
                builder.setPositiveButton(R.string.ok,
                        (dialog, which) -> {});
                builder.show();
            } else {
                // No errors. We should proceed with list display...
                if (listPicker.get() != null) {
                    listPicker.get().finishListLoadTask();
                }
            }
        }
    }
}

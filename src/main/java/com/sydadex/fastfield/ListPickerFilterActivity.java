/*
 * Shows a searchable list of a form field's DataSource entries and stores the user's choice back
 * into that field. onCreate finds the field in the current form held by GlobalState, using the
 * intent's fieldKey and optional parentFieldKey. It may narrow the entries by filterValue, then
 * binds ListPickerAdapter in single-choice or multi-choice mode. mSelectedValues is the shared
 * state: it starts as the field's current list value, item clicks edit it, the adapter reads it to
 * set check marks, and saveSelectedValues writes it to the field. Up, back, Clear and a
 * single-choice tap all set the same request-code result on the launching intent and finish.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one or more values from a field's list, with a search box to filter the entries.
 */
public class ListPickerFilterActivity extends AppCompatActivity {
    private static final String TAG = "ListPickerFilterActivit";
    private ListView listView;
    /**
     * Comes from the intent; setupDataSource uses it only when the field has a filter key.
     */
    private String mFilterValue;
    private String mFieldKey;
    private Field mField;
    /**
     * Holds the entries after any filterList narrowing. The search Filter always matches against
     * this list, not the adapter's current one, so clearing the search box brings back every
     * entry.
     */
    private List<DataSource> mDataSources;
    private ArrayAdapter<?> mAdapter;
    /**
     * When the field's value is already a List, this holds that same list object, so clicks change
     * the field's value in place even before saveSelectedValues runs.
     */
    private List<DataSource> mSelectedValues;
    /**
     * Set by any item click or by Clear; onPause saves only when this is true.
     */
    private Boolean mValuesChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());
        setContentView(R.layout.activity_list_picker_filter);
        // With no form loaded, the helper may finish the activity; the early return then stops
        // setup before currentForm is dereferenced.
        if (GlobalState.getInstance().currentForm == null) {
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (this.isFinishing()) {
                return;
            }
        }
        String parentFieldKey;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            parentFieldKey = extras.getString("parentFieldKey");
            mFilterValue = extras.getString("filterValue");
        } else {
            parentFieldKey = null;
        }
        // A parentFieldKey means the field lives in a subform, so the lookup goes through
        // getSubFormField. Without a fieldKey, mField stays null.
        if (mFieldKey != null) {
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }
        // The toolbar, insets, search listener and adapter are all wired only when the field was
        // found.
        if (mField != null) {
            listView = findViewById(R.id.list_view);
            EditText inputSearch = findViewById(R.id.inputSearch);
            Toolbar toolbar = findViewById(R.id.list_picker_filter_activity_toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setTitle(mField.getFieldName());
                toolbar.setTitleTextColor(Color.WHITE);
                if (toolbar.getOverflowIcon() != null) {
                    toolbar.getOverflowIcon().setTint(Color.WHITE);
                }
            }
            // On each side, horizontal padding is the larger of the system-bar inset and the
            // cutout inset. For example, a left bar inset of 0 with a 80px cutout gives 80px. The
            // toolbar takes the top inset, the list takes the bottom inset, and the search box
            // keeps its own vertical padding.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.list_picker_filter_activity_layout), (v, windowInsets) -> {
                // Apply the system bar and cutout insets as padding to the toolbar, list and search box
                Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets systemBarCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                if (toolbar != null) {
                    toolbar.setPadding(Math.max(systemBarInsets.left, systemBarCutoutInsets.left), systemBarInsets.top, Math.max(systemBarInsets.right, systemBarCutoutInsets.right), 0);
                }
                if (listView != null) {
                    listView.setPadding(Math.max(systemBarInsets.left, systemBarCutoutInsets.left), 0, Math.max(systemBarInsets.right, systemBarCutoutInsets.right), systemBarInsets.bottom);
                }
                if (inputSearch != null) {
                    inputSearch.setPadding(Math.max(systemBarInsets.left, systemBarCutoutInsets.left), inputSearch.getPaddingTop(), Math.max(systemBarInsets.right, systemBarCutoutInsets.right), inputSearch.getPaddingBottom());
                }
                // Consume the insets
                return WindowInsetsCompat.CONSUMED;
            });
            // Edge-to-edge navigation bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // O = Oreo (API level 26)
                // From API 26 the navigation bar is transparent with the light-bar flag so its
                // icons draw dark; older versions use a black bar.
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
            inputSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    // When user changed the Text
                    if (mAdapter != null) {
                        // Filtering runs through the adapter's Filter, which swaps the adapter's
                        // listObjs when results are published.
                        mAdapter.getFilter().filter(cs);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
            // instanceof is already false for null, so any non-list value starts an empty
            // selection list that is not yet attached to the field.
            if (mField.getValue() != null && mField.getValue() instanceof List) {
                mSelectedValues = (List<DataSource>) mField.getValue();
            } else {
                mSelectedValues = new ArrayList<>();
            }
            try {
                // On an empty source, setupDataSource shows a dialog and leaves mDataSources null.
                // The size check below uses the field's raw source, so no adapter is created in
                // that case.
                setupDataSource(mField.getDataSource());
                if (mField.getDataSource() != null && mField.getDataSource().size() > 0) {
                    if (!mField.getAllowMultiSelect()) {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_singlechoice, mDataSources);
                        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                            // Positions refer to the adapter's current list, which may be
                            // search-filtered, so the item is taken from there. For example, if a
                            // search leaves two matches, tapping position 1 selects the second
                            // match, not mDataSources[1].
                            List<DataSource> listObjs1 = ((ListPickerAdapter) listView.getAdapter()).getListObjs();
                            for (int j = 0; j < listView.getAdapter().getCount(); j++) {
                                listView.setItemChecked(j, false);
                            }
                            listView.setItemChecked(position, true);
                            // Single choice replaces any earlier selection with the tapped item.
                            mSelectedValues.clear();
                            if (listObjs1 != null) {
                                mSelectedValues.add(listObjs1.get(position));
                            }
                            mValuesChanged = true;
                            // Saves and closes on the first tap. Because mValuesChanged is true,
                            // onPause writes the same list again.
                            saveSelectedValues();
                            setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
                            finish();
                        });
                        listView.setAdapter(mAdapter);
                    } else {
                        mAdapter = new ListPickerAdapter(this, android.R.layout.select_dialog_multichoice, mDataSources);
                        // Clicks go to the rows, so the listener receives each row's
                        // CheckedTextView.
                        listView.setItemsCanFocus(false);
                        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        listView.setOnItemClickListener((arg0, arg1, position, arg3) -> {
                            // Each tap toggles the entry. findIndex matches by equals, so an entry
                            // already selected is removed and unchecked, otherwise it is added and
                            // checked. Multi-choice never finishes here; the selection is saved in
                            // onPause.
                            CheckedTextView ctv = (CheckedTextView) arg1;
                            DataSource ds = ((ListPickerFilterActivity.ListPickerAdapter) listView.getAdapter()).getListObjs().get(position);
                            if (ctv != null) {
                                int index = findIndex(mSelectedValues, ds);
                                if (index < 0) {
                                    mSelectedValues.add(ds);
                                    ctv.setChecked(true);
                                } else {
                                    mSelectedValues.remove(index);
                                    ctv.setChecked(false);
                                }
                                mValuesChanged = true;
                            }
                        });
                        listView.setAdapter(mAdapter);
                    }
                }
            } catch (Exception ex) {
                // Any setup failure is only logged, leaving the screen without an adapter.
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("onCreate() %s", ex.getMessage()));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Remember which form submission is open
        GlobalState gs = GlobalState.getInstance();
        // The submission id goes into the saved bundle, which onCreate later passes to
        // handleActivityNullFormState when the form is missing.
        if (gs.currentForm != null) {
            outState.putString("currentFormInstanceId", gs.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
        // Covers multi-choice edits and the Up and back exits, none of which save before
        // finishing.
        if (mValuesChanged) { // Do not save unchanged values.
            saveSelectedValues();
        }
    }

    /**
     * Both branches set the field's value, so clearing writes an empty list. Only a non-empty
     * selection also puts the "fieldValueStringArray" extra on the launching intent, which
     * cleanupAndFinish returns as the result.
     */
    private void saveSelectedValues() {
        if (!mSelectedValues.isEmpty()) {
            getIntent().putStringArrayListExtra("fieldValueStringArray", new ArrayList<>(ListPicker.getValuesFromList(mSelectedValues)));
            mField.setValue(mSelectedValues);
        } else {
            mField.setValue(mSelectedValues);
        }
    }

    private void setupDataSource(List<DataSource> dataSource) {
        try {
            // The dialog's OK button only dismisses it, and mDataSources stays null.
            if (dataSource == null || dataSource.isEmpty()) {
                // No data returned for the list, display simple error message to user
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_data_for_list);
                builder.setMessage(R.string.no_data_for_list_msg);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                });
                // Showing a dialog on a finishing or destroyed activity is skipped.
                if (!isFinishing() && !isDestroyed()) {
                    builder.show();
                }
            } else {
                mDataSources = dataSource;
                // Need to filter on another field in this form?
                if (!mDataSources.isEmpty() &&
                        !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    // A field filter key means entries depend on another field's value, so the
                    // list is narrowed by mFilterValue.
                    mDataSources = LibraryUtils.filterList(mDataSources, mFilterValue);
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logError(TAG, String.format("setupDataSource() : Exception loading list datasource %s", ex.getMessage()));
        }
    }

    /**
     * Keeps its own listObjs reference, which the search filter replaces. getCount, getItem and
     * getView all read listObjs, so rows follow the filtered list rather than the list passed to
     * the superclass.
     */
    public class ListPickerAdapter extends ArrayAdapter<DataSource> implements Filterable {

        private List<DataSource> listObjs;
        public List<DataSource> getListObjs() { return listObjs; }
        public void setListObjs(List<DataSource> listObjs) { this.listObjs = listObjs; }

        public ListPickerAdapter(Context context, int textView, List<DataSource> listObjs) {
            super(context, textView, listObjs);
            this.listObjs = listObjs;
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return (listObjs != null) ? this.listObjs.size() : 0;
        }

        @Override
        public DataSource getItem(int position) {
            return this.listObjs.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            // The position is bounds-checked against listObjs, which may have shrunk after a
            // filter.
            if (listObjs != null && listObjs.size() > 0 && position < listObjs.size()) {
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextSize(14);
                textView.setSingleLine(false);
                DataSource it = this.listObjs.get(position);
                textView.setText(it.getName());
                // Missing number and filter values are defaulted on the shared DataSource objects
                // themselves, so the field's data keeps these defaults.
                if (it.getNumberValue() == null) {
                    it.setNumberValue(0D);
                }
                if (it.getFilterValue() == null) {
                    it.setFilterValue("");
                }
                // The check mark is worked out from mSelectedValues on every bind, so it follows
                // the item when filtering moves its position.
                boolean found = ListPicker.inList(mSelectedValues, it);
                if (found) {
                    listView.setItemChecked(position, true);
                } else {
                    listView.setItemChecked(position, false);
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the filter changes.
            return position;
        }

        // Filtering logic
        Filter myFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence contraint) {
                // Runs on the Filter's worker thread. It does a case-insensitive substring match
                // of each name against mDataSources and skips null items and null names. For
                // example, "ab" matches both "Cable" and "ABC".
                FilterResults filterResults = new FilterResults();
                List<DataSource> tempList = new ArrayList<>();
                // Only filter when there is a search string
                if (contraint != null && contraint.length() > 0) {
                    if (mDataSources != null) {
                        for (DataSource itemObj : mDataSources) {
                            if (itemObj != null) {
                                try {
                                    if (itemObj.getName() != null) {
                                        if (itemObj.getName().toLowerCase().contains(contraint.toString().toLowerCase())) {
                                            tempList.add(itemObj);
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // An empty query returns mDataSources itself, restoring the full list.
                    filterResults.values = mDataSources;
                    filterResults.count = mDataSources.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults filterResults) {
                // Runs on the UI thread and swaps listObjs, then redraws; null results invalidate
                // the list instead.
                if (filterResults != null && filterResults.values != null) {
                    listObjs = (List<DataSource>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public Filter getFilter() {
            return myFilter;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only global and lookup list pickers have their data source dropped, and only when the
        // system reports low memory.
        if (mField != null && mField.getDataSource() != null
                && (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)
                || mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
            LibraryUtils lib = new LibraryUtils();
            if (lib.getAvailableMemory().lowMemory) {
                mField.setDataSource(null); // If low on memory, free ListPicker DataSource
            }
        }
    }

    /**
     * Looks for the given value in a list of DataSource objects
     * @param tagValue The value to check for
     * @return -1 if the value is not found in the list, otherwise the index of its first occurrence.
     */
    public int findIndex(List<DataSource> values, DataSource tagValue) {
        // Uses a linear scan with equals. For example, in [A, B, A] looking for B returns 1,
        // looking for A returns 0, and an empty list returns -1.
        int index = 0;
        boolean found = false;
        for(DataSource counter : values) {
            if (counter.equals(tagValue)) {
                found = true;
                break;
            }
            index++;
        }
        return (found) ? index : -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        // Up finishes without saving here; onPause saves if anything changed.
        if (item_id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            cleanupAndFinish();
            return true;
        }
        if (item_id == R.id.action_clear) {
            // Clear any selected values
            if (mSelectedValues != null) {
                // Clear stores an empty list in the field and closes the picker.
                mSelectedValues.clear();
                mValuesChanged = true;
                saveSelectedValues();
                cleanupAndFinish();
            } else {
                Utilities.logInfo(TAG, "mValues unexpectedly null in onOptionsItemSelected. Ignoring Clear call.");
            }
        }
        // Clear also falls through to the superclass after finishing.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Up.
        cleanupAndFinish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present.
        getMenuInflater().inflate(R.menu.menu_listpicker_filter_view, menu);
        return true;
    }

    private void cleanupAndFinish() {
        Intent intent = getIntent();
        // Returns the launching intent as the result, including any extra that saveSelectedValues
        // put on it.
        setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, intent);
        finish();
    }
}

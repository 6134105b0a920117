/*
 * Lets the user pick one or several entries for a list field from a list that a remote lookup
 * fills in on demand. onCreate resolves the field from the current form, seeds the selection from
 * the field's stored value and binds the list when the field already holds entries. Submitting a
 * search clears the list and selection, runs a background fetch that writes the results onto the
 * field, and then binds them again on the main thread. Selections are kept in mValues and written
 * back to the field and the launching intent. This happens at once for single choice, on pause for
 * multi-select, and when Clear is chosen.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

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

@SuppressWarnings({"rawtypes", "unchecked"})
public class ListPickerRemoteActivity extends AppCompatActivity implements  SearchView.OnQueryTextListener {

    // Tag passed to the Utilities log calls from this activity.
    private final static String TAG = "ListPickerRemoteActivit";
    private ListView listView;
    // Rows the adapter shows: the field's data source, cut down by LibraryUtils.filterList when
    // the field has a filter key; it stays null until a non-empty source arrives.
    private List<DataSource> mDataSource;
    // Current selection, compared by DataSource.equals; for single choice it holds at most one
    // entry.
    private ArrayList<DataSource> mValues;
    private Field mField;
    // Value handed to LibraryUtils.filterList; only used when the field has a filter key.
    private String mFilterValue;
    // Set by any list click so onPause knows the selection must be written back to the field.
    private Boolean mValuesChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_search);

        //verify the form is still in memory before continuing
        if (GlobalState.getInstance().currentForm == null) {
            // When the form is gone, the helper gets the saved bundle and may finish the activity,
            // in which case nothing else can run.
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            if (isFinishing()) {
                return;
            }
        }

        // Without extras mField stays null, so no title is set and the later setup throws into the
        // catch below, leaving the list empty.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String mFieldKey = b.getString("fieldKey");
            String mParentFieldKey = b.getString("parentFieldKey");
            mFilterValue = b.getString("filterValue");
            // A parent key means the field lives inside a sub-form and must be looked up there
            // rather than on the top-level form.
            if (mParentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(mParentFieldKey, mFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(mFieldKey);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && (mField != null) ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mField.getFieldName());
        }

        listView = findViewById(R.id.list_remote_view);
        SearchView mSearchView = findViewById(R.id.list_search);
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.enter_the_search_text));


        //use remote search bar text value if provided
        if ((mField != null) && ((mField.getDataSource()== null) || (mField.getDataSource().size() == 0) )) {
            mSearchView.setFocusable(true);
            mSearchView.setIconified(false);

            if (!Utilities.stringIsBlank(mField.getRemoteSearchText()))
                mSearchView.setQueryHint(mField.getRemoteSearchText());
        }

        //mValues starts with previously stored field values.
        if ((mField != null) && (mField.getValue() != null) ) {
            // The field's stored value must already be an ArrayList of DataSource, and the
            // selection list is that same object.
            mValues = (ArrayList<DataSource>) mField.getValue();
        } else {
            mValues = new ArrayList<DataSource>();
        }

        // A null mField makes getDataSource throw here, and the error is only logged.
        try {
            setupDataSource(mField.getDataSource());
            setupAdapter();
        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG,
                    String.format("onCreate() %s", e.getMessage()));
        }
    }

    /**
     * Saves the current form instance ID so the form can be restored after app state changes
     * (rotation, minimize etc).
     * @param outState Activity state bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GlobalState g = GlobalState.getInstance();
        if (g.currentForm != null){
            // Stored under the key that identifies the form, so the state can be matched to it
            // when the activity is rebuilt.
            outState.putString("currentFormInstanceId", g.currentForm.getSubmissionId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        Utilities.logInfo(TAG, "onPause");
        super.onPause();
        // Only write back when a click happened, so an untouched picker leaves the field value as
        // it was.
        if (mValuesChanged)
            saveSelectedValues();
    }

    private void saveSelectedValues() {
        if (mValues != null && mValues.size() > 0) {
            // The extra goes on this activity's own intent, which is the intent passed to
            // setResult by the single-choice click and Clear.
            getIntent().putStringArrayListExtra("fieldValueStringArray", new ArrayList<>(ListPicker.getValuesFromList(mValues)));
            mField.setValue(mValues);
        } else {
            mField.setValue(mValues);
        }
    }

    private void setupDataSource(List<DataSource> dataSource) {
        try {
            // A null or empty source leaves mDataSource unchanged, so a failed fetch does not
            // replace rows already set.
            if ((dataSource != null) && (dataSource.size() > 0)) {
                mDataSource = dataSource;
                //pre-filter list source when the field has a filter key
                if (!Utilities.stringIsBlank(mField.getFieldFilterKey())) {
                    // With a filter key the list is narrowed by mFilterValue before the adapter
                    // sees it.
                    mDataSource = LibraryUtils.filterList(mDataSource, mFilterValue);
                }
            }
        } catch (Exception e) {
           Utilities.logException(e);
            Utilities.logError(TAG, String.format("setupDataSource() : Exception loading list datasource %s", e.getMessage()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //release the cached data source of global and lookup lists when memory is low
        if ((mField != null) && (mField.getDataSource() != null) &&
                ((mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER)) ||
                (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)))) {
            LibraryUtils lu = new LibraryUtils();
            // Dropping the cached source only when the system reports low memory means global and
            // lookup lists are fetched again on the next open.
            if (lu.getAvailableMemory().lowMemory)
                mField.setDataSource(null);
        }
    }

    private void setupAdapter() {
        //verify data source populated, then populate and set adapter to view
        if ((mField.getDataSource() != null) && (mField.getDataSource().size() > 0)) {

            ListPickerAdapter adapter;
            if (!mField.getAllowMultiSelect()) {
                adapter = new ListPickerAdapter(this, android.R.layout.select_dialog_singlechoice, mDataSource);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Single choice: one tap unchecks every row, checks the tapped one, stores it and
                // closes the picker with the result.
                listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
                    ListPickerAdapter adapter1 = (ListPickerAdapter) listView.getAdapter();
                    ArrayList<DataSource> listObjs = adapter1.getListObjs();

                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        listView.setItemChecked(i, false);
                    }

                    listView.setItemChecked(position, true);
                    //replace the previous selection with the chosen item
                    mValues.clear();

                    // With a null row list the selection is left empty, so the field is saved as
                    // cleared.
                    if (listObjs != null)
                        mValues.add(listObjs.get(position));

                    mValuesChanged = true;
                    // Saving before setResult puts the fieldValueStringArray extra onto the intent
                    // that is returned.
                    saveSelectedValues();

                    // The result code carries the request constant rather than a standard result
                    // code.
                    setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
                    finish();
                });
                listView.setAdapter(adapter);
            }
            //multi-select list
            else {
                // Multi-select: each tap toggles the row, and the picker stays open until the user
                // leaves it.
                adapter = new ListPickerAdapter(this, android.R.layout.select_dialog_multichoice, mDataSource);
                listView.setItemsCanFocus(false);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    CheckedTextView c = (CheckedTextView) view;
                    ListPickerAdapter adapter1 = (ListPickerAdapter) listView.getAdapter();
                    ArrayList<DataSource> listObjs = adapter1.getListObjs();
                    DataSource item = listObjs.get(position);
                    // validate it is not already in the list
                    int index = findIndex(mValues, item);
                    // findIndex returns -1 when the item is not yet selected; for example, tapping
                    // B with selection [A] adds it, and tapping B again with [A, B] finds index 1
                    // and removes it.
                    if (index < 0) {
                        //add to selection
                        mValues.add(item);
                        c.setChecked(true);
                    } else {
                        //remove from selection
                        mValues.remove(index);
                        c.setChecked(false);
                    }
                    // Multi-select changes are only written back in onPause.
                    mValuesChanged = true;
                });
                listView.setAdapter(adapter);
            }
        }
    }

    /*
        Find and return the position (index) of the object in this list
     */
    private int findIndex(ArrayList<DataSource> list, DataSource searchObj) {
        // Linear scan using equals; for list [A, B, C] and B it returns 1, and it returns -1 when
        // there is no match or the list is empty.
        int retValue = -1;
        int i = 0;
        for (DataSource obj : list) {
            if (obj.equals(searchObj)) {
                retValue = i;
                break;
            }
            i++;
        }
        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_clear) {
            // Clear empties the selection, saves the empty list to the field and returns it as the
            // result.
            mValues.clear();
            saveSelectedValues();
            setResult(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, getIntent());
            finish();
        }
        // Clear also falls through to the default handling after finishing.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listpicker_filter_view, menu);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        try {

            //if there is an empty search, tell them it's not allowed.
            //otherwise, fetch the remote data with the search text and show the results
            if (Utilities.stringIsBlank(newText)) {

                // A blank query never reaches the server; the dialog's OK button only dismisses
                // it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.no_search_text);
                builder.setMessage(R.string.no_search_text_msg);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {

                        });
                builder.show();

            } else {

                //save the search text in the model and null the values list
                mField.setRemoteSearchText(newText);
                // The old rows and stored value are dropped so a new search starts from an empty
                // list and an empty selection.
                mField.setDataSource(null);
                mField.setValue(null);
                mValues = new ArrayList<>();
                // The list shows nothing until the fetch completes and onDone rebinds it.
                listView.setAdapter(null);

                // The fetch runs in the background; the results are bound on this thread once it
                // ends, so the field's data source is set before it is read.
                RemoteDataTask sr = new RemoteDataTask(mField, () -> {
                    // Runs after the background fetch, reading the rows that the task wrote onto
                    // the field.
                    setupDataSource(mField.getDataSource());
                    setupAdapter();
                });
                // The task receives no arguments; it reads the URL, search text and search id from
                // the field.
                sr.execute();
            }

        } catch (Exception e) {
            // Any error while starting the search reports the submit as not handled.
            return false;
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone does nothing; only submit starts a remote search.
        return false;
    }

    // The result is written onto the field, and onDone then runs on the main thread to show it.
    // The Boolean reports success but is not read by the caller.
    private static class RemoteDataTask extends AsyncTask<Object, String, Boolean> {

        private final Field field;
        private final Runnable onDone;

        /**
         * Holds the field to fill and the callback to run once the fetch ends.
         */
        RemoteDataTask(Field _f, Runnable _onDone) {
            field = _f;
            onDone = _onDone;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onDone runs whether or not the fetch worked; after a failure the field's source is
            // still null, so setupAdapter binds nothing.
            onDone.run();
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            LibraryUtils lu = new LibraryUtils();

            try {
                // The fetched list replaces the field's data source; if the call throws, the
                // source is left as set before the task started.
                field.setDataSource(lu.getDataSourceRemote(field.getRemoteURL(),
                        field.getRemoteSearchText(), field.getRemoteSearchId(),
                        "RemoteDataTask: doInBackground()"));

            }
            catch (Exception e) {
                return false;
            }

            return true;
        }
    }

    // Keeps its own row list, listObjs, which getCount, getItem and the click listeners read, and
    // which the filter replaces.
    private class ListPickerAdapter extends ArrayAdapter<DataSource>  implements Filterable {

        private ArrayList<DataSource> listObjs;


        private ListPickerAdapter(Context context, int textViewResourceId, List<DataSource> values) {
            super(context, textViewResourceId, values);
            // The cast requires the rows passed in to be an ArrayList.
            this.listObjs = (ArrayList<DataSource>) values;
        }

        //Filter Variables
        //*********************
        Filter myFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matches are case-insensitive substrings of the name taken from the full
                // mDataSource, so each search starts from all rows.
                FilterResults filterResults = new FilterResults();
                ArrayList<DataSource> tempList = new ArrayList<>();

                //constraint is the result from text that has been entered into the search view in filter, search bar
                if (constraint != null && constraint.length() > 0) {

                    //search the full data source, if it exists
                    if (mDataSource != null) {
                        for (DataSource searchVal : mDataSource) {
                            if (searchVal != null){
                                try {
                                    if (searchVal.getName() != null) {
                                        // For the query "AB", a row named "Slab" matches because
                                        // "slab" contains "ab".
                                        if (searchVal.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                            tempList.add(searchVal);
                                        }
                                    }
                                }
                                catch (Exception e){
                                    //skip entries that cannot be compared
                                }
                            }
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                } else {
                    // An empty query restores every row of mDataSource.
                    filterResults.values = mDataSource;
                    filterResults.count = mDataSource.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Swapping listObjs changes what getCount and getItem return; with no matches the
                // view is told the data is invalid.
                listObjs = (ArrayList<DataSource>) results.values;

                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        @Override
        public int getCount() {
            // A null row list counts as empty rather than throwing.
            if (listObjs != null) {
                return listObjs.size();
            } else {
                return 0;
            }
        }

        @Override
        public DataSource getItem(int position) {
            return listObjs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView;
            // The base view is reused for its layout, and its text is then replaced with the name
            // of the row in listObjs.
            retView = super.getView(position, convertView, parent);

            // Each bound row re-applies its checked state from mValues, so checks stay correct as
            // rows are recycled while scrolling.
            if ((listObjs != null) && (listObjs.size() > 0)) {
                if (position < listObjs.size()) {
                    TextView retView_tv = retView.findViewById(android.R.id.text1);
                    retView_tv.setTextSize(14);
                    retView_tv.setSingleLine(false);
                    DataSource listValue = listObjs.get(position);
                    retView_tv.setText(listValue.getName());
                    //set the check state from the selected values
                    listView.setItemChecked(position, ListPicker.inList(mValues, listValue));
                }
            }
            return retView;
        }

        @Override
        public Filter getFilter() {
            // Returns the filter declared above.
            return myFilter;
        }

        private ArrayList<DataSource> getListObjs() {
            // The click listeners read rows through this list so that a tapped position maps to
            // the row currently shown.
            return listObjs;
        }
    }
}

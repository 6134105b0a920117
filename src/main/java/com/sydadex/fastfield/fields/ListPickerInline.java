/*
 * Shows a form field as an inline grid of radio buttons (single choice) or checkboxes (multiple
 * choice) built from a list of DataSource entries, and reports each change of selection to the
 * hosting Activity. The constructor runs initialize(), which inflates the layout, loads the
 * choices through loadDataSources()/setupDataSource() and wires the RecyclerView adapter, and then
 * render(). Both render overloads later pull the selection and choices back from the Field and
 * refresh the adapter. The selection list is one object shared by the field's value, this view and
 * the adapter, so a click changes all three before pushValues() notifies the listener.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ListPickerInline extends ConstraintLayout implements FieldRefreshFilterListener, FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    //region Properties
    private Activity mActivity;
    /**
     * The Field model this view edits; either render overload can replace it when given a non-null
     * field.
     */
    private Field mField;
    private Section mContainingSection;
    private FieldListener mListener;
    /**
     * Filter text that setupDataSource() hands to LibraryUtils.filterList, but only when the field
     * has a filter key.
     */
    private String mFilterValue;
    /**
     * Every choice currently shown, possibly already filtered; the adapter reads it by position,
     * so click positions index into this list.
     */
    private List<DataSource> mAllValues;
    /**
     * The selected entries; after a click or pushValues() this is the same list object as the
     * field's value and the adapter's selection.
     */
    private List<DataSource> mSelectedValues;
    private ListPickerInlineAdapter mListPickerInlineAdapter = null;
    /**
     * Gates item clicks; setEnabled() sets it, and clicks made while it is false change nothing.
     */
    private boolean mIsClickable = true;

    private TextView mName;
    private RecyclerView mRecyclerView;
    //endregion

    //region Init
    public ListPickerInline(Context context) {
        super(context);
    }

    /**
     * The selection is read from the field and the choices are loaded before the first render; a
     * blank filterValue leaves the field's own list unfiltered unless a filter key applies.
     */
    public ListPickerInline(Activity activity, Section containingSection, Field field, String filterValue) {
        super(activity);
        this.mActivity = activity;
        this.mContainingSection = containingSection;
        this.mField = field;
        this.mFilterValue = filterValue;

        initialize();
        render(mField, mFilterValue);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(R.layout.field_list_picker_inline, this);

        try {
            // The host Activity must implement FieldListener; otherwise this throws a
            // ClassCastException whose message names the activity.
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }

        // A value of any other type, or null, starts the field with an empty selection instead of
        // failing on the cast.
        if (mField.getValue() != null && mField.getValue() instanceof List) {
            mSelectedValues = (List) mField.getValue();
        } else {
            mSelectedValues = new ArrayList<>();
        }

        // Datasource
        loadDataSources();

        mName = findViewById(R.id.txt_field_description);
        mRecyclerView = findViewById(R.id.recyclerListPickerInline);
        MaterialButton task_button = findViewById(R.id.btn_task_launch);

        // Ids are derived from the section guid and field key, so several copies of this layout in
        // one screen do not share view ids.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        task_button.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        task_button.setTag("taskButton");

        // Constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mRecyclerView, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mRecyclerView, task_button);

        // GridLayoutManager rejects a span count below 1, so an unset column count of 0 falls back
        // to a single column.
        int numColumns = GlobalState.getInstance().isTwoPane() ? mField.getColumnsForTablets() : mField.getColumnsForPhones();
        if (numColumns == 0) numColumns = 1;

        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, numColumns);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // With no choices at all, no adapter is attached and item clicks never occur.
        if (mAllValues != null) {
            mListPickerInlineAdapter = new ListPickerInlineAdapter(mAllValues, mSelectedValues, mField);
            mRecyclerView.setAdapter(mListPickerInlineAdapter);

            mListPickerInlineAdapter.setOnItemClickListener((view, position) -> {
                if (mIsClickable) {
                    // Multi-select flips the tapped checkbox, then adds or removes that entry by
                    // equals(), so the list never holds duplicates.
                    if (mField.getAllowMultiSelect()) {
                        CheckBox checkBox = view.findViewById(R.id.checkboxListpicker);
                        checkBox.setChecked(!checkBox.isChecked());

                        if (checkBox.isChecked()) {
                            if (!mSelectedValues.contains(mAllValues.get(position))) {
                                mSelectedValues.add(mAllValues.get(position));
                            }
                        } else {
                            if (mSelectedValues.contains(mAllValues.get(position))) {
                                // indexForListValue returns an int, so List.remove(int) removes by
                                // position; the contains() check above means the index is never -1
                                // here.
                                mSelectedValues.remove(indexForListValue(mSelectedValues, mAllValues.get(position)));
                            }
                        }
                    } else {
                        // Single-select unchecks every radio currently laid out, then compares
                        // with the tapped radio's earlier state: tapping an unchecked radio makes
                        // it the only selection, and tapping the checked one clears the selection.
                        RadioButton radioButton = view.findViewById(R.id.radioListpicker);
                        boolean oldState = radioButton.isChecked();
                        RadioButton radio;

                        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                            View v = mRecyclerView.getChildAt(i);
                            radio = v.findViewById(R.id.radioListpicker);
                            radio.setChecked(false);
                        }

                        if (!oldState) {
                            radioButton.setChecked(true);
                            mSelectedValues.clear();
                            mSelectedValues.add(mAllValues.get(position));
                        } else {
                            mSelectedValues.clear();
                        }
                    }

                    // Runs after either branch, so the field value and listener are updated on
                    // every accepted click.
                    pushValues();
                }
            });
        }
    }

    /**
     * Chooses where the choices come from: global and lookup pickers go through setupDataSource()
     * when the field has no list yet or a filter is set; other cases use the field's own list if
     * mAllValues is still unset.
     */
    private void loadDataSources() {
        if ((mField.getDataSource() == null || mField.getDataSource().isEmpty() || !Utilities.stringIsBlank(mFilterValue)) &&
                (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
            setupDataSource(mField.getDataSource());
        } else {
            if (mAllValues == null) {
                mAllValues = mField.getDataSource();
            }
        }

        // This fills the field's data source by list id, and uses it for mAllValues when no values
        // were set above.
        if (mField.getDataSource() == null || mField.getDataSource().isEmpty()) {
            // Loads the list by list id into the field; mAllValues takes it only while still null,
            // so an empty list assigned above is kept.
            LibraryUtils mLibraryUtils = new LibraryUtils();
            mField.setDataSource(mLibraryUtils.getDataSources(mField.getListId()));
            if (mAllValues == null) {
                mAllValues = mField.getDataSource();
            }
        }
    }

    private void setupDataSource(List<DataSource> dataSource) {
        // The list passed in is used as is, unless it is null or empty, in which case the field
        // type picks a fallback source below.
        this.mAllValues = dataSource; // default

        if (mField.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) && (dataSource == null || dataSource.isEmpty())) {  // GLOBAL
            LibraryUtils mLibraryUtils = new LibraryUtils();
            this.mAllValues = mLibraryUtils.getDataSources(mField.getListId());
            // The fallback list is stored back on the field, so later calls pass a non-empty list
            // and skip this reload.
            mField.setDataSource((ArrayList<DataSource>) this.mAllValues);
        } else if (mField.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER) && (dataSource == null || dataSource.isEmpty())) {  // DLV
            LibraryUtils mLibraryUtils = new LibraryUtils();
            this.mAllValues = mLibraryUtils.getLookupListDataSources(mField);
            mField.setDataSource((ArrayList<DataSource>) this.mAllValues);
        } else if (mField.getFieldType().equals(FieldType.LIST_PICKER) && (dataSource == null || dataSource.isEmpty())) { // LOCAL
            this.mAllValues = mField.getDataSource();
        }

        // Filtering happens only when the field has a filter key and there are choices to filter;
        // mAllValues then refers to the filtered result instead of the field's list.
        if (mAllValues != null && !mAllValues.isEmpty() && !Utilities.stringIsBlank(mField.getFieldFilterKey())) {
            this.mAllValues = LibraryUtils.filterList(mAllValues, mFilterValue);
        }

        // The adapter exists only after initialize() ends, so during construction the new list is
        // kept in mAllValues and given to the adapter when it is built.
        if (mListPickerInlineAdapter != null && mAllValues != null) {
            mListPickerInlineAdapter.updateAllValues(mAllValues);
        }

    }
    //endregion

    //region FieldLayoutCommon
    @Override
    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        }

        return null;
    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }
    //endregion

    //region FieldRefreshFilterListener
    @Override
    public void render(Field field, String filterValue) {
        if (field != null) {
            this.mField = field;
        }

        mFilterValue = filterValue;

        if (mField != null) {

            if (mField.getValue() != null) {
                // Replaces the shared selection list with the field's value; the adapter gets the
                // same object, so its checked states and later clicks use the new list.
                mSelectedValues = (List) mField.getValue();

                if (mListPickerInlineAdapter != null) {
                    mListPickerInlineAdapter.updateSelectedValues(mSelectedValues);
                }
            }

            // Choices are rebuilt only when the field has a value or is a local list picker;
            // otherwise the list loaded earlier is kept.
            if (mField.getValue() != null || mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                setupDataSource(mField.getDataSource());
            }

            // Set the label.
            String fieldLabel = mField.getFieldName();
            // An empty name leaves the label text as it is.
            if (!fieldLabel.isEmpty()) {
                if (mField.getRequired()) {
                    // This label is required, so add the asterisk/optional prefix.
                    mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldLabel));
                } else {
                    mName.setText(fieldLabel);
                }
            }

            updateBackgroundColor();

            if (mListPickerInlineAdapter != null) {
                mListPickerInlineAdapter.notifyDataSetChanged();
            }

            // A hidden label is removed from the layout, unless tasks are enabled, when it stays
            // invisible but keeps its space.
            if (mField.getLabelHidden()) {
                boolean tasks = GlobalState.getInstance().isTasksEnabled();

                if (!tasks) {
                    mName.setVisibility(GONE);
                } else {
                    mName.setVisibility(INVISIBLE);
                }
            }
        }
    }
    //endregion

    //region FieldRuleListener
    @Override
    public void render(Field field) {
        if (field != null) {
            this.mField = field;
        }

        if (mField != null) {

            if (mField.getValue() != null) {
                mSelectedValues = (List) mField.getValue();

                if (mListPickerInlineAdapter != null) {
                    mListPickerInlineAdapter.updateSelectedValues(mSelectedValues);
                }
            }

            // The test here is a non-empty selection, so a field whose value is an empty list does
            // not rebuild its choices.
            if (!mSelectedValues.isEmpty() || mField.getFieldType().equals(FieldType.LIST_PICKER)) {
                setupDataSource(mField.getDataSource());
            }

            updateBackgroundColor();

            if (mListPickerInlineAdapter != null) {
                mListPickerInlineAdapter.notifyDataSetChanged();
            }

            if (mField.getLabelHidden()) {
                boolean tasks = GlobalState.getInstance().isTasksEnabled();

                if (!tasks) {
                    mName.setVisibility(GONE);
                } else {
                    mName.setVisibility(INVISIBLE);
                }
            }
        }
    }
    //endregion

    //region FieldRefreshListener
    @Override
    public void setEnabled(Boolean enabled) {
        // Disabling only blocks clicks and greys the label and rows; the rows stay on screen and
        // the selection is unchanged.
        mIsClickable = enabled;

        // Name
        if (enabled) {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }

        // Items
        if (mListPickerInlineAdapter != null) {
            mListPickerInlineAdapter.setItemsColorEnabled(enabled);
            mListPickerInlineAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void clearValue() {
        // Do nothing.
    }
    //endregion

    //region Helper methods
    private void updateBackgroundColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // field's colour strings must be in a format it accepts.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void pushValues() {
        // The field takes the live selection list itself, not a snapshot, so later clicks change
        // the field's value in place.
        mField.setValue(mSelectedValues);

        // An empty selection is reported as null rather than as an empty list.
        if (!mSelectedValues.isEmpty()) {
            mListener.onValueChanged(mField.getFieldKey(), mSelectedValues);
        } else {
            mListener.onValueChanged(mField.getFieldKey(), null);
        }
    }

    /**
     * Finds the position of the first element equal to listvalue under equals(); returns -1 when
     * there is no match or the list is empty.
     */
    private static int indexForListValue(List<DataSource> source, DataSource listvalue) {
        int index = 0;

        if (!source.isEmpty()) {
            for (DataSource v : source) {
                if (v.equals(listvalue)) {
                    return index;
                }

                index++;
            }
        }

        return -1;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
    //endregion

    //region ListPickerInlineAdapter
    private static class ListPickerInlineAdapter extends RecyclerView.Adapter<ListPickerInlineAdapter.ListPickerInlineViewHolder> {
        private List<DataSource> mAllValuesA;
        private List<DataSource> mSelectedValuesA;
        private final Field mField;
        /**
         * Read once from the field in the constructor; it fixes both the row layout and which
         * button the holder looks up.
         */
        private final boolean mMultiSelect;
        private ListPickerInlineAdapter.OnItemClickListener listener;
        /**
         * When false, rows are drawn in the disabled font colour, overriding the field's font
         * colour.
         */
        private boolean mIsItemsColorEnabled = true;

        public interface OnItemClickListener {
            void onItemClick(View itemView, int position);
        }

        /**
         * Adapter control
         */
        public class ListPickerInlineViewHolder extends RecyclerView.ViewHolder {
            RadioButton radioView;
            CheckBox checkboxView;

            public ListPickerInlineViewHolder(View itemView) {
                super(itemView);

                // Only the button matching the mode is looked up; the other field stays null.
                if (!mMultiSelect) {
                    radioView = itemView.findViewById(R.id.radioListpicker);
                } else {
                    checkboxView = itemView.findViewById(R.id.checkboxListpicker);
                }

                itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        // Taps during a layout change can have no adapter position; those are
                        // dropped rather than passed on with an invalid index.
                        int pos = getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, pos);
                        }
                    }
                });
            }
        }

        /**
         * ListPickerInlineAdapter
         *
         * @param vals               datasource
         * @param selectedVals       values back into model
         * @param fieldListPickerInline field
         */
        public ListPickerInlineAdapter(List<DataSource> vals, List<DataSource> selectedVals, Field fieldListPickerInline) {
            this.mAllValuesA = vals;
            this.mSelectedValuesA = selectedVals;
            this.mField = fieldListPickerInline;
            this.mMultiSelect = mField.getAllowMultiSelect();
        }

        @Override
        public @NonNull
        ListPickerInlineAdapter.ListPickerInlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listView;

            if (!mMultiSelect) {
                listView = inflater.inflate(R.layout.row_listpicker_inline, parent, false);
            } else {
                listView = inflater.inflate(R.layout.row_checkbox_listpicker_inline, parent, false);
            }

            return new ListPickerInlineViewHolder(listView);
        }

        @Override
        public void onBindViewHolder(@NonNull ListPickerInlineViewHolder holder, final int position) {
            if (!mMultiSelect) {
                holder.radioView.setText(mAllValuesA.get(position).getName());
                // Checked state comes from equals() on DataSource, so an entry counts as selected
                // even when the selection holds a separate but equal object.
                holder.radioView.setChecked(mSelectedValuesA.contains(mAllValuesA.get(position)));

                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    holder.radioView.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                } else {
                    holder.radioView.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                }

                // Text colour priority: disabled colour first, then the field's font colour, then
                // the default.
                if (!mIsItemsColorEnabled) {
                    holder.radioView.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
                } else if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    holder.radioView.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    holder.radioView.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            } else {
                holder.checkboxView.setText(mAllValuesA.get(position).getName());
                holder.checkboxView.setChecked(mSelectedValuesA.contains(mAllValuesA.get(position)));

                if (!Utilities.stringIsBlank(mField.getBgColor())) {
                    holder.checkboxView.setBackgroundColor(Color.parseColor(mField.getBgColor()));
                } else {
                    holder.checkboxView.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
                }

                if (!mIsItemsColorEnabled) {
                    holder.checkboxView.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
                } else if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    holder.checkboxView.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    holder.checkboxView.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            }
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged() for the rows to
         * redraw.
         */
        public void updateSelectedValues(List<DataSource> vals) {
            this.mSelectedValuesA = vals;
        }

        public void updateAllValues(List<DataSource> vals) {
            this.mAllValuesA = vals;
        }

        @Override
        public int getItemCount() {
            // Sized from the list of choices alone; the adapter is only built when that list is
            // non-null.
            return mAllValuesA.size();
        }

        public void setOnItemClickListener(final ListPickerInlineAdapter.OnItemClickListener listener) {
            this.listener = listener;
        }

        public void setItemsColorEnabled(boolean enabled) {
            mIsItemsColorEnabled = enabled;
        }

    }
    //endregion

}

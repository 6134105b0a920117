/*
 * Shows workflow names that can be narrowed by a prefix search, and highlights one chosen row. On
 * its first run the filter snapshots the full list into mOriginalValues, and from then on it swaps
 * mList for the matching subset. getCount, getItem and getView all read mList. Two selection
 * indexes are kept, one for the filtered list and one for the full list, and getView highlights
 * using whichever matches the last published constraint.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class WorkflowAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * The constructor casts the passed list, so callers must pass an ArrayList.
     */
    private ArrayList<String> mList;
    /**
     * Null until the first filtering run; after that it is the list an empty constraint restores.
     */
    private List<String> mOriginalValues;
    /**
     * Index into the currently filtered list; -1 means nothing selected.
     */
    private long mSelectedPosition = -1;
    /**
     * Index into the unfiltered list, used when no filter text is active; -1 means nothing
     * selected.
     */
    private long mMainSelectedPosition = -1;
    /**
     * True when the last published constraint had text.
     */
    private boolean filtered = false;

    public WorkflowAdapter(Context context, int resource, List<String> mList) {
        super(context, resource, mList);
        this.mList = (ArrayList<String>) mList;
    }

    public ArrayList<String> getList() {
        return mList;
    }

    public void setList(ArrayList<String> list) {
        this.mList = list;
    }

    public List<String> getOriginalValues() {
        return mOriginalValues;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a row of the current filtered list, not a fixed
        // workflow.
        return position;
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    public long getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(long pos) {
        mSelectedPosition = pos;
    }

    public long getMainSelectedPosition() {
        return mMainSelectedPosition;
    }

    public void setMainSelectedPosition(long pos) {
        mMainSelectedPosition = pos;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Example: after filtering with "ap" and mSelectedPosition 0, the first match is
        // highlighted; after clearing the filter, row mMainSelectedPosition is highlighted
        // instead.
        long currentSelectedPosition = filtered ? mSelectedPosition : mMainSelectedPosition;

        if (mList!=null && mList.size() > 0 && position < mList.size()) {
            TextView t = view.findViewById(android.R.id.text1);
            t.setSingleLine(false);
            t.setText(mList.get(position));
            if (currentSelectedPosition != -1 && position == currentSelectedPosition) {
                t.setTextColor(Color.WHITE);
                t.setBackgroundColor(Color.parseColor("#9BC2CF"));
            } else {
                t.setTextColor(Color.BLACK);
                t.setBackgroundColor(Color.WHITE);
            }
        }

        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = constraint != null && constraint.length() > 0;
                // Both possible values, the snapshot and the new results list, are ArrayLists,
                // which makes this cast hold.
                mList = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                List<String> results = new ArrayList<>();

                if (mOriginalValues == null) {
                    // The snapshot is taken once, from whatever mList held at the first filter
                    // call, so a later setList does not change what an empty constraint restores.
                    mOriginalValues = new ArrayList<>(mList);
                }

                if (constraint == null || constraint.length() == 0) {
                    oReturn.count = mOriginalValues.size();
                    oReturn.values = mOriginalValues;
                } else {
                    // Matching ignores case and checks only the start: "ins" matches "Inspection"
                    // but not "Site inspection".
                    constraint = constraint.toString().toLowerCase();

                    for (String workflow : mOriginalValues) {
                        if (workflow.toLowerCase().startsWith(constraint.toString())) {
                            results.add(workflow);
                        }
                    }

                    oReturn.count = results.size();
                    oReturn.values = results;
                }
                return oReturn;
            }
        };
    }
}

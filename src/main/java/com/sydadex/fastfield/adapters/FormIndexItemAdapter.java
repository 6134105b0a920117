/*
 * Renders a flat list of form index entries, so that pages, sections and fields look like levels
 * of an outline. The base ArrayAdapter inflates or reuses the row and fills its text1 view.
 * getView then replaces that text with the field name and applies the style for the entry's type.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.FormIndexItem;

import java.util.List;

public class FormIndexItemAdapter extends ArrayAdapter<FormIndexItem> {
	private final Context mContext;
	private final List<FormIndexItem> mData;

	public FormIndexItemAdapter(Context context, int layoutResourceId, List<FormIndexItem> data) {
		super(context, layoutResourceId, data);
		mContext = context;
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class creates the row or reuses convertView and writes the item's toString()
		// into text1. That text is overwritten on the next lines.
		View view = super.getView(position, convertView, parent);

		TextView formFieldName = view.findViewById(android.R.id.text1);

		// Bind data
		FormIndexItem indexItem = mData.get(position);
		formFieldName.setText(indexItem.fieldName);
		// Turning off single-line mode lets long field names wrap instead of being cut off.
		formFieldName.setSingleLine(false);

		// Change style for level
		if (indexItem.type.equalsIgnoreCase("page")) {
			// A type of "page" matches in any letter case and gets the largest bold black text.
			formFieldName.setTextSize(18);
			formFieldName.setTypeface(null, Typeface.BOLD);
			formFieldName.setTextColor(Color.BLACK);
		} else if (indexItem.type.equalsIgnoreCase("section")) {
			formFieldName.setTextSize(16);
			formFieldName.setTypeface(null, Typeface.BOLD);
			formFieldName.setTextColor(ContextCompat.getColor(mContext, R.color.navigation_bar));
		} else if (indexItem.type.equals("field")) {
			// "field" is compared case-sensitively. A type that matches none of the three branches
			// keeps whatever text style the reused row last had.
			formFieldName.setTextSize(16);
			formFieldName.setTypeface(null, Typeface.NORMAL);
			formFieldName.setTextColor(Color.BLACK);
		}

		return view;
	}
}

/*
 * Lists validation messages as a grouped outline, reusing the base adapter's text view for each
 * row and restyling it by the item's type. Page titles are the largest and bold, section titles
 * are bold in the navigation bar colour, and field messages are plain with a bullet prefix.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.ValidationItem;

import java.util.List;

public class ValidationItemAdapter extends ArrayAdapter<ValidationItem> {
    private final Context mContext;
    private final List<ValidationItem> mData;

    public ValidationItemAdapter(Context context, int layoutResourceId, List<ValidationItem> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.mData = data;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The base adapter creates the view, so the layout passed in must contain
        // android.R.id.text1.
        View view = super.getView(position, convertView, parent);
        TextView text = view.findViewById(android.R.id.text1);

        ValidationItem item = mData.get(position);
        // Multi-line text lets long messages wrap instead of being cut to one line.
        text.setSingleLine(false);

        // "page" and "section" match in any letter case, while "field" matches only in lowercase.
        if (item.type.equalsIgnoreCase("page")) {
            text.setText(item.validationErrorText);
            text.setTextSize(18);
            text.setTypeface(null, Typeface.BOLD);
            text.setTextColor(Color.BLACK);
        } else if (item.type.equalsIgnoreCase("section")) {
            text.setText(item.validationErrorText);
            text.setTextSize(16);
            text.setTypeface(null, Typeface.BOLD);
            text.setTextColor(ContextCompat.getColor(mContext, R.color.navigation_bar));
        } else if (item.type.equals("field")) {
            text.setText(String.format("\u2022 %s", item.validationErrorText));
            text.setTextSize(14);
            text.setTypeface(null, Typeface.NORMAL);
            text.setTextColor(Color.BLACK);
        }

        return view;
    }
}

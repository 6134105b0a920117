/*
 * Shows one list row per sub-form entry, each with a tinted icon and a caption built from the
 * parent field's sub-form display mask. getView inflates or reuses a row and caches its two views
 * in a RowHolder. It then resets the row to the default tint and prompt. When the mask is set, it
 * replaces each $name$ token with the value of the matching field in that entry. Once any token is
 * filled, the tokens that found no value are stripped; if none were filled, the default prompt is
 * kept.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubFormMultiAdapter extends ArrayAdapter<SubForm> {
    private final List<SubForm> mData;
    /**
     * Field whose sub-form definition supplies the display mask shared by every row; getView reads
     * its sub-form for every non-null entry.
     */
    private final Field mField;

    private final Context mContext;
    private final int mLayoutResourceId;

    public SubFormMultiAdapter(Context context, int layoutResourceId, List<SubForm> data, Field field){
        super(context, layoutResourceId, data);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mData = data;
        mField = field;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mData == null ? 0 : mData.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        if (mData != null && mData.size() > 0) {
            RowHolder rowHolder;

            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                rowView = inflater.inflate(mLayoutResourceId, parent, false);
                rowHolder = new RowHolder();

                rowHolder.subFormIcon = rowView.findViewById(R.id.subFormIcon);
                rowHolder.subFormText = rowView.findViewById(R.id.subFormText);

                rowView.setTag(rowHolder);
            } else {
                rowHolder = (RowHolder) rowView.getTag();
            }

            // Tint and prompt are reapplied on every bind because a recycled row may still show
            // another entry's caption, and they are what remains when the mask is empty or
            // building the caption throws.
            rowHolder.subFormIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
            rowHolder.subFormText.setText(R.string.click_to_edit_or_view);

            if (position < mData.size()) {
                SubForm subForm = mData.get(position);

                if (subForm != null && mField.getSubForm().getDisplayMask() != null && !mField.getSubForm().getDisplayMask().isEmpty()) {
                    try {
                        String subFormDisplayMask = mField.getSubForm().getDisplayMask();
                        boolean valueFound = false;

                        List<String> tokens = new ArrayList<>();
                        // Matches a dollar-delimited run of word characters lazily, so "$A$ $B$"
                        // yields A and B rather than one span; "$$" gives an empty token, which is
                        // dropped below.
                        Pattern pattern = Pattern.compile("\\$(\\w*?)\\$");
                        Matcher matcher = pattern.matcher(subFormDisplayMask);

                        while (matcher.find()) {
                            String token = matcher.group().replace("$", "");
                            if (!token.isEmpty())
                                tokens.add(token);
                        }

                        for (String name : tokens) {
                            Field field = subForm.getField(name);
                            if (field == null)
                                continue;

                            Object value = field.getValue();
                            // Date picker values are shown in the app's default date format rather
                            // than as the raw stored value.
                            if (field.getFieldType().equals(FieldType.DATE_PICKER))
                                value = DatePicker.getDateOrTime(field, GlobalState.getInstance().getDefaultDateFormat());

                            if (value != null) {
                                if (value instanceof List<?>) {
                                    // empty lists are skipped and leave the token in place
                                    if (((List<?>) value).size() <= 0)
                                        continue;

                                    List<String> stringValue = null;

                                    // Only the first element decides the conversion and only the
                                    // first converted value is shown; a list of any other element
                                    // type leaves the token in place.
                                    if (((List<?>) value).get(0) instanceof DataSource) {
                                        stringValue = DataSource.getValuesAsList((List<DataSource>) value);
                                    } else if (((List<?>) value).get(0) instanceof String) {
                                        stringValue = (List<String>) value;
                                    }

                                    if (stringValue == null)
                                        continue;

                                    subFormDisplayMask = subFormDisplayMask.replace(String.format("$%s$", name), stringValue.get(0));
                                } else {
                                    subFormDisplayMask = subFormDisplayMask.replace(String.format("$%s$", name), String.valueOf(value));
                                }

                                valueFound = true;
                            }
                        }

                        // Example: mask "$A$ - $B$" with A = "x" and B unset gives "x - " after
                        // stripping; with neither set the row shows the default prompt.
                        if (valueFound) {
                            for (String name : tokens) {
                                subFormDisplayMask = subFormDisplayMask.replace(String.format("$%s$", name), "");
                            }
                        } else {
                            subFormDisplayMask = mContext.getString(R.string.click_to_edit_or_view);
                        }

                        rowHolder.subFormText.setText(subFormDisplayMask);

                    } catch (Exception e) {
                        // On any exception the row keeps the default prompt set above.
                        Utilities.logException(e);
                    }
                }
            }
        }

        return rowView;
    }

    /**
     * Kept in the row's tag so the view lookups run only when a row is first inflated.
     */
    private static class RowHolder{
        ImageView subFormIcon;
        TextView subFormText;
    }
}

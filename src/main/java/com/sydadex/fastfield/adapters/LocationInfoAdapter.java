/*
 * Shows a list of string key/value pairs, one pair per row, with the key in a darker color and the
 * value in a lighter one. Rows are recycled through a RowHolder kept in the view tag, and the text
 * colors are applied only when a row is first inflated because they never change between items.
 */
package com.sydadex.fastfield.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydadex.fastfield.R;

import java.util.List;

public class LocationInfoAdapter extends ArrayAdapter<Pair<String, String>> {
    private final Context mContext;
    private final int mLayoutResourceId;
    /**
     * Same list the base ArrayAdapter was given; rows read their pair from it by position.
     */
    private final List<Pair<String, String>> mLocationItems;


    public LocationInfoAdapter(Context context, int layoutResourceId, List<Pair<String, String>> locationItems) {
        super(context, layoutResourceId, locationItems);
        this.mContext = context;
        this.mLocationItems = locationItems;
        this.mLayoutResourceId = layoutResourceId;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder rowHolder;

        // Inflate and find the two TextViews only for new rows; recycled rows reuse the cached
        // holder.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from( mContext );
            convertView = inflater.inflate( mLayoutResourceId, parent, false );

            rowHolder = new RowHolder();
            rowHolder.locationItemName = (TextView) convertView.findViewById(R.id.text_location_info_key);
            rowHolder.locationItemValue = (TextView) convertView.findViewById(R.id.text_location_info_value);

            // Make dark gray text for the name and a lighter gray text for value
            rowHolder.locationItemName.setTextColor( mContext.getResources().getColor( R.color.textHighEmphasis ));
            // Colors are set once here rather than per bind, so every row keeps the same two-tone
            // styling however often it is reused.
            rowHolder.locationItemValue.setTextColor( mContext.getResources().getColor( R.color.textMediumEmphasis ));

            // capture a reference to rowHolder in convertView
            convertView.setTag(rowHolder);

        } else {

            // convertView has been previously populated; get it
            rowHolder = (RowHolder) convertView.getTag();
        }

        // Get the item at this position
        Pair pair = mLocationItems.get( position );

        if (pair != null) {

            // Contents of this row

            rowHolder.locationItemName.setText( (CharSequence) pair.first);
            // The raw Pair type needs these casts; each half is a String, which is a CharSequence.
            rowHolder.locationItemValue.setText( (CharSequence) pair.second);

        }

        return convertView;
    }


    /**
     * Caches the key and value TextViews for a row.
     */
    private static class RowHolder {
        TextView locationItemName;
        TextView locationItemValue;
    }
}

/*
 * Styles the rows of a rule-debug trace by each item's type string: Variable, FormRule, Block,
 * Function, Action or Condition. The base ArrayAdapter creates or recycles the row, and this class
 * then finds android.R.id.text1, so the layout passed to the constructor must contain that
 * TextView. Each matched branch sets the text, size, typeface, background and text color, so a
 * recycled row carries no styling from its previous type. For Function, Action and Condition rows,
 * the success flag picks green against blue or red.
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
import com.sydadex.fastfield.data.RuleDebugItem;

import java.util.List;

public class RuleDebugItemAdapter extends ArrayAdapter<RuleDebugItem>
{
    private final Context mContext;
    /**
     * Same list the base adapter holds; items are read from it by position.
     */
    private final List<RuleDebugItem> mData;

    public RuleDebugItemAdapter(Context context, int resource, List<RuleDebugItem> data) {

        super(context, resource, data);

        this.mContext = context;
        this.mData = data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The base class binds the item's default text; every matched branch below overwrites that
        // text.
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);

        RuleDebugItem item = mData.get( position );

        // Allows long debug lines to wrap instead of being cut off.
        text.setSingleLine(false);


        // The first five type tests ignore letter case, but the Condition test uses exact equals.
        if (item.type.equalsIgnoreCase("Variable")) {

            text.setText( item.ruleDebugText );
            text.setTextSize(18);
            text.setTypeface(null, Typeface.BOLD);

            // Variable and FormRule rows look the same: bold 18sp black text on white.
            view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));

            text.setTextColor(Color.BLACK);

            return view;


        } else if (item.type.equalsIgnoreCase("FormRule")) {

            text.setText( item.ruleDebugText );
            text.setTextSize(18);
            text.setTypeface(null, Typeface.BOLD);

            view.setBackgroundColor(Color.WHITE);

            text.setTextColor(Color.BLACK);

            return view;



        } else if (item.type.equalsIgnoreCase("Block")) {

            text.setText( item.ruleDebugText );
            text.setTextSize(16);
            text.setTypeface(null, Typeface.BOLD);

            // Block rows stand out as bold 16sp white text on light orange.
            view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_light));

            text.setTextColor(Color.WHITE);

            return view;


        } else if (item.type.equalsIgnoreCase("Function")) {

            text.setTextSize(16);

            if (item.success ) {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));

                // A successful function is indented five spaces; a failed one is prefixed with the
                // R.string.init text and a space instead.
                text.setText( String.format("%s%s", "     ", item.ruleDebugText));

            } else {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_bright));

                text.setText( String.format( "%s %s", mContext.getString(R.string.init), item.ruleDebugText) );
            }

            text.setTypeface(null, Typeface.BOLD);

            text.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

            return view;


        } else if (item.type.equalsIgnoreCase("Action")) {

            text.setTextSize(16);

            if (item.success ) {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));

                // A successful action is indented ten spaces, one level deeper than functions; a
                // failed one becomes the R.string.pre text, a hyphen, then the debug text.
                text.setText( String.format("%s%s%s", "     ", "     ", item.ruleDebugText));

            } else {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_blue_bright));

                text.setText( String.format("%s-%s",mContext.getText(R.string.pre), item.ruleDebugText));
            }

            text.setTypeface(null, Typeface.BOLD);

            text.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

            return view;


        } else if (item.type.equals("Condition")) {

            // Conditions use the same five-space indent as functions but normal weight, with green
            // for success and red for failure.
            text.setText( String.format("%s%s", "     ", item.ruleDebugText));
            text.setTextSize(16);
            text.setTypeface(null, Typeface.NORMAL);

            if ( item.success ) {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));

            } else {

                view.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_red_light));
            }

            text.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        }


        // Types that match no branch keep the base adapter's text, and their other styling is not
        // set here.
        return view;
    }
}

/*
 * Read-only form field view that shows a field's label and its stored value as formatted text,
 * using the field's colors or the default ones. It renders once when built and again when render
 * is called as a refresh listener. There is nothing to clear, so clearValue does nothing. The
 * context must be an Activity that implements FieldListener, or construction throws
 * ClassCastException.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Variable extends LinearLayout implements FieldRuleListener, FieldRefreshListener {

    private Context mContext;
    private Field mField;

    private FieldListener mListener;

    private TextView mName;
    private TextView mDescription;

    public Variable(Context context, Field field) {
        super(context);

        mContext = context;
        mField = field;
        initialize();

        render(mField);
    }

    /**
     * Inflates the label layout into this view and hides both text views until render fills them
     * in.
     */
    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_text_label, this, true);

        Activity activity = (Activity) mContext;
        try {
            // The cast is rethrown with a message naming the activity, so a missing FieldListener
            // fails right away with a clear cause.
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FieldListener");
        }

        mName = (TextView) findViewById(R.id.txt_field_description);
        mName.setVisibility(View.GONE);

        mDescription = (TextView) findViewById(R.id.description);
        mDescription.setVisibility(View.GONE);
    }

    @Override
    public void render(Field formField) {

        // render reads mField, not its formField parameter; an empty name leaves the label hidden.
        if (mField.getFieldName().length() > 0) {
            setName(mField.getFieldName());
        }

        if (mField.getValue() != null) {

            // Types not matched below keep this valueOf text, for example a Boolean gives "true".
            String resultText = String.valueOf(mField.getValue());
            if (mField.getValue() instanceof String) {
                resultText = (String) mField.getValue();
            }
            else if (mField.getValue() instanceof Integer) {
                resultText = mField.getValue().toString();
            }
            else if (mField.getValue() instanceof Long) {
                resultText = mField.getValue().toString();
            }
            else if (mField.getValue() instanceof Double) {
                if (mField.getDecimalPositions() > 0) {

                    // Pattern "#" with FLOOR rounds down and drops trailing zeros: 3.789 with 2
                    // places gives "3.78", 2.50 gives "2.5", and -3.789 gives "-3.79".
                    NumberFormat formatter = new DecimalFormat("#");
                    formatter.setMaximumFractionDigits(mField.getDecimalPositions());
                    formatter.setRoundingMode(RoundingMode.FLOOR);
                    resultText = formatter.format(mField.getValue());
                }
                else {
                    // intValue truncates toward zero, unlike the FLOOR branch: 3.9 gives "3" and
                    // -3.9 gives "-3".
                    resultText = Integer.toString(((Double) mField.getValue()).intValue());
                }
            }

            setDescription(resultText);
        }
        else {
        	// A null value still shows the description, but empty.
        	setDescription("");
        }
        // This runs after setName, so a hidden-label setting wins over a non-empty name.
        if (mField.getLabelHidden()) {
            mName.setVisibility(View.GONE);
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mDescription.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setName(String name) {
        mName.setText(name);
        mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description) {
        mDescription.setText(description);
        mDescription.setVisibility(View.VISIBLE);
    }

    @Override
    public void clearValue() {}

    @Override
    public void setEnabled(Boolean enabled) {
        // Only the two text views are enabled or disabled, not this layout itself.
        mDescription.setEnabled(enabled);
        mName.setEnabled(enabled);
    }
}

/*
 * A read-only form field that shows a label and a computed value, with optional prefix and suffix
 * texts on either side. initialize inflates the layout, rewrites the view ids, chains prefix,
 * value and suffix across one row under the label, hides an empty prefix or suffix, and sets a
 * fixed default background. render sets the label, prefix and suffix text and the value, then the
 * visibility and colours. The value is formatted as a locale-grouped number with a fixed count of
 * decimals, unless the field forces string display or the value fails to parse.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.text.NumberFormat;

public class ComputedLabel extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private TextView mTxtName;
    private TextView mTxtSuffix;
    private TextView mTxtPrefix;
    private TextView mTxtValue;

    private Field mField;
    private Section mContainingSection;
    private Context mContext;

    public ComputedLabel(Context context) {
        super(context);
    }

    public ComputedLabel(Activity context, Section containingSection, Field field){
        super(context);
        mContext = context;
        mContainingSection = containingSection;
        mField = field;

        initialize();
        this.render(mField);
    }

    private void initialize(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            inflater.inflate(R.layout.field_computed_label, this);
        }

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtPrefix = findViewById(R.id.txt_computed_label_prefix);
        mTxtValue = findViewById(R.id.txt_computed_label_value);
        mTxtSuffix = findViewById(R.id.txt_computed_label_suffix);
        MaterialButton btnLaunchTask = findViewById(R.id.btn_task_launch);

        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtPrefix.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_computed_label_prefix"));
        mTxtValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_computed_label_value"));
        mTxtSuffix.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_computed_label_suffix"));
        btnLaunchTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnLaunchTask.setTag("taskButton");

        // Points the value's end at the suffix's new id through its layout params; the FieldUtils
        // call below sets the same link again.
        ConstraintLayout.LayoutParams valueLayoutParams = (ConstraintLayout.LayoutParams) mTxtValue.getLayoutParams();
        valueLayoutParams.endToStart = mTxtSuffix.getId();

        // The prefix runs from the parent's start to the value, the value ends at the suffix, and
        // the suffix ends at the parent's end. All three sit between the label and the task
        // button.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtPrefix, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtPrefix, btnLaunchTask);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtPrefix);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtPrefix, mTxtValue);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtValue, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtValue, btnLaunchTask);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtValue, mTxtSuffix);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtSuffix, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtSuffix, btnLaunchTask);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTxtSuffix);

        // Visibility of the prefix and suffix is decided only here, from the field given at
        // construction. render sets their text but never shows them, so a prefix added later stays
        // gone.
        if(Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mTxtSuffix.setVisibility(View.GONE);
        }

        if(Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mTxtPrefix.setVisibility(View.GONE);
        }

        // render applies this same fixed colour again whenever the field's bgColor is blank.
        setBackgroundColor(Color.rgb(207, 235, 253));
    }

    @Override
    public void render(Field field) {
        // Calls isEmpty directly, so the field name must not be null. An empty name leaves the
        // label text as it was.
        if(!this.mField.getFieldName().isEmpty()) {
            if(this.mField.getRequired()) {
                mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(this.mField.getFieldName()));
            } else {
                mTxtName.setText(this.mField.getFieldName());
            }
            mTxtName.setVisibility(View.VISIBLE);
        }

        if(!Utilities.stringIsBlank(this.mField.getFieldSuffix())) {
            mTxtSuffix.setText(this.mField.getFieldSuffix());
        }

        if(!Utilities.stringIsBlank(this.mField.getFieldPrefix())) {
            mTxtPrefix.setText(this.mField.getFieldPrefix());
        }

        if(this.mField.getValue() != null) {
            String formattedValue = "";

            // With forceToString, a value such as 3.10 is shown exactly as String.valueOf prints
            // it, with no grouping or rounding.
            if (this.mField.getForceToString()) {
                formattedValue = String.valueOf(this.mField.getValue());
            } else {
                // Example: if the value parses to 1234.5 and decimalPositions is 2, the result is
                // "1,234.50" in an English locale and "1.234,50" in a German one, since
                // getInstance uses the default locale. With at least one integer digit, 0.5 shows
                // as "0.50".
                try {
                    double value = Utilities.parseDouble(String.valueOf(this.mField.getValue()));
                    NumberFormat format = NumberFormat.getInstance();
                    format.setGroupingUsed(true);
                    format.setMinimumFractionDigits(this.mField.getDecimalPositions());
                    format.setMaximumFractionDigits(this.mField.getDecimalPositions());
                    format.setMinimumIntegerDigits(1);
                    formattedValue = format.format(value);
                } catch (Exception ex) {
                    formattedValue = String.valueOf(this.mField.getValue());
                }
            }

            // The value view is made visible in every branch; an empty result only clears its
            // text.
            if(!formattedValue.isEmpty()) {
                mTxtValue.setText(formattedValue);
                mTxtValue.setVisibility(View.VISIBLE);
            } else {
                this.mTxtValue.setText(null);
                mTxtValue.setVisibility(View.VISIBLE);
            }
        } else {
            mTxtValue.setText(null);
            mTxtValue.setVisibility(View.VISIBLE);
        }

        // Runs after the label was made visible above, so a hidden label stays hidden.
        if(this.mField.getLabelHidden())
            if(GlobalState.getInstance().isTasksEnabled())
                mTxtName.setVisibility(View.INVISIBLE);
            else
                mTxtName.setVisibility(View.GONE);

        if(!Utilities.stringIsBlank(this.mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        }
        else {
            setBackgroundColor(Color.rgb(207, 235, 253));
        }

        // The font colour applies to the label and value only; the prefix and suffix keep their
        // colours from the layout.
        if(!Utilities.stringIsBlank(this.mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(this.mField.getFontColor()));
            mTxtValue.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void setEnabled(Boolean state) {
        // Only the label's enabled state changes; the value has no input to disable.
        this.mTxtName.setEnabled(state);
    }

    @Override
    public void clearValue() {
    }

    @Override
    public String getFieldKey() {
        if(mField != null)
            return mField.getFieldKey();
        return null;
    }

    @Override
    public Section getContainingSection() {
        return this.mContainingSection;
    }
}

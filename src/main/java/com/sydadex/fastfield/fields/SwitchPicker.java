/*
 * Shows one boolean field as a labelled switch inside a ConstraintLayout, with a value label
 * beside it and a task button below. The Activity constructor must run initialize before render.
 * initialize inflates the layout, binds the hosting activity as FieldListener, gives the child
 * views new ids and wires the switch to report each toggle. render then sets the switch from the
 * field value and applies the label text and colours.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Displays a single Switch style Switch
 * Uses a custom layout called field_switch_picker
 */
public class SwitchPicker extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private Context mContext;
    private Section mContainingSection;
    private CompoundButton mSwitch;
    private Field mField;
    private TextView mTextSwitchName, mValLabel;
    private FieldListener mListener;

    /**
     * Builds a bare view: no layout is inflated and every field stays null, so render and
     * setEnabled depend on the Activity constructor.
     */
    public SwitchPicker(Context context) {
        super(context);
    }

    public SwitchPicker(Activity activity, Section section, Field field) {
        super(activity);

        this.mContext = activity;
        this.mContainingSection = section;
        this.mField = field;

        initialize();
        render(this.mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_switch_picker, this);
        }

        Activity activity = (Activity) this.mContext;
        try {
            // The host activity must implement FieldListener; otherwise the cast fails and is
            // rethrown with a message naming the activity.
            mListener = (FieldListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", activity));
        }

        mTextSwitchName = findViewById(R.id.txt_field_description);
        mSwitch = findViewById(R.id.switchPicker);
        mValLabel = findViewById(R.id.switchPickerYes);
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // The lookups above must come first, because once these setId calls run the layout ids no
        // longer match. Each new id is derived from the section guid, the field key and a view
        // name.
        mTextSwitchName.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "mTextSwitchName"));
        mSwitch.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "switchPicker"));
        mValLabel.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "switchPickerYes"));
        taskButton.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        taskButton.setTag("taskButton");

        // Places the switch and the value label in the row between the name text and the task
        // button, with the label at the end edge and the switch just before it.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mSwitch, mTextSwitchName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mSwitch, taskButton);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mSwitch, mValLabel);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mValLabel, mTextSwitchName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mValLabel, taskButton);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mValLabel);

        mSwitch.setFocusable(true);

        // A check change is reported to the activity under the field key, whether it comes from a
        // tap or from a setChecked call in render that changes the state.
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mListener.onValueChanged(mField.getFieldKey(), isChecked));
    }

    @Override
    public void render(Field field) {
        if (this.mField.getValue() != null) {
            if (this.mField.getValue().getClass().equals(String.class)) {
                if (((String)this.mField.getValue()).equalsIgnoreCase("true")) {
                    mSwitch.setChecked(true);
                    this.mField.setValue(true);
                } else {
                    mSwitch.setChecked(false);
                    this.mField.setValue(false);
                }
            } else {
                Boolean currentValue = (Boolean) this.mField.getValue();
                mSwitch.setChecked(currentValue);
            }
        } else {
            // A missing value is reported to the activity as false before the switch is unchecked.
            mListener.onValueChanged(this.mField.getFieldKey(), false);
            mSwitch.setChecked(false);
        }

        // Color.parseColor throws IllegalArgumentException for colour text it cannot parse.
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // A hidden label empties the name text but leaves the view in the layout.
        if (this.mField.getLabelHidden()) {
            mTextSwitchName.setText("");
        } else {
            mTextSwitchName.setText(this.mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            mTextSwitchName.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            mTextSwitchName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        mSwitch.setEnabled(isEnabled);
    }

    @Override
    public String getFieldKey() {
        if (this.mField != null) {
            return this.mField.getFieldKey();
        }
        return null;
    }

    @Override
    public Section getContainingSection() {
        return this.mContainingSection;
    }

    @Override
    public void clearValue() { }
}

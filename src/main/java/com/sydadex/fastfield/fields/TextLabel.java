/*
 * Shows a field as read-only text, with its name above and its value or default value below, in a
 * ConstraintLayout with a task button beneath. The Activity constructor runs initialize first,
 * which inflates the layout, gives the views new ids and hides both texts. It then runs render,
 * which fills the texts and makes each one it fills visible again. No listener is bound, so
 * nothing here reports a value back.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class TextLabel extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private Section mContainingSection;
    private Field mField;
    private Activity mActivity;
    private TextView mTxtName, mTxtDescription;

    /**
     * Leaves the layout uninflated and all fields null.
     */
    public TextLabel(Context context) {
        super(context);
    }

    public TextLabel(Activity activity, Section section, Field field) {
        super(activity);

        this.mActivity = activity;
        this.mContainingSection = section;
        this.mField = field;

        initialize();
        render(this.mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_text_label, this);

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtDescription = findViewById(R.id.description);
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // The views are found before their ids are replaced, since afterwards the layout ids no
        // longer match. Each new id derives from the section guid, the field key and a view name.
        mTxtName.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "txt_field_description"));
        mTxtDescription.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "description"));
        taskButton.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        taskButton.setTag("taskButton");

        // The description sits between the name and the task button and spans the width of the
        // parent.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtDescription, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtDescription, taskButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtDescription);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTxtDescription);

        // Both texts start GONE, so one that render leaves unfilled takes no space. setName and
        // setDescription switch them to VISIBLE.
        mTxtName.setVisibility(GONE);
        mTxtDescription.setVisibility(GONE);
    }

    @Override
    public void render(Field field) {
        // An empty name leaves the name text GONE. A null name throws here, because isEmpty is
        // called on it.
        if (!this.mField.getFieldName().isEmpty()) {
            this.setName(this.mField.getFieldName());
        }

        // The stored value is shown through String.valueOf, so a Boolean true shows as "true" and
        // an Integer 5 as "5". With no value the default is shown, and with neither the
        // description is still made visible with empty text.
        if (this.mField.getValue() != null) {
            this.setDescription(String.valueOf(this.mField.getValue()));
        } else if (this.mField.getDefaultValue() != null) {
            this.setDescription(this.mField.getDefaultValue());
        } else {
            this.setDescription("");
        }

        // With tasks enabled the hidden name becomes INVISIBLE and keeps its space in the layout;
        // otherwise GONE removes that space.
        if (this.mField.getLabelHidden()) {
            if (GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(INVISIBLE);
            } else {
                mTxtName.setVisibility(GONE);
            }
        }

        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // The same font colour goes to both texts. Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(this.mField.getFontColor()));
            mTxtDescription.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setName(String str) {
        mTxtName.setText(str);
        mTxtName.setVisibility(VISIBLE);
    }

    private void setDescription(String str) {
        mTxtDescription.setText(str);
        mTxtDescription.setVisibility(VISIBLE);
    }

    @Override
    public void setEnabled(Boolean isEnabled) {
        mTxtDescription.setEnabled(isEnabled);
        mTxtName.setEnabled(isEnabled);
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

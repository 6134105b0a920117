package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Text entry shaped by the field's display mask: each '#' of the mask takes one digit, every other
 * mask character is put in as typed, e.g. "5551234567" with "(###) ###-####" becomes
 * "(555) 123-4567". The masked text is the field's value.
 */
public class FormattedInput extends ConstraintLayout
        implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    public static final char MASK_DIGIT = '#';

    private TextView mName;
    private EditText mEntry;
    private FieldListener mListener;
    private Activity mActivity;
    private Field mField;
    private Section mContainingSection;

    // False while the view itself writes the text, so those changes are not reported.
    private boolean mEnableEvents = true;

    public FormattedInput(Activity activity, Section containingSection, Field field) {
        super(activity);
        mActivity = activity;
        mContainingSection = containingSection;
        mField = field;
        initialize();
        render(mField);
    }

    public FormattedInput(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_formatted_input, this);

        try {
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    String.format("%s must implement FieldListener",
                            mActivity.toString()));
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.edit_formatted_input_entry);

        MaterialButton btnFieldTaskLauncher = findViewById(R.id.btn_task_launch);

        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txtFieldDescription"));
        mEntry.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "editFormattedInputEntry"));
        btnFieldTaskLauncher.setTag("taskButton");

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mEntry, mName);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mEntry);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mEntry);

        // A mask of digits only brings up the phone keypad.
        String mask = mField.getDisplayMask();
        if (!Utilities.stringIsBlank(mask) && mask.indexOf(MASK_DIGIT) >= 0) {
            mEntry.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            mEntry.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        mEntry.addTextChangedListener(textWatcher);

        mName.setOnClickListener(v -> {
            mEntry.requestFocus();
            Utilities.showSoftKeyboard(mActivity, mEntry);
        });
    }

    /**
     * Puts the digits and letters of value into the mask: each '#' takes the next digit (other
     * characters of the value are skipped), each other mask character is copied while value has
     * characters left. A blank mask returns value unchanged, a null value null.
     */
    public static String fillValueWithMask(String value, String mask) {
        if (value == null || Utilities.stringIsBlank(mask)) {
            return value;
        }
        StringBuilder raw = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                raw.append(c);
            }
        }
        // Other characters of the value are dropped above, and a literal letter or digit of the mask
        // is taken from the value where the value already holds it at that place, so a value that
        // is already masked gives the same result again.
        StringBuilder result = new StringBuilder();
        int r = 0;
        for (int m = 0; m < mask.length() && r < raw.length(); m++) {
            char maskChar = mask.charAt(m);
            if (maskChar == MASK_DIGIT) {
                while (r < raw.length() && !Character.isDigit(raw.charAt(r))) {
                    r++;
                }
                if (r < raw.length()) {
                    result.append(raw.charAt(r++));
                }
            } else {
                if (Character.isLetterOrDigit(maskChar) && raw.charAt(r) == maskChar
                        && value.startsWith(result.toString() + maskChar)) {
                    r++;
                }
                result.append(maskChar);
            }
        }
        return result.toString();
    }

    public void clearValue() {
        mEnableEvents = false;
        mEntry.setText(null);
        mEnableEvents = true;
    }

    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }
    }

    public Section getContainingSection() {
        return mContainingSection;
    }

    @Override
    public void render(Field field) {
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // The placeholder, or else the mask itself, shows what to type.
        String placeholder = mField.getPlaceholderText();
        if (!Utilities.stringIsBlank(placeholder)) {
            mEntry.setHint(placeholder);
        } else if (!Utilities.stringIsBlank(mField.getDisplayMask())) {
            mEntry.setHint(mField.getDisplayMask());
        }
        mEntry.setHintTextColor(Color.GRAY);

        String value = mField.getValue() != null ? String.valueOf(mField.getValue()) : "";
        if (!value.equals(mEntry.getText().toString())) {
            mEnableEvents = false;
            mEntry.setText(value);
            mEntry.setSelection(mEntry.getText().length());
            mEnableEvents = true;
        }

        if (mField.getLabelHidden()) {
            mName.setVisibility(GlobalState.getInstance().isTasksEnabled() ? View.INVISIBLE : View.GONE);
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    /**
     * Re-applies the mask to what was typed and reports the masked text (null when empty).
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mEnableEvents) {
                return;
            }
            String masked = fillValueWithMask(s.toString(), mField.getDisplayMask());
            if (!masked.equals(s.toString())) {
                mEnableEvents = false;
                mEntry.setText(masked);
                mEntry.setSelection(masked.length());
                mEnableEvents = true;
            }
            mField.setValue(masked.isEmpty() ? null : masked);
            mListener.onValueChanged(mField.getFieldKey(), masked.isEmpty() ? null : masked);
        }
    };
}

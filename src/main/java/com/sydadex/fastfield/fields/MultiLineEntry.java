/*
 * Shows a multi-line text field, keeps the Field's value in step with the user's typing, and
 * reports changes to the hosting Activity, which must implement FieldListener. Each non-empty
 * change restarts a one-second delayed message on DelayHandler. When that message fires, the
 * latest text goes to onValueChanged, while emptying the text reports null at once. render pushes
 * the model value into the EditText with mEnableEvents off, so the watcher only stores that text
 * in the Field and does not notify. When min/max checks are on, leaving the entry with too few
 * characters opens a dialog that sends focus back.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

public class MultiLineEntry extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    /**
     * This is the message code for the debounce. SEARCH_TRIGGER_DELAY_IN_MS sets its delay to 1000
     * ms.
     */
    private final int TRIGGER_SEARCH = 1;

    private DelayHandler handler;
    private Activity mActivity;
    private Field mField;
    private FieldListener mListener;
    private Section mContainingSection;
    private TextView mName;
    private EditText mEntry;
    /**
     * This holds the latest non-empty text. The handler reads it when the delay runs out, so it
     * sends the text as it stands at that moment.
     */
    private String finalString;
    /**
     * render sets this to false while it writes text and restores it only if the Field's
     * isEnableEvents is true. Otherwise it stays false, and all later typing only updates the
     * Field value without notifying the listener.
     */
    private Boolean mEnableEvents = true;
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;

    public MultiLineEntry(Context context) {
        super(context);
    }

    public MultiLineEntry(Activity activity, Section containingSection, Field currentField) {
        super(activity);

        // The handler holds only a weak reference, so a pending delayed message does not keep this
        // view reachable.
        handler = new DelayHandler(new WeakReference<>(this));
        mActivity = activity;
        mContainingSection = containingSection;
        mField = currentField;

        // initialize must run before render, because render uses the views and the watcher that
        // initialize sets up.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_multiline_entry,this);

        // If the Activity is not a FieldListener, a new ClassCastException is thrown with a
        // message naming the Activity.
        try {
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
        }

        // Let's build out the UI.
        // TextView
        mName = findViewById(R.id.txt_field_description);

        // EditText
        mEntry = findViewById(R.id.edit_multiline_entry);

        // task button
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // Configures the label for the field.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));

        // Configures the multi-line entry.
        mEntry.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "edit_multiline_entry"));

        // configure task button
        taskButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        taskButton.setTag("taskButton");

        // Constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mEntry, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mEntry, taskButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mEntry);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mEntry);

        // A length filter is added only when the max length is above 0. It is appended, so any
        // filters already on the entry stay.
        if(mField.getMaxLength() > 0)
            addInputFilter(new InputFilter.LengthFilter(mField.getMaxLength()));

        // Handle Formatting
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if(!Utilities.stringIsBlank(mField.getFormat())) {
            // The format must match one of these strings exactly. Any other value adds nothing.
            switch (mField.getFormat()) {
                case "SENTENCE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
                case "UPPER":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "LOWER":
                    addInputFilter(new SingleLineEntryAlpha.NoCapsFilter());
                    break;
                default:
                    break;
            }
        }

        // This check is separate from the format, so sentence capitalization is added even for
        // UPPER or LOWER unless noCapitalize is set.
        if(!mField.getNoCapitalize()) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        if(mField.getNoSpellCheck()) {
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }

        mEntry.setInputType(inputType);
        // The watcher is attached before render first sets the text, which is why render turns
        // events off around its setText calls.
        mEntry.addTextChangedListener(textWatcher);

        mEntry.setOnFocusChangeListener((v, hasFocus) -> {
            // The check runs only when focus leaves the entry and min/max checks are on. Only the
            // minimum is checked here. For example, a minimum of 10 with 4 characters typed shows
            // a message containing 10 and 4.
            if (!hasFocus) {

                if (mField.getEnableMinMaxValues()) {
                    int inputLength = mEntry.getText().length();
                    if (inputLength < mField.getMinLength()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setCancelable(false);
                        builder.setIcon(R.drawable.outline_warning);
                        builder.setTitle(R.string.minimum_field_characters_not_supplied);
                        builder.setMessage(String.format("%s %s %s %s %s",
                            mActivity.getString(R.string.minimum_field_characters_not_supplied_msg),
                            mField.getMinLength(),
                            mActivity.getString(R.string.minimum_field_characters_not_supplied_msg2),
                            mEntry.getText().length(),
                            mActivity.getString(R.string.minimum_field_characters_not_supplied_msg3)));

                        // OK puts focus and the keyboard back on the entry, so leaving it again
                        // repeats the check.
                        builder.setPositiveButton(R.string.ok, (dlgInterface, position) -> {
                            mEntry.requestFocus();
                            Utilities.showSoftKeyboard(mActivity, mEntry);
                        });

                        // The dialog is shown only while the Activity is still alive, because
                        // showing a dialog on a finishing or destroyed Activity fails.
                        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            builder.show();
                        }
                    }
                }
            }
        });

        // OnClickListener for the TextView to pass through to the EditText so that clicking the text does in fact give focus to the EditText.
        mName.setOnClickListener(v -> {
            // Tapping the label focuses the entry and opens the keyboard.
            mEntry.requestFocus();
            Utilities.showSoftKeyboard(mActivity, mEntry);
        });
    }

    // It's required for a Field to implement FieldRefreshListener.
    @Override
    public void render(Field currentField) {

        // Set the display name of the `Field`.
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // Attempt to configure the placeholder text for the control.
        String placeholderText = mField.getPlaceholderText();
        // This line needs getPlaceholderText to be non-null, because isEmpty would throw on null.
        if(!placeholderText.isEmpty()) {
            mEntry.setHint(placeholderText);
            mEntry.setHintTextColor(Color.GRAY);
        }

        // Show the value of the `Field` in the entry.
        if (mField.getValue() != null) {
            // The text is rewritten only when it differs, since setText moves the cursor and fires
            // the watcher again. equals compares the raw value with the String, so a non-String
            // value is always rewritten.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                // With events off, the watcher's onTextChanged only copies this text into the
                // Field.
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));

                if (mField.isEnableEvents())
                    mEnableEvents = true;
            }
        }
        else {
            // A null value clears the entry under the same event suppression.
            mEnableEvents = false;
            mEntry.setText(null);

            if (mField.isEnableEvents())
                mEnableEvents = true;
        }


        // If the data entry label is supposed to be hidden then we should hide it.
        if (mField.getLabelHidden()) {
            // When tasks are disabled, the hidden label is GONE. When tasks are enabled, it is
            // INVISIBLE and keeps its space.
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(View.GONE);
            }
            else {
                mName.setVisibility(View.INVISIBLE);
            }
        }

        // Figure out the background color of this field.
        String bgColor = mField.getBgColor();
        // Color.parseColor throws IllegalArgumentException on an unparseable string. A blank color
        // falls back to the default.
        if (!Utilities.stringIsBlank(bgColor))
            setBackgroundColor(Color.parseColor(bgColor));
        else
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));


        String fontColor = mField.getFontColor();


        if (!Utilities.stringIsBlank(fontColor)) {
            mName.setTextColor(Color.parseColor(fontColor));
            mEntry.setTextColor(Color.parseColor(fontColor));
        }
        else {
            // With no font color, both the label and the entry get the default color.
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public void setEnabled(Boolean value) {
        mEntry.setEnabled(value);
        mName.setEnabled(value);
    }
    // Adds an input filter to the EditText
    private void addInputFilter(InputFilter inputFilter) {
        // Filters are copied and extended, so the length filter and the lowercase filter can both
        // apply instead of one replacing the other.
        InputFilter[] filters = mEntry.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = inputFilter;
        mEntry.setFilters(newFilters);
    }

    // Notifies the listener of the entered text once typing pauses
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is the path taken during render's writes: the text is stored in the Field, and
            // no notification is sent.
            if (!mEnableEvents) {
                mField.setValue(s.toString());
                return;
            }

            finalString = s.toString();

            // Each change drops any pending message and posts a new one, so keystrokes at 0, 400
            // and 900 ms lead to a single call near 1900 ms. On this path, the Field value itself
            // is not set.
            if (!finalString.isEmpty()) {
                handler.removeMessages(TRIGGER_SEARCH);
                handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
            } else {
                mListener.onValueChanged(mField.getFieldKey(), null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // Handler that delays the value change notification while the user is typing
    private static class DelayHandler extends Handler {
        WeakReference<MultiLineEntry> outer;

        DelayHandler(WeakReference<MultiLineEntry> wr) {
            this.outer = wr;

        }

        @Override
        public void handleMessage(Message msg) {
            // The entry may have been released while the delayed message was pending
            if (outer.get() == null) {
                return;
            }

            // The delayed text reaches the listener only if both the listener and the field are
            // still set.
            if (msg.what == outer.get().TRIGGER_SEARCH) {
                if (outer.get().mListener != null && outer.get().mField != null)
                    outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), outer.get().finalString);
            }
        }

    }

    // We need this function to enable us to bubble up the current `Field.key`
    @Override
    public String getFieldKey() {
        // When no Field is set, this returns null instead of a key.
        if(mField != null)
            return mField.getFieldKey();
        else
            return null;
    }

    // Override the `getContainingSection` method from the `FieldLayoutCommon` interface.
    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

    @Override
    public void clearValue() {

    }
}

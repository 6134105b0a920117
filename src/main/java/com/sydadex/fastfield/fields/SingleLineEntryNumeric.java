/*
 * Renders one numeric form field as a LinearLayout: a label, an optional prefix and suffix, an
 * EditText for typing, a TextView that shows a grouped, formatted copy after the entry loses
 * focus, and, in counter mode, minus and plus buttons that step an integer value. The constructor
 * inflates the layout, wires the listeners and then calls render, which turns the Field's stored
 * value into a string and copies it into the entry. Every text change goes through the text
 * watcher, which snapshots the previous text and cursor and validates the new text against the
 * decimal-place and min/max rules. When a change is kept, the watcher restarts a 500 ms delay on
 * DelayHandler, which then writes the text into the Field and reports it to the activity's
 * FieldListener. Losing focus validates again: invalid text pulls focus back, and valid text is
 * reported at once. The static validate runs the same checks without touching any view and returns
 * a message, or null when the value is acceptable.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class SingleLineEntryNumeric extends LinearLayout implements
        FieldRuleListener,
        FieldRefreshListener,
        FieldLayoutCommon {
    private static final String TAG = "SingleLineEntryNumeric";

    /**
     * Decimal separator of the default locale, read once when the class loads. Validation searches
     * typed text for this character, so a locale change after loading is not picked up.
     */
    private final static char mDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    private final static String mDecimalSeparatorString = String.valueOf(mDecimalSeparator);

    private Activity mActivity;
    private FieldListener mListener;
    private Section mContainingSection;
    private Field mField;
    /**
     * When false, onTextChanged writes validated text straight into the Field instead of waiting
     * for the delayed report. render refreshes this flag from the Field after it syncs the value.
     */
    private Boolean mEnableEvents = true;
    private TextView mName;
    private TextView mPrefix;
    private EditText mEntry;
    private TextView mSuffix;
    /**
     * Makes the loss-of-focus check run once per failure. It is set when focus leaves, and cleared
     * when the entry regains focus with a valid value or when the focus dialog's OK is pressed.
     */
    private Boolean mRequestingFocus = false;
    /**
     * True only when the Field's counter flag is non-null and true. It is fixed in initialize and
     * decides whether the buttons, the display view and the label tap are used.
     */
    private boolean isUseCounter;
    private TextView mTxtDisplay;
    private MaterialButton mBtnTaskLaunch;
    private ImageButton mBtnMinus;
    private ImageButton mBtnPlus;
    /**
     * Result of the most recent validation. beforeTextChanged snapshots the text only while this
     * is true, so after a rejected edit the snapshot still holds the last accepted text, which the
     * dialogs' OK buttons restore.
     */
    private boolean mKeepChange = true;
    /**
     * Cursor start of the last accepted edit, restored by the dialogs' OK buttons. It is -1 until
     * the first edit is seen.
     */
    private int mPreviousPosition = -1;
    private String mPreviousValue = "";
    /**
     * Latest text seen by afterTextChanged. DelayHandler reads it when the delay expires, so it
     * always reports the newest text rather than the text that scheduled the message.
     */
    private String mFinalString;
    /**
     * Time of the latest keystroke. render skips rewriting the entry within
     * LAST_KEYPRESS_WAIT_MILLIS of it, so a refresh does not overwrite text the user is still
     * typing.
     */
    private long mLastKeyPressMillis;

    /**
     * Message code that the text watcher posts and that DelayHandler matches on.
     */
    private final int DELAY_HANDLER_TRIGGER = 1;
    /**
     * Quiet period after the last kept change before typed text is reported to the listener.
     */
    private final long DELAY_HANDLER_WAIT_IN_MS = 500;
    private final long LAST_KEYPRESS_WAIT_MILLIS = 1000;
    private DelayHandler mHandler;

    // region Constructors
    public SingleLineEntryNumeric(Context context) {
        // Leaves the Field, the views and the handler unset, because initialize and render are not
        // called on this path.
        super(context);
    }

    public SingleLineEntryNumeric(Activity activity, Section containingSection, Field field) {
        super(activity);
        // The handler holds this view only through a weak reference, so a pending delayed message
        // does not keep a detached view alive. It must exist before render runs, because render's
        // setText fires the text watcher, which posts to it.
        this.mHandler = new DelayHandler(new WeakReference<>(this));
        this.mActivity = activity;
        this.mContainingSection = containingSection;
        this.mField = field;
        // Must run before render, which reads the views and listener that initialize looks up.
        initialize();
        render(mField);
    }
    // endregion

    // region Private Methods
    private void initialize() {
        // Inflate the XML and attach to this view
        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        inflater.inflate(R.layout.field_singleline_entry_numeric, this);

        // Verify that the activity implements fieldListener. Used for
        // callbacks to the containing activity.
        try {
            // The hosting activity receives every value change, so a host that does not implement
            // FieldListener fails here, at construction time.
            this.mListener = (FieldListener) mActivity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", this.mActivity));
        }

        // Set view properties
        this.isUseCounter = this.mField.getUseCounter() != null && this.mField.getUseCounter() ? true : false;
        this.mName = this.findViewById(R.id.txt_field_description);
        this.mPrefix = this.findViewById(R.id.txt_single_line_entry_numeric_prefix);
        this.mEntry = this.findViewById(R.id.edit_single_line_entry_numeric);
        this.mSuffix = this.findViewById(R.id.txt_single_line_entry_numeric_suffix);
        this.mTxtDisplay = this.findViewById(R.id.txt_single_line_entry_numeric);
        this.mBtnMinus = this.findViewById(R.id.img_btn_numeric_counter_minus);
        this.mBtnPlus = this.findViewById(R.id.img_btn_numeric_counter_plus);
        this.mBtnTaskLaunch = this.findViewById(R.id.btn_task_launch);

        // Set view IDs
        this.mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        this.mPrefix.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_single_line_entry_numeric_prefix"));
        this.mEntry.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "edit_single_line_entry_numeric"));
        this.mSuffix.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_single_line_entry_numeric_suffix"));
        this.mTxtDisplay.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_single_line_entry_numeric"));
        this.mBtnMinus.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "img_btn_numeric_counter_minus"));
        this.mBtnPlus.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "img_btn_numeric_counter_plus"));
        this.mBtnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));

        // Tag the task button
        this.mBtnTaskLaunch.setTag("taskButton");

        // Apply constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mPrefix, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mPrefix, mBtnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mPrefix);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mSuffix, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mSuffix, mBtnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mSuffix, mBtnMinus);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(this.mEntry, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(this.mEntry, mBtnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToEndOfTargetView(this.mEntry, mPrefix);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(this.mEntry, mSuffix);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtDisplay, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtDisplay, mBtnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToEndOfTargetView(mTxtDisplay, mPrefix);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtDisplay, mSuffix);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnMinus, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnMinus, mBtnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mBtnMinus, mBtnPlus);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnPlus, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnPlus, mBtnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mBtnPlus);

        // Custom setup if in counter mode
        if (this.isUseCounter) {
            // Override sizes
            mPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            mEntry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            mSuffix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

            // Override typeface
            mPrefix.setTypeface(null, Typeface.BOLD);
            mEntry.setTypeface(null, Typeface.BOLD);
            mSuffix.setTypeface(null, Typeface.BOLD);

            // Makes the entry unable to take input, so in counter mode the value changes only
            // through the minus and plus buttons.
            mEntry.setFocusable(false);
            mEntry.setEnabled(false);
            mEntry.setCursorVisible(false);
            mEntry.setKeyListener(null);

            mBtnMinus.setVisibility(View.VISIBLE);
            mBtnPlus.setVisibility(View.VISIBLE);

            // Set listeners
            mBtnMinus.setOnClickListener(view -> counterDecrement());
            mBtnPlus.setOnClickListener(view -> counterIncrement());

            // Seed value with 0 if null
            this.mField.setValue(this.mField.getValue() == null ? 0 : Utilities.objectToIntElseZero(this.mField.getValue()));
            // Counter: Depending on initial value disable buttons
            if (isCounterAtMin()) {
                mBtnMinus.setEnabled(false);
            }

            if (isCounterAtMax()) {
                mBtnPlus.setEnabled(false);
            }
        }

        // Hide suffix if none
        if (Utilities.stringIsBlank(this.mField.getFieldSuffix())) {
            // render shows the suffix again when the Field has suffix text.
            mSuffix.setVisibility(GONE);
        }

        // Hide prefix if none
        if (Utilities.stringIsBlank(this.mField.getFieldPrefix())) {
            mPrefix.setVisibility(GONE);
        }

        // Set the numeric input type.
        int inputType = InputType.TYPE_CLASS_NUMBER;
        final boolean containsNegativeStopValue = this.mField.getMinValue() < 0 || (this.mField.getMinValue() == 0 && this.mField.getMaxValue() == 0);
        final boolean containsDecimalPoint = this.mField.getDecimalPositions() > 0;
        final boolean secure = this.mField.getSecure();
        if (containsDecimalPoint) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        if (containsNegativeStopValue) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        this.mEntry.setInputType(inputType);

        // If secure, mask the entry.
        if (secure) {
            // The display view gets the same mask, so switching to it after focus loss does not
            // reveal the digits.
            this.mEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Apply the same treatment to txtDisplay
            this.mTxtDisplay.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Set the default contents
        boolean isValueBlank = Utilities.stringIsBlank(mField.getValue());
        if (!isValueBlank) {
            this.mEntry.setText(String.valueOf(this.mField.getValue()));
        } else {
            this.mEntry.setText(null);
        }

        // Set field defaults
        this.mTxtDisplay.setOnClickListener(view -> initTextEntry());
        this.mName.setOnClickListener(view -> {
            if (!isUseCounter)
                initTextEntry();
        });

        // Monitor focus state
        this.mEntry.setOnFocusChangeListener((view, isFocus) -> {
            // A Field with no value adopts whatever text the entry already holds.
            if (this.mField.getValue() == null && !Utilities.stringIsBlank(this.mEntry.getText().toString())) {
                this.mField.setValue(this.mEntry.getText().toString());
            }
            // Turns numeric values into strings. For a Double, 3.14159 with 2 decimals is rounded
            // by roundDoubleToString, and 3.9 with 0 decimals becomes "3" because intValue
            // truncates.
            if (this.mField.getValue() != null) {
                if (this.mField.getValue() instanceof Integer) {
                    this.mField.setValue(this.mField.getValue().toString());
                } else if (this.mField.getValue() instanceof Long) {
                    this.mField.setValue(this.mField.getValue().toString());
                } else if (this.mField.getValue() instanceof Double) {
                    if (this.mField.getDecimalPositions() > 0) {
                        this.mField.setValue(Utilities.roundDoubleToString((Double) this.mField.getValue(), this.mField.getDecimalPositions()));
                    } else {
                        Integer mValue = ((Double) this.mField.getValue()).intValue();
                        this.mField.setValue(Integer.toString(mValue));
                    }
                }
                // Whenever the two differ, the entry's text wins. From here on the value is a
                // String, which the (String) casts below depend on.
                if (!this.mEntry.getText().toString().equals(this.mField.getValue())) {
                    this.mField.setValue(this.mEntry.getText().toString());
                }

                // On gaining focus, an invalid value gets this listener's own dialog, which does
                // not revert the text. Dismissing the dialog clears mRequestingFocus.
                if (isFocus) {
                    // On focus
                    if (!validate((String) this.mField.getValue(), true, false)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                        builder.setTitle(String.format("%s - %s", this.mField.getFieldName(), this.mActivity.getString(R.string.invalid_number_entered)));
                        builder.setMessage(getErrorMessage((String) this.mField.getValue(), this.mField.getMaxValue(), this.mField.getMinValue(), this.mField.getDecimalPositions()));
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                            this.mRequestingFocus = false;
                        });

                        builder.create().show();
                    } else {
                        this.mRequestingFocus = false;
                    }
                } else {
                    // Loss of focus
                    if (!this.mRequestingFocus) {
                        this.mRequestingFocus = true;

                        if (!validate((String) this.mField.getValue(), true, false)) {
                            // Posted, so the focus request runs after the current focus change has
                            // finished.
                            new Handler().post(() -> {
                                // This runs on the UI thread so it is ok
                                // to perform UI operations here.
                                this.mEntry.requestFocus();
                            });
                        } else {
                            this.mListener.onValueChanged(this.mField.getFieldKey(), this.mField.getValue());
                        }
                    }
                }
            }

            // After 250 ms, switches to the formatted display, but only if focus has not come back
            // in the meantime, for example through the refocus above.
            if (!isFocus) {
                new Handler().postDelayed(() -> {
                    if (!view.hasFocus()) {
                        setDisplayField();
                    }
                }, 250);
            }
        });

        this.mEntry.addTextChangedListener(textWatcher);
    }

    private void initTextEntry() {
        mTxtDisplay.setVisibility(GONE);
        mEntry.setVisibility(VISIBLE);
        mEntry.requestFocus();
        // Swaps the formatted display for the entry, focuses it and opens the soft keyboard.
        Utilities.showSoftKeyboard(mActivity, mEntry);
    }
    // endregion

    // region Display State
    @Override
    public void render(Field field) {
        // Update the name display text
        if (mField.getRequired()) {
            // Required fields get a label built by createFieldLabelPrefixRequired.
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // Counterpart of the hide in initialize: a suffix is shown whenever it has text.
        if (!Utilities.stringIsBlank(mField.getFieldSuffix())) {
            mSuffix.setText(mField.getFieldSuffix());
            mSuffix.setVisibility(VISIBLE);
        }

        if (!Utilities.stringIsBlank(mField.getFieldPrefix())) {
            mPrefix.setText(mField.getFieldPrefix());
        }

        // Hint text
        String hintText = mField.getPlaceholderText();
        if (!hintText.isEmpty()) {
            mEntry.setHint(hintText);
            mEntry.setHintTextColor(Color.GRAY);
        }

        // The value is synced only when no key has been pressed for over a second, so typing is
        // not overwritten mid-edit.
        if (System.currentTimeMillis() - mLastKeyPressMillis > LAST_KEYPRESS_WAIT_MILLIS) {
            // If display value does not equal the field.value
            String displayValue = "";
            if (mField.getValue() instanceof String) {
                displayValue = (String) mField.getValue();
            } else if (mField.getValue() instanceof Integer) {
                displayValue = mField.getValue().toString();
            } else if (mField.getValue() instanceof Long) {
                displayValue = mField.getValue().toString();
            } else if (mField.getValue() instanceof Double) {
                if (mField.getDecimalPositions() > 0) {
                    // Round displayed value to reasonable precision.
                    displayValue = Utilities.roundDoubleToString((Double) mField.getValue(), mField.getDecimalPositions());
                } else {
                    displayValue = Integer.toString(((Double) mField.getValue()).intValue());
                }
            }

            // setText here fires the text watcher, so rewritten text is validated and, if kept,
            // reported after the delay like a typed change. The Field value is also stored back as
            // a String.
            if (!mEntry.getText().toString().equals(displayValue)) {
                if (mField.getValue() instanceof Integer || mField.getValue() instanceof Long) {
                    // Store the number in its string form.
                    mField.setValue(mField.getValue().toString());
                    mEntry.setText(mField.getValue().toString());
                } else if (mField.getValue() instanceof Double) {
                    if (mField.getDecimalPositions() > 0) {
                        // Round double to displayed precision
                        mField.setValue(Utilities.roundDoubleToString((Double) mField.getValue(), mField.getDecimalPositions()));
                        mEntry.setText(mField.getValue().toString());
                    } else {
                        Integer mValue = ((Double) mField.getValue()).intValue();
                        mField.setValue(Integer.toString(mValue));
                        mEntry.setText(String.format(Locale.getDefault(), "%d", mValue));
                    }
                } else if (mField.getValue() instanceof String) {
                    mField.setValue(mField.getValue());
                    mEntry.setText(mField.getValue().toString());
                }

                // Uses the two-argument validate, with the minimum check on and dialogs allowed. A
                // value that fails is cleared to "", and mKeepChange is reset so the next edit
                // snapshots normally.
                if (!Utilities.stringIsBlank(mField.getValue()) && !validate((String) mField.getValue(), true)) {
                    mKeepChange = true;
                    mField.setValue("");
                }

                // A stored string that does not parse gets commas turned into periods and every
                // character other than digits, periods, commas and minus signs removed. For example, "1,5"
                // becomes "1.5". If it still fails, the value is cleared.
                if (mField.getValue() != null && !((String) mField.getValue()).trim().isEmpty()) {
                    // Make sure the value parses as a double.
                    try {
                        Double.parseDouble((String) mField.getValue());
                    } catch (final Exception e) {
                        // Replace commas with periods and remove non-digit characters.
                        try {
                            final String parseable = ((String) mField.getValue())
                                    .replaceAll(",", ".")
                                    .replaceAll("[^\\d.,\\-]", "");
                            // Try the parse again.
                            Double.parseDouble(parseable);
                            mField.setValue(parseable);
                        } catch (final Exception e1) {
                            mField.setValue("");
                        }
                    }
                }

                // Refreshes the events flag only when the entry was actually rewritten.
                mEnableEvents = mField.isEnableEvents();
            }
        }

        // Keep the label's space if tasks are enabled.
        if (mField.getLabelHidden()) {
            // INVISIBLE keeps the label's space while tasks are enabled, and GONE removes it.
            if (GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(View.INVISIBLE);
            } else {
                mName.setVisibility(View.GONE);
            }
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            this.mName.setTextColor(Color.parseColor(mField.getFontColor()));
            this.mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
            this.mTxtDisplay.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            this.mTxtDisplay.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    /**
     * Enables or disables the entry, the display and the label together. In counter mode it then
     * enables both buttons and disables the one at a bound. For example, with max 10 and a value
     * of 10, plus stays disabled even when enabled is true. Text colors change only in counter
     * mode.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mTxtDisplay.setEnabled(enabled);
        mName.setEnabled(enabled);

        if (isUseCounter) {
            mBtnMinus.setEnabled(enabled);
            mBtnPlus.setEnabled(enabled);

            // Disable the bounds depending on the value
            if (isCounterAtMin() || isCounterAtMax()) {
                if (isCounterAtMin()) {
                    mBtnMinus.setEnabled(false);
                }

                if (isCounterAtMax()) {
                    mBtnPlus.setEnabled(false);
                }
            }

            if (enabled) {
                if (!Utilities.stringIsBlank(mField.getFontColor())) {
                    mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
                    mTxtDisplay.setTextColor(Color.parseColor(mField.getFontColor()));
                } else {
                    mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                    mTxtDisplay.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                }
            } else {
                // Counter mode greys the number when disabled, because the entry there is a
                // read-only display.
                mEntry.setTextColor(this.mActivity.getResources().getColor(R.color.disabledGray));
                mTxtDisplay.setTextColor(this.mActivity.getResources().getColor(R.color.disabledGray));
            }
        }
    }

    // Formats the value with grouping and the field's decimal places; falls back to the raw value on failure
    private String getDisplayString() {
        try {
            double backingValue = Utilities.parseDouble(String.valueOf(mField.getValue()));

            // Formats with the default locale's symbols. For example, a backing value of 1234.5
            // with 2 decimal positions prints as "1,234.50" in a locale that groups with commas
            // and uses a period for decimals.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setGroupingUsed(true);
            nf.setMinimumFractionDigits(mField.getDecimalPositions());
            nf.setMaximumFractionDigits(mField.getDecimalPositions());
            nf.setMinimumIntegerDigits(1);

            return nf.format(backingValue);
        } catch (Exception ex) {
            return String.valueOf(mField.getValue());
        }
    }

    private void setDisplayField() {
        // Switches to the formatted TextView only outside counter mode, when the locale check
        // passes and the value is not blank. Otherwise the raw entry stays visible.
        if (!isUseCounter && !(Locale.getDefault() == Locale.forLanguageTag("en-US")) && !Utilities.stringIsBlank(mField.getValue())) {
            mTxtDisplay.setText(getDisplayString());
            mEntry.setVisibility(GONE);
            mTxtDisplay.setVisibility(VISIBLE);
        } else {
            mTxtDisplay.setVisibility(GONE);
            mEntry.setVisibility(VISIBLE);
        }
    }

    // endregion

    // region Validation
    private boolean validate(final String value, final boolean invokeMinCheck) {
        // Overload used while typing and by render. Here warnUser is always true, so failures show
        // a dialog whose OK reverts the text.
        return validate(value, invokeMinCheck, true);
    }

    /**
     * Validates decimal places and min/max constraints
     *
     * @param value          value to validate
     * @param invokeMinCheck whether the minimum value should be checked. The text watcher
     *                       skips it while the user is typing.
     * @param warnUser       if we should warn the user using an AlertDialog
     * @return true if the change should be kept
     */
    private boolean validate(final String value, final boolean invokeMinCheck, boolean warnUser) {
        // Initialize the mKeepChange to true.
        // This will get reset if any validation logic fails.
        mKeepChange = true;

        // If the string length is ever > decimalPlaces
        // Warn the user the maximum number of digits allowed
        // after the decimal point has been reached.
        // Only do this test if there are decimal places in the field.
        final String str = value;
        // Counts the characters after the locale's separator. For example, with 2 positions and
        // '.' as the separator, "3.141" has its separator at index 1, and 5 - 1 - 1 = 3 > 2, so
        // the change is rejected. A typed character that is not the locale separator is not found
        // here.
        if (!str.isEmpty() && mField.getDecimalPositions() > 0) {
            final int decimalIndex = str.indexOf(mDecimalSeparator);
            if ((decimalIndex != -1) && (str.length() - decimalIndex - 1) > mField.getDecimalPositions()) {
                // There are too many decimal places. Ignore the last change
                // and give the user an alert.
                if (warnUser) {
                try {
                    // Setup the alert dialog.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setTitle(String.format("%s - %s", mField.getFieldName(), mActivity.getString(R.string.invalid_number_entered)));
                    final String message = String.format(
                            "%s %s %s.",
                            mActivity.getString(R.string.this_field_only_allows),
                            mField.getDecimalPositions(),
                            mActivity.getString(R.string.decimal_places));
                    builder.setMessage(message);
                    builder.setPositiveButton(
                            R.string.ok,
                            (dialog, id) -> {
                                // Revert to the original value.
                                try {
                                    // Restores the last accepted text and cursor. Both come from
                                    // the beforeTextChanged snapshot taken while mKeepChange was
                                    // true.
                                    mField.setValue(mPreviousValue);
                                    mEntry.setText(mPreviousValue);
                                    mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                } catch (Exception ex) {
                                    Utilities.logException(ex);
                                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex.getMessage()));
                                }
                            });

                    builder.create().show();
                } catch (Exception ex) {
                    Utilities.logException(ex);
                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex.getMessage()));
                }
                }
                // Set even when warnUser is false, so callers still see the rejection.
                mKeepChange = false;
            }
        }

        // A do/while(false) serves as a block to break out of. Each break returns whatever
        // mKeepChange holds at that point.
        do {
            // An empty value is always accepted.
            if (str.isEmpty()) {
                break;
            }

            // Return if the decimal rule fails.
            if (!mKeepChange) {
                break;
            }

            if (!mField.getEnableMinMaxValues()) {
                // Min/Max values not enabled in Web. No need to validate.
                break;
            }

            // If the maxValue is less than 0 and no min check was requested,
            // check only the minimum value.
            boolean shouldCheckMaxValue = true;
            // While typing, the minimum is skipped so partial input can pass. For example, with
            // min 10, typing "1" on the way to "15" is kept. When the maximum is below zero, the
            // maximum is skipped and the minimum is checked instead. For example, with max -5, the
            // partial "-2" on the way to "-20" is kept.
            boolean shouldCheckMinValue = invokeMinCheck;
            if (mField.getMaxValue() < 0 && invokeMinCheck == false) {
                shouldCheckMaxValue = false;
                shouldCheckMinValue = true;
            }

            try {
                // Swaps the locale separator for '.' before parsing. For example, "1,5" in a comma
                // locale becomes "1.5".
                double mValue = Utilities.parseDouble(value.replace(mDecimalSeparator, '.'));
                if ((shouldCheckMaxValue && (mValue > mField.getMaxValue())) ||
                    (shouldCheckMinValue && (mValue < mField.getMinValue()))) {
                    // The value was outside the accepted bounds.
                    if (warnUser) {
                        // Setup the alert dialog.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                        builder.setTitle(String.format("%s - %s", mField.getFieldName(), mActivity.getString(R.string.invalid_number_entered)));
                        builder.setMessage(getErrorMessage(value, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                R.string.ok,
                                (dialog, id) -> {
                                    // Revert to the original value.
                                    try {
                                        mField.setValue(mPreviousValue);
                                        this.mEntry.setText(mPreviousValue);
                                        mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                    } catch (Exception ex) {
                                        Utilities.logException(ex);
                                        Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex.getMessage()));
                                    }
                                });

                        builder.create().show();
                    }

                    mKeepChange = false;
                }
            } catch (Exception ex) {
                // A lone separator, a lone minus or minus plus separator is treated as unfinished
                // input and kept.
                if (mDecimalSeparatorString.equals(value.trim()) || "-".equals(value.trim()) || ("-" + mDecimalSeparatorString).equals(value.trim())) {
                    // A lone separator or sign is still being typed, so it is allowed.
                    mKeepChange = true;
                    break;
                }
                Utilities.logException(ex);
                Utilities.logError(TAG, String.format("validate(): %s", ex.getMessage()));
                // Unparseable text shows this dialog whatever warnUser says. Its OK reverts the
                // text to the last accepted snapshot.
                try {
                    // Setup the alert dialog.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                    builder.setTitle(String.format("%s - %s", mField.getFieldName(), mActivity.getString(R.string.invalid_number_entered)));
                    builder.setMessage(getErrorMessage(value, mField.getMaxValue(), mField.getMinValue(), mField.getDecimalPositions()));
                    builder.setCancelable(false);

                    builder.setPositiveButton(
                            R.string.ok,
                            (dialog, id) -> {
                                // Revert to the original value.
                                try {
                                    mField.setValue(mPreviousValue);
                                    this.mEntry.setText(mPreviousValue);
                                    this.mEntry.setSelection(mPreviousPosition, mPreviousPosition);
                                } catch (Exception ex1) {
                                    Utilities.logException(ex1);
                                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex1.getMessage()));
                                }
                            });

                    builder.create().show();
                } catch (Exception ex1) {
                    Utilities.logException(ex1);
                    Utilities.logError(TAG, String.format("validate(), value: %s, exception: %s", mField.getValue(), ex1.getMessage()));
                }

                mKeepChange = false;
            }
        } while (false);
        return mKeepChange;
    }

    /**
     * Checks a stored value without any view and returns a user message, or null when it is
     * acceptable. Unlike the instance check, the minimum is always tested when min/max checking is
     * on.
     */
    public static String validate(final Object mFieldValue, double mMinValue, final double mMaxValue, int mDecimalPositions, boolean mEnableMinMaxValues) {
        // A null or unsupported value becomes "", and an empty string passes every check, so this
        // method returns null for it.
        final String str = convertToString(mFieldValue, mDecimalPositions);
        if (!str.isEmpty()) {
            // If the string length is ever > decimalPlaces
            // return a message about the maximum number of digits allowed
            // after the decimal point.
            // Only do this test if there are decimal places in the field.
            if (mDecimalPositions > 0 && str.contains(mDecimalSeparatorString)) {
                final int decimalIndex = str.indexOf(mDecimalSeparator);
                if (decimalIndex != -1) {
                    // Reject a lone separator or too many decimal places
                    if (str.trim().length() == 1 && str.trim().equals(mDecimalSeparatorString)) {
                        // A value that is only the decimal separator gets its own message.
                        return GlobalState.getInstance().getString(R.string.validation_only_decimal_entered);
                    } else if ((str.length() - decimalIndex - 1) > mDecimalPositions) {
                        // Same count as the instance check. For example, "2.345" with 2 positions
                        // reports that only 2 places are allowed.
                        return String.format("%s %s %s.", GlobalState.getInstance().getString(R.string.validation_too_many_digits),
                                mDecimalPositions,
                                GlobalState.getInstance().getString(R.string.validation_places_are_allowed));
                    }
                }
            }
            if (mEnableMinMaxValues) {
                try {
                    double mValue = Utilities.parseDouble(str.replace(mDecimalSeparator, '.'));
                    if ((mValue > mMaxValue) || (mValue < mMinValue)) {
                        return getErrorMessage(str, mMaxValue, mMinValue, mDecimalPositions);
                    }
                } catch (Exception ignored) {
                    // Text that cannot be parsed returns the invalid-value message with the raw
                    // string quoted.
                    return String.format("%s '%s' %s.", GlobalState.getInstance().getString(R.string.validation_invalid_value_of), str, GlobalState.getInstance().getString(R.string.validation_was_entered));
                }
            }
        }
        return null;
    }

    /**
     * Mirrors render's type handling. For example, a Double 7.8 with 0 decimals gives "7" through
     * intValue truncation, and any unsupported type gives "".
     */
    private static String convertToString(final Object value, int decimalPositions) {
        if (value instanceof Integer) {
            return value.toString();
        } else if (value instanceof Long) {
            return value.toString();
        } else if (value instanceof Double) {
            if (decimalPositions > 0) {
                // Round double to displayed precision
                return Utilities.roundDoubleToString((double) value, decimalPositions);
            }
            return Integer.toString(((Double) value).intValue());
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return "";
        }
    }

    /**
     * Builds the out-of-range message: the entered value quoted, then the allowed range, with the
     * minimum first.
     */
    private static String getErrorMessage(final String value, double maxValue, double minValue, int decimalPositions) {
        if (decimalPositions > 0) {
            // With decimals, the bounds print with FLOOR rounding to that many places. For
            // example, max 10.567 with 2 positions prints as "10.56", and min 1.5 prints as "1.5".
            NumberFormat fmt = new DecimalFormat("#");
            fmt.setMaximumFractionDigits(decimalPositions);
            fmt.setRoundingMode(RoundingMode.FLOOR);
            String maxVal = fmt.format(maxValue);
            String minVal = fmt.format(minValue);

            return String.format("%s '%s' %s.\n%s %s %s %s",
                    GlobalState.getInstance().getString(R.string.an_invalid_value_of),
                    value,
                    GlobalState.getInstance().getString(R.string.was_entered),
                    GlobalState.getInstance().getString(R.string.this_field_requires_value_between),
                    minVal,
                    GlobalState.getInstance().getString(R.string.and),
                    maxVal);
        } else {
            // Without decimals, the bounds are cast to int, which truncates. For example, 9.9
            // prints as 9.
            return String.format("%s '%s' %s.\n%s %s %s %s",
                    GlobalState.getInstance().getString(R.string.an_invalid_value_of),
                    value,
                    GlobalState.getInstance().getString(R.string.was_entered),
                    GlobalState.getInstance().getString(R.string.this_field_requires_value_between),
                    (int) minValue,
                    GlobalState.getInstance().getString(R.string.and),
                    (int) maxValue);
        }
    }

    @Override
    public String getFieldKey() {
        // Null when no Field is attached.
        String fieldKey = null;
        if (mField != null) {
            fieldKey = mField.getFieldKey();
        }
        return fieldKey;
    }

    @Override
    public Section getContainingSection() {
        return this.mContainingSection;
    }

    //endregion

    private void counterIncrement() {
        if (!isCounterAtMax()) {
            Integer mNewValue = 0;
            if (mField.getValue() instanceof Integer) {
                mNewValue = (int) mField.getValue();
            } else {
                try {
                    mNewValue = Integer.parseInt((String) mField.getValue());
                } catch (Exception ex) {
                    Utilities.logError(TAG, String.format("counterIncrement: fieldValue '%s' can't be converted to int. Error: %s", mField != null ? mField.getValue() : null, ex.getMessage()));
                    return;
                }
            }
            mNewValue++;
            this.mField.setValue(mNewValue);
            // Setting the entry text fires the text watcher, so the new count is reported after
            // the delay.
            this.mEntry.setText(String.valueOf(mNewValue));
            mBtnMinus.setEnabled(true);
        }

        if (isCounterAtMax()) {
            mBtnPlus.setEnabled(false);
            mBtnMinus.setEnabled(true);
        }
    }

    /**
     * Mirror of counterIncrement. For example, with min 0 and a value of 1, the value becomes 0,
     * minus is disabled and plus is enabled.
     */
    private void counterDecrement() {
        if (!isCounterAtMin()) {
            int mNewValue = 0;
            if (mField.getValue() instanceof Integer) {
                mNewValue = (int) mField.getValue();
            } else {
                try {
                    mNewValue = Integer.parseInt((String) mField.getValue());
                } catch (Exception ex) {
                    Utilities.logError(TAG, String.format("counterDecrement: fieldValue '%s' can't be converted to int. Error: %s", mField != null ? mField.getValue() : null, ex.getMessage()));
                    return;
                }
            }
            mNewValue--;
            this.mField.setValue(mNewValue);
            this.mEntry.setText(String.valueOf(mNewValue));
            mBtnPlus.setEnabled(true);
        }

        if (isCounterAtMin()) {
            mBtnMinus.setEnabled(false);
            mBtnPlus.setEnabled(true);
        }
    }

    /**
     * Compares against the maximum truncated to int. For example, a max of 9.7 becomes 9, so a
     * value of 9 already counts as at the maximum and plus is disabled.
     */
    private boolean isCounterAtMax() {
        int value = Utilities.objectToIntElseZero(this.mField.getValue());

        // If the min and max range is set to zero, do not support the special counter behavior
        if (this.mField.getMaxValue() == 0 && this.mField.getMinValue() == 0) {
            // Min and max both zero mean no range, so the counter never reaches a bound.
            return false;
        }

        return value >= Double.valueOf(this.mField.getMaxValue()).intValue();
    }

    /**
     * Same as isCounterAtMax but for the minimum. For example, a min of -2.5 truncates to -2, so
     * -2 counts as at the minimum.
     */
    private boolean isCounterAtMin() {
        int value = Utilities.objectToIntElseZero(this.mField.getValue());

        // If the min and max range is set to zero, do not support the special counter behavior
        if (this.mField.getMaxValue() == 0 && this.mField.getMinValue() == 0) {
            return false;
        }

        return value <= Double.valueOf(this.mField.getMinValue()).intValue();
    }

    @Override
    public void clearValue() {
    }

    /**
     * Every change to the entry, typed or set in code, passes through here. It snapshots,
     * validates and then schedules the delayed report.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Each change is timestamped, but only a change made after an accepted one updates the
            // revert snapshot.
            mLastKeyPressMillis = System.currentTimeMillis();
            if (mKeepChange) {
                mPreviousPosition = start;
                mPreviousValue = s.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String finalString = s.toString();
            if (!mEnableEvents) {
                // With events off, the Field is written as soon as the text passes validation.
                mKeepChange = validate(finalString, false);
                if (mKeepChange) {
                    mField.setValue(finalString);
                }
            } else {
                // With events on, empty text is always kept, and non-empty text is validated
                // without the minimum check. The Field is updated later by DelayHandler.
                mKeepChange = true;

                if (!finalString.isEmpty()) {
                    mKeepChange = validate(finalString, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            mFinalString = s.toString();
            if (mKeepChange) {
                // Removing the pending message before reposting restarts the 500 ms wait. For
                // example, typing "1", "12" and "123" within that window produces one report
                // carrying "123".
                mHandler.removeMessages(DELAY_HANDLER_TRIGGER);
                mHandler.sendEmptyMessageDelayed(DELAY_HANDLER_TRIGGER, DELAY_HANDLER_WAIT_IN_MS);
            }
        }
    };

    /**
     * Handles the delayed report on the looper of the thread that built the view. It is static and
     * holds the view through a weak reference, so a queued message cannot keep the view alive.
     */
    private static class DelayHandler extends Handler {
        WeakReference<SingleLineEntryNumeric> out;

        DelayHandler(WeakReference<SingleLineEntryNumeric> out) {
            this.out = out;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The message is dropped when the view has been collected or has no Field.
                if (out.get() == null || out.get().mField == null) {
                    return;
                }

                if (msg.what == out.get().DELAY_HANDLER_TRIGGER) {
                    try {
                        // For a String value, the Field is updated and the listener notified only
                        // when the text differs, ignoring case, so re-setting the same text
                        // reports nothing.
                        if (out.get().mField.getValue() instanceof String) {
                            if (!out.get().mFinalString.equalsIgnoreCase((String) out.get().mField.getValue())) {
                                out.get().mField.setValue(out.get().mFinalString);
                                out.get().mListener.onValueChanged(out.get().mField.getFieldKey(), out.get().mFinalString);
                            }
                        } else {
                            // Only call onValueChanged if there is a value or the new text is not empty
                            if (out.get().mField.getValue() != null || !out.get().mFinalString.isEmpty()) {
                                // For a non-String value, such as the Integer a counter button
                                // stores, the new text is reported without writing it into the
                                // Field. Nothing is reported when the value is null and the text
                                // is empty.
                                out.get().mListener.onValueChanged(out.get().mField.getFieldKey(), out.get().mFinalString);
                            }
                        }
                    } catch (Exception ex) {
                        Utilities.logError(TAG, String.format("handleMessage(): %s", ex.getMessage()));
                        Utilities.logException(ex);
                    }
                }
            } catch (Exception ex) {
                Utilities.logError(TAG, String.format("handleMessage(): %s", ex.getMessage()));
                Utilities.logException(ex);
            }
        }
    }
}

/*
 * A single-line text entry for a form field: it inflates its layout, applies the Field's length,
 * secure, spell-check and case settings to the EditText, and render draws the label, hint, value
 * and colors from mField. Typed text reaches the hosting activity through
 * FieldListener.onValueChanged only after typing pauses. The text watcher stores the latest text
 * in finalString and reschedules one message on DelayHandler, which reads finalString back once
 * 500 ms pass without another change. While mEnableEvents is false, as during render's own
 * setText, edits are written straight into the Field instead of being reported. Leaving the box
 * with fewer characters than the minimum raises a non-cancelable warning dialog.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class SingleLineEntryAlpha extends ConstraintLayout
        implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
    private TextView mName;
    private EditText mEntry;
    private FieldListener mListener;
    private Activity mActivity;
    private Field mField;
    private Section mContainingSection;

    /**
     * Chooses between reporting edits to the listener (true) and writing them silently into mField
     * (false). render clears it around its own setText and sets it back only when the field has
     * events enabled, so after a render a field with events disabled stays silent.
     */
    private Boolean mEnableEvents = true;

    /**
     * Latest text seen by the watcher. DelayHandler reads it when the delay expires, so a burst of
     * keystrokes reports only the last value.
     */
    private String finalString;

    public SingleLineEntryAlpha(Activity activity, Section containingSection, Field field) {
        super(activity);
        // The handler holds this view only through a WeakReference, so a pending delayed message
        // does not keep a discarded view alive. It is created first so that it exists before
        // initialize attaches the text watcher that uses it.
        handler = new DelayHandler(new WeakReference<SingleLineEntryAlpha>(this));
        mActivity = activity;
        mContainingSection = containingSection;
        mField = field;
        initialize();
        render(mField);
    }

    /**
     * Only the superclass is set up here: no layout is inflated, and mActivity, mField and the
     * child views stay null.
     */
    public SingleLineEntryAlpha(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_singleline_entry_alpha, this);

        // The hosting activity must implement FieldListener; otherwise a ClassCastException naming
        // the activity is thrown.
        try {
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    String.format("%s must implement FieldListener",
                            mActivity.toString()));
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.edit_single_line_entry_alpha);

        MaterialButton btnFieldTaskLauncher = findViewById(R.id.btn_task_launch);

        // The layout ids are replaced with ids built from the section GUID, the field key and a
        // per-view suffix. The task button is marked by a tag instead of an id.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txtFieldDescription"));
        mEntry.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "editSingleLineEntryAlpha"));
        btnFieldTaskLauncher.setTag("taskButton");

        // The entry is placed between the label and the task button and stretched across the
        // parent's width.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mEntry, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mEntry, btnFieldTaskLauncher);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mEntry);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mEntry);

        // Set the max length
        if (this.mField.getMaxLength() > 0) {
            // A max length of zero or less installs no LengthFilter, leaving the length unlimited.
            int maxLength = mField.getMaxLength();
            addInputFilter(new InputFilter.LengthFilter(maxLength));
        }

        // Set the type of edit text
        int inputType = InputType.TYPE_CLASS_TEXT;
        // This is a plain assignment rather than |=, so it must come before the flag additions
        // below, or it would wipe them out.
        if (mField.getSecure()) {
            inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        if (mField.getNoSpellCheck()) {
            inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        if (!Utilities.stringIsBlank(mField.getFormat())) {
            // UPPERCASE and UPPER only set a capitalization hint for the keyboard, which a
            // keyboard may ignore. LOWERCASE and LOWER install NoCapsFilter, which rewrites the
            // input itself. Any other format leaves plain text.
            switch (mField.getFormat()) {
                case "UPPERCASE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "LOWERCASE":
                    addInputFilter(new NoCapsFilter());
                    break;
                case "UPPER":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                    break;
                case "LOWER":
                    addInputFilter(new NoCapsFilter());
                    break;
                case "SENTENCE":
                    inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                    break;
            }
        }

        mEntry.setInputType(inputType);
        mEntry.addTextChangedListener(textWatcher);
        // The minimum-length check runs only when focus leaves the box and min/max values are
        // enabled. With a minimum of 5 and "abc" typed, the message reports 5 and 3. OK puts focus
        // back and reopens the keyboard. The dialog is shown only while the activity is neither
        // finishing nor destroyed.
        mEntry.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                //check min max values
                if (this.mField.getEnableMinMaxValues()) {
                    if (mEntry.getText().length() < mField.getMinLength()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setIcon(R.drawable.outline_warning);
                        alertDialogBuilder.setTitle(R.string.minimum_field_characters_not_supplied);
                        alertDialogBuilder
                                .setMessage(String.format("%s %s %s %s %s",
                                        mActivity.getString(R.string.minimum_field_characters_not_supplied_msg),
                                        mField.getMinLength(),
                                        mActivity.getString(R.string.minimum_field_characters_not_supplied_msg2),
                                        mEntry.getText().length(),
                                        mActivity.getString(R.string.minimum_field_characters_not_supplied_msg3)));
                        alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                            mEntry.requestFocus();
                            Utilities.showSoftKeyboard(mActivity, mEntry);
                        });

                        // show it
                        if (!mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            alertDialogBuilder.show();
                        }
                    }
                }
            }
        });

        // Tapping the label moves focus to the entry and shows the keyboard.
        mName.setOnClickListener(v -> {
            mEntry.requestFocus();
            Utilities.showSoftKeyboard(mActivity, mEntry);
        });
    }

    //*******************************************
    // Helper method to add a new filter
    //*******************************************
    private void addInputFilter(InputFilter filter) {
        // setFilters replaces the whole array, so existing filters are copied and the new one
        // appended. For example, a LengthFilter and then a NoCapsFilter both stay active.
        InputFilter[] oldFilters = mEntry.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = filter;
        mEntry.setFilters(newFilters);
    }

    public void clearValue() {
    }

    /**
     * Returns null when no Field was given, as with the Context-only constructor.
     */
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
        // render reads mField, not its argument. The caret position is saved here because setText
        // moves it, and it is restored at the end.
        int selectionStart = mEntry.getSelectionStart();

        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        String placeholder = mField.getPlaceholderText();
        if (!Utilities.stringIsBlank(placeholder)) {
            mEntry.setHint(placeholder);
            mEntry.setHintTextColor(Color.GRAY);
        }

        //set value
        if (mField.getValue() != null) {
            // The text is only rewritten when it differs from the model, so unchanged text keeps
            // its caret and does not trigger the watcher.
            if (!mField.getValue().equals(mEntry.getText().toString())) {
                mEnableEvents = false;
                mEntry.setText(String.valueOf(mField.getValue()));
                if (mField.isEnableEvents()) {
                    mEnableEvents = true;
                }
            }
        } else {
            // A null value empties the box, again with events suppressed so the watcher does not
            // report the change.
            mEnableEvents = false;
            mEntry.setText(null);
            if (mField.isEnableEvents()) {
                mEnableEvents = true;
            }
        }

        // A hidden label is GONE when tasks are disabled. When tasks are enabled it is INVISIBLE,
        // so it still takes up its space.
        if (mField.getLabelHidden()) {
            boolean isTasksEnabled = GlobalState.getInstance().isTasksEnabled();
            if (!isTasksEnabled) {
                mName.setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.INVISIBLE);
            }
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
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

        // If the saved caret is past the end of the new text (for example, caret at 8 and new text
        // of 5 characters), setSelection throws. The exception is swallowed and the caret stays
        // where setText left it.
        try {
            mEntry.setSelection(selectionStart);
        } catch (Exception ex) {
        }
    }

    /**
     * This is an overload taking Boolean, not an override of setEnabled(boolean). It enables or
     * disables the entry and the label, but not this layout.
     */
    public void setEnabled(Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    /**
     * Returns null, which accepts the input unchanged, when source[start,end) has no uppercase
     * character. Otherwise the whole range is lowercased: "aBc" becomes "abc". If the source is
     * Spanned, its spans are copied onto the result.
     */
    public static class NoCapsFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();

                    if (source instanceof Spanned) {
                        final SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            return null; // keep original
        }
    }

    /**
     * The handler is bound to the looper of the thread that created the view. On
     * DELAY_HANDLER_TRIGGER it reports finalString under the field key, or null when the text is
     * empty. Nothing is sent once the view has been collected.
     */
    private static class DelayHandler extends Handler {
        WeakReference<SingleLineEntryAlpha> outer;

        DelayHandler(WeakReference<SingleLineEntryAlpha> reference) {
            this.outer = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.outer.get() != null) {
                if (msg.what == this.outer.get().DELAY_HANDLER_TRIGGER) {

                    if (this.outer.get().finalString != null && (this.outer.get().finalString.length() > 0)) {
                        outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), this.outer.get().finalString);
                    } else {
                        //clear_value
                        outer.get().mListener.onValueChanged(outer.get().mField.getFieldKey(), null);
                    }
                }
            }
        }
    }

    /**
     * Only the trigger message number is used, and 500 ms is the pause that counts as typing
     * having stopped.
     */
    private final int DELAY_HANDLER_TRIGGER = 1;
    private final long DELAY_HANDLER_WAIT_IN_MS = 500;
    private DelayHandler handler;

    /**
     * delays sending out values to the fields
     * until typing has paused
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With events off, the text goes straight into the model, with no delay and no
            // listener call. This is how render's setText keeps the Field in step with what is
            // shown.
            if (!mEnableEvents) {
                mField.setValue(s.toString());
            } else {
                // Each change cancels the pending message and schedules a new one. Typing "abc"
                // quickly sends a single "abc" 500 ms after the last key.
                finalString = s.toString();
                handler.removeMessages(DELAY_HANDLER_TRIGGER);//remove pending messages
                handler.sendEmptyMessageDelayed(DELAY_HANDLER_TRIGGER, DELAY_HANDLER_WAIT_IN_MS);// delay
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Hides the keyboard using the given view's window token; a null view is ignored.
     */
    public void hideKeyBoard(View v) {
        if (v != null) {
            InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}

/*
 * Shows one form field as a label, a value text and a picker button, and lets the user set a date
 * or a time on it through the platform's picker dialogs. The Activity constructor inflates and
 * wires the views in initialize and then calls render, which fills in the label, any current-date
 * default and the colours. Tapping the button opens the date or time dialog. Its listeners store
 * the choice in the shared Field as an offset timestamp string, report it to the hosting Activity
 * as a FieldListener and redraw the value through setDisplayValue. The static getDateOrTime
 * formats a field's stored value for display without needing a view.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.util.Calendar;

public class DatePicker extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private static final String TAG = "DatePicker";

    private final Context mContext;
    private Field mField;
    private FieldListener mListener;
    private Section mContainingSection;
    private TextView mTxtName;
    private TextView mTxtDateValue;
    private ImageButton mTmgPickerLauncher;

    /**
     * Only sets mContext; no layout is inflated and mField stays null, so getFieldKey returns null
     * for such an instance.
     */
    public DatePicker(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The fields are assigned before initialize because it reads mField and mContainingSection to
     * build view IDs. render runs last because it writes into the views that initialize looks up.
     */
    public DatePicker(Activity activity, Section containingSection, Field field) {
        super(activity);
        this.mContext = activity;
        this.mContainingSection = containingSection;
        this.mField = field;
        this.initialize();
        this.render(this.mField);
    }

    //--- Private ---
    private void initialize() {
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_date_picker, this);
        // Both the cast to Activity and the cast to FieldListener throw ClassCastException if the
        // host is not such an Activity; the second is rethrown with a message naming it.
        Activity activity = (Activity) mContext;
        try {
            mListener = (FieldListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", activity));
        }
        //--- Init view references and IDs ---
        mTxtName = findViewById(R.id.txt_field_description);
        mTxtDateValue = findViewById(R.id.dateValue);
        mTmgPickerLauncher = findViewById(R.id.datePicker);
        MaterialButton btnTaskLaunch = findViewById(R.id.btn_task_launch);

        // Each view gets an ID built from the section guid, the field key and the view's layout
        // name, rather than the fixed layout ID.
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtDateValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "dateValue"));
        mTmgPickerLauncher.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "datePicker"));
        btnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnTaskLaunch.setTag("taskButton");

        // *** Layout/constraints done programmatically
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtDateValue, mTxtName);
        // The value text sits between the label and the task button and ends where the picker
        // button starts. The button is pinned to the parent's end at the same height.
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtDateValue, btnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtDateValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtDateValue, mTmgPickerLauncher);
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTmgPickerLauncher, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTmgPickerLauncher, btnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTmgPickerLauncher);

        mTmgPickerLauncher.setFocusable(true);

        // getAllowTime picks both the icon here and the dialog on click, so a time field never
        // opens the date dialog.
        if (mField.getAllowTime()) {
            mTmgPickerLauncher.setImageResource(R.drawable.form_time);
        } else {
            mTmgPickerLauncher.setImageResource(R.drawable.form_date);
        }
        mTmgPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mTmgPickerLauncher.setOnClickListener(view -> {
            if (mField.getAllowTime()) {
                showTimePicker();
            } else {
                showDatePicker();
            }
        });
    }

    @Override
    public void render(Field field) {
        this.mField = field;
        if (field.getRequired()) {
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mTxtName.setText(mField.getFieldName());
        }
        // A default is applied only when no value is set, and only the words "CurrentDate" or
        // "CurrentTime" in any case are recognised; other defaults are ignored. The ISO string
        // from OffsetDateTime.toString() is stored but not reported to mListener.
        if (field.getValue() == null) {
            if (field.getDefaultValue() != null) {
                if (field.getDefaultValue().equalsIgnoreCase("CurrentDate") || field.getDefaultValue().equalsIgnoreCase("CurrentTime")) {
                    String defaultValue = OffsetDateTime.now().toString();
                    mField.setValue(defaultValue);
                }
            }
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a bad
        // bgColor or fontColor stops render here.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
            mTxtDateValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mTxtDateValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
        setDisplayValue();
    }

    /**
     * Returns "" when the value is null or cannot be parsed; a parse failure is also logged. Time
     * fields use "HH:mm" (for example 14:05) or the locale's short time style. Date fields use
     * accountFormat as a pattern, or the locale's medium date style when it is blank. A malformed
     * accountFormat makes ofPattern throw even when the value would not parse.
     */
    public static String getDateOrTime(Field field, String accountFormat) {
        if (field.getValue() != null) {
            String fieldValue = String.valueOf(field.getValue());
            OffsetDateTime date = FieldUtils.parseFlexibleDateString(fieldValue, accountFormat);
            if (date == null) {
                Utilities.logException(new Exception("Date parse failure"));
                Utilities.logError(TAG, String.format("getDateOrTime: Could not parse fieldValue: %s", fieldValue));
            }
            DateTimeFormatter formatter;
            if (field.getAllowTime()) {
                if (field.isUse24HourClock()) {
                    formatter = DateTimeFormatter.ofPattern("HH:mm");
                } else {
                    formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                }
            } else {
                if (Utilities.stringIsBlank(accountFormat)) {
                    formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                } else {
                    formatter = DateTimeFormatter.ofPattern(accountFormat);
                }
            }
            if (date != null) {
                return date.format(formatter);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The dialog's month is zero-based, so month index 0 becomes 1, January. The time of day,
     * nanoseconds and offset are taken from the current moment, so only the date part reflects the
     * choice.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {

            OffsetDateTime now = OffsetDateTime.now();
            OffsetDateTime adjusted = OffsetDateTime.of(year, month + 1, day, now.getHour(), now.getMinute(), now.getSecond(), now.getNano(), now.getOffset());
            // SSS keeps three fraction digits, and XXX writes "Z" for a zero offset or a form such
            // as +02:00 otherwise.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            String formatted = formatter.format(adjusted);
            mField.setValue(formatted);
            mListener.onValueChanged(mField.getFieldKey(), formatted);
            setDisplayValue();
        }
    };

    /**
     * with(LocalTime) replaces the time of day only, so the date and offset stay at today's.
     * Seconds and nanoseconds become zero because LocalTime.of is given only hours and minutes.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            LocalTime adjusted = LocalTime.of(hourOfDay, minute);
            OffsetDateTime date = OffsetDateTime.now().with(adjusted);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            String formatted = formatter.format(date);
            mField.setValue(formatted);
            mListener.onValueChanged(mField.getFieldKey(), formatted);
            setDisplayValue();
        }
    };

    private void showDatePicker() {
        int year;
        int month;
        int day;

        OffsetDateTime date;
        if (mField.getValue() != null) {
            String fieldValue = String.valueOf(mField.getValue());
            // A stored value that cannot be parsed is logged and the dialog opens on the current
            // date instead.
            date = FieldUtils.parseFlexibleDateString(fieldValue, GlobalState.getInstance().getDefaultDateFormat());
            if (date == null) {
                Utilities.logException(new Exception("showDatePicker parse failure"));
                Utilities.logError(TAG, String.format("showDatePicker: Could not parse fieldValue: %s", fieldValue));
                date = OffsetDateTime.now();
            }
        } else {
            // The field gets a value as soon as the dialog opens, before any choice is made. It is
            // reported and shown like a chosen one.
            mField.setValue(OffsetDateTime.now().toString());
            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
            setDisplayValue();
            date = OffsetDateTime.now();
        }
        year = date.getYear();
        // java.time months run from 1 to 12 and the dialog expects 0 to 11; for example, March,
        // value 3, is passed as 2.
        month = date.getMonth().getValue() - 1;
        day = date.getDayOfMonth();
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, mDateSetListener, year, month, day);

            // The minimum is one second before now, so today stays selectable while earlier days
            // are blocked.
            if (mField.getFutureOnlyDate()) {
                datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
            }
            if (mField.getPreviousOnlyDate()) {
                Calendar.getInstance().add(Calendar.DAY_OF_MONTH,1);
                // The maximum is one second after now, which keeps today selectable and blocks
                // later days.
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis() + 1000);
            }
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        // The negative button becomes "clear": it sets the value to null, reports null, and
        // setDisplayValue then shows the placeholder text.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.clear_selection), (dialogInterface, i) -> {
            mField.setValue(null);
            mListener.onValueChanged(mField.getFieldKey(), null);
            mTxtDateValue.setText("");
            setDisplayValue();
        });
        datePickerDialog.show();
    }

    private void showTimePicker() {
        OffsetDateTime date;
        if (mField.getValue() != null) {
            String fieldValue = String.valueOf(mField.getValue());
            date = FieldUtils.parseFlexibleDateString(fieldValue, GlobalState.getInstance().getDefaultDateFormat());
            if (date == null) {
                Utilities.logException(new Exception("showTimePicker parse failure"));
                Utilities.logError(TAG, String.format("showTimePicker: Could not parse fieldValue: %s", fieldValue));
                date = OffsetDateTime.now();
            }
        } else {
            date = OffsetDateTime.now();
        }
        // Hours and minutes are read before a missing value is filled in, but in both cases they
        // come from the current time.
        int hours = date.getHour();
        int minutes = date.getMinute();
        // Like showDatePicker, a missing value is set to now, reported and shown before the user
        // picks anything.
        if (mField.getValue() == null) {
            mField.setValue(OffsetDateTime.now().toString());
            mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
            setDisplayValue();
        }
        // The dialog follows the field's 24-hour setting, the same flag getDateOrTime uses to
        // choose "HH:mm".
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, mTimeSetListener, hours, minutes, mField.isUse24HourClock());
        timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.clear_selection), (dialogInterface, i) -> {
            mField.setValue(null);
            mListener.onValueChanged(mField.getFieldKey(), null);
            setDisplayValue();
        });
        timePickerDialog.show();
    }

    /**
     * A value that formats to a blank string is treated like no value, and the placeholder is
     * shown. Black or gray is applied only when no fontColor is configured, so colours set by
     * render stay in place.
     */
    private void setDisplayValue() {
        if (mField.getValue() != null) {
            String displayValue = FieldUtils.getDatePickerDisplayString(mField, GlobalState.getInstance().getDefaultDateFormat());
            if (!(Utilities.stringIsBlank(displayValue))) {
                mTxtDateValue.setText(displayValue);
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtDateValue.setTextColor(Color.BLACK);
                }
            } else {
                mTxtDateValue.setText(mField.getPlaceholderText());
                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mTxtDateValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            mTxtDateValue.setText(mField.getPlaceholderText());
            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtDateValue.setTextColor(Color.GRAY);
            }
        }
        // A hidden label keeps its space as INVISIBLE when tasks are enabled and is removed as
        // GONE otherwise. Nothing here makes the label visible again.
        if (mField.getLabelHidden()) {
            if (GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(INVISIBLE);
            } else {
                mTxtName.setVisibility(GONE);
            }
        }
    }

    /**
     * Only the picker button and label change state; the value text is left as is.
     */
    @Override
    public void setEnabled(Boolean torf) {
        mTmgPickerLauncher.setEnabled(torf);
        mTxtName.setEnabled(torf);
    }

    @Override
    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }
    }

    @Override
    public void clearValue() {
        return;
    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }
}

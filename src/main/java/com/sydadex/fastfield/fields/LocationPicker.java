/*
 * Shows a form field's captured location as an optional address line followed by latitude and
 * longitude, and opens LocationCaptureViewActivity to capture a new location. The four-argument
 * constructor inflates the layout and gives each child view an id built from the section guid and
 * the field key. It then sets the constraints and calls render, which refreshes the label, the
 * value text and the colors from the Field. The picker button starts the capture activity for a
 * result, with the field key and the parent key in its extras. The result goes back to the hosting
 * Activity, because this view only starts the activity.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.LocationCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class LocationPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
    /**
     * The one-argument constructor sets none of these fields and skips initialize, so the other
     * methods depend on the four-argument constructor.
     */
    private Context mContext;
    private Field mField;
    private Section mContainingSection;
    private TextView mName;
    private TextView mLocationValue;
    private ImageButton mPickerLauncher;
    private String mParentFieldKey;

    public LocationPicker(Context context) {
        super(context);
    }

    public LocationPicker(Activity activity, Section containingSection, Field field, String parentKey) {
        super(activity);
        mContext = activity;
        mContainingSection = containingSection;
        mField = field;
        mParentFieldKey = parentKey;

        // initialize must run before render, because render writes into the views that initialize
        // looks up.
        initialize();
        render(mField);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_location_picker,this);

        mName = findViewById(R.id.txt_field_description);
        mLocationValue = findViewById(R.id.locationValue);
        mPickerLauncher = findViewById(R.id.locationPicker);
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // The ids are renamed after findViewById has found the views by their layout ids, so
        // copies of this layout for different fields or sections get distinct ids.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mLocationValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "locationValue"));
        mPickerLauncher.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "locationPicker"));
        taskButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        // The tag gives the task button a fixed marker, since its id now changes from one field to
        // the next.
        taskButton.setTag("taskButton");

        // The value text sits between the label and the task button and stretches from the
        // parent's start to the picker button's start.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mLocationValue, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mLocationValue, taskButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mLocationValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mLocationValue, mPickerLauncher);

        // The picker button takes the same vertical band as the value text, pinned to the parent's
        // end.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mPickerLauncher, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mPickerLauncher, taskButton);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mPickerLauncher);
        mPickerLauncher.setFocusable(true);
        mPickerLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        // The extras carry the field key and the parent key so the capture screen can tell which
        // field the result belongs to. The cast requires mContext to be an Activity.
        mPickerLauncher.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mParentFieldKey);

            Intent intent = new Intent(mContext, LocationCaptureViewActivity.class);
            intent.putExtras(bundle);

            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_LOCATION_REQUEST_CODE);
        });
    }

    @Override
    public void clearValue() {

    }

    // It's required for a Field to implement FieldRefreshListener.
    @Override
    public void render(Field currentField) {
        // [STEP 1] Capture the `Field` property sent to us so that we can refresh this particular layout.
        mField = currentField;

        // [STEP 2] Set the display name of the `Field`.
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        }
        else {
            mName.setText(mField.getFieldName());
        }

        // setDisplayValue fills the value text and may set its color. It must come before the
        // font-color step, which overrides that color only when the field has a font color.
        setDisplayValue();

        // [STEP 4] Figure out the background color of this field.
        String bgColor = mField.getBgColor();
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. A blank
        // color falls back to the default.
        if (!Utilities.stringIsBlank(bgColor))
            setBackgroundColor(Color.parseColor(bgColor));
        else
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));


        // [STEP 5] Figure out the font color of this field.
        String fontColor = mField.getFontColor();
        // With no font color, only the label gets the default color. The value text keeps the
        // black or gray that setDisplayValue chose.
        if (!Utilities.stringIsBlank(fontColor)) {
            mName.setTextColor(Color.parseColor(fontColor));
            mLocationValue.setTextColor(Color.parseColor(fontColor));
        }
        else
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
    }

    private void setDisplayValue() {
        // The pattern gives at most seven decimals and drops trailing zeros, so 10.0 prints as
        // "10". DecimalFormat built from a pattern uses the default locale's symbols, so the
        // decimal separator can be a comma.
        final String DOUBLE_DEC_REGEX = "#.#######";
        final String LAT_LONG_SEPARATOR = ", ";

        // This flag stays true unless a stored value with no font color has already turned the
        // text black. It then decides whether the gray color applies.
        Boolean setDefaultFontColor = true;
        Object locationValue = mField.getValue();

        if (locationValue != null) {
            // The cast assumes any non-null value is a FastFieldLocation. Any other type throws
            // ClassCastException.
            FastFieldLocation fastFieldLocation = (FastFieldLocation) mField.getValue();

            if (fastFieldLocation != null) {
                StringBuilder displayText = new StringBuilder();

                // The address is shown only when its trimmed length is above 2, so "ab" or blank
                // text is skipped. When shown, it goes on its own line above the coordinates.
                if (fastFieldLocation.getFormattedAddress() != null && fastFieldLocation.getFormattedAddress().trim().length() > 2) {
                    displayText.append(fastFieldLocation.getFormattedAddress());
                    displayText.append("\n");
                }

                DecimalFormat decimalFormat = new DecimalFormat(DOUBLE_DEC_REGEX);
                decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

                // With HALF_UP, a latitude of 12.345678951 and a longitude of -3.5 display as
                // "12.345679, -3.5".
                displayText.append(decimalFormat.format(fastFieldLocation.getLatitude()))
                    .append(LAT_LONG_SEPARATOR)
                    .append(decimalFormat.format(fastFieldLocation.getLongitude()));

                mLocationValue.setText(displayText);
            }

            if (Utilities.stringIsBlank(mField.getFontColor())) {
                mLocationValue.setTextColor(Color.BLACK);
                setDefaultFontColor = false;
            }
        }
        else if (TextUtils.isEmpty(mField.getPlaceholderText()))
            mLocationValue.setText(R.string.location_not_set);
        else
            mLocationValue.setText(mField.getPlaceholderText());

        // With no value and no font color, the "not set" or placeholder text is shown in gray.
        if (setDefaultFontColor && Utilities.stringIsBlank(mField.getFontColor()))
            mLocationValue.setTextColor(Color.GRAY);

        // If the data entry label is supposed to be hidden then we should hide it.
        if (mField.getLabelHidden()) {
            // When tasks are disabled, the hidden label is GONE. When tasks are enabled, it is
            // INVISIBLE and still takes up its space.
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(View.GONE);
            }
            else {
                mName.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Enables or disables the editable controls of this field.
    @Override
    public void setEnabled(Boolean enabled) {
        // Only the launcher and the label are toggled, because the value text is display-only.
        mPickerLauncher.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    @Override
    public String getFieldKey() {
        if(mField != null)
            return mField.getFieldKey();
        return null;
    }

    // Override the `getContainingSection` method from the `FieldLayoutCommon` interface.
    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }
}

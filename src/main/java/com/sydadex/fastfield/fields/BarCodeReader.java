/*
 * A form field view for a barcode value: a label, a value text and a scan button under a caption.
 * Tapping the value text opens a manual entry dialog, which is given the current text, the field
 * key and the text view itself. Tapping the scan button checks the camera permission and then
 * starts the scan activity for a result. render fills in the label, the value (or the default, or
 * empty text), label visibility, background and colours, all from the stored field. setEnabled
 * switches the label, value text and button together.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.BarCodeScanActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualBarcodeEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class BarCodeReader extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private TextView mName;
    private TextView mEntry;
    private ImageButton mScanLauncher;
    private Field mField;
    private Section mContainingSection;
    private Context mContext;

    /**
     * Passed to startActivityForResult; the hosting activity's result handling has to match this
     * value to route the scan back.
     */
    private static final int BAR_CODE_SCAN_REQUEST = 1;

    /**
     * The click handlers cast the context to Activity, and to AppCompatActivity for the dialog's
     * fragment manager, so the host must be an AppCompatActivity.
     */
    public BarCodeReader(Activity context, Section containingSection, Field field){
        super(context);
        mContext = context;
        mContainingSection = containingSection;
        mField = field;

        initialize();
        this.render(mField);
    }

    /**
     * Leaves every field null and inflates nothing, so render and setEnabled would fail on a view
     * built this way.
     */
    public BarCodeReader(Context context) {
        super(context);
    }

    private void initialize(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            inflater.inflate(R.layout.field_barcode_reader, this);
        }

        mName = this.findViewById(R.id.txt_field_description);

        mEntry = this.findViewById(R.id.barcodeValue);
        mEntry.setFocusable(true);
        // The dialog gets the text as it is at tap time, and the text view itself.
        mEntry.setOnClickListener(view -> new ManualBarcodeEntryDialog(mEntry.getText().toString(), mField.getFieldKey(), mEntry)
                .show(((AppCompatActivity) mContext).getSupportFragmentManager(), "barCodeDialog"));

        mScanLauncher = this.findViewById(R.id.barcodeReader);
        MaterialButton btnLaunchTask = this.findViewById(R.id.btn_task_launch);
        TextView txtBarcodeScan = this.findViewById(R.id.txtBarcodeScan);

        // Ids come from the section guid, field key and view name, and are set before any
        // constraint is applied.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mEntry.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "barcodeValue"));
        mScanLauncher.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "barcodeReader"));
        btnLaunchTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnLaunchTask.setTag("taskButton");
        
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mEntry, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mEntry, btnLaunchTask);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mEntry);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mEntry, mScanLauncher);
        // The scan button sits under the caption and above the task button. The caption is pinned
        // to the parent's top and lines up with the button's start edge.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mScanLauncher, txtBarcodeScan);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mScanLauncher, btnLaunchTask);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mScanLauncher);

        FieldUtils.constrainTopOfSourceViewToTopOfParentView(txtBarcodeScan);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(txtBarcodeScan, mScanLauncher);
        FieldUtils.constrainStartOfSourceViewToStartOfTargetView(txtBarcodeScan, mScanLauncher);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(txtBarcodeScan);

        mScanLauncher.setFocusable(true);
        mScanLauncher.setImageResource(R.drawable.form_barcode);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(view -> {
            // Returns after asking for camera access, so the scan starts only on a later tap once
            // permission is granted.
            if(!Utilities.permissionCamera(mContext)) {
                ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.CAMERA}, 0);
                return;
            }

            Bundle args = new Bundle();
            args.putString("fieldKey", mField.getFieldKey());
            // The cast requires the stored value to be a String or null; any other type throws
            // ClassCastException here.
            args.putString("fieldValueString", (String)mField.getValue());
            Intent barCodeScanActivity = new Intent(mContext, BarCodeScanActivity.class);
            barCodeScanActivity.putExtras(args);
            ((Activity)mContext).startActivityForResult(barCodeScanActivity, BAR_CODE_SCAN_REQUEST);
        });
    }

    /**
     * Reads the stored mField, not the parameter, so changes show only when they are made to the
     * Field object given at construction.
     */
    @Override
    public void render(Field field) {
        // setName forces the label visible. The label-hidden check below runs afterwards, so it
        // wins.
        if(this.mField.getFieldName() != null && !this.mField.getFieldName().isEmpty())
            setName(this.mField.getFieldName());
        // Order of precedence: value 12345 shows "12345"; a null value with default "ABC" shows
        // "ABC"; if both are null the text is cleared to "".
        if(this.mField.getValue() != null)
            setDescription(String.valueOf(this.mField.getValue()));
        else if(mField.getDefaultValue() != null)
            setDescription(this.mField.getDefaultValue());
        else
            setDescription("");

        if(this.mField.getLabelHidden())
            if(GlobalState.getInstance().isTasksEnabled())
                mName.setVisibility(View.INVISIBLE);
            else
                mName.setVisibility(View.GONE);

        if(!Utilities.stringIsBlank(this.mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        }
        else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // Unlike AudioPicker, the colours here do not depend on the enabled state.
        if(!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(this.mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    private void setName(final String labelString) {
        if(this.mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(labelString));
        } else {
            mName.setText(labelString);
        }

        mName.setVisibility(View.VISIBLE);
    }

    private void setDescription(String description) {
        mEntry.setText(description);
        mEntry.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(Boolean state) {
        // Disabled views do not deliver clicks, so this stops both the manual entry dialog and the
        // scan launch.
        mEntry.setEnabled(state);
        mName.setEnabled(state);
        mScanLauncher.setEnabled(state);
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

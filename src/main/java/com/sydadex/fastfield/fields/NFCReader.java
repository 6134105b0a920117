/*
 * Shows a form field backed by an NFC tag value: a label, the current value text and a scan
 * button, laid out in a ConstraintLayout inflated from field_nfc_reader. The Activity constructor
 * stores the context, section and Field, then initialize() inflates and wires the views before
 * render() fills them, so the views exist before any text or color is set. Tapping the scan button
 * starts NFCCaptureActivity for a result, and tapping the value opens ManualNfcEntryDialog. The
 * one-argument constructor skips both steps and leaves no child views.
 */
package com.sydadex.fastfield.fields;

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
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.NFCCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.dialog.ManualNfcEntryDialog;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * The NFC Reader Field View includes an icon that, when clicked, opens
 * the NFC capture screen to read a tag. The read value is displayed next to the icon,
 * and tapping the value opens a dialog for manual entry.
 */
public class NFCReader extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    /**
     * Request code passed to startActivityForResult; the hosting Activity receives the capture
     * result in onActivityResult under this code.
     */
    private static final int NFC_SCAN_REQUEST = 0;

    /**
     * Holds the Activity from the main constructor; the click handlers cast it to Activity and
     * AppCompatActivity, so the host must be an AppCompatActivity for the manual entry dialog to
     * open.
     */
    private Context mContext;
    private Section mContainingSection;
    private Field mField;
    private TextView mEntry;
    private TextView mName;
    private ImageButton mScanLauncher;

    /**
     * Order matters: render reads mName, mEntry and the other views that initialize() looks up, so
     * render must come second.
     */
    public NFCReader(Activity context, Section parentSection, Field field) {
        super(context);
        this.mContext = context;
        this.mContainingSection = parentSection;
        this.mField = field;

        initialize();
        render(mField);
    }

    /**
     * Leaves mContext, mField and every view null and inflates nothing; getFieldKey then returns
     * null, and render, setName and setEnabled need the views that only the other constructor
     * creates.
     */
    public NFCReader(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.field_nfc_reader, this);
        }

        mName = findViewById(R.id.txt_field_description);
        mEntry = findViewById(R.id.nfcValue);
        mScanLauncher = findViewById(R.id.nfcReader);
        MaterialButton mTasksLauncher = findViewById(R.id.btn_task_launch);
        TextView mNfcScanInstructions = findViewById(R.id.txtNfcScan);

        // Each view gets an id built from the section guid, the field key and the view's layout
        // name, so the ids depend on section and field rather than repeating the layout's fixed
        // ids; this happens before the constraints below are set.
        mName.setId( Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description") );
        mEntry.setId( Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "nfcValue") );
        mScanLauncher.setId( Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "nfcReader") );
        mTasksLauncher.setId( Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch") );
        mTasksLauncher.setTag("taskButton");

        // Entry
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mEntry, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mEntry, mTasksLauncher);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mEntry);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mEntry, mScanLauncher);

        // Scan Launcher
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mScanLauncher, mNfcScanInstructions);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mScanLauncher, mTasksLauncher);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mScanLauncher);

        // Scan Instructions
        FieldUtils.constrainTopOfSourceViewToTopOfParentView(mNfcScanInstructions);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mNfcScanInstructions, mScanLauncher);
        FieldUtils.constrainStartOfSourceViewToStartOfTargetView(mNfcScanInstructions, mScanLauncher);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mNfcScanInstructions);

        // Listeners
        mEntry.setFocusable(true);
        // The dialog receives the text exactly as shown, which may be the default value or an
        // empty string rather than the stored value, plus the value TextView itself.
        mEntry.setOnClickListener(view -> {
            // get value of the entry formatted as it is in the control
            String fieldValue = mEntry.getText().toString();
            String fieldKey = mField.getFieldKey();

            // launch dialog
            ManualNfcEntryDialog dialog = new ManualNfcEntryDialog(fieldValue, fieldKey, mEntry);
            dialog.show(((AppCompatActivity)this.mContext).getSupportFragmentManager(), "nfcDialog");
        });

        mScanLauncher.setImageResource(R.drawable.form_nfc);
        mScanLauncher.setFocusable(true);
        mScanLauncher.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mScanLauncher.setOnClickListener(view -> {
            Bundle extras = new Bundle();
            extras.putString("fieldKey", mField.getFieldKey());
            // The stored value is cast to String, so it must be a String or null here; a null
            // value goes into the bundle as null.
            extras.putString("fieldValueString", (String) mField.getValue());
            Intent NFCReaderIntent = new Intent(mContext, NFCCaptureActivity.class);
            NFCReaderIntent.putExtras(extras);
            ((Activity)mContext).startActivityForResult(NFCReaderIntent, NFC_SCAN_REQUEST);
        });

    }

    @Override
    public void render(Field field) {
        // A null or empty name leaves the label text as inflated from the layout.
        if (mField.getFieldName() != null && !mField.getFieldName().isEmpty()) {
            setName(mField.getFieldName());
        }

        // Display precedence is stored value, then default value, then empty text; for example a
        // null value with default "A1" shows "A1", while a stored value is shown through
        // String.valueOf.
        if (mField.getValue() != null) {
            setDescription(String.valueOf(mField.getValue()));
        }
        else {
            if (mField.getDefaultValue() != null) {
                setDescription(mField.getDefaultValue());
            }
            else {
                setDescription("");
            }
        }

        // This runs after setName, which forces the label VISIBLE, so the hidden state wins; with
        // tasks enabled the label stays INVISIBLE and keeps its space, otherwise GONE removes it
        // from the layout.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            }
            else {
                mName.setVisibility(INVISIBLE);
            }
        }

        // Color.parseColor takes strings such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown one, so a non-blank bgColor must be a valid color.
        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // The field's font color, or the default, applies to both the label and the value text.
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mEntry.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mEntry.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }

    @Override
    public String getFieldKey() {
        if (mField != null) {
            return mField.getFieldKey();
        }
        return null;
    }

    @Override
    public void clearValue() {

    }

    /**
     * Required fields get their label from FieldUtils.createFieldLabelPrefixRequired; the label is
     * made VISIBLE on every call.
     */
    public void setName(String name) {
        if (mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(name));
        }
        else {
            mName.setText(name);
        }

        mName.setVisibility(VISIBLE);
    }

    public void setDescription(String description) {
        mEntry.setText(description);
        mEntry.setVisibility(View.VISIBLE);
    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

    @Override
    public void setEnabled (Boolean enabled) {
        mEntry.setEnabled(enabled);
        mName.setEnabled(enabled);
        mScanLauncher.setEnabled(enabled);
    }

}

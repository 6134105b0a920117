/*
 * Shows a multi-photo form field: a label, a count of the photos in the field's List value, an add
 * button that starts PhotoMultiCaptureActivity and an edit button that starts
 * PhotoMultiListingActivity, both for a result. The main constructor runs initialize() to inflate
 * and wire the views, then render() to set label, colors and count. mIsEnabled starts false, so
 * until setEnabled(true) is called the add button ignores taps and the label uses the disabled
 * color. Both launches pass the field key and the containing subform picker key as parentFieldKey.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.PhotoMultiCaptureActivity;
import com.sydadex.fastfield.PhotoMultiListingActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.List;

/**
 * The Photo Multi-Picker Field View renders an action button to add a photo to itself. It also render
 * a label taken from {@link Field#getFieldName()}.
 *
 * If the Field is contained inside of a SubForm section, the appropriate extras will be set for
 * the {@link PhotoMultiCaptureActivity}.
 */
public class PhotoMultiPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {

    private Context mContext;
    private Section mContainingSection;
    private Field mField;
    /**
     * Key of the subform picker that contains this field, sent as "parentFieldKey" to both the
     * capture and listing activities.
     */
    private String mSubFormPickerFieldKey;
    private TextView mPhotoCount;
    private TextView mName;
    private ImageButton mPhotoAdd;
    private ImageButton mPhotoEdit;
    /**
     * Defaults to false and is changed only by setEnabled; it gates the add button, selects the
     * label colors and is passed to the listing activity.
     */
    private boolean mIsEnabled;

    public PhotoMultiPicker(Activity context, Section parentSection, Field field, String containingSubFormPickerFieldKey) {
        super(context);
        this.mContext = context;
        this.mContainingSection = parentSection;
        this.mField = field;
        this.mSubFormPickerFieldKey = containingSubFormPickerFieldKey;
        initialize();// Initialize ImageMultiPicker view
        render(this.mField);// render photo multi picker view with the help of Field instance
    }

    /**
     * Leaves every field and view null and inflates nothing; getFieldKey then returns null.
     */
    public PhotoMultiPicker(Context context) {
        super(context);
    }

    private void initialize() {
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_multi_picker, this);// Inflate photo multi picker layout

        this.mName = this.findViewById(R.id.txt_field_description);
        this.mPhotoCount = this.findViewById(R.id.photoCount);
        this.mPhotoAdd = this.findViewById(R.id.photoAdd);
        this.mPhotoEdit = this.findViewById(R.id.photoEdit);
        MaterialButton mTasksLauncher = this.findViewById(R.id.btn_task_launch);

        // Each view gets an id built from the section guid, field key and view name, so the ids
        // depend on section and field; this happens before the constraints below are set.
        this.mName.setId( Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "txt_field_description") );
        this.mPhotoCount.setId( Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "photoCount") );
        this.mPhotoAdd.setId( Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "photoAdd") );
        this.mPhotoEdit.setId( Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "photoEdit") );
        mTasksLauncher.setId( Utilities.generateSafeViewId(this.mContainingSection.getGuid(), this.mField.getFieldKey(), "btn_task_launch") );
        mTasksLauncher.setTag("taskButton");

        // Photo Add
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(this.mPhotoAdd, this.mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(this.mPhotoAdd, mTasksLauncher);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(this.mPhotoAdd);

        // Photo Count
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(this.mPhotoCount, this.mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(this.mPhotoCount, mTasksLauncher);
        // The count sits just before the edit button at the end side, while the add button stays
        // at the start side.
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(this.mPhotoCount, this.mPhotoEdit);

        // Photo Edit
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(this.mPhotoEdit, this.mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(this.mPhotoEdit, mTasksLauncher);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(this.mPhotoEdit);

        // Photo Count
        this.mPhotoCount.setFocusable(true);

        // Photo Add Listener
        this.mPhotoAdd.setFocusable(true);
        this.mPhotoAdd.setOnClickListener(view -> {
            // Returns early while mIsEnabled is false, which is also the state before setEnabled
            // is first called.
            if (!this.mIsEnabled) {
                return;
            }

            // launch camera
            if (!Utilities.permissionCamera(this.mContext)) {
                // When camera permission is missing this tap only requests it, with request code
                // 0; capture starts only on a tap made while the permission is held.
                ActivityCompat.requestPermissions((Activity) this.mContext, new String[]{Manifest.permission.CAMERA}, 0);
            }
            else {
                Bundle extras = new Bundle();
                extras.putString("fieldKey", this.mField.getFieldKey());
                extras.putString("parentFieldKey", this.mSubFormPickerFieldKey);
                Intent photoCaptureIntent = new Intent(this.mContext, PhotoMultiCaptureActivity.class);
                photoCaptureIntent.putExtras(extras);
                ((Activity)this.mContext).startActivityForResult(photoCaptureIntent, Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE);
            }
        });

        // Photo Edit Listener
        this.mPhotoEdit.setFocusable(true);
        this.mPhotoEdit.setOnClickListener(view -> {
            // Does nothing unless the value is a non-empty List: a list of two photos opens the
            // listing, while null, a non-List value or an empty list returns. Unlike add, this
            // does not check mIsEnabled but passes it on as "isEnabled".
            if (this.mField.getValue() == null || !(this.mField.getValue() instanceof List)) {
                return;
            }

            List selectedPhotos = (List) this.mField.getValue();
            if (selectedPhotos == null || selectedPhotos.isEmpty()) {
                return;
            }

            Bundle extras = new Bundle();
            extras.putString("fieldKey", this.mField.getFieldKey());
            extras.putString("parentFieldKey", this.mSubFormPickerFieldKey);
            extras.putBoolean("isEnabled", mIsEnabled);

            // Intent to launch the PhotoListing Activity
            Intent photoMultiListingIntent = new Intent(this.mContext, PhotoMultiListingActivity.class);
            photoMultiListingIntent.putExtras(extras);
            ((Activity)this.mContext).startActivityForResult(photoMultiListingIntent, Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE);
        });
    }

    @Override
    public void render(Field field) {
        // fill in label
        this.mField = field;
        String photoLabel = field.getFieldName();
        if (!photoLabel.isEmpty()) {
            if (this.mField.getRequired()) {
                this.mName.setText(FieldUtils.createFieldLabelPrefixRequired(photoLabel));
            }
            else {
                this.mName.setText(photoLabel);
            }
        }

        // set our background color
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException on an unparseable string, so a
            // non-blank bgColor must be a valid color.
            this.setBackgroundColor(Color.parseColor(this.mField.getBgColor()));
        }
        else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // set font color
        setTextColor();

        // setTextColor runs first, so when no font color is set the count ends up orange from
        // setDisplayValue.
        setDisplayValue();
    }

    /**
     * Enabled with a font color, label and count both get it; enabled without one, only the label
     * gets the default and the count is left to setDisplayValue; disabled, only the label takes
     * the disabled color and the count keeps its earlier color.
     */
    private void setTextColor() {
        if (this.mIsEnabled) {
            if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
                this.mName.setTextColor(Color.parseColor(this.mField.getFontColor()));
                this.mPhotoCount.setTextColor(Color.parseColor(this.mField.getFontColor()));
            }
            else {
                this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }
        else {
            this.mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    /**
     * Sets the photo count for the thumbnail view
     */
    private void setDisplayValue() {
        // set icon colors for add/edit
        this.mPhotoAdd.setColorFilter(ContextCompat.getColor(this.mContext, R.color.form_icons));
        this.mPhotoEdit.setColorFilter(ContextCompat.getColor(this.mContext, R.color.form_icons));

        // if our font color wasn't set by the Form, we'll set it ourselves
        if (Utilities.stringIsBlank(this.mField.getFontColor())) {
            // This runs whether or not the field is enabled, so with no font color the count is
            // holo_orange_dark after every render.
            this.mPhotoCount.setTextColor(ContextCompat.getColor(this.mContext, android.R.color.holo_orange_dark));
        }

        // The count is the list size, so three photos show "3"; a null or non-List value shows
        // "0".
        if (this.mField.getValue() == null || !(this.mField.getValue() instanceof List)) {
            this.mPhotoCount.setText("0");
        }
        else {
            List selectedPhotos = (List) this.mField.getValue();
            this.mPhotoCount.setText(String.valueOf(selectedPhotos.size()));
        }

        // Nothing here sets the label VISIBLE, so once hidden it stays hidden; with tasks enabled
        // it is INVISIBLE and keeps its space, otherwise GONE.
        if (this.mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                this.mName.setVisibility(GONE);
            }
            else {
                this.mName.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public String getFieldKey() {
        if (this.mField != null) {
            return this.mField.getFieldKey();
        }
        return null;
    }

    @Override
    public void clearValue() {

    }

    @Override
    public Section getContainingSection() {
        return mContainingSection;
    }

    @Override
    public void setEnabled (Boolean enabled) {
        this.mPhotoAdd.setEnabled(enabled);
        this.mName.setEnabled(enabled);
        this.mIsEnabled = enabled;

        setTextColor();
    }

}

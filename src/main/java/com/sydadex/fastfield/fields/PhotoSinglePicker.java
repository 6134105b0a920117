/*
 * A form field view that shows one photo as a thumbnail inside an image button and lets the user
 * capture, annotate, view or delete it. The constructor stores its inputs, inflates the layout,
 * gives the child views IDs built from the section GUID and field key, wires the click handlers
 * and then renders the field. A tap while enabled checks camera permission and starts a capture
 * activity for result, passing the current image name; while disabled it opens the stored image
 * for viewing. A confirmed long click deletes the photo, clears the value and tells the host
 * activity through FieldListener. Thumbnails are read from, or written into, the media directory
 * of the current form held in GlobalState.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.PhotoCaptureViewOnlyActivity;
import com.sydadex.fastfield.PhotoSingleCaptureActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.util.ArrayList;

import static com.sydadex.fastfield.utility.Utilities.defaultBackgroundColor;
import static com.sydadex.fastfield.utility.Utilities.defaultFontColor;
import static com.sydadex.fastfield.utility.Utilities.defaultFontColorDisabled;
import static com.sydadex.fastfield.utility.Utilities.stringIsBlank;

public class PhotoSinglePicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
    private Field mField;
    private Section mContainingSection;
    private String mSubFormPickerFieldKey;
    private FieldListener mListener;
    /**
     * The host activity serves as both the FieldListener and the launcher for
     * startActivityForResult, so capture results reach the activity, not this view.
     */
    private Activity mActivity;

    private static final String TAG = "PhotoSinglePicker";

    private TextView mName;
    private TextView mPhotoValue;
    private ImageButton mPhotoPicker;

    /**
     * Starts false, so render() in the constructor paints the labels in the disabled colour until
     * setEnabled(true) is called.
     */
    private boolean mIsEnabled;

    /**
     * Runs no inflation and sets no field, so a view built this way has no children, and
     * getFieldKey() returns null.
     */
    public PhotoSinglePicker(Context context) {
        super(context);
    }

    /**
     * The fields are assigned before initialize() because the view IDs it builds need the section
     * GUID and field key; subFormPickerFieldKey later travels as "parentFieldKey" in the capture
     * bundle.
     */
    public PhotoSinglePicker(Activity activity, Section containingSection, Field field, String subFormPickerFieldKey) {
        super(activity);

        this.mActivity = activity;
        this.mContainingSection = containingSection;
        this.mField = field;
        this.mSubFormPickerFieldKey = subFormPickerFieldKey;

        initialize();
        render(mField);
    }

    private void initialize() {

        try {
            // The cast fails for an activity that does not implement FieldListener, and
            // construction then aborts with a clearer message.
            mListener = (FieldListener) mActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(mActivity + " must implement FieldListener");
        }

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_photo_picker, this);

        mName = findViewById(R.id.txt_field_description);
        mPhotoValue = findViewById(R.id.photoValue);
        mPhotoPicker = findViewById(R.id.photoPicker);
        MaterialButton taskLaunchButton = findViewById(R.id.btn_task_launch);

        // Each child gets an ID from section GUID, field key and a suffix, so several copies of
        // this layout in one hierarchy do not share the XML IDs; this runs before the constraint
        // calls, since ConstraintLayout constraints refer to views by ID.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mPhotoValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "photoValue"));
        mPhotoPicker.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "photoPicker"));
        taskLaunchButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        taskLaunchButton.setTag("taskButton");

        // The value text sits between the label and the task button, running from the parent's
        // start edge to the picker, which is pinned to the parent's end edge.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mPhotoValue, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mPhotoValue, taskLaunchButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mPhotoValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mPhotoValue, mPhotoPicker);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mPhotoPicker, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mPhotoPicker, taskLaunchButton);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mPhotoPicker);

        mPhotoPicker.setFocusable(true);
        mPhotoPicker.setOnClickListener(v -> {
            if (mIsEnabled) {
                // When enabled and camera permission is missing, it asks for it with request code
                // 0 and returns, so the user has to tap again after granting; a disabled tap skips
                // this check.
                if (Utilities.permissionCamera(mActivity) == false) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA}, 0);
                    return;
                }
            }

            // Gather initial value if exists
            String thisImage = null;

            // The value may be a String or a list of names; a list gives its first element, while
            // an empty list or any other type leaves thisImage null.
            if (mField.getValue() instanceof String) {
                thisImage = (String) mField.getValue();
            } else if (mField.getValue() instanceof ArrayList && !((ArrayList<?>) mField.getValue()).isEmpty()) {
                ArrayList<String> imageList = (ArrayList<String>) mField.getValue();
                thisImage = imageList.get(0);
            }

            if (mIsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString("fieldKey", mField.getFieldKey());
                bundle.putString("parentFieldKey", mSubFormPickerFieldKey);
                bundle.putString("fieldValueString", thisImage);
                Intent intent;

                // Annotation-enabled fields go to the capture activity; other fields go to the
                // view-only capture screen.
                if (mField.getAllowAnnotation()) {
                    intent = new Intent(mActivity, PhotoSingleCaptureActivity.class);
                } else {
                    intent = new Intent(mActivity, PhotoCaptureViewOnlyActivity.class);

                }

                intent.putExtras(bundle);
                mActivity.startActivityForResult(intent, Constants.FIELD_PHOTOPICKER_REQUEST_CODE);

            } else {
                // A disabled field with no image name ignores the tap.
                if (!stringIsBlank(thisImage)) {
                    String path = GlobalState.getInstance().currentForm.mediaDirectory();
                    ImageUtils.viewImage(mActivity, path, thisImage);
                }
            }
        });

        mPhotoPicker.setLongClickable(true);
        // Returning true consumes every long press, even when disabled, so it never falls through
        // to the click handler.
        mPhotoPicker.setOnLongClickListener(v -> {
            if (mIsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.photo_delete);
                builder.setMessage(R.string.photo_delete_confirm);
                builder.setNegativeButton(R.string.cancel_uc, null);
                builder.setPositiveButton(R.string.delete_uc, (dialog, id) -> {
                    // Photo index 0 is deleted before the value is nulled; the display is then
                    // refreshed and the listener is notified with a null value.
                    ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, 0);
                    mField.setValue(null);
                    setDisplayValue();
                    mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
                });
                builder.show();
            }
            return true;
        });

    }

    @Override
    public void render(Field thisField) {
        // The label is only written for a non-empty name, so an empty name keeps whatever text the
        // label already had.
        this.mField = thisField;

        if (!(mField.getFieldName().isEmpty())) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
            } else {
                mName.setText(mField.getFieldName());
            }
        }

        setDisplayValue();

        if (!(stringIsBlank(mField.getBgColor()))) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the field's bgColor must be a colour string it accepts.
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            setBackgroundColor(Color.parseColor(defaultBackgroundColor()));
        }

        setTextColor();
    }

    private void setTextColor() {
        // A field's own font colour applies only while enabled; disabled fields always use the
        // default disabled colour.
        if (mIsEnabled) {
            if (!(stringIsBlank(mField.getFontColor()))) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mPhotoValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(defaultFontColor()));
                mPhotoValue.setTextColor(Color.parseColor(defaultFontColor()));
            }
        } else {
            mName.setTextColor(Color.parseColor(defaultFontColorDisabled()));
            mPhotoValue.setTextColor(Color.parseColor(defaultFontColorDisabled()));
        }
    }

    private void setDisplayValue() {

        // Shows the camera icon when there is no value, no current form, or an empty list; the
        // hint is only set when the placeholder text is non-blank.
        if (mField.getValue() == null || GlobalState.getInstance().currentForm == null
                || (mField.getValue() instanceof ArrayList && ((ArrayList<?>) mField.getValue()).isEmpty())) {
            mPhotoPicker.setImageResource(R.drawable.form_camera);
            mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
            String placeholderText = mField.getPlaceholderText();

            if (!stringIsBlank(placeholderText)) {
                mPhotoValue.setHint(placeholderText);
                mPhotoValue.setHintTextColor(Color.GRAY);
            }
        } else {
            String value = "";

            // A list value shows only its first element; an empty list is handled above.
            if (mField.getValue() instanceof ArrayList) {
                ArrayList<String> imageList = (ArrayList<String>) mField.getValue();
                value = imageList.get(0);
            } else if (mField.getValue() instanceof String) {
                value = (String) mField.getValue();
            }

            // The extension swap is anchored at the end and ignores case: "IMG_1.PNG" becomes
            // "IMG_1.jpg" and "a.jpeg" becomes "a.jpg", giving the thumbnail file
            // "thumb_IMG_1.jpg".
            String thumb = value;
            // Thumbnails are stored with a .jpg extension, so map .png and .jpeg to .jpg
            thumb = thumb.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");
            File thumbNail = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("thumb_%s", thumb));

            // Check for cached thumbnail
            if (thumbNail.exists()) {
                Bitmap bmThumb = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", thumb));
                mPhotoPicker.setImageBitmap(bmThumb);
                mPhotoPicker.setColorFilter(null);
            } else {
                try {
                    // Try to create a thumbnail
                    File photo = new File(GlobalState.getInstance().currentForm.mediaDirectory(), value);

                    // If the original photo is not on disk, no thumbnail is made and the
                    // placeholder icon is shown instead.
                    if (photo.exists()) {
                        Bitmap thumB = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), value, 300, 300);
                        // The name passed here has its extension stripped ("thumb_IMG_1"), while
                        // the load below reads "/thumb_IMG_1.jpg", so the two rely on the save
                        // writing a .jpg file.
                        ImageUtils.saveImageJPEG(thumB, 300, String.format("thumb_%s",
                                thumb.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "")), GlobalState.getInstance().currentForm.mediaDirectory(), 100);

                        Bitmap bmThumb = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", thumb));
                        mPhotoPicker.setImageBitmap(bmThumb);
                        mPhotoPicker.setColorFilter(null);
                    } else {
                        mPhotoPicker.setImageResource(R.drawable.form_camera);
                        mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
                        String placeholderText = mField.getPlaceholderText();

                        if (!stringIsBlank(placeholderText)) {
                            mPhotoValue.setHint(placeholderText);
                            mPhotoValue.setHintTextColor(Color.GRAY);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while decoding, saving or loading is logged, and the view falls
                    // back to the camera icon and placeholder.
                    Utilities.logException(e);
                    Utilities.logError(TAG, String.format("setDisplayValue(), create thumbnail: %s", e.getMessage()));
                    mPhotoPicker.setImageResource(R.drawable.form_camera);
                    mPhotoPicker.setColorFilter(ContextCompat.getColor(mActivity, R.color.form_icons));
                    String placeholderText = mField.getPlaceholderText();

                    if (!stringIsBlank(placeholderText)) {
                        mPhotoValue.setHint(placeholderText);
                        mPhotoValue.setHintTextColor(Color.GRAY);
                    }
                }
            }
        }

        // A hidden label is removed from layout (GONE) when tasks are off but keeps its space
        // (INVISIBLE) when tasks are on; nothing here makes it visible again.
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mName.setVisibility(GONE);
            } else {
                mName.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void setEnabled(Boolean enabled) {
        // Only the label's enabled state changes; the picker stays clickable and checks mIsEnabled
        // itself, which is why disabled taps can still open the image for viewing.
        mIsEnabled = enabled;
        mName.setEnabled(enabled);
        setTextColor();
    }

    @Override
    public void clearValue() {}

    @Override
    public String getFieldKey() {
        // mField is null only for views built with the single-argument constructor.
        if (mField != null) {
            return mField.getFieldKey();
        } else {
            return null;
        }
    }

    @Override
    public Section getContainingSection() { return mContainingSection; }
}

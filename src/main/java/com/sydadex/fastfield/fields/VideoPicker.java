/*
 * Shows a form field for a captured video: a label, a value text and an image button that shows a
 * thumbnail once the field holds a value. The activity-based constructor stores the section, field
 * and parent key, then initialize inflates and wires the views before render fills them. Tapping
 * the button starts the video capture activity for a result, passing the field key and parent
 * field key; the result returns to the hosting activity under the video picker request code.
 * setEnabled and render both end in setTextColor, which reads the shared enabled flag.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.VideoCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

//
//  VideoPicker
//  This Form field displays an image button. Tapping this button will launch the Video Capture Activity
//  The class has the following interfaces:
//      (1) FieldRefreshListener
//      (2) FieldRuleListener
//      (3) FieldLayoutCommon
//  Item Properties include:
//      "videoPicker", "txt_field_description"

@SuppressLint("ViewConstructor")
public class VideoPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon
{
    // MARK: Member Variables
    private Context mContext;
    /**
     * Stored unchanged from the constructor and passed to the capture activity as
     * "parentFieldKey".
     */
    private String mParentFieldKey;
    private Field mField;
    private TextView mTxtName;
    private TextView mTxtVideoValue;

    private ImageButton mImgBtnVideoPicker;
    private Section mContainingSection;
    /**
     * Starts false, so until setEnabled(true) runs the texts use the disabled font color and the
     * click listener goes straight to launching.
     */
    private boolean mIsEnabled;

    // MARK: Constructors/Initializers

    public VideoPicker(Activity activity, Section theContainingSection, Field field, String parentFieldKey)
    {
        super(activity);
        mContext = activity;
        mContainingSection = theContainingSection;
        mField = field;
        mParentFieldKey = parentFieldKey;

        // initialize must run before render, because render writes to the views that initialize
        // looks up; the id generation also reads the section and field set just above.
        this.initialize();
        this.render(mField);
    }

    // Minimal constructor; does not inflate the field layout.
    public VideoPicker(Context context)
    {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initialize()
    {
        LayoutInflater mInflater = (LayoutInflater) this.mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.field_video_picker, this);

        mTxtName = findViewById(R.id.txt_field_description);
        mTxtVideoValue = findViewById(R.id.videoValue);
        mImgBtnVideoPicker = findViewById(R.id.videoPicker);
        MaterialButton btnTaskLaunch = findViewById(R.id.btn_task_launch);

        // Assign view ids unique to this section and field.
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtVideoValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "videoValue"));
        mImgBtnVideoPicker.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "videoPicker"));
        btnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        // The tag stays fixed while the id becomes per-field, so every field's task button carries
        // the same marker.
        btnTaskLaunch.setTag("taskButton");

        // Constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtVideoValue, mTxtName);
        // The value text sits between the label and the task button and ends where the picker
        // button starts, so long text does not run under the button.
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtVideoValue, btnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtVideoValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtVideoValue, mImgBtnVideoPicker);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mImgBtnVideoPicker, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mImgBtnVideoPicker, btnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mImgBtnVideoPicker);

        mTxtVideoValue.setFocusable(true);

        mImgBtnVideoPicker.setFocusable(true);
        mImgBtnVideoPicker.setOnClickListener(v -> {
            // The permission request happens only while the field is enabled and camera permission
            // is missing.
            if (mIsEnabled && !Utilities.permissionCamera(mContext)) {
                // The click ends here without launching, so capture starts only on a later tap
                // once permission has been granted.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 0);
                return;
            }

            Bundle bundle = new Bundle();
            // The capture activity gets the keys it needs to link its result back to this field.
            bundle.putString("fieldKey", mField.getFieldKey());
            bundle.putString("parentFieldKey", mParentFieldKey);

            Intent intent = new Intent(mContext, VideoCaptureViewActivity.class);
            intent.putExtras(bundle);

            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_VIDEOPICKER_REQUEST_CODE);
        });
    }

    // MARK: FieldRefreshListener
    public void render(Field theField)
    {
        // Replacing the stored field means later getFieldKey calls and clicks use this object.
        mField = theField;

        String theDescription = mField.getFieldName();
        // An empty name leaves the label text unchanged; required fields get the prefixed label
        // instead of the plain name.
        if (!theDescription.isEmpty()) {
            // Required fields get a prefixed label
            if (mField.getRequired()) {
                mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(theDescription));
            }
            else {
                mTxtName.setText(theDescription);
            }
        }

        this.setDisplayValue();

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        this.setTextColor();
    }

    /**
     * Chooses one color for both the label and the value text: the field's font color or the
     * default while enabled, the disabled color otherwise.
     */
    private void setTextColor()
    {
        // If field is enabled use custom or default color.
        // If disabled color always reflects that.
        if (mIsEnabled) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
                mTxtVideoValue.setTextColor(Color.parseColor(mField.getFontColor()));
            }
            else {
                mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
                mTxtVideoValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        }
        else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            mTxtVideoValue.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    private void setDisplayValue()
    {
        if (mField.getValue() != null) {
            // The thumbnail path is built from the value plus ".jpg" with a "thumb_" prefix; a
            // value of abc loads /thumb_abc.jpg from the current form's media directory.
            String theFilename = mField.getValue().toString() + ".jpg";
            Bitmap theThumbnail = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + theFilename);
            mImgBtnVideoPicker.setImageBitmap(theThumbnail);
            // Clearing the tint shows the thumbnail in its own colors; the placeholder icon below
            // is tinted with the form icon color instead.
            mImgBtnVideoPicker.setColorFilter(null);
        }
        else {
            mImgBtnVideoPicker.setImageResource(R.drawable.form_video);
            mImgBtnVideoPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        }

        // With tasks enabled the hidden label keeps its space (INVISIBLE) instead of collapsing
        // (GONE).
        if (mField.getLabelHidden()) {
            if (!GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(View.GONE);
            }
            else {
                mTxtName.setVisibility(View.INVISIBLE);
            }
        }
    }

    // MARK: FieldRuleListener
    public void clearValue() {
    }

    public void setEnabled(Boolean enabled)
    {
        // Only the label's enabled state changes here; the picker button's is left as it is.
        mIsEnabled = enabled;
        mTxtName.setEnabled(enabled);
        this.setTextColor();
    }

    // MARK: FieldLayoutCommon
    public String getFieldKey()
    {
        // The field is null when the view was built through the minimal constructor.
        if (mField != null) {
            return mField.getFieldKey();
        }

        return null;
    }

    public Section getContainingSection()
    {
        return mContainingSection;
    }
}

/*
 * A form field view that shows a label and a summary of a recorded audio clip, and starts an audio
 * capture screen for a result when its icon button is tapped. The Activity constructor stores the
 * section, field and parent field key. It then calls initialize to inflate the layout, give the
 * views per-section and per-field ids, constrain them and attach the click handler, and finally
 * calls render. render fills in the label, background, text colours and value text. mIsEnabled,
 * set through setEnabled, controls whether the click handler checks permission and microphone, and
 * picks the text colours. The value text is the clip's duration, read from the file in the current
 * form's media directory.
 */
package com.sydadex.fastfield.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.AudioCaptureViewActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.AudioUtils;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class AudioPicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
    private TextView mName;
    private TextView mAudioValue;

    /**
     * Replaced by each call to render; getFieldKey and the click handler read whichever field was
     * stored last.
     */
    private Field mField;
    /**
     * Sent to the capture activity as the "parentFieldKey" extra next to the field's own key.
     */
    private String mParentFieldKey;
    private Section mContainingSection;
    private Context mContext;

    /**
     * Starts false, and the constructor calls render before anyone can call setEnabled, so the
     * first render uses the disabled text colours.
     */
    private boolean mIsEnabled;

    /**
     * Leaves the context, field and section null and inflates nothing, so render and setEnabled
     * would dereference null on a view built this way.
     */
    public AudioPicker(Context context) {
        super(context);
    }

    /**
     * The context has to be an Activity, because the click handler casts it both to request the
     * permission and to start the capture screen for a result.
     */
    public AudioPicker(Activity context, Section containingSection, Field field, String parentFieldKey){
        super(context);
        mContext = context;
        this.mContainingSection = containingSection;
        mField = field;
        mParentFieldKey = parentFieldKey;

        initialize();
        this.render(mField);
    }

    private void initialize(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null)
            inflater.inflate(R.layout.field_audio_picker, this);

        mName = this.findViewById(R.id.txt_field_description);
        mAudioValue = this.findViewById(R.id.audioValue);
        ImageButton btn = this.findViewById(R.id.audioPicker);
        MaterialButton btnLaunchTask = this.findViewById(R.id.btn_task_launch);
        // Each id is built from the section guid, the field key and the view's name. The
        // constraint calls below come after these setId calls, so any ids they read are the new
        // ones.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mAudioValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "audioValue"));
        btn.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "audioPicker"));
        btnLaunchTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnLaunchTask.setTag("taskButton");
        
        // The value text fills the band between the label and the task button, from the parent's
        // start edge to the picker button.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mAudioValue, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mAudioValue, btnLaunchTask);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mAudioValue);
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mAudioValue, btn);

        // The picker button shares that vertical band and is pinned to the parent's end edge.
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(btn, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(btn, btnLaunchTask);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(btn);

        mAudioValue.setFocusable(true);
        btn.setFocusable(true);
        btn.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        btn.setOnClickListener(view -> {
            // After asking for the permission the handler returns, so capture does not start on
            // this tap; the user taps again once permission is granted.
            if(mIsEnabled && !Utilities.permissionAudio(mContext)) {
                ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                return;
            }

            // Runs only after the permission check has passed, so a device without a microphone
            // still gets the permission prompt first.
            if(!hasMicrophone() && mIsEnabled) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.audio_picker);
                alertDialogBuilder.setMessage(R.string.audio_picker_no_mic);
                // Because the dialog is not cancelable, this no-op OK button is the only way to
                // close it.
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {});
                alertDialogBuilder.show();
                return;
            }

            // The result comes back to the hosting activity under FIELD_AUDIOPICKER_REQUEST_CODE;
            // the two keys let that code find this field.
            Bundle args = new Bundle();
            args.putString("fieldKey", mField.getFieldKey());
            args.putString("parentFieldKey", mParentFieldKey);
            Intent audioCaptureViewActivity = new Intent(mContext, AudioCaptureViewActivity.class);
            audioCaptureViewActivity.putExtras(args);
            ((Activity)mContext).startActivityForResult(audioCaptureViewActivity, Constants.FIELD_AUDIOPICKER_REQUEST_CODE);
        });
    }

    private boolean hasMicrophone() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void render(Field field) {
        this.mField = field;

        if(mField.getRequired()) {
            mName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mName.setText(mField.getFieldName());
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so bgColor
        // must be a valid colour string or blank.
        if(!Utilities.stringIsBlank(mField.getBgColor())) {
            setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        // The order matters: setDisplayValue runs last, so when no font colour is set its black or
        // gray choice for the value text replaces the colour set here.
        this.setTextColor();
        this.setDisplayValue();
    }

    /**
     * When enabled with no font colour, only the label gets the default colour; the value text
     * keeps whatever colour setDisplayValue gave it.
     */
    private void setTextColor() {
        if (mIsEnabled) {
            if (!Utilities.stringIsBlank(mField.getFontColor())) {
                mName.setTextColor(Color.parseColor(mField.getFontColor()));
                mAudioValue.setTextColor(Color.parseColor(mField.getFontColor()));
            } else {
                mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            }
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
            mAudioValue.setTextColor(Color.parseColor(Utilities.defaultFontColorDisabled()));
        }
    }

    private void setDisplayValue() {
        // The label is made invisible (still taking space) when tasks are on, and gone otherwise.
        // Nothing here sets it back to visible, so once hidden it stays hidden across renders.
        if(mField.getLabelHidden())
            if(GlobalState.getInstance().isTasksEnabled())
                mName.setVisibility(View.INVISIBLE);
            else
                mName.setVisibility(View.GONE);
        
        // A stored value shows its duration text, otherwise the placeholder is shown. If both are
        // null the text from the previous render is left in place.
        if(mField.getValue() != null) {
            String audioText = getAudioDurationText(String.valueOf(mField.getValue()));
            mAudioValue.setText(audioText);
            
            if(Utilities.stringIsBlank(mField.getFontColor()))
                mAudioValue.setTextColor(Color.BLACK);
        } else if(mField.getPlaceholderText() != null) {
            mAudioValue.setText(mField.getPlaceholderText());
            
            if(Utilities.stringIsBlank(mField.getFontColor()))
                mAudioValue.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void setEnabled(Boolean state) {
        // The button stays clickable; the enabled state takes effect inside the click handler
        // through mIsEnabled.
        mIsEnabled = state;
        mName.setEnabled(state);
        this.setTextColor();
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

    /**
     * Example: the value "clip.m4a" gives the path mediaDirectory + "/clip.m4a". A duration of
     * "65000" becomes 65000 ms, which is formatted by formatDurationSeconds and put into the
     * audio_duration_seconds string.
     */
    private String getAudioDurationText(String audioFilename) {
        if (audioFilename == null || audioFilename.isEmpty()) {
            return "";
        }
        
        try {
            String audioPath = GlobalState.getInstance().currentForm.mediaDirectory() + "/" + audioFilename;
            
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            String durationStr;
            try {
                retriever.setDataSource(audioPath);
                
                durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                // Release happens in finally, so the retriever is freed even when setDataSource
                // throws.
                retriever.release();
            }
            
            if (durationStr != null) {
                long durationMs = Long.parseLong(durationStr);
                String formattedDuration = AudioUtils.formatDurationSeconds(durationMs);
                return mContext.getString(R.string.audio_duration_seconds, formattedDuration);
            } else {
                // When the file has no duration metadata, the raw file name is shown instead.
                return audioFilename;
            }
        } catch (Exception e) {
            Utilities.logError("AudioPicker", "Failed to get audio duration: " + e.getMessage());
            return audioFilename;
        }
    }
}

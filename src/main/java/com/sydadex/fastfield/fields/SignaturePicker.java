/*
 * A form field view for a signature: a label, a text line that can show a placeholder hint, and an
 * image button that starts SignatureCaptureViewActivity for a result. The field key and parent
 * field key are passed to that activity as extras. The field's value is used as a file name inside
 * the current form's media directory. render shows a "thumb_" JPEG thumbnail of that file,
 * building the thumbnail from the original image when only the original exists. This class does
 * not receive the activity's result; it only redraws when render is called with a field.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SignatureCaptureViewActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class SignaturePicker extends ConstraintLayout implements FieldRefreshListener, FieldRuleListener, FieldLayoutCommon {
	private Context mContext;
	
	private TextView mTxtName;
	private TextView mTxtSignatureValue;
	private ImageButton mImgBtnSignaturePicker;
	
	private Field mField;
    private Section mContainingSection;

	/**
	 * Passed unchanged to the capture activity as the "parentFieldKey" extra.
	 */
	private String PARENT_FIELD_KEY;


	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	public SignaturePicker(Activity mContext, Section container, Field field, String parentFieldKey) {
		super(mContext);
        this.mContext = mContext;
        this.mContainingSection = container;
		this.mField = field;
		this.PARENT_FIELD_KEY = parentFieldKey;
		// The section and field must be set before initialize, because the view IDs are built from
		// them.
		initialize();
		render(mField);
	}
	
	public SignaturePicker(Context m){
		super(m);
	}

	
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	private void initialize() {

	    // Inflate field layout and bind UI elements
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.field_signature_picker, this);
		
		// Bind views
		mTxtName = findViewById(R.id.txt_field_description);
		mTxtSignatureValue = findViewById(R.id.signatureValue);
		mImgBtnSignaturePicker = findViewById(R.id.imgBtnSignaturePicker);
		MaterialButton mButtonTask = findViewById(R.id.btn_task_launch);
		
		// assign component ids
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtSignatureValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "signatureValue"));
        mImgBtnSignaturePicker.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "imgBtnSignaturePicker"));
        mButtonTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));

        mButtonTask.setTag("taskButton");
		
		//adjust layout of viz editor
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtSignatureValue, mTxtName);
	    FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mTxtSignatureValue, mButtonTask);
		FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtSignatureValue);
		FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mTxtSignatureValue, mImgBtnSignaturePicker);
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mImgBtnSignaturePicker, mTxtName);
		FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mImgBtnSignaturePicker, mButtonTask);
		FieldUtils.constrainEndOfSourceViewToEndOfParentView(mImgBtnSignaturePicker);
		
		this.setFocusable(true);
		mImgBtnSignaturePicker.setFocusable(true);
		
		mImgBtnSignaturePicker.setOnClickListener((v) -> {
			Bundle extras = new Bundle();

			extras.putString("fieldKey", mField.getFieldKey());
			extras.putString("parentFieldKey", PARENT_FIELD_KEY);

			Intent signatureIntent = new Intent(mContext, SignatureCaptureViewActivity.class);
			signatureIntent.putExtras(extras);
			
			((Activity) mContext).startActivityForResult(signatureIntent, Constants.FIELD_SIGNATUREPICKER_REQUEST_CODE);
		});
	}
	
	@Override
	public void render(Field field) {
		// The argument replaces the stored field, so later calls can pass an updated model.
		this.mField = field;
		
		// Label
		String label = field.getFieldName();
        // An empty name leaves whatever label text was there before.
        if (!label.isEmpty()) {
            if (mField.getRequired()) {
            	mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(label));
            } else {
            	mTxtName.setText(label);
            }
		}
		
		setDisplayValue();
		
		// Background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
		}else{
			this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}
			
		// Font color
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
	}
	
	private void setDisplayValue() {
	    if (mField.getValue() != null) {
	    	// String.valueOf accepts any value type, so a value such as "sig_7.png" is used as a
	    	// file name.
	    	String signaturePath = String.valueOf(mField.getValue());
	    	
	    	// thumbnails are stored as jpg
			String thumbnailPath = signaturePath.replaceAll("(?i)\\.jpeg$|(?i)\\.png$", ".jpg");
			
			// For "sig_7.png" this checks for "thumb_sig_7.jpg" in the form's media directory.
			File thumbnailExists = new File(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("thumb_%s", thumbnailPath));
			if (thumbnailExists.exists()) {
				Bitmap bitmapThumbnail = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", thumbnailPath));
                
                mImgBtnSignaturePicker.setImageBitmap(bitmapThumbnail);
                mImgBtnSignaturePicker.setColorFilter(null);
				mTxtSignatureValue.setHint("");
			
			} else {
				File originalImageExists = new File(GlobalState.getInstance().currentForm.mediaDirectory(), signaturePath);
			
				if (originalImageExists.exists()) {

                    // The original is decoded with 300 by 300 as the target size, which keeps the
                    // thumbnail small.
                    Bitmap originalImageBitmap = ImageUtils.decodeSampledBitmapFromPath(GlobalState.getInstance().currentForm.mediaDirectory(), signaturePath, 300, 300);

					if (signaturePath.endsWith(".png") || signaturePath.endsWith(".PNG")) {
						
						Bitmap mutablePNG;
						// setPixel needs a mutable bitmap, so the pixels are edited on an
						// ARGB_8888 copy rather than on the decoded one.
						mutablePNG = originalImageBitmap.copy(Bitmap.Config.ARGB_8888, true);
						
						// replace transparent pixels with white
						for (int x = 0; x < mutablePNG.getWidth(); x++) {
							for (int y = 0; y < mutablePNG.getHeight(); y++) {
								int currentColor = mutablePNG.getPixel(x, y);

								if (currentColor == Color.TRANSPARENT) {
									mutablePNG.setPixel(x, y, Color.WHITE);
								}
							}
						}
						
						originalImageBitmap = mutablePNG;
					}
					
					if (signaturePath.endsWith(".png") || signaturePath.endsWith(".PNG")) {
						// The name is passed without an extension, for example "thumb_sig_7" for
						// "sig_7.png". PNG input uses the overload without the 300 argument.
						ImageUtils.saveImageJPEG(originalImageBitmap, String.format("thumb_%s", thumbnailPath.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "")), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
					} else {
					    ImageUtils.saveImageJPEG(originalImageBitmap, 300, String.format("thumb_%s", thumbnailPath.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "")), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
					}

					// Loads the thumbnail back from disk by the same "thumb_" name checked above,
					// so the first render and later renders show the same file.
					Bitmap bitmapThumbnail = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), String.format("/thumb_%s", thumbnailPath));
					
					mImgBtnSignaturePicker.setImageBitmap(bitmapThumbnail);
					mImgBtnSignaturePicker.setColorFilter(null);
					mTxtSignatureValue.setHint("");
				} else {     // show the signature graphic if no image is present
					
					// Neither the thumbnail nor the original exists, so the tinted signature icon
					// is shown, with the placeholder as a hint if one is set.
					mImgBtnSignaturePicker.setImageResource(R.drawable.form_signature);
					mImgBtnSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
					

					String placeholderText = mField.getPlaceholderText();
					
					if(!Utilities.stringIsBlank(placeholderText)){
						mTxtSignatureValue.setHint(placeholderText);
						mTxtSignatureValue.setHintTextColor(Color.GRAY);
					}
				}
			}
	    } else {
			// With no value, the display is the same as when the image files are missing.
			mImgBtnSignaturePicker.setImageResource(R.drawable.form_signature);
			mImgBtnSignaturePicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));

			String placeholderText = mField.getPlaceholderText();

			if(!Utilities.stringIsBlank(placeholderText)){
				mTxtSignatureValue.setHint(placeholderText);
				mTxtSignatureValue.setHintTextColor(Color.GRAY);
			}
		}
	    
	    // render sets the label text but never sets it VISIBLE again, so once this hides the label
	    // it stays hidden.
	    if (mField.getLabelHidden()) {
	    	if (! GlobalState.getInstance().isTasksEnabled()) {
				mTxtName.setVisibility(GONE);
			} else {
				mTxtName.setVisibility(INVISIBLE);
			}
		}
	}
	
	@Override
	public void setEnabled(Boolean enabled) {
		// The signature text line is not included here and keeps its current enabled state.
		mImgBtnSignaturePicker.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
	}
	
	@Override
	public void clearValue() { }
	
	public String getFieldKey() {
		return mField != null ? mField.getFieldKey() : null;
	}

    public Section getContainingSection() {
        return mContainingSection;
    }

}

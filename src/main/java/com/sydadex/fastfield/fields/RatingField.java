package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Boast;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rating buttons sit in a LinearLayout. Their tags are 1..max, plus -1 for the NA button when
 * reset is included. For example, max 5 with reset gives -1,1,2,3,4,5.
 */
public class RatingField extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

	private Section mContainingSection;
	private Field mField;
	private Context mContext;
	private FieldListener mListener;
	private LinearLayout mRatingView;
	private LinkedHashMap<Integer, View> mRatingFields;
	private TextView mTxtName;

	public RatingField(Activity activity, Section containingSection, Field field) {
		super(activity);

		// Save the parameters
		mContext = activity;
		mContainingSection = containingSection;
		mField = field;

		initialize();
		render(mField);
	}

    public RatingField(Context context) {
        super(context);
    }

	// Update the rating buttons based on the rating passed in.
	// -1 is the NA rating
	private void updateRatingButtonsForCurrentRating(int rating, Boolean showToast) {

		// Show a toast with the rating label, if any
		if (mField.getShowHelpers()) {
			if (!mField.getRatingLabels().isEmpty()) {
				if (rating > 0) {
					String text = (String) mField.getRatingLabels().get(rating - 1);
					if (showToast) {
						if (!Utilities.stringIsBlank(text)) {
							Boast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
						}
						else {
							Boast.makeText(mContext, String.valueOf(rating), Toast.LENGTH_SHORT).show();
						}
					}
				}
				else if (rating == -1) {
					if (showToast) {
						Boast.makeText(mContext, mContext.getString(R.string.na), Toast.LENGTH_SHORT).show();
					}
				}
			}
			else {
				if (rating > 0) {
					if (showToast) {
						Boast.makeText(mContext, String.valueOf(rating), Toast.LENGTH_SHORT).show();
					}
				}
				else if (rating == -1) {
					if (showToast) {
						Boast.makeText(mContext, mContext.getString(R.string.na), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
		for (Map.Entry<Integer, View> entry : mRatingFields.entrySet()) {

			ImageButton button = (ImageButton)entry.getValue();
			// Tags are stored as Integer and read back through toString().
			int tagValue = Integer.parseInt(button.getTag().toString());

			// In multi-select mode every rating below the chosen one is lit as well, but the NA
			// button never is. In single-select mode only the exact match is lit.
			if (tagValue < rating) {

				if ((tagValue != -1) && (mField.getAllowMultiSelect())) {
					button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
				}
				else {
					button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
				}
			}
			else if (tagValue == rating) {
				button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_on));
			}
			else {
				if (rating == -1) {
					button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
				}
				else {
					button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));
				}
			}
		}
	}

	private void initialize() {

		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.field_rating, this);

		// Get a hold of the listener
		Activity activity = (Activity) mContext;
		try {
			// The hosting activity must implement FieldListener. Otherwise construction fails with
			// a message naming the activity.
			mListener = (FieldListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(String.format("%s must implement FieldListener", activity));
		}

		// Hook up the views
		mRatingView = (LinearLayout) findViewById(R.id.ratingView);
		mTxtName = (TextView) findViewById(R.id.txt_field_description);

		if (mField.getRequired()) {
			mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
		} 
		else {
			mTxtName.setText(mField.getFieldName());
		}

		MaterialButton taskButton = findViewById(R.id.btn_task_launch);

		//Generate a safe ID for the views
		mRatingView.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "ratingView"));
		mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
		taskButton.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
		taskButton.setTag("taskButton");
		
		//Use the safe ID to define the relationships in the constraint layout
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mRatingView, mTxtName);
		FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mRatingView, taskButton);
		FieldUtils.constrainStartOfSourceViewToStartOfParentView(mRatingView);
		FieldUtils.constrainEndOfSourceViewToEndOfParentView(mRatingView);

		// Create the rating buttons. If reset is included, one extra button
		// is added to represent the NA value
		mRatingFields = new LinkedHashMap<Integer, View>();
		mRatingView.removeAllViews();
		mRatingView.setFocusable(true);
		int numberOfViews = mField.getRatingRangeMax();
		if (mField.getIncludeReset()) {
			// The NA button counts toward the total, so max 8 with reset gives 9 buttons and
			// triggers the scaling below.
			++numberOfViews; // Add 1 for NA button
		}

		// Convert image dimension from dp to pixels
		float scale = mContext.getResources().getDisplayMetrics().density;
		int sizeDP = 26;
		// 26dp is converted to pixels; at density 2.0 this gives 52 px.
		int imageWidthInPixels = (int)(sizeDP * scale);
		
		for (int index = -1; index < numberOfViews - 1; index++) {
			ImageButton button = new ImageButton(mContext);
			// Use larger padding in two-pane mode
			if (GlobalState.getInstance().isTwoPane()) {
				// Padding values are raw pixels, not dp.
				button.setPadding(0, 15, 15, 15);
			}
			else {
				button.setPadding(0, 7, 7, 7);
			}

			// Set the tag so we can tell what button has been clicked
			int tagValue = 0;
			if (mField.getIncludeReset()) {
				if (index < 0) {
					tagValue = -1;
				}
				else {
					tagValue = index + 1;
				}
			}
			else {
				tagValue = index + 2;
			}
			button.setTag(tagValue);

			// Now set the button picture
			Drawable drawable;
			if (mField.getIncludeReset() && tagValue == -1) {
				// Get the NA image
				drawable = Utilities.getAndroidDrawable("form_ratingna", mContext);
				// If we have more than 8 buttons, scale down the images
				if ((drawable != null) && (numberOfViews > 8)) {
					// Don't scale the image when its a two pane
					if (!GlobalState.getInstance().isTwoPane()) {
						// This assumes a BitmapDrawable; any other drawable type would throw
						// ClassCastException here.
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, imageWidthInPixels, imageWidthInPixels, true));
					}
				}
				button.setImageDrawable(drawable);
			}
			else {
				// Tag 3 loads "form_rating3". If the resource is missing, the button is left
				// without an image.
				drawable = Utilities.getAndroidDrawable(String.format("form_rating%s", tagValue), mContext);
				// If we have more than 8 buttons, scale down the images
				if ((drawable != null) && (numberOfViews > 8)) {
					// Don't scale the image when its a two pane
					if (!GlobalState.getInstance().isTwoPane()) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, imageWidthInPixels, imageWidthInPixels, true));
					}
				}
				if (drawable != null)
					button.setImageDrawable(drawable);
			}
			// This white background is replaced in render() when the field has its own background
			// color.
			button.setBackgroundColor(0xFFFFFFFF);
			// Start with every rating shown as off
			button.setColorFilter(ContextCompat.getColor(mContext, R.color.rating_off));

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only the model's enabled flag is checked. setEnabled() below changes only
					// the container and label, which in Android does not disable the child
					// buttons.
					if (mField.getEnabled()) {

						ImageButton button = (ImageButton)v;
						int tagValue = Integer.parseInt(button.getTag().toString());

						// Tell the listener about the update.
						mListener.onValueChanged(mField.getFieldKey(), tagValue);

						updateRatingButtonsForCurrentRating(tagValue, true);
					}
				}
			});

			// The map is keyed by loop index, not by tag.
			mRatingFields.put(index, button);
			mRatingView.addView(button);
		}
	}

	@Override
	public void render(Field field) {

		// get the field value
		Object fieldValue = mField.getValue();
		// if the field value is empty, use -2 so no rating is highlighted
		Boolean boolToast = false;
		if (fieldValue != null) {
			// A value whose text is not an integer throws NumberFormatException. A null value uses
			// -2 so no button is lit.
			updateRatingButtonsForCurrentRating(Integer.parseInt(mField.getValue().toString()), boolToast);
		}
		else {
			updateRatingButtonsForCurrentRating(-2, boolToast);
		}

		// Set label visibility
		if (mField.getLabelHidden()) {
			if (!GlobalState.getInstance().isTasksEnabled()) {
				mTxtName.setVisibility(View.GONE);
			} else {
				mTxtName.setVisibility(View.INVISIBLE);
			}
		}

		// Set background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			int bgColor = Color.parseColor(mField.getBgColor());
			setBackgroundColor(bgColor);

			// Apply the background color to each rating button
			final int count = mRatingView.getChildCount();
			// Buttons get the field's background color so the default white does not show through.
			for (int i = 0; i < count; i++) {
				mRatingView.getChildAt(i).setBackgroundColor(bgColor);
			}
		}
		else {
			setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}

		// Set label text color
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
		}
		else {
			mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
	}

	@Override
	public void setEnabled(Boolean bEnabled) {

		mRatingView.setEnabled(bEnabled);
		mTxtName.setEnabled(bEnabled);
	}

	@Override
	public void clearValue() {
		// This only repaints; the field value and listener are untouched. Every button turns off,
		// including the NA button.
		updateRatingButtonsForCurrentRating(-2, false);
	}

	@Override
	public String getFieldKey() {

		if (mField != null) {
			return mField.getFieldKey();
		}

		return null;
	}

	@Override
	public Section getContainingSection() {
		return mContainingSection;
	}
}

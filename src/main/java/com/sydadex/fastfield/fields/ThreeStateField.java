/*
 * Shows a field as a row of tappable image buttons for no (0) and yes (1), plus a button for -1
 * when the field includes reset. initialize builds the buttons and keys them by tag in
 * mRatingFields. Each tap reports the tag's number to the hosting FieldListener and recolours the
 * row, and render lights the button that matches the stored value. At most one button shows the
 * rating_on colour at a time, and NULL_SELECTION matches no tag, so it turns every button off.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThreeStateField extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {

    private static final String TAG = "ThreeStateField";
    /**
     * Matches no button tag, so passing it to updateRatingButtonsForCurrentRating turns every
     * button to rating_off.
     */
    private final int NULL_SELECTION = 999;

    private Activity mActivity;
    private Field mField;
    private Section mContainingSection;
    private TextView mTxtName;
    /**
     * Maps each tag number to its button, in insertion order -1, 0, 1.
     */
    private LinkedHashMap<Integer, View> mRatingFields;
    private LinearLayout mRatingView;
    private FieldListener mListener;

    /**
     * Builds a bare view with no layout, no buttons and null fields.
     */
    public ThreeStateField(Context context) {
        super(context);
    }

    public ThreeStateField(Activity activity, Section section, Field field) {
        super(activity);
        this.mActivity = activity;
        this.mContainingSection = section;
        this.mField = field;

        initialize();
        render(this.mField);
    }

    /**
     * Compares each button's tag, parsed back from its text, with the rating: a match gets
     * rating_on and the rest get rating_off. For rating 1 only the yes button lights. For a number
     * that no button carries, such as -1 without reset or NULL_SELECTION, every button goes off.
     */
    private void updateRatingButtonsForCurrentRating(int rating) {
        for (Map.Entry<Integer, View> entry : mRatingFields.entrySet()) {
            ImageButton child = (ImageButton) entry.getValue();
            int childTag = Integer.parseInt(child.getTag().toString());
            if (childTag == rating) {
                child.setColorFilter(ContextCompat.getColor(mActivity, R.color.rating_on));
            } else {
                child.setColorFilter(ContextCompat.getColor(mActivity, R.color.rating_off));
            }
        }
    }

    private void initialize() {
        Activity activity = this.mActivity;
        try {
            // The host activity must implement FieldListener, or the rethrown ClassCastException
            // names it.
            mListener = (FieldListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(String.format("%s must implement FieldListener", activity));
        }

        LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_rating, this);

        mRatingFields = new LinkedHashMap<>();
        mTxtName = findViewById(R.id.txt_field_description);

        // A required field shows its name through createFieldLabelPrefixRequired; otherwise the
        // plain name is shown.
        if (mField.getRequired()) {
            mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(mField.getFieldName()));
        } else {
            mTxtName.setText(mField.getFieldName());
        }

        mRatingView = findViewById(R.id.ratingView);
        MaterialButton taskButton = findViewById(R.id.btn_task_launch);

        // The views are found before their ids are replaced, since afterwards the layout ids no
        // longer match.
        mTxtName.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mRatingView.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "ratingView"));
        taskButton.setId(Utilities.generateSafeViewId(this.mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        taskButton.setTag("taskButton");

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mRatingView, mTxtName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mRatingView, taskButton);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mRatingView);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mRatingView);

        // Clears any children from the inflated row, so that it holds only the buttons added
        // below, in the order -1, 0, 1.
        mRatingView.removeAllViews();
        mRatingView.setFocusable(true);

        // The -1 button is built only when the field includes reset; without it, no button carries
        // -1.
        if (mField.getIncludeReset()) {
            ImageButton s1 = new ImageButton(this.mActivity);
            // Padding is in pixels. Each button starts white with the rating_off tint until render
            // lights one.
            s1.setPadding(0, 15, 15, 15);
            s1.setTag(-1);
            s1.setImageResource(R.drawable.form_ratingna);
            s1.setFocusableInTouchMode(false);
            s1.setBackgroundColor(Color.WHITE);
            s1.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));

            s1.setOnClickListener(v -> {
                // Taps are ignored while the field model is disabled. The check reads
                // mField.getEnabled(), not the enabled state of the views.
                if (mField.getEnabled()) {
                    // The tag is set as an Integer, read back as text and parsed, so this button
                    // reports -1.
                    int rTag = Integer.parseInt(((ImageButton)v).getTag().toString());
                    mListener.onValueChanged(mField.getFieldKey(), rTag);
                    updateRatingButtonsForCurrentRating(rTag);
                }

            });

            mRatingFields.put(-1, s1);
            mRatingView.addView(s1);
        }

        // Button for 0, reported the same way as the -1 button.
        ImageButton s2 = new ImageButton(this.mActivity);
        s2.setPadding(0, 15, 15, 15);
        s2.setTag(0);
        s2.setImageResource(R.drawable.form_ratingno);
        s2.setFocusableInTouchMode(false);
        s2.setBackgroundColor(Color.WHITE);
        s2.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));

        s2.setOnClickListener(v -> {
            if (mField.getEnabled()) {
                int rTag = Integer.parseInt(((ImageButton)v).getTag().toString());
                mListener.onValueChanged(mField.getFieldKey(), rTag);
                updateRatingButtonsForCurrentRating(rTag);
            }

        });

        mRatingFields.put(0, s2);
        mRatingView.addView(s2);

        // Button for 1, reported the same way as the others.
        ImageButton s3 = new ImageButton(this.mActivity);
        s3.setPadding(0, 15, 15, 15);
        s3.setTag(1);
        s3.setImageResource(R.drawable.form_ratingyes);
        s3.setFocusableInTouchMode(false);
        s3.setBackgroundColor(Color.WHITE);
        s3.setColorFilter(ContextCompat.getColor(this.mActivity, R.color.rating_off));

        s3.setOnClickListener(v -> {
            if (mField.getEnabled()) {
                int rTag = Integer.parseInt(((ImageButton)v).getTag().toString());
                mListener.onValueChanged(mField.getFieldKey(), rTag);
                updateRatingButtonsForCurrentRating(rTag);
            }
        });

        mRatingFields.put(1, s3);
        mRatingView.addView(s3);
    }

    @Override
    public void render(final Field field) {
        if (this.mField.getValue() != null) {
            // The value is parsed from its text, so an Integer 1 or the String "1" lights the yes
            // button. Text that is not a plain integer, such as "1.0", makes parseInt throw
            // NumberFormatException.
            int i = Integer.parseInt(this.mField.getValue().toString());
            updateRatingButtonsForCurrentRating(i);
        } else {
            updateRatingButtonsForCurrentRating(NULL_SELECTION);
        }

        // With tasks enabled a hidden label stays INVISIBLE and keeps its space; otherwise it is
        // GONE.
        if (this.mField.getLabelHidden()) {
            if (GlobalState.getInstance().isTasksEnabled()) {
                mTxtName.setVisibility(INVISIBLE);
            } else {
                mTxtName.setVisibility(GONE);
            }
        }

        // A field colour is applied to this view and to each button, replacing their white. With
        // no field colour only this view takes the default colour, and the buttons stay white.
        if (!Utilities.stringIsBlank(this.mField.getBgColor())) {
            int color = Color.parseColor(this.mField.getBgColor());
            this.setBackgroundColor(color);
            int childCount = mRatingView.getChildCount();
            for (int x = 0; x < childCount; x++) {
                View child = mRatingView.getChildAt(x);
                int bgColor = color;
                child.setBackgroundColor(bgColor);
            }
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(this.mField.getFontColor())) {
            mTxtName.setTextColor(Color.parseColor(this.mField.getFontColor()));
        } else {
            mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }
    }


    @Override
    public void setEnabled(Boolean isEnabled) {
        mRatingView.setEnabled(isEnabled);
        mTxtName.setEnabled(isEnabled);
    }

    @Override
    public void clearValue() {
        updateRatingButtonsForCurrentRating(NULL_SELECTION);
        mListener.onValueChanged(this.mField.getFieldKey(), null);
    }

    @Override
    public String getFieldKey() {
        if (this.mField != null) {
            return this.mField.getFieldKey();
        }
        return null;
    }

    @Override
    public Section getContainingSection() {
        return this.mContainingSection;
    }

}

/*
 * Shows a form field that opens a web page: a label, a placeholder text and an image button. The
 * constructor picks an initial url, then initialize inflates the layout and wires the button, and
 * render resolves the url again from the field value or its default and restyles the views.
 * Tapping the button starts the web link activity for a result with the field key and the url held
 * in mUrl. The filter variant of render writes the filter string into the field value first, so it
 * becomes the url.
 */
package com.sydadex.fastfield.fields;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.WebLinkActivity;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.Utilities;

//
//  WebLink.java
//
//  This Form field displays an image button. Tapping this button will launch the WebLink Activity
//  The class has the following interfaces:
//      (1) FieldRefreshListener
//      (2) FieldRefreshFilterListener
//      (3) FieldRuleListener
//      (4) FieldLayoutCommon
//  Item Properties include:
//      "img_webLink", "txt_webLinkValue", "txt_field_description"

@SuppressLint("ViewConstructor")
public class WebLink extends ConstraintLayout implements FieldRefreshListener, FieldRefreshFilterListener, FieldRuleListener, FieldLayoutCommon
{
    // MARK: Member Variables
    private Context mContext;
    private Field mField;
    private Section mContainingSection;
    private TextView mName;
    private TextView mWebLinkValue;
    private ImageButton mWebLink;
    /**
     * Url sent to the web link activity on each tap; an empty string when neither value nor
     * default is set.
     */
    private String mUrl;

    // MARK: Constructors/Initializers

    public WebLink(Activity activity, Section theContainingSection, Field field)
    {
        super(activity);

        mContext = activity;
        mContainingSection = theContainingSection;
        mField = field;

        // render below picks the url again, so render's choice is what the button sends.
        if (!Utilities.stringIsBlank((String) field.getValue())) {
            mUrl = field.getDefaultValue();
        }
        else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            mUrl = field.getDefaultValue();
        }
        else {
            mUrl = "";
        }

        // Views must be inflated before render can fill them.
        this.initialize();
        this.render(mField);
    }

    // Minimal constructor; does not inflate the field layout.
    public WebLink(Context context)
    {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initialize()
    {
        LayoutInflater mInflater =  (LayoutInflater) this.mContext.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        mInflater.inflate(R.layout.field_web_link, this);

        mName = findViewById(R.id.txt_field_description);
        mWebLinkValue = findViewById(R.id.txt_webLinkValue);
        mWebLink = findViewById(R.id.img_webLink);
        MaterialButton btnTaskLaunch = findViewById(R.id.btn_task_launch);

        // Each view id is derived from the section guid and field key, so fields of the same type
        // in one form get distinct ids.
        mName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mWebLinkValue.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_webLinkValue"));
        mWebLink.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "img_webLink"));
        btnTaskLaunch.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));
        btnTaskLaunch.setTag("taskButton");

        // Constraints
        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mWebLinkValue, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mWebLinkValue, btnTaskLaunch);
        FieldUtils.constrainStartOfSourceViewToStartOfParentView(mWebLinkValue);
        // The value text ends at the icon's start so text and icon do not overlap.
        FieldUtils.constrainEndOfSourceViewToStartOfTargetView(mWebLinkValue, mWebLink);

        FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mWebLink, mName);
        FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mWebLink, btnTaskLaunch);
        FieldUtils.constrainEndOfSourceViewToEndOfParentView(mWebLink);

        // The icon is tinted once here; render does not change its color.
        mWebLink.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mWebLink.setFocusable(true);
        mWebLink.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("fieldKey",  mField.getFieldKey());
            // mUrl is read when the tap happens, so the latest render's url is sent.
            bundle.putString("url",  mUrl);

            Intent intent = new Intent(mContext, WebLinkActivity.class);
            intent.putExtras(bundle);

            ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_WEBLINK_REQUEST_CODE);
        });
    }

    // MARK: FieldRefreshFilterListener
    public void render(Field theField, String filter) {
        // The filter replaces the stored value before rendering; a filter of example.com makes
        // mUrl example.com.
        theField.setValue(filter);
        this.render(theField);
    }

    // MARK: FieldRefreshListener
    public void render(Field field)
    {
        mField = field;

        // A non-blank value wins over the default, and the empty string is the last fallback.
        if (!Utilities.stringIsBlank((String) field.getValue())) {
            mUrl = (String) field.getValue();
        }
        else if (!Utilities.stringIsBlank(mField.getDefaultValue())) {
            mUrl = field.getDefaultValue();
            // Writing the default back means a later render takes the first branch with the same
            // url.
            field.setValue(field.getDefaultValue());   // Store the default as the field value
        }
        else {
            mUrl = "";
        }

        if (!Utilities.stringIsBlank(mField.getFieldName())) {
            mName.setText(mField.getFieldName());
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        }
        else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }

        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mWebLinkValue.setTextColor(Color.parseColor(mField.getFontColor()));
        }
        else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
            mWebLinkValue.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        // A hidden label is collapsed (GONE) here, regardless of whether tasks are enabled.
        if (mField.getLabelHidden()) {
            mName.setVisibility(GONE);
        }

        mWebLink.setVisibility(View.VISIBLE);
        // The value text shows the placeholder, not the url.
        mWebLinkValue.setText(mField.getPlaceholderText());
    }

    // MARK: FieldRuleListener
    public void clearValue(){
    }

    public void setEnabled(Boolean enabled) {
        // A disabled icon does not fire its click listener, so the activity cannot be launched.
        mWebLink.setEnabled(enabled);
        mName.setEnabled(enabled);
    }

    // MARK: FieldLayoutCommon
    public String getFieldKey()
    {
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

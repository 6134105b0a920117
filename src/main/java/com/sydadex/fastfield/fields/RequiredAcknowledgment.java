/*
 * A form field view that shows a label, acknowledgment text and a button the user taps to toggle
 * the field's value between true and false. The constructor that takes the activity, section and
 * field inflates the layout, binds and renames the views, wires the click handler and then
 * renders; the single-argument constructor does none of this. Each tap flips the value held in the
 * Field object, reports it to the hosting activity through FieldListener, and calls render to
 * redraw the button. render also turns a String value into a Boolean and a null value into false.
 */
package com.sydadex.fastfield.fields;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

public class RequiredAcknowledgment extends ConstraintLayout implements FieldRuleListener, FieldRefreshListener, FieldLayoutCommon {
	private Context mContext;
	
	private TextView mTxtName;
    private TextView mTxtDescription;
    private MaterialButton mBtnAck;
    private FieldListener mListener;
    
	/**
	 * Field model that both the click handler and render read and write directly. The toggled
	 * value lives here rather than in the view.
	 */
	private Field mField;
	/**
	 * Supplies the GUID that is combined with the field key to build this field's view IDs.
	 */
	private Section mContainingSection;


	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	public RequiredAcknowledgment(Activity mContext, Section container, Field field) {
		super(mContext);
        this.mContext = mContext;
        this.mContainingSection = container;
        this.mField = field;
        // Both fields above must be set before initialize, which reads the section GUID and field
        // key to build view IDs.
        initialize();
        render(mField);
	}
	
	/**
	 * Inflates nothing and leaves the field and every view unset, so render, setEnabled and the
	 * click handler need the other constructor.
	 */
	public RequiredAcknowledgment(Context m) {
		super(m);
	}

	
	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	private void initialize() {
		
	    // Inflate field layout and bind UI elements
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.field_acknowledgement, this);
	    
	    Activity mActivity = (Activity) mContext;
		
		// listener
		try {
			// The hosting activity must implement FieldListener; otherwise the cast fails and is
			// rethrown with a message naming the activity.
			mListener = (FieldListener) mActivity;
		} catch (ClassCastException e) {
		    throw new ClassCastException(String.format("%s must implement FieldListener", mActivity));
		}
		
		// Bind views
		mTxtName = (TextView) findViewById(R.id.txt_field_description);
		mTxtDescription = (TextView) findViewById(R.id.ack_description);
		mBtnAck = (MaterialButton) findViewById(R.id.ack_button);
		MaterialButton mButtonTask = (MaterialButton) findViewById(R.id.btn_task_launch);

		// assign component ids
        mTxtName.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "txt_field_description"));
        mTxtDescription.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "ack_description"));
        mBtnAck.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "ack_button"));
        mButtonTask.setId(Utilities.generateSafeViewId(mContainingSection.getGuid(), mField.getFieldKey(), "btn_task_launch"));

        mButtonTask.setTag("taskButton");
		
		//adjust layout of viz editor
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mTxtDescription, mTxtName);
		FieldUtils.constrainStartOfSourceViewToStartOfParentView(mTxtDescription);
	    FieldUtils.constrainEndOfSourceViewToEndOfParentView(mTxtDescription);
		FieldUtils.constrainTopOfSourceViewToBottomOfTargetView(mBtnAck, mTxtDescription);
		FieldUtils.constrainBottomOfSourceViewToTopOfTargetView(mBtnAck, mButtonTask);
	    FieldUtils.constrainEndOfSourceViewToEndOfParentView(mBtnAck);
		
		mBtnAck.setFocusable(true);
		
		// A null or false value becomes true and a true value becomes false. The listener gets the
		// new value before render redraws the button.
		mBtnAck.setOnClickListener((v) -> {
			if (mField != null) {
				if (mField.getValue() != null && (Boolean) mField.getValue()) {
                    mField.setValue(false);
                }
                else {
                    mField.setValue(true);
                }
		        
		        //notify of value change
		        mListener.onValueChanged(mField.getFieldKey(), mField.getValue());
		        
				render(mField);
			}
		});
	}
	
	/**
	 * Reads the stored mField throughout; the field argument is not used.
	 */
	@Override
	public void render(Field field) {
		
		// Label
		if (!mField.getFieldName().isEmpty()) {
			this.setName(mField.getFieldName());
		}
		
		//Description
		if (mField.getAcknowledgmentText() != null) {
	        this.setDescription(mField.getAcknowledgmentText());
	    }
		
		// This check runs after setName, which sets the label VISIBLE. A hidden label is GONE when
		// tasks are disabled, but INVISIBLE and still taking up space when they are enabled.
		if (mField.getLabelHidden()) {
			if (! GlobalState.getInstance().isTasksEnabled()) {
				mTxtName.setVisibility(GONE);
			} else {
				mTxtName.setVisibility(INVISIBLE);
			}
		}
		
		
		// initialize value
		if (mField.getValue() != null) {
		    
		    // A String value is compared ignoring case, so "TRUE" gives true and any other text,
		    // such as "yes", gives false. The result is stored back as a Boolean, so later taps
		    // can cast it.
		    if (mField.getValue().getClass().equals(String.class)) {
		    	boolean acknowledged = ((String) mField.getValue()).equalsIgnoreCase(Boolean.toString(true));
		    	
		    	if (acknowledged) {
			        mBtnAck.setText(mField.getAcknowledgmentButtonClickedText());
			        mBtnAck.setBackgroundColor(Color.GRAY);
			        mField.setValue(true);
			    } else {
			        mBtnAck.setText(mField.getAcknowledgmentButtonText());
			        mBtnAck.setBackgroundColor(mContext.getResources().getColor(R.color.mediumGreen));
			        mField.setValue(false);
			    }
		    } else {
		    	boolean acknowledged = (Boolean) mField.getValue();
		    	
			    if (acknowledged) {
			        mBtnAck.setText(mField.getAcknowledgmentButtonClickedText());
			        mBtnAck.setBackgroundColor(Color.GRAY);
			    } else {
			        mBtnAck.setText(mField.getAcknowledgmentButtonText());
			        mBtnAck.setBackgroundColor(mContext.getResources().getColor(R.color.mediumGreen));
			    }
		    }
		    
		} else {
		    // A null value counts as unacknowledged and is stored as false. The button's
		    // background color is not set in this branch.
		    mBtnAck.setText(mField.getAcknowledgmentButtonText());
		    mField.setValue(false);
		}
		
		// Background color
		if (!Utilities.stringIsBlank(mField.getBgColor())) {
			this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
		}else{
			this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
		}
			
		// Font color
		if (!Utilities.stringIsBlank(mField.getFontColor())) {
			mTxtName.setTextColor(Color.parseColor(mField.getFontColor()));
			mTxtDescription.setTextColor(Color.parseColor(mField.getFontColor()));
		} else {
			mTxtName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
			mTxtDescription.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
		}
		
		
	}
	
	private void setName(String name) {
		// Always uses the required-label form, whereas SignaturePicker checks getRequired first.
		mTxtName.setText(FieldUtils.createFieldLabelPrefixRequired(name));
        mTxtName.setVisibility(VISIBLE);
    }
    
    private void setDescription(String description) {
        mTxtDescription.setText(description);
        mTxtDescription.setVisibility(VISIBLE);
    }
	
	@Override
	public void setEnabled(Boolean enabled) {
		mTxtDescription.setEnabled(enabled);
		mTxtName.setEnabled(enabled);
		mBtnAck.setEnabled(enabled);
	}
    
	@Override
	public void clearValue() { }
	
	public String getFieldKey() {
		// Returns null when no field was given, as with the single-argument constructor.
		return mField != null ? mField.getFieldKey() : null;
	}

    public Section getContainingSection() {
        return mContainingSection;
    }
}

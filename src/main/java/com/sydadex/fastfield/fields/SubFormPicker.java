/*
 * A form field row that opens a subform editor. Tapping the picker button starts a multi-record
 * list activity or a single-record activity for result, passing the field key and, for a single
 * record, a starting index that is also stored in GlobalState. render copies the label and colors
 * from the Field, then setDisplayValue chooses the summary text. For multi fields the summary is a
 * record count. For single fields it is the subform's display mask with $key$ tokens filled from
 * the first subform page, falling back to the placeholder or a prompt string. Results of the
 * started activities are not received here; the summary changes only when render is called again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SubFormActivity;
import com.sydadex.fastfield.SubFormMultiListActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SubFormPicker Field
 */
@SuppressWarnings("SpellCheckingInspection")
public class SubFormPicker extends LinearLayout
        implements FieldRefreshListener, FieldRuleListener {
    private static final String TAG = "SubFormPicker";

    private TextView mName;
    private TextView mSubFormValue;
    private ImageButton mSubFormPicker;
    private Context mContext;
    private Field mField;

    /**
     * The context must be an Activity, because the click listener casts it to call
     * startActivityForResult. A plain Context would throw ClassCastException on the first tap.
     */
    public SubFormPicker(Context context, Field field) {
        super(context);
        mContext = context;
        mField = field;
        initialize();
        render(mField);
    }

    /**
     * No layout is inflated and mField stays null here, so render and setEnabled have no views to
     * work on.
     */
    public SubFormPicker(Context context) {
        super(context);
    }

    private void initialize() {
        // Perform the standard setup
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_subform_picker, this);

        mName = findViewById(R.id.txt_subform_picker_field_description);
        mSubFormValue = findViewById(R.id.subformValue);
        mSubFormValue.setFocusable(true);
        mSubFormPicker = findViewById(R.id.subformPicker);
        // The picker icon is tinted with the form icon color.
        mSubFormPicker.setColorFilter(ContextCompat.getColor(mContext, R.color.form_icons));
        mSubFormPicker.setFocusable(true);

        //set the click listener
        mSubFormPicker.setOnClickListener(v -> {
            Bundle extras = new Bundle();
            // Only the field key travels in the extras.
            extras.putString("fieldKey", mField.getFieldKey());

            // Multi-record fields open the list activity. Both branches use the same request code.
            if (mField.getAllowMulti()) {
                Intent intent1 = new Intent(mContext, SubFormMultiListActivity.class);
                intent1.putExtras(extras);
                ((Activity) mContext).startActivityForResult(intent1, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);

            } else {
                // The index is 0 when subform pages already exist and -1 when none do. The same
                // value goes into the extras and into GlobalState, so the two always agree.
                if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                    //activity will load from the first record so no value has to be passed
                    //just pass the index below
                    extras.putInt("itemIndex", 0);
                    GlobalState.getInstance().setCurrentSubformIndex(0);
                } else {
                    extras.putInt("itemIndex", -1);
                    GlobalState.getInstance().setCurrentSubformIndex(-1);
                }

                Intent intent = new Intent(mContext, SubFormActivity.class);
                intent.putExtras(extras);
                ((Activity) mContext).startActivityForResult(intent, Constants.FIELD_SUBFORMPICKER_REQUEST_CODE);
            }
        });
    }

    @Override
    public void render(Field value) {
        // Unlike the text field, render replaces mField with its argument before drawing.
        mField = value;

        //field label
        String fieldLabelText = value.getFieldName();
        // An empty name leaves whatever text the label already had.
        if (fieldLabelText.length() > 0) {
            if (mField.getRequired()) {
                mName.setText(FieldUtils.createFieldLabelPrefixRequired(fieldLabelText));
            } else {
                mName.setText(fieldLabelText);
            }
        }

        if (!Utilities.stringIsBlank(mField.getBgColor())) {
            this.setBackgroundColor(Color.parseColor(mField.getBgColor()));
        } else {
            this.setBackgroundColor(Color.parseColor(Utilities.defaultBackgroundColor()));
        }
        // With no font color set, only the label gets the default color. The value text takes
        // black, gray or orange from setDisplayValue, depending on its state.
        if (!Utilities.stringIsBlank(mField.getFontColor())) {
            mName.setTextColor(Color.parseColor(mField.getFontColor()));
            mSubFormValue.setTextColor(Color.parseColor(mField.getFontColor()));
        } else {
            mName.setTextColor(Color.parseColor(Utilities.defaultFontColor()));
        }

        //set value
        setDisplayValue();
    }

    /**
     * Single-record fields use the mask only when a value exists and the mask is non-empty.
     * Otherwise they use the placeholder or a prompt. Multi-record fields show the page count.
     * Label hiding is applied last, in the same way as the text field.
     */
    private void setDisplayValue() {
        if (!mField.getAllowMulti()) {
            if (mField.getValue() != null) {
                if (mField.getSubForm().getDisplayMask() != null && !mField.getSubForm().getDisplayMask().isEmpty()) {
                    //replace tags on the display mask with actual values
                    try {
                        // mapped_values turns true once any token gets a real value. If none do,
                        // the whole text becomes the "click to edit or view" prompt.
                        boolean mapped_values = false;
                        String displayValue = "";

                        //load values to the mapped fields
                        List<SubForm> subFormPages = mField.getSubformPages();
                        // Only the first subform page supplies values.
                        if (subFormPages != null && mField.getSubformPages().size() > 0) {
                            SubForm subform = mField.getSubformPage(0);

                            if (subform != null) {
                                displayValue = mField.getSubForm().getDisplayMask();
                                List<String> fieldKeys = new ArrayList<>();
                                // Finds each $word$ token: "$first$ $last$" yields the keys first
                                // and last. A bare "$$" yields an empty key, which is skipped.
                                Pattern MY_PATTERN = Pattern.compile("\\$(\\w*?)\\$");
                                Matcher m = MY_PATTERN.matcher(displayValue);

                                while (m.find()) {
                                    String key = m.group().replace("$", "");
                                    if (key.length() > 0) {
                                        fieldKeys.add(key);
                                    }
                                }

                                //loop on the fields and replace values
                                for (String fieldKey : fieldKeys) {
                                    // A key with no field on the page, or a field whose value is
                                    // null, is replaced by an empty string.
                                    Field field = subform.getField(fieldKey);
                                    if (field != null) {
                                        if (field.getValue() != null) {
                                            Object fieldValue = field.getValue();

                                            // Date picker values are formatted with the global
                                            // default date format before substitution.
                                            if (field.getFieldType().equals(FieldType.DATE_PICKER)) {
                                                fieldValue = DatePicker.getDateOrTime(field, GlobalState.getInstance().getDefaultDateFormat());
                                            }

                                            // For a list, only the first element is used: a
                                            // DataSource contributes getValue(), and a String is
                                            // used as is. For example, [DataSource "Blue"] turns
                                            // "$color$" into "Blue". An empty list, or any other
                                            // element type, leaves the token in the text.
                                            if (fieldValue instanceof ArrayList) {
                                                ArrayList<?> val = (ArrayList<?>) fieldValue;
                                                if (val.size() > 0) {
                                                    if (val.get(0) instanceof DataSource) {
                                                        DataSource source = (DataSource) val.get(0);
                                                        displayValue = displayValue.replace(String.format("$%s$", fieldKey), source.getValue());
                                                        mapped_values = true;
                                                    } else if (val.get(0) instanceof String) {
                                                        displayValue = displayValue.replace(String.format("$%s$", fieldKey), (String) val.get(0));
                                                        mapped_values = true;
                                                    }
                                                }
                                            } else {
                                                // Other values use String.valueOf, so an Integer 3
                                                // becomes "3".
                                                displayValue = displayValue.replace(String.format("$%s$", fieldKey), String.valueOf(fieldValue));
                                                mapped_values = true;
                                            }
                                        } else {
                                            displayValue = displayValue.replace(String.format("$%s$", fieldKey), "");
                                        }
                                    } else {
                                        displayValue = displayValue.replace(String.format("$%s$", fieldKey), "");
                                    }
                                }
                            }
                        }

                        // For example, a mask "$a$" where field a is missing becomes "" with
                        // nothing mapped, so the prompt is shown instead.
                        if (!mapped_values) {
                            displayValue = mContext.getString(R.string.click_to_edit_or_view);
                        }

                        mSubFormValue.setText(displayValue);

                        // Black is applied only when no font color is configured, because render
                        // has already applied a configured one.
                        if (Utilities.stringIsBlank(mField.getFontColor())) {
                            mSubFormValue.setTextColor(Color.BLACK);
                        }

                    } catch (Exception ex) {
                        // On any exception the summary text is left as it was; the exception is
                        // logged.
                        Utilities.logException(ex);
                        Utilities.logError(TAG, String.format("setDisplayValue(), exception: %s", ex.getMessage()));
                    }
                } else {
                    // A value exists but there is no mask: the placeholder is shown, or the prompt
                    // if there is none, in black.
                    if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                        mSubFormValue.setText(R.string.click_to_edit_or_view);
                    } else {
                        mSubFormValue.setText(mField.getPlaceholderText());
                    }

                    if (Utilities.stringIsBlank(mField.getFontColor())) {
                        mSubFormValue.setTextColor(Color.BLACK);
                    }
                }
            } else {
                // With no value, the same placeholder-or-prompt text is shown in gray.
                if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                    mSubFormValue.setText(R.string.click_to_edit_or_view);
                } else {
                    mSubFormValue.setText(mField.getPlaceholderText());
                }

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(Color.GRAY);
                }
            }
        } else {
            // A multi field with 3 pages shows "3", in dark orange unless a font color is set.
            if (mField.getSubformPages() != null && mField.getSubformPages().size() > 0) {
                mSubFormValue.setText(String.valueOf(mField.getSubformPages().size()));

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
                }
            } else {
                if (Utilities.stringIsBlank(mField.getPlaceholderText())) {
                    mSubFormValue.setText(R.string.click_to_add_subforms);
                } else {
                    mSubFormValue.setText(mField.getPlaceholderText());
                }

                if (Utilities.stringIsBlank(mField.getFontColor())) {
                    mSubFormValue.setTextColor(Color.GRAY);
                }
            }
        }

        // A hidden label is GONE without tasks and INVISIBLE with them, which keeps its space.
        if (mField.getLabelHidden()) {
            boolean isTasksEnabled = GlobalState.getInstance().isTasksEnabled();
            if (!isTasksEnabled) {
                mName.setVisibility(View.GONE);
            } else {
                mName.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void clearValue() {
    }

    /**
     * This is an overload taking Boolean, and it disables only the picker button; the label and
     * value text keep their state.
     */
    public void setEnabled(Boolean enabled) {
        mSubFormPicker.setEnabled(enabled);
    }
}

package com.sydadex.fastfield;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.AudioPicker;
import com.sydadex.fastfield.fields.BarCodeReader;
import com.sydadex.fastfield.fields.ComputedLabel;
import com.sydadex.fastfield.fields.DatePicker;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRuleListener;
import com.sydadex.fastfield.fields.FormSection;
import com.sydadex.fastfield.fields.FormattedInput;
import com.sydadex.fastfield.fields.ListPicker;
import com.sydadex.fastfield.fields.ListPickerInline;
import com.sydadex.fastfield.fields.LocationPicker;
import com.sydadex.fastfield.fields.MultiLineEntry;
import com.sydadex.fastfield.fields.NFCReader;
import com.sydadex.fastfield.fields.PhotoMultiPicker;
import com.sydadex.fastfield.fields.PhotoSinglePicker;
import com.sydadex.fastfield.fields.PhotoStatic;
import com.sydadex.fastfield.fields.RatingField;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Timer;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

/**
 * Hosts the fields of one sub-form field as views in a single LinearLayout and passes itself as
 * the context and listener to every field view it creates.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener  {

    /**
     * Section keys and field keys share this one map, so a section key equal to a field key would
     * collide with that field's entry.
     */
    private FormActivityFieldViewMap mFormFieldViews;
    private LinearLayout mFormLayout;
    /**
     * Its field key is passed to list pickers and media pickers as their section key, so it must
     * be set before populateSectionFields runs.
     */
    private Field mFieldAsSubForm;


    /**
     * Builds the section header and one view per field, registers each under its key, and adds it
     * to mFormLayout. A fieldIndex of -1 appends; any other value inserts at that position. Errors
     * are logged and never thrown, and the header view is always returned, even when it was not
     * added.
     */
    private FormSection populateSectionFields(Section section, int fieldIndex)
    {
        FormSection formSection = new FormSection(this, section);
        try
        {
            // add the new section to the field view map
            if (Utilities.stringIsBlank(section.getSectionKey()))
            {
                // Derives a missing key from the header, for example "Site Details" becomes
                // "site_details". A null header throws here, and the outer catch then leaves the
                // section unregistered and not added.
                section.setSectionKey(section.getSectionHeader().replace(" ","_").toLowerCase());
            }
            mFormFieldViews.put(section.getSectionKey(), formSection);

            // fieldIndex is a local copy, so the caller's index does not move. It only advances
            // inside this method.
            if (fieldIndex == -1)
            {
                mFormLayout.addView(formSection);
            }
            else
            {
                // Post-increment puts the header at fieldIndex and each following field one slot
                // after the previous view. For example, fieldIndex 3 places the header at 3, the
                // first field at 4 and the second at 5.
                mFormLayout.addView(formSection, fieldIndex++);
            }

            for (Field field : section.getField())
            {
                // Each field has its own try, so one failing field is logged and skipped while the
                // rest are still built. If the failure comes after addView, that field's view
                // stays in the layout.
                try
                {
                    FieldType fieldType = field.getFieldType();
                    if (fieldType.equals(FieldType.TEXT_LABEL))
                    {
                        TextLabel textLabel = new TextLabel(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), textLabel);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(textLabel);
                        }
                        else
                        {
                            mFormLayout.addView(textLabel, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.WEB_LINK))
                    {
                        // The filter source is looked up only among sub-form fields here, unlike
                        // list pickers, which also fall back to the main form.
                        if (!Utilities.stringIsBlank(field.getFieldFilterKey()))
                        {
                            // The field's own value is replaced only when the referenced field
                            // exists and has a non-null value. Otherwise it keeps its current
                            // value.
                            Field filterField = getSubFormField(field.getFieldFilterKey());
                            if (filterField != null && filterField.getValue() != null)
                            {
                                // set the value to the filtered value of the referenced field
                                field.setValue(filterField.getFilteredValue());
                            }
                        }

                        // Only a max height of exactly 100 gives the plain link. Any other height,
                        // including 0, gives the embedded view.
                        if (field.getMaxHeight() == 100)
                        {
                            WebLink webLink = new WebLink(this, section, field);
                            mFormFieldViews.put(field.getFieldKey(), webLink);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(webLink);
                            }
                            else
                            {
                                mFormLayout.addView(webLink, fieldIndex++);
                            }
                        }
                        else
                        {
                            WebLinkEmbedded webLinkEmbedded = new WebLinkEmbedded(this, section, field);
                            mFormFieldViews.put(field.getFieldKey(), webLinkEmbedded);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(webLinkEmbedded);
                            }
                            else
                            {
                                mFormLayout.addView(webLinkEmbedded, fieldIndex++);
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.SWITCH_PICKER))
                    {
                        SwitchPicker switchPicker = new SwitchPicker(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), switchPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(switchPicker);
                        }
                        else
                        {
                            mFormLayout.addView(switchPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT))
                    {
                        RequiredAcknowledgment requiredAcknowledgment = new RequiredAcknowledgment(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), requiredAcknowledgment);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(requiredAcknowledgment);
                        }
                        else
                        {
                            mFormLayout.addView(requiredAcknowledgment, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA))
                    {
                        // The cast throws ClassCastException for a non-String value, which the
                        // per-field catch logs, and the field is then skipped with no view.
                        String value = "";
                        if (field.getValue() != null)
                            value = (String) field.getValue();
                        // A memory value is loaded only when the value is null. A memory field
                        // holding "" skips the load and takes the default instead, because the
                        // next branch treats an empty string like null. If the stored memory value
                        // comes back null, no default is applied.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null || value.length() == 0)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        SingleLineEntryAlpha singleLineEntryAlpha = new SingleLineEntryAlpha(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), singleLineEntryAlpha);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(singleLineEntryAlpha);
                        }
                        else
                        {
                            mFormLayout.addView(singleLineEntryAlpha, fieldIndex++);
                        }

                    }
                    else if (fieldType.equals(FieldType.BARCODE_READER))
                    {
                        // Unlike the alpha entry, an empty string here counts as a value, so the
                        // default is applied only when the value is null.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        BarCodeReader barCodeReader = new BarCodeReader(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), barCodeReader);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(barCodeReader);
                        }
                        else
                        {
                            mFormLayout.addView(barCodeReader, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.NFC_READER))
                    {
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        NFCReader nfcReader = new NFCReader(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), nfcReader);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(nfcReader);
                        }
                        else
                        {
                            mFormLayout.addView(nfcReader, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC))
                    {
                        // Uses the numeric memory lookup. As with the barcode and NFC readers, the
                        // default applies only to a null value, not to an empty string.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // retrieve previously saved value
                            field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (field.getValue() == null)
                        {
                            // if no value, use the default value
                            if (field.getDefaultValue() != null)
                            {
                                field.setValue(field.getDefaultValue());
                            }
                        }
                        SingleLineEntryNumeric singleLineEntryNumeric = new SingleLineEntryNumeric(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), singleLineEntryNumeric);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(singleLineEntryNumeric);
                        }
                        else
                        {
                            mFormLayout.addView(singleLineEntryNumeric, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.TIMER))
                    {
                        Timer timerField = new Timer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), timerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(timerField);
                        }
                        else
                        {
                            mFormLayout.addView(timerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY))
                    {
                        // retrieve previously saved value if memory field with no current value
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        // if not a memory field or memory field with no previous value,
                        // check if a default value was specified
                        else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                        {
                            // The default is used when the value is blank by
                            // Utilities.stringIsBlank and a default exists. A memory field loaded
                            // as null above does not reach this branch, so it gets no default.
                            field.setValue(field.getDefaultValue());
                        }
                        MultiLineEntry multiLineEntry = new MultiLineEntry(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), multiLineEntry);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(multiLineEntry);
                        }
                        else
                        {
                            mFormLayout.addView(multiLineEntry, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.LIST_PICKER) ||
                            fieldType.equals(FieldType.GLOBAL_LIST_PICKER) ||
                            fieldType.equals(FieldType.LOOKUP_LIST_PICKER))
                    {
                        // Memory loading, like every other memory lookup here, reads the form id
                        // from GlobalState.currentForm, which must be non-null for this to work.
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            // A failed memory load has its own catch, so the picker is still
                            // built, just without the remembered value.
                            try
                            {
                                // retrieve previous value if it exists
                                field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
                            }
                            catch (Exception ex)
                            {
                                Utilities.logException(ex);
                                Utilities.logError("SubFormActivity", String.format("populateSectionFields, memory field error: %s", ex.getMessage()));
                            }

                        }

                        ListPicker listPicker = null;
                        ListPickerInline listPickerInline = null;
                        // Filter lookup order is sub-form fields first, then main-form fields. A
                        // key that matches in both resolves to the sub-form field.
                        if (field.getFieldFilterKey() != null && !field.getFieldFilterKey().isEmpty())
                        {
                            // first check sub-form fields
                            Field filterField = getSubFormField(field.getFieldFilterKey());

                            // then check main form fields
                            if (filterField == null)
                            {
                                filterField = GlobalState.getInstance().currentForm.getField(field.getFieldFilterKey());
                            }
                            // A filter key that matches no field still builds the picker, with a
                            // null filter, exactly as if no filter key were set.
                            if (filterField != null)
                            {
                                if (field.getDisplayInline())
                                {
                                    listPickerInline = new ListPickerInline(this, section, field, filterField.getFilteredValue());

                                }
                                else
                                {
                                    // Only the non-inline picker receives the sub-form field key.
                                    // The inline picker is built without it.
                                    listPicker = new ListPicker(this, section, field, filterField.getFilteredValue(), mFieldAsSubForm.getFieldKey());
                                }
                            }
                            else
                            {
                                if (field.getDisplayInline())
                                {
                                    listPickerInline = new ListPickerInline(this, section, field, null);
                                }
                                else
                                {
                                    listPicker = new ListPicker(this, section, field, null, mFieldAsSubForm.getFieldKey());
                                }
                            }

                        }
                        else
                        {
                            if (field.getDisplayInline())
                            {
                                listPickerInline = new ListPickerInline(this, section, field, null);
                            }
                            else
                            {
                                listPicker = new ListPicker(this, section, field, null, mFieldAsSubForm.getFieldKey());
                            }

                        }
                        // Exactly one of listPicker and listPickerInline is non-null, chosen by
                        // getDisplayInline, and the same test is repeated here to register and add
                        // that one.
                        if (field.getDisplayInline())
                        {
                            mFormFieldViews.put(field.getFieldKey(), listPickerInline);

                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(listPickerInline);
                            }
                            else
                            {
                                mFormLayout.addView(listPickerInline, fieldIndex++);
                            }
                        }
                        else
                        {
                            mFormFieldViews.put(field.getFieldKey(), listPicker);

                            if (fieldIndex == -1 )
                            {
                                mFormLayout.addView(listPicker);
                            }
                            else
                            {
                                mFormLayout.addView(listPicker, fieldIndex++);
                            }
                        }


                        // Hiding is applied here and again by the generic rule step below, so both
                        // places must stay consistent if either changes.
                        if (field.isHidden() && listPicker != null)
                        {
                            listPicker.setVisibility(View.GONE);
                        }
                        if (field.isHidden() && listPickerInline != null)
                        {
                            listPickerInline.setVisibility(View.GONE);
                        }

                    }
                    else if (fieldType.equals(FieldType.DATE_PICKER))
                    {
                        DatePicker datePicker = new DatePicker(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), datePicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(datePicker);
                        }
                        else
                        {
                            mFormLayout.addView(datePicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER))
                    {
                        // Media pickers take the sub-form field's key as their section key, not
                        // section.getSectionKey().
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        PhotoMultiPicker photoMultiPicker = new PhotoMultiPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), photoMultiPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(photoMultiPicker);
                        }
                        else
                        {
                            mFormLayout.addView(photoMultiPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.PHOTO_PICKER))
                    {
                        // With large inline images, a photo picker is built as the same
                        // PhotoStatic view that INLINE_PHOTO uses.
                        if (field.getShowLargeImageInline()) {
                            String sectionKey = mFieldAsSubForm.getFieldKey();
                            PhotoStatic photoStatic = new PhotoStatic(this, section, field, sectionKey);
                            mFormFieldViews.put(field.getFieldKey(), photoStatic);
                            if (fieldIndex == -1)
                            {
                                mFormLayout.addView(photoStatic);
                            }
                            else
                            {
                                mFormLayout.addView(photoStatic, fieldIndex++);
                            }
                        } else {
                            String sectionKey = mFieldAsSubForm.getFieldKey();
                            PhotoSinglePicker photoSinglePicker = new PhotoSinglePicker(this, section, field, sectionKey);
                            mFormFieldViews.put(field.getFieldKey(), photoSinglePicker);
                            if (fieldIndex == -1) {
                                mFormLayout.addView(photoSinglePicker);
                            } else {
                                mFormLayout.addView(photoSinglePicker, fieldIndex++);
                            }
                        }
                    }
                    else if (fieldType.equals(FieldType.INLINE_PHOTO))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        PhotoStatic photoStatic = new PhotoStatic(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), photoStatic);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(photoStatic);
                        }
                        else
                        {
                            mFormLayout.addView(photoStatic, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.VIDEO_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        VideoPicker videoPickerField = new VideoPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), videoPickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(videoPickerField);
                        }
                        else
                        {
                            mFormLayout.addView(videoPickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.LOCATION_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        LocationPicker locationPicker = new LocationPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), locationPicker);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(locationPicker);
                        }
                        else
                        {
                            mFormLayout.addView(locationPicker, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.AUDIO_PICKER))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        AudioPicker audioPickerField = new AudioPicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), audioPickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(audioPickerField);
                        }
                        else
                        {
                            mFormLayout.addView(audioPickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.DOCUMENT_VIEWER))
                    {
                        DocumentViewer documentViewer = new DocumentViewer(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), documentViewer);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(documentViewer);
                        }
                        else
                        {
                            mFormLayout.addView(documentViewer, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE))
                    {
                        String sectionKey = mFieldAsSubForm.getFieldKey();
                        SignaturePicker signaturePickerField = new SignaturePicker(this, section, field, sectionKey);
                        mFormFieldViews.put(field.getFieldKey(), signaturePickerField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(signaturePickerField);
                        }
                        else
                        {
                            mFormLayout.addView(signaturePickerField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.RATING_SELECTOR))
                    {
                        RatingField ratingField = new RatingField(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), ratingField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(ratingField);
                        }
                        else
                        {
                            mFormLayout.addView(ratingField, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.THREE_STATE))
                    {
                        ThreeStateField threeStateField = new ThreeStateField(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), threeStateField);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(threeStateField);
                        }
                        else
                        {
                            mFormLayout.addView(threeStateField, fieldIndex++);
                        }
                    }                    
                    else if (fieldType.equals(FieldType.COMPUTED_LABEL))
                    {
                        ComputedLabel computedLabel = new ComputedLabel(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), computedLabel);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(computedLabel);
                        }
                        else
                        {
                            mFormLayout.addView(computedLabel, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.FORMATTED_INPUT))
                    {
                        // retrieve previously saved value if memory field with no current value
                        if (field.getIsMemoryField() && field.getValue() == null)
                        {
                            field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
                        }
                        else if (Utilities.stringIsBlank(field.getValue()) && field.getDefaultValue() != null)
                        {
                            field.setValue(field.getDefaultValue());
                        }
                        FormattedInput formattedInput = new FormattedInput(this, section, field);
                        mFormFieldViews.put(field.getFieldKey(), formattedInput);
                        if (fieldIndex == -1)
                        {
                            mFormLayout.addView(formattedInput);
                        }
                        else
                        {
                            mFormLayout.addView(formattedInput, fieldIndex++);
                        }
                    }
                    else if (fieldType.equals(FieldType.VARIABLE))
                    {
                        // no visual representation of a variable field
                    }
                    else
                    {
                        // An unknown type gets no view and takes no layout slot, so fieldIndex is
                        // not advanced for it.
                        Utilities.logError("SubFormActivity", String.format("populateSectionFields() invalid fieldType: %s", fieldType));
                    }

                    // apply any rules to the field (lock, hide)
                    if (!fieldType.equals(FieldType.VARIABLE))
                    {
                        // VARIABLE fields never reach here. For other fields, the view is looked
                        // up by key, so a failed or unknown type finds null, or an earlier view
                        // that was registered under the same key.
                        View ruleField = mFormFieldViews.get(field.getFieldKey());
                        // Every view type registered above must implement FieldRuleListener.
                        // Otherwise the cast throws after the view was already added, and the rest
                        // of the rule step is skipped for that field.
                        if (ruleField != null)
                        {
                            ((FieldRuleListener) ruleField).setEnabled(field.getEnabled());
                            if (field.isHidden())
                            {
                                ruleField.setVisibility(View.GONE);
                            }

                            // Add the optional task button
                            if (!field.isHidden() && field.isShowActionButtons())
                            {
                                // Task buttons go only on visible fields, and the view must be a
                                // ViewGroup for the button to be attached.
                                FieldUtils.initializeTaskButton((ViewGroup) ruleField, GlobalState.getInstance().currentForm, field, this);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Only the message is logged here, without the stack trace, unlike the
                    // memory-load failure above.
                    Utilities.logError("SubFormActivity", String.format("populateSectionFields() field error: %s", ex.getMessage()));
                }
            }
        }
        catch (Exception ex)
        {
            // Reached only by failures outside the field loop, such as key derivation,
            // registration or adding the header. Fields not yet built are then skipped.
            Utilities.logError("SubFormActivity", String.format("populateSectionFields() : %s", ex.getMessage()));
        }

        // The caller receives the header view even when the section failed, so a non-null return
        // does not mean the section was added.
        return formSection;
    }


}

package com.sydadex.fastfield;
import android.view.View;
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
import com.sydadex.fastfield.fields.RequiredAcknowledgment;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.fields.SignaturePicker;
import com.sydadex.fastfield.fields.SingleLineEntryAlpha;
import com.sydadex.fastfield.fields.SingleLineEntryNumeric;
import com.sydadex.fastfield.fields.SubFormPicker;
import com.sydadex.fastfield.fields.SwitchPicker;
import com.sydadex.fastfield.fields.TextLabel;
import com.sydadex.fastfield.fields.ThreeStateField;
import com.sydadex.fastfield.fields.Variable;
import com.sydadex.fastfield.fields.VideoPicker;
import com.sydadex.fastfield.fields.WebLink;
import com.sydadex.fastfield.fields.WebLinkEmbedded;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;
import java.util.LinkedHashMap;

/**
 * Activity that builds a form's field views into one vertical layout and receives field and
 * section events from them.
 */
public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {
	private LinearLayout mFormLayout;
	/**
	 * Form fields by field key. Filter lookups read from here: web links try the exact key only,
	 * list pickers also try the lower-cased key.
	 */
	private LinkedHashMap<String, Field> mFields;
	/**
	 * Rendered view per field key, in insertion order. Every view stored here is later cast to
	 * FieldRuleListener, so each field view class must implement it. A repeated key replaces the
	 * map entry, but the earlier view stays in the layout.
	 */
	private LinkedHashMap<String, View> mFormFieldViews;
	/**
	 * Becomes true once any field has a summary trigger; populateSectionFields never sets it back
	 * to false.
	 */
	private boolean mFormHasSummaryTriggers;

	/** renders all of the Fields in the passed in Section and adds them to the layout
	 *
	 * @param section The Section to render
	 * @param sectionIndex - Add the fields at the specific index of the form layout, or -1 to append them
	 * @return Int - returns the layout index following the last added Field of the section
	 */
	private int populateSectionFields(Section section, int sectionIndex) {
		// Declared outside the try so the catch can log the key of the field that failed.
		Field field=null;
		View view;
		FieldType fieldType;
		// fieldCount is the next layout index and only advances in insert mode, so in append mode
		// (-1) it is returned unchanged as -1. For example, sectionIndex 4 with three rendered
		// fields returns 7. Hidden fields count, but fields that get no view do not.
		int fieldCount = sectionIndex;

		for (Field soField : section.getField()) {
			// Each field is guarded on its own: an exception is logged and the loop goes on, so
			// one failing field does not stop the rest of the section.
			try {
				field = soField;
				fieldType = field.getFieldType();

				if (fieldType.equals(FieldType.TEXT_LABEL)) {
					TextLabel textLabel = new TextLabel(this, field);
					mFormFieldViews.put(field.getFieldKey(), textLabel);
					if (sectionIndex == -1)
						mFormLayout.addView(textLabel);
					else
						mFormLayout.addView(textLabel, fieldCount++);
				} else if (fieldType.equals(FieldType.WEB_LINK)) {
					//  look for filtered field, use value from filter field and reset the default value in this field
					if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
						// The filter field's value replaces this field's value only when the
						// filter field exists and has a non-null value; otherwise the field keeps
						// its own value.
						Field filterField = mFields.get(field.getFieldFilterKey());
						if (filterField != null && filterField.getValue() != null) {
							field.setValue(filterField.getFilteredValue());
						}
					}

					// A max height of exactly 100 selects the plain link; any other height gets
					// the embedded view.
					if (field.getMaxHeight() == 100) {
						WebLink webLink = new WebLink(this, field);
						mFormFieldViews.put(field.getFieldKey(), webLink);
						if (sectionIndex == -1)
							mFormLayout.addView(webLink);
						else
							mFormLayout.addView(webLink, fieldCount++);
					} else {
						WebLinkEmbedded webLinkEmbedded = new WebLinkEmbedded(this, field);
						mFormFieldViews.put(field.getFieldKey(), webLinkEmbedded);
						if (sectionIndex == -1)
							mFormLayout.addView(webLinkEmbedded);
						else
							mFormLayout.addView(webLinkEmbedded, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.SWITCH_PICKER)) {
					SwitchPicker switchPicker = new SwitchPicker(this, field);
					mFormFieldViews.put(field.getFieldKey(), switchPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(switchPicker);
					else
						mFormLayout.addView(switchPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.REQUIRED_ACKNOWLEDGMENT)) {
					RequiredAcknowledgment requiredAcknowledgment = new RequiredAcknowledgment(this, field);
					mFormFieldViews.put(field.getFieldKey(), requiredAcknowledgment);
					if (sectionIndex == -1)
						mFormLayout.addView(requiredAcknowledgment);
					else
						mFormLayout.addView(requiredAcknowledgment, fieldCount++);
				} else if (fieldType.equals(FieldType.VARIABLE) && !Utilities.stringIsBlank(field.getDefaultValue())) {
					Variable variable = new Variable(this, field);
					mFormFieldViews.put(field.getFieldKey(), variable);
					if (sectionIndex == -1)
						mFormLayout.addView(variable);
					else
						mFormLayout.addView(variable, fieldCount++);
				} else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						// The value is cast to String, so a value of another type throws here and
						// the outer catch skips the field.
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					SingleLineEntryAlpha singleLineEntry = new SingleLineEntryAlpha(this, field);
					mFormFieldViews.put(field.getFieldKey(), singleLineEntry);
					if (sectionIndex == -1)
						mFormLayout.addView(singleLineEntry);
					else
						mFormLayout.addView(singleLineEntry, fieldCount++);
				} else if (fieldType.equals(FieldType.BARCODE_READER)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					BarCodeReader barCodeReader = new BarCodeReader(this, field);
					mFormFieldViews.put(field.getFieldKey(), barCodeReader);
					if (sectionIndex == -1)
						mFormLayout.addView(barCodeReader);
					else
						mFormLayout.addView(barCodeReader, fieldCount++);
				} else if (fieldType.equals(FieldType.NFC_READER)) {
					String listPickerVal = "";
					if (field.getValue() != null) {
						listPickerVal = (String)field.getValue();
					}

					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if ((field.getValue() == null || listPickerVal.length() == 0) && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					NFCReader NFCReader = new NFCReader(this, field);
					mFormFieldViews.put(field.getFieldKey(), NFCReader);
					if (sectionIndex == -1)
						mFormLayout.addView(NFCReader);
					else
						mFormLayout.addView(NFCReader, fieldCount++);
				} else if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
					//  memory value first, otherwise the default value fills an empty field
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldNumeric(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if (field.getValue() == null && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					SingleLineEntryNumeric singleLineEntryNumeric = new SingleLineEntryNumeric(this, field);
					mFormFieldViews.put(field.getFieldKey(), singleLineEntryNumeric);
					if (sectionIndex == -1)
						mFormLayout.addView(singleLineEntryNumeric);
					else
						mFormLayout.addView(singleLineEntryNumeric, fieldCount++);
				} else if (fieldType.equals(FieldType.MULTI_LINE_ENTRY)) {
					//  the default value fills an empty field
					if (field.getValue() == null && field.getDefaultValue() != null) {
						field.setValue(field.getDefaultValue());
					}

					MultiLineEntry multiLineEntry = new MultiLineEntry(this, field);
					mFormFieldViews.put(field.getFieldKey(), multiLineEntry);
					if (sectionIndex == -1)
						mFormLayout.addView(multiLineEntry);
					else
						mFormLayout.addView(multiLineEntry, fieldCount++);
				} else if (fieldType.equals(FieldType.LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER) || fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
					// A failure to load the memory value is caught here, so the picker is still
					// rendered, just without the stored value.
					if (field.getIsMemoryField() && field.getValue() == null) {
						try {
							field.setValue(Utilities.retrieveMemoryFieldListPicker(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey(), field));
						} catch (Exception ex) {
							Utilities.logException(ex);
							Utilities.logError("FormActivity:populateSectionFields", "memory field error: " + ex.getMessage());
						}
					}

					if (field.getDisplayInline()) {
						ListPickerInline listPickerInline;

						//  look for filtered field
						if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
							Field filterField = mFields.get(field.getFieldFilterKey());
							// Falls back to the lower-cased key when the exact key is not found.
							// If neither matches, the miss is logged and the picker is built with
							// no filter value.
							if (filterField == null) filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
							if (filterField != null) {
								listPickerInline = new ListPickerInline(this, field, filterField.getFilteredValue());
							} else {
								Utilities.logError("populateSectionFields", "(Inline)Filtered Field not Found : " + field.getFieldFilterKey(), false);
								listPickerInline = new ListPickerInline(this, field, null);
							}
						} else {
							listPickerInline = new ListPickerInline(this, field, null);
						}

						mFormFieldViews.put(field.getFieldKey(), listPickerInline);
						if (sectionIndex == -1)
							mFormLayout.addView(listPickerInline);
						else
							mFormLayout.addView(listPickerInline, fieldCount++);
					} else {
						ListPicker listPicker;

						//  look for filtered field
						if (!Utilities.stringIsBlank(field.getFieldFilterKey())) {
							Field filterField = mFields.get(field.getFieldFilterKey());
							// Falls back to the lower-cased key when the exact key is not found.
							// If neither matches, the miss is logged and the picker is built with
							// no filter value.
							if (filterField == null) filterField = mFields.get(field.getFieldFilterKey().toLowerCase());
							if (filterField != null) {
								listPicker = new ListPicker(this, field, filterField.getFilteredValue(), null);
							} else {
								Utilities.logError("populateSectionFields", "Filtered Field not Found : " + field.getFieldFilterKey(), false);
								listPicker = new ListPicker(this, field, null, null);
							}
						} else {
							listPicker = new ListPicker(this, field, null, null);
						}

						mFormFieldViews.put(field.getFieldKey(), listPicker);
						if (sectionIndex == -1)
							mFormLayout.addView(listPicker);
						else
							mFormLayout.addView(listPicker, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.DATE_PICKER)) {
					DatePicker datePicker = new DatePicker(this, field);
					mFormFieldViews.put(field.getFieldKey(), datePicker);
					if (sectionIndex == -1)
						mFormLayout.addView(datePicker);
					else
						mFormLayout.addView(datePicker, fieldCount++);
				} else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
					PhotoMultiPicker photoMultiPicker = new PhotoMultiPicker(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), photoMultiPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(photoMultiPicker);
					else
						mFormLayout.addView(photoMultiPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.PHOTO_PICKER)) {
					// A photo picker showing its large image inline uses the same static view as
					// INLINE_PHOTO.
					if (field.getShowLargeImageInline()) {
						PhotoStatic photoStatic = new PhotoStatic(this, field, null);
						mFormFieldViews.put(field.getFieldKey(), photoStatic);
						if (sectionIndex == -1)
							mFormLayout.addView(photoStatic);
						else
							mFormLayout.addView(photoStatic, fieldCount++);
					} else {
						PhotoSinglePicker photoSinglePicker = new PhotoSinglePicker(this, field, null);
						mFormFieldViews.put(field.getFieldKey(), photoSinglePicker);
						if (sectionIndex == -1)
							mFormLayout.addView(photoSinglePicker);
						else
							mFormLayout.addView(photoSinglePicker, fieldCount++);
					}
				} else if (fieldType.equals(FieldType.INLINE_PHOTO)) {
					PhotoStatic photoStatic = new PhotoStatic(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), photoStatic);
					if (sectionIndex == -1)
						mFormLayout.addView(photoStatic);
					else
						mFormLayout.addView(photoStatic, fieldCount++);
				} else if (fieldType.equals(FieldType.LOCATION_PICKER)) {
					LocationPicker locationPicker = new LocationPicker(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), locationPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(locationPicker);
					else
						mFormLayout.addView(locationPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.AUDIO_PICKER)) {
					AudioPicker audioPicker = new AudioPicker(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), audioPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(audioPicker);
					else
						mFormLayout.addView(audioPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
					SubFormPicker subFormPicker = new SubFormPicker(this, field);
					mFormFieldViews.put(field.getFieldKey(), subFormPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(subFormPicker);
					else
						mFormLayout.addView(subFormPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.DOCUMENT_VIEWER)) {
					DocumentViewer documentViewer = new DocumentViewer(this, field);
					mFormFieldViews.put(field.getFieldKey(), documentViewer);
					if (sectionIndex == -1)
						mFormLayout.addView(documentViewer);
					else
						mFormLayout.addView(documentViewer, fieldCount++);
				} else if (fieldType.equals(FieldType.SIGNATURE_CAPTURE)) {
					SignaturePicker signaturePicker = new SignaturePicker(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), signaturePicker);
					if (sectionIndex == -1)
						mFormLayout.addView(signaturePicker);
					else
						mFormLayout.addView(signaturePicker, fieldCount++);
				} else if (fieldType.equals(FieldType.RATING_SELECTOR)) {
					RatingField ratingField = new RatingField(this, field);
					mFormFieldViews.put(field.getFieldKey(), ratingField);
					if (sectionIndex == -1)
						mFormLayout.addView(ratingField);
					else
						mFormLayout.addView(ratingField, fieldCount++);
				} else if (fieldType.equals(FieldType.THREE_STATE)) {
					ThreeStateField threeStateField = new ThreeStateField(this, field);
					mFormFieldViews.put(field.getFieldKey(), threeStateField);
					if (sectionIndex == -1)
						mFormLayout.addView(threeStateField);
					else
						mFormLayout.addView(threeStateField, fieldCount++);
				} else if (fieldType.equals(FieldType.COMPUTED_LABEL)) {
					ComputedLabel computedLabel = new ComputedLabel(this, field);
					mFormFieldViews.put(field.getFieldKey(), computedLabel);
					if (sectionIndex == -1)
						mFormLayout.addView(computedLabel);
					else
						mFormLayout.addView(computedLabel, fieldCount++);
				} else if (fieldType.equals(FieldType.FORMATTED_INPUT)) {

					// Memory value first. Otherwise a blank value takes the default after it is
					// filled into the display mask, so the value set here is the masked form.
					if (field.getIsMemoryField() && field.getValue() == null) {
						field.setValue(Utilities.retrieveMemoryFieldAlpha(this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey()));
					} else if (Utilities.stringIsBlank(field.getValue()) && !Utilities.stringIsBlank(field.getDefaultValue())){
						//  apply mask to default value
						field.setValue(FormattedInput.fillValueWithMask(field.getDefaultValue(), field.getDisplayMask()));
					}

					FormattedInput formattedInput = new FormattedInput(this, field);
					mFormFieldViews.put(field.getFieldKey(), formattedInput);
					if (sectionIndex == -1)
						mFormLayout.addView(formattedInput);
					else
						mFormLayout.addView(formattedInput, fieldCount++);
				} else if (fieldType.equals(FieldType.VIDEO_PICKER)) {
					VideoPicker videoPicker = new VideoPicker(this, field, null);
					mFormFieldViews.put(field.getFieldKey(), videoPicker);
					if (sectionIndex == -1)
						mFormLayout.addView(videoPicker);
					else
						mFormLayout.addView(videoPicker, fieldCount++);
				} else if (fieldType.equals(FieldType.VARIABLE)) {
					//  variable with no default value is not added to the layout
				} else {
					// Unknown types are logged and get no view. They still reach the summary
					// trigger check below.
					Utilities.logInfo("FormActivity", "renderForm invalid fieldType: " + fieldType);
				}

				// Views are looked up by key, so a field that got no view above skips this step.
				view = mFormFieldViews.get(field.getFieldKey());
				if (view != null) {
					((FieldRuleListener)view).setEnabled(field.getEnabled());

					// A hidden field or a hidden section collapses the view to GONE. The view
					// stays in the layout and still counts toward the returned index.
					if (field.getHidden() || section.isHidden()) {
						view.setVisibility(View.GONE);
					}
				}

				// Checked for every field that gets this far, including ones with no view.
				if (field.getSummaryTrigger() != null) {
					mFormHasSummaryTriggers = true;
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
				Utilities.logError("FormActivity - populateSectionFields", "*** ERROR *** Error Adding field to Form, field key = " + (field != null ? field.getFieldKey() : " null field") + e.getMessage());
				Utilities.logError("FormActivity - populateSectionFields", "*****************************************************************************", false);
			}
		}

		// In insert mode, the index just after the last view added. In append mode, -1.
		return fieldCount;
	}

}

package com.sydadex.fastfield;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fieldmodels.SubForm;
import com.sydadex.fastfield.fields.DocumentViewer;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.FieldRefreshFilterListener;
import com.sydadex.fastfield.fields.FieldRefreshListener;
import com.sydadex.fastfield.fields.RemoteLookupListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.model.FormActivityFieldViewMap;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FieldUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.time.OffsetDateTime;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;

/**
 * Activity for editing one page of a subform field. Field and section lookups search only page
 * mItemIndex of mFieldAsSubForm, including the repeated copies of repeatable sections on that
 * page.
 */
public class SubFormActivity extends AppCompatActivity implements FieldListener, SectionListener, RemoteLookupListener {

    private LinearLayout mFormLayout;

    private Field mFieldAsSubForm;
    private FormActivityFieldViewMap mFormFieldViews;
    private boolean mEnableTriggers;
    private int mItemIndex;

    /**
     * While true, onValueChanged ignores every call, so values set during setup run no triggers,
     * calculations, rules or memory saves.
     */
    private boolean mCreatingSubform = false;

    @Override
    public void onValueChanged(String fieldKey, Object fieldValue) {
        if (!mCreatingSubform) {
            Field field = getSubFormField(fieldKey);
            if (field == null) {
                return;
            }

            FieldType fieldType = field.getFieldType();
            // Numeric and timer text becomes a Double when the field has decimal positions and an
            // Integer otherwise. For example, "12" with 0 decimals is stored as 12, and "12.5"
            // with 2 decimals as 12.5. Blank text clears the value to null. A null fieldValue
            // leaves the stored value unchanged.
            if (fieldType.equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC) ||
                    fieldType.equals(FieldType.TIMER)) {
                if (fieldValue != null) {
                    try {
                        if (fieldValue instanceof String) {
                            if (!Utilities.stringIsBlank(fieldValue)) {
                                if (field.getDecimalPositions() > 0) {
                                    // A parse failure is caught below, and the raw text is stored
                                    // so entries with special restrictions survive.
                                    field.setValue(Utilities.parseDouble((String) fieldValue));
                                } else {
                                    field.setValue(Integer.parseInt((String) fieldValue));
                                }
                            } else {
                                field.setValue(null);
                            }
                        } else if (fieldValue instanceof Integer) {
                            field.setValue(fieldValue);
                        } else if (fieldValue instanceof Double) {
                            field.setValue(fieldValue);
                        }
                    } catch (Exception ex) {
                        // due to possible invalid numeric entry for fields with a special restriction (like alphanumeric with
                        // underscore), we catch a format exception and defer to leaving the string alone in that case...
                        field.setValue(fieldValue);
                    }
                }
            } else if (!fieldType.equals(FieldType.LIST_PICKER) && !fieldType.equals(FieldType.GLOBAL_LIST_PICKER) && !fieldType.equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // The three list picker types never take fieldValue here. The memory save
                    // below reads their value back from the field instead.
                    field.setValue(fieldValue);
            }

            setTimeStampGeoLocation(field);

            // this one is a bit goofy b/c of how fieldValue is stored differently for lists...
            if (field.getIsMemoryField()) {
                if (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER)) {
                    // Memory entries are keyed by the parent field key when one is set, otherwise
                    // by the field's own key.
                    Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (List) field.getValue());
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_ALPHA)) {
                    Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (String) fieldValue);
                } else if (field.getFieldType().equals(FieldType.SINGLE_LINE_ENTRY_NUMERIC)) {
                    if (fieldValue != null) {
                        double numeric = 0;
                        try {
                            if (fieldValue instanceof String) {
                                if (!Utilities.stringIsBlank(fieldValue)) {
                                    numeric = Utilities.parseDouble((String) fieldValue);
                                } else {
                                    // field is blank... clear the memory field!
                                    Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey());
                                }
                            } else {
                                numeric = (double) fieldValue;
                            }
                        } catch (Exception ex) {
                            // A value that cannot be read as a number is only logged, so it never
                            // stops the rest of the update.
                            Utilities.logException(ex);
                        }

                        Utilities.saveMemoryFieldNumeric(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), numeric);
                    } else {
                        // field is blank... clear the memory field!
                        Utilities.clearMemoryField(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getFieldKey());
                    }
                } else if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                    Utilities.saveMemoryFieldAlpha(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), String.valueOf(fieldValue));
                }
            }

            // check for other fields that need to be filtered based on this selection...
            // clear out the values and have the other fields refresh their data
            for (Field childField : getReferencedFilterFields(field.getFieldKey())) {
                   // Dependent filtered fields are always cleared. They are re-rendered and
                   // notified only when this field now has a value and the child has a view.
                   childField.setValue(null);
                   View fieldView = mFormFieldViews.get(childField.getFieldKey());
                   if (field.getValue() != null && fieldView != null) {
                       ((FieldRefreshFilterListener) fieldView).render(childField, field.getFilteredValue());
                       // The recursive call clears the child's own dependents in turn and reruns
                       // the update steps for it, so clearing cascades down a chain of filters.
                       onValueChanged(childField.getFieldKey(),null);
                   }
            }
            // These steps run after the value, memory and filter updates above, so each one sees
            // the new value.
            if (field.hasTriggers()) {
                performAllTriggers(mEnableTriggers);
            }

            performLookups(fieldKey);

            Section parentSection = getFieldSection(fieldKey);
            if (parentSection != null) {
                if (parentSection.isRepeatable()) {
                    // Scripts are rebuilt only when the changed field sits in a repeatable section
                    // or one of its repeated copies.
                    rebuildScripts(parentSection);
                }
            }
            performCalculations(null);

            performAllRules();

            if (field.isUsedInAdvancedFormRule()) {
                performAdvancedFormRules(field.getFieldKey());
            }

            // The task button is set up again only for visible fields that show action buttons.
            if (!field.isHidden() && field.isShowActionButtons()) {
                View fieldView = mFormFieldViews.get(field.getFieldKey());
                if (fieldView != null) {
                    FieldUtils.initializeTaskButton((ViewGroup) fieldView, GlobalState.getInstance().currentForm, field, this);
                }
            }

            // pickers and date pickers get the focus moved back onto their own view
            if (fieldType.equals(FieldType.DATE_PICKER) || fieldType.equals(FieldType.LIST_PICKER) ||
                fieldType.equals(FieldType.LOOKUP_LIST_PICKER) || fieldType.equals(FieldType.GLOBAL_LIST_PICKER)) {

                // first, remove focus from the current field!
                View viewWithFocus = mFormLayout.getFocusedChild();
                if (viewWithFocus != null) {
                     viewWithFocus.clearFocus();
                }

                // move focus to this field
                View fieldView = mFormFieldViews.get(fieldKey);
                if (fieldView != null) {
                    fieldView.requestFocus();
                }
            }
        }
    }
    /**
     * Returns the section on the current page that holds fieldKey, matched case-insensitively.
     * Plain fields are checked before repeated copies, so a key found in both resolves to the
     * plain section. For a field inside a copy, the copy itself is returned. Returns null when the
     * page or the key is missing.
     */
    public Section getFieldSection(String fieldKey) {
        Section section = null;
        SubForm page = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (page != null) {
            for (Section s : page.getSection()) {
                for (Field field : s.getField()) {
                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                        section = s;
                        break;
                    }
                }

                if (section == null) {
                    if (s.isRepeatable()) {
                        if (s.getRepeatingSections() != null) {
                            for (Section repeatedSection : s.getRepeatingSections()) {
                                for (Field field : repeatedSection.getField()) {
                                    if (field.getFieldKey().equalsIgnoreCase(fieldKey)) {
                                        section = repeatedSection;
                                        break;
                                    }
                                }
                                if (section != null) break;
                            }
                        }
                    }
                } else {
                    break;
                }
                if (section != null) break;
            }
        }
        return section;
    }
    /**
     * Returns the first repeatable section that holds any of the lookup's search fields. A null or
     * empty list gives null.
     */
    public Section anyRepeatingSection(List<LookupFieldData> lookupSearch) {
        if (lookupSearch != null) {
            for (LookupFieldData searchBy : lookupSearch) {
                Section searchBySection = getFieldSection(searchBy.getFieldKey());
                if (searchBySection != null && searchBySection.isRepeatable()) {
                    return searchBySection;
                }
            }
        }
        return null;
    }
    /**
     * Same search as anyRepeatingSection, for remote lookup search fields.
     */
    public Section anyRemoteRepeatingSection(List<LookupRemoteFieldData> lookupSearch) {
        for (LookupRemoteFieldData searchBy : lookupSearch) {
            Section searchBySection = getFieldSection(searchBy.getFieldKey());
            if (searchBySection != null && searchBySection.isRepeatable()) {
                return searchBySection;
            }
        }
        return null;
    }

    // location and timestamp gathering methods...
    public void setTimeStampGeoLocation(Field field) {
        try {
            if (field != null) {
                if (field.isCaptureGeoLocation() && permissionLocation()) {

                    Location location = GlobalState.getInstance().getLocation();
                    if (location != null) {
                        field.setLocation(new FastFieldLocation(location));
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle(R.string.no_location_service_available);
                        alert.setMessage(R.string.no_location_service_available_msg);
                        // The button only dismisses the dialog.
                        alert.setPositiveButton(R.string.ok, (dialog, id) -> {

                        });

                        // Showing a dialog on a finishing activity can fail, so the alert is
                        // skipped then.
                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                }

                if (field.isCaptureTimeStamp()) {
                    field.setTimestamp(OffsetDateTime.now().toString());
                }
            }
        } catch (Exception ex) {
            Utilities.logException(ex);
            Utilities.logRemote("SubFormActivity", String.format("setTimeStampGeoLocation() : %s", ex.getMessage()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The document viewer's field key travels through a stored preference. It is deleted on
        // cancel and when read, so a later result cannot reach a stale viewer.
        if (requestCode == Constants.FIELD_DOCUMENTVIEWER_PICKER_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                // clear out the active fieldKey, because we canceled...
                GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey");
                return;
            }

            // so, we'll read from the global preferences and pick it up, then clear it out!
            String fieldKey = GlobalState.getInstance().getPreferenceString("documentViewerActiveFieldKey");
            if (fieldKey != null) {
                // This second read deletes the stored key. The first read only checked that one
                // was present.
                DocumentViewer documentViewer = (DocumentViewer) mFormFieldViews.get(GlobalState.getInstance().getPreferenceStringAndDelete("documentViewerActiveFieldKey"));
                if (documentViewer != null) {
                    documentViewer.processFileChooserResult(data);
                    // Returning here skips the shared timestamp, trigger and rule steps at the end
                    // of this method.
                    return;
                }
            }
        } else {
            // the global state object is not valid, so force the user back to the login screen
            if (resultCode == 7600) {
                Utilities.logError("SubFormActivity", "GlobalState Invalid in onActivityResult. Forcing Logout");
                forceInvalidSessionLogout();
                return;
            }

            // Both stay null when no branch below resolves a field. The shared steps at the end
            // handle a null field.
            Field field = null;
            FieldType fieldType = null;
            Bundle extras = data != null ? data.getExtras() : null;
            String fieldKey = extras != null ? extras.getString("fieldKey") : null;

            // 1400 and 1450 are the task create and edit request codes
            if (requestCode != Constants.FIELD_PHOTOEDITOR_REQUEST_CODE && requestCode != 1400 && requestCode != 1450
                    && (resultCode == RESULT_OK || resultCode == Constants.FIELD_BARCODE_CODE || resultCode == Constants.FIELD_NFC_CODE)) {
                // This generic branch comes first. Any request except the photo editor and the two
                // task codes takes it when the result is OK, barcode or NFC. The specific branches
                // below therefore run only for other result codes.
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;

                field = getSubFormField(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();

                    // this will update the field in memory
                    if (!fieldType.equals(FieldType.LOCATION_PICKER)) {
                        // A location picker keeps its current value. Only its timestamp is
                        // refreshed at the end.
                        field.setValue(fieldValueString);
                    }

                    // check for other fields that need to be filtered based on this selection...
                    // clear out the values and have the other fields refresh their data
                    for (Field childField : getReferencedFilterFields(field.getFieldKey())) {
                        childField.setValue(null);
                        // Unlike onValueChanged, children here are re-rendered even when the
                        // parent value is null, and they are not notified recursively.
                        View fieldView = mFormFieldViews.get(childField.getFieldKey());
                        if (fieldView != null) {
                            ((FieldRefreshFilterListener) fieldView).render(childField, field.getFilteredValue());
                        }
                    }

                    performLookups(fieldKey);
                }
            } else if (requestCode == Constants.FIELD_PHOTOEDITOR_REQUEST_CODE) {
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    // only timestamps and location are updated here
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        setTimeStampGeoLocation(field);
                    }
                }
            } else if (requestCode == Constants.FIELD_AUDIOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValueString);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE) {
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();

                        // Only list picker types are saved to memory on this path.
                        if (field.getIsMemoryField() && (field.getFieldType().equals(FieldType.LIST_PICKER) || field.getFieldType().equals(FieldType.GLOBAL_LIST_PICKER) || field.getFieldType().equals(FieldType.LOOKUP_LIST_PICKER))) {
                            Utilities.saveMemoryFieldListPicker(SubFormActivity.this, GlobalState.getInstance().currentForm.getFormId(), field.getParentFieldKey() != null ? field.getParentFieldKey() : field.getFieldKey(), (List) field.getValue());
                        }

                        // check for other fields that need to be filtered based on this selection...
                        // clear out the values and have the other fields refresh their data
                        for (Field filteredField : getReferencedFilterFields(field.getFieldKey())) {
                            filteredField.setValue(null);
                            View fieldView = mFormFieldViews.get(filteredField.getFieldKey());
                            if (fieldView != null) {
                                ((FieldRefreshFilterListener) fieldView).render(filteredField, field.getFilteredValue());
                            }
                        }

                        ((FieldRefreshListener) mFormFieldViews.get(fieldKey)).render(field);
                    }

                    performLookups(fieldKey);
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_REQUEST_CODE) {
                if (data != null) {
                    String[] fieldValues = data.getStringArrayExtra("photos");

                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        List<MultiPhoto> multiPhotoList;

                        // New photos are appended to any existing list rather than replacing it.
                        // Each new photo starts with an empty comment.
                        if (field.getValue() != null) {
                            multiPhotoList = (List<MultiPhoto>) field.getValue();
                        } else {
                            multiPhotoList = new ArrayList<>();
                        }

                        for (String photo : fieldValues) {
                            MultiPhoto multiPhoto = new MultiPhoto();
                            multiPhoto.setPhoto(photo);
                            multiPhoto.setComment("");
                            multiPhotoList.add(multiPhoto);
                        }

                        field.setValue(multiPhotoList);
                        // The form instance is saved right away, so picked photos persist before
                        // any other step.
                        new SubFormActivity.SaveFormInstanceTask().execute();
                    }
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_MULTI_EDIT_REQUEST_CODE) {
                field = getSubFormField(fieldKey);
                if (field != null) {
                    fieldType = field.getFieldType();
                    new SubFormActivity.SaveFormInstanceTask().execute();
                }
            } else if (requestCode == Constants.FIELD_PHOTOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        fieldType = field.getFieldType();
                        field.setValue(fieldValueString);
                    }
                }
            } else if (requestCode == Constants.FIELD_VIDEOPICKER_REQUEST_CODE) {
                String fieldValueString = extras != null ? extras.getString("fieldValueString") : null;
                if (fieldKey != null && !fieldKey.isEmpty()) {
                    field = getSubFormField(fieldKey);
                    if (field != null) {
                        field.setValue(fieldValueString);
                        fieldType = field.getFieldType();
                    }
                }
            } else if (requestCode == 1400 || requestCode == 1450) {
                Form currentForm = GlobalState.getInstance().currentForm;
                if (currentForm != null) {
                    if (fieldKey != null) {
                        field = getSubFormField(fieldKey);
                    } else {
                        field = null;
                    }

                    if (field != null) {
                        fieldType = field.getFieldType();
                    }

                    // The task result is processed even when the field key did not resolve to a
                    // field.
                    String taskFieldKey = TasksUtils.handleTaskCreateActivityResult(data);

                    if (!Utilities.stringIsBlank(taskFieldKey)) {
                        Field taskField = getSubFormField(taskFieldKey);

                        View fieldView = mFormFieldViews.get(taskFieldKey);
                        if (fieldView != null) {
                            FieldUtils.initializeTaskButton((ViewGroup) fieldView, currentForm, taskField, SubFormActivity.this);
                        }
                    }

                    new SubFormActivity.SaveFormInstanceTask().execute();
                }
            }

            // These shared steps run only when the result extras carried a non-blank field key.
            if (!Utilities.stringIsBlank(fieldKey)) {
                // Location pickers get only a fresh timestamp. The device location capture is
                // skipped so it does not stand in for the picked place.
                if (field != null && fieldType.equals(FieldType.LOCATION_PICKER)) {
                    // Handle this way, if we're coming back from setting a location!
                    if (field.isCaptureTimeStamp()) {
                        field.setTimestamp(OffsetDateTime.now().toString());
                    }
                } else {
                    // field may be null here. setTimeStampGeoLocation then does nothing.
                    setTimeStampGeoLocation(field);
                }

                if (field != null && field.hasTriggers()) {
                    performAllTriggers(mEnableTriggers);
                }

                // Unlike onValueChanged, the changed key is passed here.
                performCalculations(fieldKey);

                performAllRules();

                if (field != null && field.isUsedInAdvancedFormRule()) {
                    performAdvancedFormRules(field.getFieldKey());
                }

                if (field != null && !field.isHidden() && field.isShowActionButtons()) {
                    View fieldView = mFormFieldViews.get(field.getFieldKey());
                    if (fieldView != null) {
                        FieldUtils.initializeTaskButton((ViewGroup) fieldView, GlobalState.getInstance().currentForm, field, this);
                    }
                }

                View fieldView = mFormFieldViews.get(fieldKey);
                // instanceof is false for a missing view, so render and the focus move are both
                // skipped.
                boolean isFieldView = fieldView instanceof FieldRefreshListener;
                if (isFieldView) {
                    ((FieldRefreshListener) fieldView).render(field);
                }

                if (isFieldView) {
                    // first, remove focus from the current field!
                    View viewWithFocus = mFormLayout.getFocusedChild();
                    if (viewWithFocus != null) {
                        viewWithFocus.clearFocus();
                    }

                    // move focus to this field
                    fieldView.requestFocus();
                }
            }
        }
    }

    /**
     * Stores the sections of each non-null page as one list per page, in page order. Null pages
     * are dropped, so later pages move up an index. The instance is saved even when there are no
     * pages.
     */
    private void saveSubFormValues() throws JSONException {
        // now, let's do the actual SAVE of the new subform...
        if (mFieldAsSubForm != null && mFieldAsSubForm.getSubformPages() != null && !mFieldAsSubForm.getSubformPages().isEmpty()) {
            List<List<Section>> subformSections = new ArrayList<>();

            // now add these
            for (SubForm sf : mFieldAsSubForm.getSubformPages()) {
                if(sf != null) {
                    subformSections.add(sf.getSection());
                }
            }

            mFieldAsSubForm.setValue(subformSections);
        }

        new SubFormActivity.SaveFormInstanceTask().execute();
    }

    // get objects for fields
    private Field getSubFormField(String fieldKey) {
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field searchField : section.getField()) {
                    if (searchField != null && searchField.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                        return searchField;
                    }
                }

                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section repeatedSection : section.getRepeatingSections()) {
                            for (Field searchField : repeatedSection.getField()) {
                                if (searchField != null && searchField.getFieldKey().trim().equalsIgnoreCase(fieldKey)) {
                                    return searchField;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Unlike getSubFormField, this comparison is case-sensitive, so a key that differs only in
     * case is reported as missing.
     */
    private boolean getSubFormFieldExists(String fieldKey) {
        boolean fieldExists = false;
        SubForm subForm = mFieldAsSubForm.getSubformPage(mItemIndex);
        if (subForm != null) {
            for (Section section : subForm.getSection()) {
                for (Field searchField : section.getField()) {
                    if (searchField != null && searchField.getFieldKey().trim().equals(fieldKey)) {
                        return true;
                    }
                }
                if (section.isRepeatable()) {
                    if (section.getRepeatingSections() != null) {
                        for (Section repeatedSection : section.getRepeatingSections()) {
                            for (Field searchField : repeatedSection.getField()) {
                                if (searchField != null && searchField.getFieldKey().trim().equals(fieldKey)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return fieldExists;
    }

}

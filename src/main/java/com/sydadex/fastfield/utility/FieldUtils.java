/*
 * Turns form field values into read-only views or plain display strings, parses and formats date
 * values, sets the state of a field's task button, and links views inside a ConstraintLayout.
 * getFieldView and getDisplayStringFromFieldValue both switch on FieldType. The first builds a
 * TextView, ImageView or GridLayout, and the second builds a string. For date fields the string
 * path goes through getDatePickerDisplayString, which relies on parseFlexibleDateString.
 * Photo-like fields load or create a thumbnail in the current form's media directory through
 * getPhotoPickerImage. Several methods read the current form held in GlobalState, so it must be
 * set first; where it is null, the numeric and photo cases of getFieldView return null.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.SubFormActivity;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.SubForm;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldUtils {

    /**
     * Tag passed to Utilities.logError so every error logged by these helpers names this class.
     */
    private static final String CLASSNAME = "FieldUtils";

    /**
     * Builds a non-editable view showing fieldValue for the given field type. fieldKey,
     * subFormFieldKey and instanceNumber are used only by the numeric cases, to find the Field
     * that holds prefix, suffix and decimal settings. Returns null for any type not listed in the
     * switch and for the cases that stop early, so callers must handle a null view.
     */
    public static View getFieldView(Context context, FieldType fieldType, String fieldKey, String subFormFieldKey, int instanceNumber, Object fieldValue) {
        View returnView = null;

        switch(fieldType) {
            case BARCODE_READER:
            case GLOBAL_LIST_PICKER:
            case LIST_PICKER:
            case LOOKUP_LIST_PICKER:
            case SINGLE_LINE_ENTRY_ALPHA:
            case MULTI_LINE_ENTRY:
            case TEXT_LABEL:
            case REQUIRED_ACKNOWLEDGMENT:
            case DATE_PICKER:
            case INLINE_PHOTO:
            case AUDIO_PICKER:
            case DOCUMENT_VIEWER:
            case NFC_READER:
                // Text-like types show a String as is and a Boolean as true or false. A list is
                // joined only when its first item is a DataSource. Any other value leaves the
                // TextView empty, though still black.
                returnView = new TextView(context);
                if (fieldValue instanceof String) {
                    ((TextView)returnView).setText((String)fieldValue);
                } else {
                    if (fieldValue instanceof Boolean) {
                        ((TextView)returnView).setText(Boolean.toString((Boolean)fieldValue));
                    } else if (fieldValue instanceof List) {
                        // The first element decides the type of the whole list, and an empty list
                        // leaves the text blank. Example: sources with values A and B give "A, B".
                        if ((!((List) fieldValue).isEmpty()) && (((List) fieldValue).get(0) instanceof DataSource)) {
                            List<String> values = new ArrayList<>();
                            for (DataSource datasource : (List<DataSource>)fieldValue) {
                                values.add(datasource.getValue());
                            }
                            ((TextView) returnView).setText(TextUtils.join(", ", values));
                        }
                    }
                }
                ((TextView) returnView).setTextColor(context.getResources().getColor(R.color.black));
                break;
            case FORMATTED_INPUT:
            case COMPUTED_LABEL:
            case SINGLE_LINE_ENTRY_NUMERIC:
                //TextView
                Form currentForm = GlobalState.getInstance().currentForm;
                if (currentForm != null) {
                    Field field = null;
                    // A non-blank subFormFieldKey means the field sits in a subform instance, so
                    // it is looked up by instance number, subform key and field key; otherwise it
                    // is looked up by field key on the top-level form. If no Field is found, no
                    // view is made and null is returned.
                    if (!Utilities.stringIsBlank(subFormFieldKey)) {
                        field = currentForm.getSubFormField(instanceNumber, subFormFieldKey, fieldKey);
                    } else {
                        field = currentForm.getField(fieldKey);
                    }
                    if (field != null) {
                        String fieldValueForDisplay;

                        // Formatted input and fields forced to string keep the raw value text;
                        // every other value is treated as a number and reformatted.
                        if (fieldType.equals(FieldType.FORMATTED_INPUT) || field.getForceToString()) {
                            fieldValueForDisplay = String.valueOf(fieldValue);
                        } else {
                            // Example with 2 decimal positions in an English locale: 1234.567
                            // formats as 1,234.57 and 5 as 5.00, and the minimum of one integer
                            // digit turns 0.5 into 0.50 rather than .50. Text that is not a number
                            // throws in parseDouble and falls back to the raw text.
                            try {
                                //format with grouping separator and the field's decimal positions
                                double value = Double.parseDouble(String.valueOf(fieldValue));
                                DecimalFormat formatter = new DecimalFormat("#");
                                formatter.setGroupingUsed(true);
                                formatter.setGroupingSize(3);
                                formatter.setMinimumFractionDigits(field.getDecimalPositions());
                                formatter.setMaximumFractionDigits(field.getDecimalPositions());
                                formatter.setMinimumIntegerDigits(1);
                                fieldValueForDisplay = formatter.format(value);
                            } catch (Exception e) {
                                fieldValueForDisplay = String.valueOf(fieldValue);
                            }
                        }

                        // Display text is the prefix, then the value text, then the suffix, each
                        // affix added only when not blank and with no space inserted. Example:
                        // prefix $ and suffix USD around 1,234.57 give $1,234.57USD.
                        StringBuilder fieldDisplayValue = new StringBuilder();

                        if (!Utilities.stringIsBlank(field.getFieldPrefix())) {
                            fieldDisplayValue.append(field.getFieldPrefix());
                        }

                        if (fieldType.equals(FieldType.FORMATTED_INPUT)) {
                            fieldDisplayValue.append(fieldValueForDisplay);
                        } else {
                            fieldDisplayValue.append(fieldValueForDisplay);
                        }

                        if (!Utilities.stringIsBlank(field.getFieldSuffix())) {
                            fieldDisplayValue.append(field.getFieldSuffix());
                        }

                        returnView = new TextView(context);
                        ((TextView)returnView).setText(fieldDisplayValue.toString());
                        ((TextView)returnView).setTextColor(context.getResources().getColor(R.color.black));
                    }
                }
                break;
            case TIMER:
                //elapsed seconds shown as hours:minutes:seconds
                returnView = new TextView(context);

                // Starts at zero, so a null or unusable value is shown as zero elapsed seconds.
                long elapsedSeconds = 0;

                // Only Integer and Long are read as numbers here; other Number types such as
                // Double stay at zero.
                if (fieldValue instanceof Integer || fieldValue instanceof Long) {
                    elapsedSeconds = ((Number)fieldValue).longValue();
                }

                // A numeric string such as 3725 is parsed, while a non-numeric string is ignored
                // and keeps zero.
                if (fieldValue instanceof String) {
                    try {
                        elapsedSeconds = Long.parseLong((String)fieldValue);
                    } catch (NumberFormatException ignored) {}
                }

                ((TextView)returnView).setText(Utilities.secondsToHoursMinutesSeconds(elapsedSeconds));
                ((TextView) returnView).setTextColor(context.getResources().getColor(R.color.black));
                break;
            case RATING_SELECTOR:
                //custom ImageView
                returnView = new ImageView(context);

                // The value must be an Integer, since it is cast before use. The number picks a
                // drawable by name, so 3 gives form_rating3.
                if (fieldValue != null) {
                    ((ImageView)returnView).setImageDrawable(Utilities.getAndroidDrawable("form_rating" + ((Integer)fieldValue).intValue(), context));
                    ((ImageView)returnView).setBackgroundColor(Color.WHITE);
                    ((ImageView)returnView).setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }
                break;
            case SWITCH_PICKER:
                returnView = new ImageView(context);

                if (fieldValue != null) {
                    // A non-null value must be a Boolean. True shows the yes image and false shows
                    // the no image, both tinted with the rating color on white.
                    if ((Boolean)fieldValue) {
                        ((ImageView)returnView).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingyes, null));
                    } else {
                        ((ImageView)returnView).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingno, null));
                    }
                    ((ImageView)returnView).setBackgroundColor(Color.WHITE);
                    ((ImageView)returnView).setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }
                break;
            case THREE_STATE:
                //custom ImageView
                returnView = new ImageView(context);

                if (fieldValue != null) {
                    // Only -1, 0 and 1 pick an image. Any other integer leaves the view without a
                    // drawable but still gets the white background and tint.
                    switch ((int)fieldValue) {
                        case -1:
                            //n/a
                            ((ImageView) returnView).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingna, null));
                            break;
                        case 0:
                            //no
                            ((ImageView)returnView).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingno, null));
                            break;
                        case 1:
                            //yes
                            ((ImageView)returnView).setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.form_ratingyes, null));
                            break;
                    }

                    ((ImageView)returnView).setBackgroundColor(Color.WHITE);
                    ((ImageView)returnView).setColorFilter(ContextCompat.getColor(context, R.color.rating_on));
                }
                break;
            case LOCATION_PICKER:
                //Textview
                returnView = new TextView(context);

                // Only a FastFieldLocation produces text, written as latitude, a comma, then
                // longitude; any other value leaves an empty TextView with the default color.
                if (fieldValue instanceof FastFieldLocation) {
                    ((TextView)returnView).setText(String.format("%s, %s", ((FastFieldLocation)fieldValue).getLatitude(), ((FastFieldLocation)fieldValue).getLongitude()));
                    ((TextView)returnView).setTextColor(context.getResources().getColor(R.color.black));
                }

                break;
            // Returns null when there is no value or no current form, because the thumbnail lookup
            // reads the form's media directory.
            case PHOTO_PICKER:
            case SIGNATURE_CAPTURE:
            case VIDEO_PICKER:
                //Imageview
                if ((fieldValue == null) || (GlobalState.getInstance().currentForm == null)) break;

                String photoFilename;

                // From a list only the first file name is shown. Video fields point at a JPEG
                // named thumb_ plus the file name plus .jpg, so clip.mp4 becomes
                // thumb_clip.mp4.jpg, and getPhotoPickerImage then adds its own thumb_ prefix when
                // it searches for a thumbnail of that name. A value that is neither a list nor a
                // String yields an empty file name.
                if (fieldValue instanceof ArrayList) {
                    photoFilename = !fieldType.equals(FieldType.VIDEO_PICKER)
                            ? ((ArrayList<String>)fieldValue).get(0)
                            : String.format("%s%s%s", "thumb_", ((ArrayList<String>)fieldValue).get(0), ".jpg");
                } else {
                    photoFilename = fieldValue instanceof String
                            ? !fieldType.equals(FieldType.VIDEO_PICKER)
                                ? String.valueOf(fieldValue)
                                : String.format("%s%s%s", "thumb_", String.valueOf(fieldValue), ".jpg")
                            : "";
                }

                returnView = getPhotoPickerImage(photoFilename, context);

                break;
            case MULTI_PHOTO_PICKER:
                if ((fieldValue == null) || (GlobalState.getInstance().currentForm == null)) break;

                if (fieldValue instanceof ArrayList) {
                    GridLayout grid = new GridLayout(context);
                    // Column count is the display width divided by 308 using integer division, so
                    // a width of 1080 gives 3 columns.
                    grid.setColumnCount(Utilities.getDisplayWidth(context) / 308);

                    // Only lists whose first element is a MultiPhoto get one thumbnail per photo;
                    // an empty list or a list of other items returns an empty grid.
                    if (!((ArrayList) fieldValue).isEmpty() && ((ArrayList) fieldValue).get(0) instanceof MultiPhoto) {
                    List<MultiPhoto> photos = (ArrayList<MultiPhoto>)fieldValue;
                    for (MultiPhoto multiPhoto : photos) {
                            grid.addView(getPhotoPickerImage(multiPhoto.getPhoto(), context));
                        }
                    }

                    returnView = grid;
                } else {
                    // A single String is shown as one image rather than a grid; any other value
                    // returns null.
                    if (fieldValue instanceof String) {
                        returnView = getPhotoPickerImage((String)fieldValue, context);
                    }
                }

                break;
        }

        return returnView;
    }

    /**
     * Builds a padded ImageView for one media file in the current form's media directory. It uses
     * a saved thumbnail when one exists, and otherwise creates one from the source image. The
     * current form must be set. If neither the thumbnail nor the source exists, the view is
     * returned with no image; only an exception while creating the thumbnail swaps in the camera
     * placeholder.
     */
    private static ImageView getPhotoPickerImage(String photoFilename, Context context) {
        ImageView imageView = new ImageView(context);

        // setPadding takes pixels, so this 4 px gap is not scaled by screen density.
        imageView.setPadding(4, 4, 4, 4);

        //compare jpeg extension equivalents against incoming image name; correct if incorrect (jpg, jpeg or png)
        String jpgFilename = photoFilename.replaceAll("(?i)\\.png$|(?i)\\.jpeg$", ".jpg");

        //search for an existing thumbnail
        File thumbnailImage = new File(GlobalState.getInstance().currentForm.mediaDirectory(), "thumb_" + jpgFilename);

        // Example: photo.PNG or photo.jpeg is looked up as thumb_photo.jpg, with the extension
        // matched case-insensitively; a name already ending in .JPG keeps that ending.
        if (thumbnailImage.exists()) {
            //we already have a thumbnail saved, load it
            Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + jpgFilename);
            imageView.setImageBitmap(bitmap);
            // Clearing the color filter removes any tint, so the photo shows in its own colors.
            imageView.setColorFilter(null);
        } else {
            //look for source image
            File sourceImage = new File(GlobalState.getInstance().currentForm.mediaDirectory(), photoFilename);

            //try to create thumb from source for display
            try {
                if (sourceImage.exists()) {
                    //load the source image and create and save a thumbnail
                    Bitmap bitmap = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), photoFilename);
                    // The name passed to saveImageJPEG has its extension stripped, so photo.png
                    // gives thumb_photo. The reload on the next line looks for thumb_photo.jpg in
                    // the same directory, so the saved file must end up under that name for the
                    // view to show it.
                    ImageUtils.saveImageJPEG(bitmap, 300, "thumb_" + jpgFilename.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", ""), GlobalState.getInstance().currentForm.mediaDirectory(), 100);
                    //load the newly created thumbnail
                    Bitmap bitmap2 = ImageUtils.loadImageByPath(GlobalState.getInstance().currentForm.mediaDirectory(), "/thumb_" + jpgFilename);
                    imageView.setImageBitmap(bitmap2);
                    imageView.setColorFilter(null);
                }
            } catch (Exception e) {
                //fall back to a placeholder image
                Utilities.logException(e);
                Utilities.logError(CLASSNAME, String.format("getFieldView: create thumbnail: %s", e.getMessage()));
                // A failed thumbnail is marked by the camera icon, tinted with the form icon
                // color.
                imageView.setImageResource(R.drawable.form_camera);
                imageView.setColorFilter(ContextCompat.getColor(context, R.color.form_icons));
            }
        }

        return imageView;
    }

    /**
     * Shows or hides the view tagged taskButton under scrollView, and sets its color and label
     * from the field's task count and action-button rules. It also updates the field's
     * required-task-incomplete flag. Nothing happens when currentForm is null.
     */
    public static void initializeTaskButton(ViewGroup scrollView, Form currentForm, Field field, Activity activity) {
        if (currentForm != null) {
            //determine whether showing any task-related buttons and get tasks count for field
            int taskCount = 0;

            LinkedHashMap<String, Field> fieldMap = currentForm.getFieldMap();

            String containingSubFormFieldKey = null;
            String containingSubFormInstanceGuid = null;

            //check to see if in subform context
            if (activity instanceof SubFormActivity) {
                // In a subform activity, the display rules are evaluated against the fields of the
                // current subform page. That page is found through the subform field of the global
                // current form and the global subform index, not through the currentForm
                // parameter. The subform key and instance guid also narrow the task count to that
                // instance.
                int subformIndex = GlobalState.getInstance().getCurrentSubformIndex();

                SubFormActivity subFormActivity = (SubFormActivity)activity;
                containingSubFormFieldKey = subFormActivity.getFieldKeyOfSubForm();
                containingSubFormInstanceGuid = subFormActivity.getSubFormInstanceGuid();

                //set the field map to subform context
                SubForm subForm = GlobalState.getInstance().currentForm.getField(containingSubFormFieldKey).getSubformPage(subformIndex);

                // When no page exists at that index, the top-level field map stays in use.
                if (subForm != null) {
                    fieldMap = subForm.getFieldMap();
                }
            }

            // With tasks disabled the count stays zero, so visibility depends only on the display
            // rules.
            if (GlobalState.getInstance().isTasksEnabled()) {
                taskCount = currentForm.getTaskCountForField(field.getFieldKey(),
                        containingSubFormFieldKey,
                        containingSubFormInstanceGuid);
            }

            boolean showTaskButton = false;

            //check if evaluationConditions allow showing create task button
            if (fieldMap != null) {
                showTaskButton = RuleUtilities.evaluateActionButtonsDisplay(field, fieldMap);
            }

            // The button may not be in the view tree; the color and label changes below are
            // skipped when it is null.
            MaterialButton taskButton = scrollView.findViewWithTag("taskButton");

            // Existing tasks keep the button visible even when the rules alone would hide it.
            if (showTaskButton || taskCount > 0) {
                TasksUtils.showTaskButton(taskButton);
            } else {
                TasksUtils.hideTaskButton(taskButton);
            }

            if (taskCount == 0) {
                //no tasks yet: mark red if a task is required, otherwise default color
                if (taskButton != null) {
                    // A required task with none created sets the flag; once the count is above
                    // zero, the other branch clears it.
                    if ((field.getActionButtonsSettings() != null) && field.getActionButtonsSettings().isTaskIsRequired()) {
                        taskButton.setBackgroundColor(activity.getResources().getColor(R.color.buttonRed));
                        field.setRequiredTaskIncomplete(true);
                    } else {
                        taskButton.setBackgroundColor(activity.getResources().getColor(R.color.taskCreateButtonDefault));
                        field.setRequiredTaskIncomplete(false);
                    }

                    taskButton.setText(activity.getResources().getString(R.string.tasks));
                }
            } else {
                // A negative count matches neither branch and leaves the label, color and flag
                // unchanged.
                if (taskCount > 0) {
                    if (taskButton != null) {
                    // One task uses the singular task string after "1 ", and any other count puts
                    // the number before the plural string, so a count of 3 gives "3 " followed by
                    // the tasks string.
                    taskButton.setText(taskCount == 1
                            ? String.format("1 %s", activity.getResources().getString(R.string.task))
                            : String.format("%s %s", taskCount, activity.getResources().getString(R.string.tasks))
                    );

                    //set the taskButton tint to normal
                    taskButton.setBackgroundColor(activity.getResources().getColor(R.color.navigation_bar));
                    }

                    // The flag is cleared whether or not a button was found.
                    field.setRequiredTaskIncomplete(false);
                }
            }
        }
    }

    //=============================================
    public static Spannable createFieldLabelPrefixRequired(String fieldName) {
        // Builds the label for a required field as a red asterisk followed by the name, so Name
        // becomes *Name. The span covers only index 0 to 1 and is exclusive at both ends, so text
        // inserted at index 1 does not take the red color.
        Spannable fieldLabel = new SpannableStringBuilder("*");

        fieldLabel.setSpan(
                new ForegroundColorSpan(Color.RED),
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((SpannableStringBuilder) fieldLabel).insert(1, fieldName);

        return fieldLabel;
    }

    /**
     * Returns a field's value as plain text. A null field, a null value or a type not handled
     * below gives an empty string. Unlike getFieldView, it needs no current form for numbers,
     * because the Field is passed in.
     */
    public static String getDisplayStringFromFieldValue(Field field) {
        String returnValue = "";

        if (field == null) {
            return returnValue;
        }

        if (field.getValue() == null) {
            return returnValue;
        }

        switch((field.getFieldType())) {
            case BARCODE_READER:
            case GLOBAL_LIST_PICKER:
            case LIST_PICKER:
            case LOOKUP_LIST_PICKER:
            case SINGLE_LINE_ENTRY_ALPHA:
            case MULTI_LINE_ENTRY:
            case TEXT_LABEL:
            case VARIABLE:
            case NFC_READER:
                // Same rules as the text types in getFieldView: a String as is, a Boolean as true
                // or false, a DataSource list joined with a comma and space, and anything else
                // empty.
                if (field.getValue() instanceof String) {
                    returnValue = (String)field.getValue();
                } else {
                    if (field.getValue() instanceof Boolean) {
                        returnValue = Boolean.toString((Boolean) (field.getValue()));
                    } else if (field.getValue() instanceof java.util.List) {
                        //TextView
                        if ((((List<?>)field.getValue()).size() > 0) && (((List<?>)field.getValue()).get(0) instanceof DataSource)) {
                            // grab the value attribute of each DataSource
                            List<String> values = new ArrayList<>();
                            for (DataSource datasource : (List<DataSource>)field.getValue()) {
                                values.add(datasource.getValue());
                            }
                            //convert list to comma-separated string
                            returnValue = TextUtils.join(", ", values);
                        }
                    }
                }
                break;
            case DATE_PICKER:
                // The global default date format serves as the account format for both parsing and
                // display.
                returnValue = FieldUtils.getDatePickerDisplayString(field, GlobalState.getInstance().getDefaultDateFormat());
                break;
            case FORMATTED_INPUT:
            case COMPUTED_LABEL:
            case SINGLE_LINE_ENTRY_NUMERIC:
                // Same number rules as in getFieldView: raw text for formatted input or forced
                // strings; otherwise grouped with the field's fixed decimal places, falling back
                // to raw text when parsing fails.
                if (field.getFieldType().equals(FieldType.FORMATTED_INPUT) || field.getForceToString()) {
                    returnValue = String.valueOf(field.getValue());
                } else {
                    try {
                        //format with grouping separator
                        double value = Double.parseDouble(String.valueOf(field.getValue()));
                        DecimalFormat formatter = new DecimalFormat("#");
                        formatter.setGroupingUsed(true);
                        formatter.setGroupingSize(3);
                        formatter.setMinimumFractionDigits(field.getDecimalPositions());
                        formatter.setMaximumFractionDigits(field.getDecimalPositions());
                        formatter.setMinimumIntegerDigits(1);
                        returnValue = formatter.format(value);
                    } catch (Exception e) {
                        returnValue = String.valueOf(field.getValue());
                    }
                }

                // Here only formatted input gets a prefix and suffix, and they wrap the raw value.
                // Computed labels and numeric entries return the number without them, unlike in
                // getFieldView.
                if (field.getFieldType().equals(FieldType.FORMATTED_INPUT)) {
                    StringBuilder fieldDisplayValue = new StringBuilder();

                    if (!Utilities.stringIsBlank(field.getFieldPrefix())) {
                        fieldDisplayValue.append(field.getFieldPrefix());
                    }

                    fieldDisplayValue.append(field.getValue());

                    if (!Utilities.stringIsBlank(field.getFieldSuffix())) {
                        fieldDisplayValue.append(field.getFieldSuffix());
                    }

                    returnValue = fieldDisplayValue.toString();
                }

                break;
            case LOCATION_PICKER:
                if (field.getValue() instanceof FastFieldLocation) {
                    returnValue = String.format("%s, %s", ((FastFieldLocation)field.getValue()).getLatitude(), ((FastFieldLocation)field.getValue()).getLongitude());
                }
                break;
            case RATING_SELECTOR:
                // A rating shows its number, so 4 gives "4"; a non-Integer value gives an empty
                // string.
                if (field.getValue() instanceof Integer) {
                    returnValue = Integer.toString((Integer)field.getValue());
                }
                break;
            case SWITCH_PICKER:
                // The value must be a Boolean, as it is cast without a type check.
                returnValue = Boolean.toString(((Boolean)field.getValue()));
                break;
            case THREE_STATE:
                // Maps -1, 0 and 1 to N/A, N and Y; any other integer gives an empty string.
                switch ((Integer)field.getValue()) {
                    case -1:
                        //n/a
                        returnValue = "N/A";
                        break;
                    case 0:
                        //no
                        returnValue = "N";
                        break;
                    case 1:
                        //yes
                        returnValue = "Y";
                        break;
                }
                break;
            case TIMER:
                // The timer value must be an Integer count of seconds here, whereas getFieldView
                // also takes a Long or a numeric string.
                returnValue = Utilities.secondsToHoursMinutesSeconds((Integer) (field.getValue()));
                break;
        }

        return returnValue;
    }

    /**
     * Turns a date or date-time string into an OffsetDateTime by trying formats in a fixed order
     * and returning the first one that parses. Blank input gives null without logging. Input that
     * fails every format is logged and gives null.
     */
    public static OffsetDateTime parseFlexibleDateString(String value, String accountDateFormat) {
        if (Utilities.stringIsBlank(value)) {
            return null;
        }

        // Try ISO format first
        try {
            // Full ISO text with an offset, such as 2024-05-01T10:00+02:00, keeps its own offset.
            return OffsetDateTime.parse(value);
        } catch (Exception ignored) {
        }

        // Try LocalDateTime, assume system default zone, then convert to OffsetDateTime
        try {
            // ISO date-time text without an offset, such as 2024-05-01T10:00, is read in the
            // device zone. A date alone fails here and falls through to the patterns.
            return LocalDateTime.parse(value)
                    .atZone(ZoneId.systemDefault())
                    .toOffsetDateTime();
        } catch (Exception ignored) {
        }

        // Try a list of common patterns (partial or full)
        String[] formats = {
                "yyyy-MM-dd",
                "dd-MMM-yyyy",
                "d-MMM-yyyy",
                "dd/MM/yyyy",
                "dd.MM.yyyy",
                "MM/dd/yyyy",
                "yyyy/MM/dd",
                "dd-MM-yyyy",
                "d/M/yyyy"
        };

        // Holds the most recent failure for the final log. By the time the log is reached, all
        // nine patterns have failed, so it is set.
        Exception lastParseException = null;

        // Order decides ambiguous input. 03/04/2024 matches dd/MM/yyyy first and becomes 3 April,
        // so MM/dd/yyyy only catches strings such as 12/25/2024, whose second number cannot be a
        // month. Two-letter fields need two digits, so 3/4/2024 only matches d/M/yyyy.
        for (String pattern : formats) {
            try {
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern(pattern);
                // A date-only match is placed at the start of that day in the device zone.
                // Patterns from ofPattern use the default locale, so month names for MMM are read
                // in the device language.
                return LocalDate.parse(value, fmt)
                        .atStartOfDay(ZoneId.systemDefault())
                        .toOffsetDateTime();
            } catch (Exception e) {
                lastParseException = e;
            }
        }

        // Try the accountDateFormat as a last resort (could be anything)
        if (!Utilities.stringIsBlank(accountDateFormat)) {
            // The account pattern is tried last, so it only decides strings that none of the fixed
            // patterns can read. An invalid pattern throws inside the try and counts as one more
            // failed format.
            try {
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern(accountDateFormat);
                return LocalDate.parse(value, fmt)
                        .atStartOfDay(ZoneId.systemDefault())
                        .toOffsetDateTime();
            } catch (Exception e) {
                lastParseException = e;
            }
        }

        String errorMessage = String.format("parseFlexibleDateString - All formats failed for input: '%s', accountFormat: '%s', lastError: %s",
                value, accountDateFormat, lastParseException.getMessage());

        // Both the exception report and the error log receive the input and the account format.
        Utilities.logException(lastParseException, errorMessage);
        Utilities.logError(CLASSNAME, errorMessage);

        return null;
    }

    /**
     * Formats a date picker field's value for display. A field of another type, a null field or a
     * null value gives an empty string. So does a value that no format can parse, which is also
     * logged together with the device zone.
     */
    public static String getDatePickerDisplayString(Field field, String accountDateFormat) {
        if ((field == null) || (field.getValue() == null) || !FieldType.DATE_PICKER.equals(field.getFieldType())) {
            return "";
        }

        String value = String.valueOf(field.getValue());
        OffsetDateTime dt = parseFlexibleDateString(value, accountDateFormat);

        if (dt == null) {
            String errorMessage = String.format("getDatePickerDisplayString - Failed to parse date: %s, accountDateFormat: %s, timezone: %s",
                    value, accountDateFormat, ZoneId.systemDefault());

            Utilities.logException(new Exception("Date parse failure"), errorMessage);
            Utilities.logError(CLASSNAME, errorMessage);

            return "";
        }

        // The formatter has no zone of its own, so the parsed offset is kept: 2024-05-01T10:00Z
        // shows as 10:00 whatever the device zone is.
        DateTimeFormatter formatter;

        // Fields that allow time show only the time of day, not the date. For 14:05, the 24-hour
        // setting gives 14:05; otherwise the localized short time applies, such as 2:05 PM in an
        // English locale.
        if (field.getAllowTime()) {
            //for display, the field's 24 hour clock setting overrides the account date format
            if (field.isUse24HourClock()) {
                formatter = DateTimeFormatter.ofPattern("HH:mm");
            } else {
                formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
            }
        } else {
            // Date-only fields use the account pattern when one is set, otherwise the localized
            // medium date, such as May 1, 2024 in US English.
            if (Utilities.stringIsBlank(accountDateFormat)) {
                formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
            } else {
                formatter = DateTimeFormatter.ofPattern(accountDateFormat);
            }
        }

        //replace non-breaking spaces with plain spaces
        String formattedDate = formatter.format(dt).replace('\u202F', ' ')
                .replace('\u00A0', ' ');

        return formattedDate;
    }

    /**
     * Links sourceView's top to targetView's bottom by changing the source's existing
     * ConstraintLayout.LayoutParams in place; nothing here calls setLayoutParams or requests a new
     * layout. targetView needs an id, because its getId() is stored as the anchor. Params of
     * another class fail the cast and missing params fail on the field write; both are caught and
     * logged rather than thrown.
     */
    public static void constrainTopOfSourceViewToBottomOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.topToBottom = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainFieldViewToBottomOfDescriptionView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Puts the source's bottom at the target's top, with the same in-place update and error
     * handling as the top-to-bottom helper.
     */
    public static void constrainBottomOfSourceViewToTopOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.bottomToTop = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainBottomOfSourceViewToTopOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Places the source's start after the target's end; start and end follow layout direction, so
     * in right-to-left layouts the source lies to the target's left.
     */
    public static void constrainStartOfSourceViewToEndOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.startToEnd = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainStartOfSourceViewToEndOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Ends the source where the target starts, which puts the source before the target in reading
     * direction.
     */
    public static void constrainEndOfSourceViewToStartOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.endToStart = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainEndOfSourceViewToStartOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Aligns the start edges of source and target.
     */
    public static void constrainStartOfSourceViewToStartOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.startToStart = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainStartOfSourceViewToStartOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Aligns the end edges of source and target.
     */
    public static void constrainEndOfSourceViewToEndOfTargetView(View sourceView, View targetView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.endToEnd = targetView.getId();
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainEndOfSourceViewToEndOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Anchors the source to its parent through PARENT_ID rather than a view id, so no target view
     * or id is needed.
     */
    public static void constrainEndOfSourceViewToEndOfParentView(View sourceView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainEndOfSourceViewToEndOfTargetView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Aligns the source's start edge with the parent's start edge.
     */
    public static void constrainStartOfSourceViewToStartOfParentView(View sourceView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainStartOfSourceViewToStartOfParentView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Links the source's start edge to the parent's end edge.
     */
    public static void constrainStartOfSourceViewToEndOfParentView(View sourceView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.startToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainStartOfSourceViewToEndOfParentView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Links the source's end edge to the parent's start edge.
     */
    public static void constrainEndOfSourceViewToStartOfParentView(View sourceView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.endToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainEndOfSourceViewToStartOfParentView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }

    /**
     * Pins the source's top edge to the parent's top edge.
     */
    public static void constrainTopOfSourceViewToTopOfParentView(View sourceView) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)sourceView.getLayoutParams();
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        } catch (Exception e) {
            Utilities.logError(CLASSNAME, String.format("constrainTopOfSourceViewToTopOfParentView error. Expects ConstraintLayout view being passed in: %s", e.getMessage()));
            Utilities.logException(e);
        }
    }
}

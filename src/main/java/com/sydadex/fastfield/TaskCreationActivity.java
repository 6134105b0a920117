/*
 * Edits a single task and hands it back to the caller in the launching Intent with RESULT_OK. The
 * task is either new, seeded from a form field's action-button defaults, or passed in the
 * launching intent. onCreate wires the views, starts LoadAvailableAttachmentsTask and restores any
 * saved state. The load's onPostExecute then calls onLoadAvailableAttachmentsTaskComplete, which
 * adopts or builds mTask, fills the views and applies the per-field editable flags. Assignee,
 * location, status and attachment pickers are separate activities whose results come back through
 * onActivityResult and are written straight into mTask; title, notes and project are copied from
 * their text boxes only on save.
 */
package com.sydadex.fastfield;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.ActionButtonsSettings;
import com.sydadex.fastfield.fieldmodels.FastFieldLocation;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.model.UserGroup;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormUtils;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.TasksUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * mTask stays null from onCreate until the background load's callback runs, unless it was restored
 * from saved state, so the click handlers that dereference mTask rely on one of those having
 * happened first.
 */
public class TaskCreationActivity extends AppCompatActivity {

    // Member Variables
    private TextInputEditText mEditTxtTitle;
    private TextInputLayout mTextLayoutTaskTitle;
    private TextInputEditText mEditTxtNotes;
    private TextInputEditText mEditTxtDueDate;
    private TextInputLayout mTextLayoutTaskDueDate;
    private TextInputEditText mEditTxtProject;
    private TextInputLayout mTextLayoutTaskAssignTo;
    private TextInputLayout mTextLayoutTaskLocation;
    private TextInputEditText mEditTxtAssignTo;
    private TextInputEditText mEditTxtLocation;
    private MaterialButton mBtnSelectedTaskStatus;
    private MaterialButton mBtnPriorityNa;
    private MaterialButton mBtnPriorityLow;
    private MaterialButton mBtnPriorityMedium;
    private MaterialButton mBtnPriorityHigh;
    private FloatingActionButton mFabSave;
    /**
     * Last status returned by the status picker; kept apart from mTask so it can be saved and
     * re-applied to the status button after the activity is recreated.
     */
    private TaskStatus mTaskStatus;
    private Task mTask;
    /**
     * Key of the launching form field, read from the intent or from saved state and put back into
     * every result Intent alongside the task or delete extras.
     */
    private String mFieldKey;
    /**
     * Bottom navigation menu items found in setupNavMenu; they are menu items rather than views,
     * so they are enabled and retitled directly.
     */
    private MenuItem mBtnTaskPhotos;
    private MenuItem mBtnTxtSave;
    private MenuItem mBtnTaskDelete;

    /**
     * Attachments the task may choose from; set only when the background load returns a non-empty
     * list, otherwise left null.
     */
    private ArrayList<TaskAttachment> mAvailableTaskAttachments;
    /**
     * Action-button settings of the trigger field, set only while building a new task; a passed-in
     * or restored task leaves this null and gets no defaults.
     */
    private ActionButtonsSettings mActionButtonsSettings;

    /**
     * Per-field editable flags, all true by default. populateDefaultTaskValues lowers them from
     * each default's allow-edit setting, setFieldsEnabledDisabled applies them, and
     * onSaveInstanceState stores them as a ten-element array in this declaration order, with
     * mIsLocationEditable last.
     */
    private boolean mIsTitleEditable = true;
    private boolean mIsDescriptionEditable = true;
    private boolean mIsProjectNameEditable = true;
    private boolean mIsTaskFormStatusNameEditable = true;
    private boolean mIsTaskPriorityEditable = true;
    private boolean mIsDueDateEditable = true;
    private boolean mIsRecipientTypeEditable = true;
    private boolean mIsUserEditable = true;
    private boolean mIsUserGroupEditable = true;

    private AutoCompleteTextView mDropDownRecipientType;
    private TextInputLayout mTextLayoutRecipientType;
    /**
     * Display labels for the recipient dropdown, built from string resources in setupFields; the
     * two index constants below pick between them.
     */
    private String[] mRecipientTypes;
    /**
     * Index of the recipient type in effect. It starts at 0, the user index, by Java's default. It
     * decides which picker onAssignToClick opens and whether a dropdown choice clears the current
     * assignee.
     */
    private int mCurrentRecipientTypeIndex;
    private final int RECIPIENT_TYPE_USER_INDEX = 0;
    private final int RECIPIENT_TYPE_GROUP_INDEX = 1;
    /**
     * Group returned by the group picker; cleared whenever the recipient type changes.
     */
    private UserGroup mCurrentRecipientUserGroup;
    /**
     * Group taken from the trigger field's defaults and handed to the group picker as an extra.
     */
    private UserGroup mDefaultRecipientUserGroup;

    private boolean mIsLocationEditable = true;
    private static final String TAG = "TaskCreationActivity";

    /**
     * Built once in the constructor from the app-wide default date pattern. mDateTimeFormatter
     * appends a 12-hour time, so 14:05 prints as 2:05 followed by the locale's AM/PM marker.
     */
    private final DateTimeFormatter mDateFormatter;
    private final DateTimeFormatter mDateTimeFormatter;
    /**
     * Formats coordinates with at most seven decimals, rounding half up and dropping trailing
     * zeros: 12.345678951 prints as 12.345679, and 40.0 prints as 40.
     */
    private final DecimalFormat mDecimalFormat;

    /**
     * Runs before onCreate, so GlobalState must already hold a default date format when the
     * activity is instantiated. The clear runnables are built here because they are final fields.
     */
    public TaskCreationActivity() {
        mDateFormatter = DateTimeFormatter.ofPattern(GlobalState.getInstance().getDefaultDateFormat());
        mDateTimeFormatter = DateTimeFormatter.ofPattern(GlobalState.getInstance().getDefaultDateFormat() + " h:mm a");
        mDecimalFormat = new DecimalFormat("#.#######");
        mDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        // The runnables read mTask when they run, not when they are built, so they act on
        // whichever task is current at click time.
        mClearTaskAssignedToRunnable = () -> {
            mTask.setAssignedTo(null);
            mTask.setAssignedToText(null);
        };

        mClearDueDateRunnable = () -> mTask.setDueDate(null);

        mClearLocationRunnable = () -> {
            mTask.setLocationAddress(null);
            mTask.setLocationLat(null);
            mTask.setLocationLng(null);
        };
    }

    /**
     * Lays out the views before restoring state, because the restore step writes to the status
     * button and the later load callback needs the menu items found in setupNavMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.enableEdgeToEdge(getWindow());

        setContentView(R.layout.activity_task_create);
        Toolbar toolbar = findViewById(R.id.task_create_activity_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.create_a_task);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // Spreads system bar and cutout insets across the screen. The toolbar takes the top inset.
        // The scroller takes the larger of bar or cutout on each side plus the bottom bar inset,
        // and the bottom navigation also takes the bottom inset. Returning CONSUMED stops the
        // insets from reaching child views, so none of them adds its own padding on top.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layoutActivityTaskCreate), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

            if(toolbar != null) {
                toolbar.setPadding(insets.left, insets.top , insets.right, 0);
            }

            NestedScrollView scrollView = findViewById(R.id.view_task_create_scroller);
            if(scrollView != null) {
                scrollView.setPadding(Math.max(insets.left, cutout.left), 0, Math.max(insets.right, cutout.right), insets.bottom);
            }

            View v11 = findViewById(R.id.activity_task_create_bottom_navigation);
            if(v11 != null) { v11.setPadding(0, 0, 0, insets.bottom); }

            return WindowInsetsCompat.CONSUMED;
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Set the navigation bar to be transparent.
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

            // Set the navigation bar to use dark icons.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // OR-ing keeps any other system UI flags already set on the decor view instead of
            // replacing them.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        } else {
            // Set the navigation bar to be opaque black on versions earlier than Oreo.
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        setupNavMenu();
        setupFields();
        // The task's callback is posted to the main thread, so it runs only after onCreate
        // returns. By then any saved task has been restored into mTask below, and the callback
        // keeps that task instead of building a new one.
        new LoadAvailableAttachmentsTask(this).execute();

        if (savedInstanceState != null) {
            mFieldKey = savedInstanceState.getString("fieldKey");

            boolean[] editableFlags = savedInstanceState.getBooleanArray("taskEditableFlags");
            // The array must have exactly the ten entries written by onSaveInstanceState, in that
            // order; any other shape leaves every flag at its default of true.
            if(editableFlags != null && editableFlags.length == 10) {
                mIsTitleEditable = editableFlags[0];
                mIsDescriptionEditable = editableFlags[1];
                mIsProjectNameEditable = editableFlags[2];
                mIsTaskFormStatusNameEditable = editableFlags[3];
                mIsTaskPriorityEditable = editableFlags[4];
                mIsDueDateEditable = editableFlags[5];
                mIsRecipientTypeEditable = editableFlags[6];
                mIsUserEditable = editableFlags[7];
                mIsUserGroupEditable = editableFlags[8];
                mIsLocationEditable = editableFlags[9];
            }

            // Task and status are both saved only when mTask was non-null, so either may be absent
            // here.
            if(savedInstanceState.get("taskObjectKey") != null) {
                mTask = (Task) savedInstanceState.get("taskObjectKey");
            }

            if(savedInstanceState.getParcelable("taskStatusSelectResult") != null) {
                mTaskStatus = savedInstanceState.getParcelable("taskStatusSelectResult");
                if(mTaskStatus != null) {
                    mBtnSelectedTaskStatus.setText(mTaskStatus.getName());
                    // Color.parseColor throws on a string it cannot read, so the saved status
                    // color must be a valid color string.
                    mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTaskStatus.getColor()));
                }
            }

        } else if (getIntent().getExtras() != null) {
            // On a first launch only the field key is read here; the task itself is taken from the
            // intent later, in the load callback.
            mFieldKey = getIntent().getStringExtra("fieldKey");
        }
    }

    /**
     * Finishes setup once attachments and statuses are loaded. It enables photos if any
     * attachments exist and shows the status picker if statuses now exist. It then keeps a
     * restored task, adopts a passed one or builds a new one, and finally fills the views and sets
     * which of them can be edited.
     */
    private void onLoadAvailableAttachmentsTaskComplete(ArrayList<TaskAttachment> attachmentArrayList) {
        if (attachmentArrayList != null && !attachmentArrayList.isEmpty()) {
            mAvailableTaskAttachments = attachmentArrayList;
            mBtnTaskPhotos.setEnabled(true);
        }

        // The load task has just refreshed the cached statuses; setupFields hid the picker if the
        // cache was still empty then.
        if (TasksUtils.currentFormHasStatuses()) {
            findViewById(R.id.txt_status).setVisibility(View.VISIBLE);
            mBtnSelectedTaskStatus.setVisibility(View.VISIBLE);
        }

        // A task restored from saved state is kept as is; only a first launch reaches the branches
        // below.
        if(mTask == null) {
            Task passedTask = getIntent().getParcelableExtra("taskObjectKey");
            if(passedTask != null) {
                mTask = passedTask;
                // Only a task passed in at launch enables the delete item here.
                mBtnTaskDelete.setEnabled(true);

            } else {

                // A new task gets a random UUID as its id and records which field, sub-form and
                // sub-form instance triggered it.
                mTask = new Task();

                String triggerFieldKey = null;
                String triggerFieldSubFormKey = null;
                Integer triggerFieldSubFormInstance = null;
                String triggerSubFormInstanceGuid = null;
                Integer repeatingSectionInstance = null;

                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    triggerFieldKey = extras.getString("fieldKey");

                    triggerFieldSubFormKey = extras.getString("fieldKeyOfSubForm");

                    // containsKey is checked because Bundle.getInt returns 0 for a missing key,
                    // which would be indistinguishable from a real instance 0.
                    if(extras.containsKey("subFormInstanceNumber")) {
                        triggerFieldSubFormInstance = extras.getInt("subFormInstanceNumber");
                    }

                    if(extras.containsKey("subFormInstanceGuid")) {
                        triggerSubFormInstanceGuid = extras.getString("subFormInstanceGuid");
                    }

                    if(extras.containsKey("repeatingSectionIndex")) {
                        repeatingSectionInstance = extras.getInt("repeatingSectionIndex");
                    }
                }

                mTask.setTaskId(UUID.randomUUID().toString());

                if(triggerFieldKey != null) { mTask.setTriggerFieldKey(triggerFieldKey); }
                if(triggerFieldSubFormKey != null) { mTask.setTriggerSubFormKey(triggerFieldSubFormKey); }
                if(triggerSubFormInstanceGuid != null) { mTask.setTriggerSubFormInstanceGuid(triggerSubFormInstanceGuid); }

                Form currentForm = GlobalState.getInstance().currentForm;

                if(currentForm != null) {
                    if(triggerFieldKey != null) {
                        Field field;
                        FieldType fieldType;

                        // A null sub-form key means the trigger field is on the main form.
                        // Otherwise the field is looked up in the given sub-form instance, with
                        // instance 0 used when none was passed.
                        if(triggerFieldSubFormKey == null) {
                            field = currentForm.getField(triggerFieldKey);
                            fieldType = field.getFieldType();

                        } else {
                            // This is a sub form
                            if(triggerFieldSubFormInstance == null) {
                                triggerFieldSubFormInstance = 0;
                            }

                            field = currentForm.getSubFormField(triggerFieldSubFormInstance, triggerFieldSubFormKey, triggerFieldKey);
                            fieldType = field.getFieldType();
                        }

                        // A photo-type trigger field that holds a value is attached to the new
                        // task automatically, tagged with its key, sub-form instance guid and
                        // repeating-section index.
                        if(fieldType.equals(FieldType.INLINE_PHOTO) || fieldType.equals(FieldType.MULTI_PHOTO_PICKER) || fieldType.equals(FieldType.PHOTO_PICKER)) {
                            if(!Utilities.stringIsBlank(field.getValue())) {
                                TaskAttachment taskAttachment = new TaskAttachment();
                                taskAttachment.setFieldKey(triggerFieldKey);
                                taskAttachment.setSubFormInstanceGuid(triggerSubFormInstanceGuid);
                                taskAttachment.setRepeatingSectionIndex(repeatingSectionInstance);
                                mTask.addAttachedFormField(taskAttachment);
                            }
                        }

                        // Defaults come only from the trigger field's action-button settings;
                        // without them the new task starts empty with every field editable.
                        mActionButtonsSettings = field.getActionButtonsSettings();

                        if(mActionButtonsSettings != null) {
                            populateDefaultTaskValues(triggerFieldSubFormKey, triggerFieldSubFormInstance, currentForm);

                            if (mActionButtonsSettings.getDefaultTaskFormId() != null) {
                                mTask.setFormId(mActionButtonsSettings.getDefaultTaskFormId());
                            }
                        }
                    }
                }

            }
        }

        // Views are filled first and then enabled or disabled by the flags; the read-only step
        // runs last, so a submitted task ends with those controls disabled whatever the flags say.
        populateFields();
        setFieldsEnabledDisabled();

        if(mTask != null && mTask.isSubmitted()) {
            setFieldsReadOnly();
            mBtnTxtSave.setEnabled(false);
        }
    }

    /**
     * Copies each configured default from mActionButtonsSettings into mTask and sets the matching
     * editable flag from that default's allow-edit setting. An absent default leaves both the task
     * value and its flag untouched.
     */
    private void populateDefaultTaskValues(String triggerFieldSubFormKey, Integer triggerFieldSubFormInstance, Form currentForm) {
        if(mActionButtonsSettings != null) {

            if(mActionButtonsSettings.getDefaultTitle() != null) {
                String title = mActionButtonsSettings.getDefaultTitle().getValue();

                // Text defaults may contain form field tags, which are filled from the main form
                // or, for a sub-form trigger, from the given sub-form instance; the same rule
                // applies to description and project below.
                if(triggerFieldSubFormKey == null) {
                    title = FormUtils.populateFormFieldTagsString(currentForm, title);
                } else {
                    if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                    title = FormUtils.populateSubFormFieldTagsString(currentForm, triggerFieldSubFormInstance, triggerFieldSubFormKey, title);
                }

                mTask.setTitle(title);
                mIsTitleEditable = mActionButtonsSettings.getDefaultTitle().isAllowEdit();
            }

            if(mActionButtonsSettings.getDefaultDescription() != null) {
                String description = mActionButtonsSettings.getDefaultDescription().getValue();

                if(triggerFieldSubFormKey == null) {
                    description = FormUtils.populateFormFieldTagsString(currentForm, description);
                } else {
                    if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                    description = FormUtils.populateSubFormFieldTagsString(currentForm, triggerFieldSubFormInstance, triggerFieldSubFormKey, description);
                }

                mTask.setDescription(description);
                mIsDescriptionEditable = mActionButtonsSettings.getDefaultDescription().isAllowEdit();
            }

            if(mActionButtonsSettings.getDefaultProjectName() != null) {
                String projectName = mActionButtonsSettings.getDefaultProjectName().getValue();

                if(triggerFieldSubFormKey == null) {
                    projectName = FormUtils.populateFormFieldTagsString(currentForm, projectName);
                } else {
                    if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                    projectName = FormUtils.populateSubFormFieldTagsString(currentForm, triggerFieldSubFormInstance, triggerFieldSubFormKey, projectName);
                }

                mTask.setProject(projectName);
                mIsProjectNameEditable = mActionButtonsSettings.getDefaultProjectName().isAllowEdit();
            }

            // A due date needs both a default and an input type. Field reads an ISO offset
            // date-time from another field, and Manual adds a fixed span to the current time.
            if(mActionButtonsSettings.getDefaultDueDate() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDueDateInputType())) {
                String dueDateIsoString = null;

                if("Field".equalsIgnoreCase(mActionButtonsSettings.getDueDateInputType())) {
                    Field field;

                    if(triggerFieldSubFormKey == null) {
                        field = currentForm.getField(mActionButtonsSettings.getDefaultDueDate().getValue());

                    } else {
                        if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                        field = currentForm.getSubFormField(triggerFieldSubFormInstance, triggerFieldSubFormKey, mActionButtonsSettings.getDefaultDueDate().getValue());
                    }

                    // Only a String field value that Utilities accepts as an offset date-time is
                    // used; anything else is logged, and the due date stays unset.
                    if(field != null && !Utilities.stringIsBlank(field.getValue()) && field.getValue() instanceof String && Utilities.isOffsetDateTimeString((String) field.getValue())) {
                        dueDateIsoString = (String) field.getValue();
                        mTask.setDueDate(dueDateIsoString);

                    } else {
                        Utilities.logInfo(TAG, String.format("populateDefaultTaskValues: Unable to parse source field to OffsetDateTime. Source fieldKey: %s; Source fieldValue: %s", mActionButtonsSettings.getDefaultDueDate().getValue(), (field != null ? field.getValue() : null)));
                    }

                } else if("Manual".equalsIgnoreCase(mActionButtonsSettings.getDueDateInputType())) {
                    // Each option offsets from now in the device's current offset; for example, +
                    // 1 Week at 09:30 gives 09:30 seven days later. plusMonths keeps the day of
                    // month, clamping to the last day when the next month is shorter.
                    OffsetDateTime offsetDateTime = OffsetDateTime.now();

                    if(mActionButtonsSettings.getDefaultDueDate() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultDueDate().getValue())) {
                        switch(mActionButtonsSettings.getDefaultDueDate().getValue()) {
                            case "+ 48 Hours":
                                dueDateIsoString = offsetDateTime.plusHours(48).toString();
                                break;
                            case "+ 72 Hours":
                                dueDateIsoString = offsetDateTime.plusHours(72).toString();
                                break;
                            case "+ 24 Hours":
                                dueDateIsoString = offsetDateTime.plusHours(24).toString();
                                break;
                            case "+ 1 Week":
                                dueDateIsoString = offsetDateTime.plusWeeks(1).toString();
                                break;
                            case "+ 2 Week":
                                dueDateIsoString = offsetDateTime.plusWeeks(2).toString();
                                break;
                            case "+ 1 Month":
                                dueDateIsoString = offsetDateTime.plusMonths(1).toString();
                                break;

                            // An unrecognised option leaves dueDateIsoString null, so setDueDate
                            // below clears the due date.
                            default: break;
                        }
                    }

                    mTask.setDueDate(dueDateIsoString);
                }

                // The editable flag follows the default even when no date could be derived.
                mIsDueDateEditable = mActionButtonsSettings.getDefaultDueDate().isAllowEdit();
            }

            if(mActionButtonsSettings.getDefaultTaskFormStatusName() != null) {
                if(!Utilities.stringIsBlank(mActionButtonsSettings.getDefaultTaskFormStatusName().getValue())) {
                    List<TaskStatus> taskStatuses = TasksUtils.getTaskStatusListByUserForm();
                    String selectedStatusName = mActionButtonsSettings.getDefaultTaskFormStatusName().getValue();

                    // Status names are matched ignoring case. The name is stored as configured
                    // even when no cached status matches, and in that case a fixed fallback color
                    // string is stored with it.
                    TaskStatus selectedTaskStatus = taskStatuses.stream()
                            .filter(v -> v.getName().equalsIgnoreCase(selectedStatusName))
                            .findFirst().orElse(null);

                    mTask.setWorkflowStatus(selectedStatusName);
                    mTask.setWorkFlowStatusColor((selectedTaskStatus != null ? selectedTaskStatus.getColor() : "#555555"));
                }

                mIsTaskFormStatusNameEditable = mActionButtonsSettings.getDefaultTaskFormStatusName().isAllowEdit();
            }

            if(mActionButtonsSettings.getDefaultTaskPriority() != null) {
                if(!Utilities.stringIsBlank(mActionButtonsSettings.getDefaultTaskPriority().getValue())) {
                    mTask.setPriority(mActionButtonsSettings.getDefaultTaskPriority().getValue());
                }

                mIsTaskPriorityEditable = mActionButtonsSettings.getDefaultTaskPriority().isAllowEdit();
            }

            // The user branch needs type User, a non-blank default user and a non-blank input
            // type. Otherwise a default group is used when the type is UserGroup and a group is
            // configured.
            if(mActionButtonsSettings.getDefaultAssignToType() != null && "User".equals(mActionButtonsSettings.getDefaultAssignToType().getValue()) && mActionButtonsSettings.getDefaultUser() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultUser().getValue()) && !Utilities.stringIsBlank(mActionButtonsSettings.getUserInputType())) {
                String emailAddress = null;

                if("Field".equalsIgnoreCase(mActionButtonsSettings.getUserInputType())) {
                    Field field;

                    if(triggerFieldSubFormKey == null) {
                        field = currentForm.getField(mActionButtonsSettings.getDefaultUser().getValue());

                    } else {
                        if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                        field = currentForm.getSubFormField(triggerFieldSubFormInstance, triggerFieldSubFormKey, mActionButtonsSettings.getDefaultUser().getValue());
                    }

                    // Only a String field value that passes the email check becomes the assignee.
                    // Passing false to setText switches the dropdown label without triggering its
                    // filtering.
                    if(field != null && !Utilities.stringIsBlank(field.getValue())  && field.getValue() instanceof String && Utilities.isValidEmailAddress((String) field.getValue())) {
                        emailAddress = (String) field.getValue();

                        mTask.setAssignedTo(emailAddress);
                        mTask.setAssignedToText(emailAddress);
                        mTask.setAssignedToType("User");
                        mCurrentRecipientTypeIndex = RECIPIENT_TYPE_USER_INDEX;
                        mDropDownRecipientType.setText(mRecipientTypes[RECIPIENT_TYPE_USER_INDEX], false);

                    } else {
                        Utilities.logInfo(TAG, String.format("populateDefaultTaskValues: Unable to parse source field to a valid AssignedTo User. Source fieldKey: %s; Source fieldValue: %s", mActionButtonsSettings.getDefaultUser().getValue(), (field != null ? field.getValue() : null)));
                    }

                } else if("Manual".equalsIgnoreCase(mActionButtonsSettings.getUserInputType())) {
                    if(Utilities.isValidEmailAddress(mActionButtonsSettings.getDefaultUser().getValue())) {
                        mTask.setAssignedTo(mActionButtonsSettings.getDefaultUser().getValue());
                        mTask.setAssignedToText(mActionButtonsSettings.getDefaultUser().getValue());
                        mTask.setAssignedToType("User");
                        mCurrentRecipientTypeIndex = RECIPIENT_TYPE_USER_INDEX;
                        mDropDownRecipientType.setText(mRecipientTypes[RECIPIENT_TYPE_USER_INDEX], false);
                    }
                }

                // These flags are set whether or not a valid address was found by the Field or
                // Manual path.
                mIsUserEditable = mActionButtonsSettings.getDefaultUser().isAllowEdit();
                mIsRecipientTypeEditable = mActionButtonsSettings.getDefaultAssignToType().isAllowEdit();

            } else if(mActionButtonsSettings.getDefaultUserGroup() != null && mActionButtonsSettings.getDefaultAssignToType() != null && "UserGroup".equals(mActionButtonsSettings.getDefaultAssignToType().getValue())) {

                // For a group, the task stores the group's unique id as its assignee and the
                // group's name as display text. The group is also kept in
                // mDefaultRecipientUserGroup for the group picker.
                mTask.setAssignedTo(mActionButtonsSettings.getDefaultUserGroup().getUniqueId());
                mTask.setAssignedToText(mActionButtonsSettings.getDefaultUserGroup().getName());
                mTask.setAssignedToType("UserGroup");
                mCurrentRecipientTypeIndex = RECIPIENT_TYPE_GROUP_INDEX;
                mDropDownRecipientType.setText(mRecipientTypes[RECIPIENT_TYPE_GROUP_INDEX], false);
                mIsUserGroupEditable = mActionButtonsSettings.getDefaultUserGroup().isAllowEdit();
                mIsRecipientTypeEditable = mActionButtonsSettings.getDefaultAssignToType().isAllowEdit();
                mDefaultRecipientUserGroup = mActionButtonsSettings.getDefaultUserGroup();
            }

            if(mTask != null && mTask.isSubmitted()) {
                mDropDownRecipientType.setText(null, false);
            }

            // Location is copied only when the referenced field is a location picker holding a
            // FastFieldLocation; the editable flag is set either way.
            if(mActionButtonsSettings.getDefaultLocation() != null && !Utilities.stringIsBlank(mActionButtonsSettings.getDefaultLocation().getValue())) {
                Field field;

                if(triggerFieldSubFormKey == null) {
                    field = currentForm.getField(mActionButtonsSettings.getDefaultLocation().getValue());

                } else {
                    if(triggerFieldSubFormInstance == null) { triggerFieldSubFormInstance = 0; }
                    field = currentForm.getSubFormField(triggerFieldSubFormInstance, triggerFieldSubFormKey, mActionButtonsSettings.getDefaultLocation().getValue());
                }

                if(field != null && FieldType.LOCATION_PICKER.equals(field.getFieldType()) && field.getValue() != null && field.getValue() instanceof FastFieldLocation) {
                    FastFieldLocation fastFieldLocation = (FastFieldLocation) field.getValue();
                    mTask.setLocationAddress(fastFieldLocation.getAddress());
                    mTask.setLocationLat(fastFieldLocation.getLatitude());
                    mTask.setLocationLng(fastFieldLocation.getLongitude());
                }

                mIsLocationEditable = mActionButtonsSettings.getDefaultLocation().isAllowEdit();
            }
        }
    }

    /**
     * The bottom bar handles only photos and delete; the save item is captured just so it can be
     * enabled or disabled, and saving itself goes through the floating button. Returning true
     * marks any tapped item as handled.
     */
    private void setupNavMenu() {
        BottomNavigationView bottomNav = findViewById(R.id.activity_task_create_bottom_navigation);
        mBtnTaskPhotos = bottomNav.getMenu().findItem(R.id.menu_task_create_activity_photos);
        mBtnTaskDelete = bottomNav.getMenu().findItem(R.id.menu_task_create_activity_delete);
        mBtnTxtSave = bottomNav.getMenu().findItem(R.id.menu_task_create_activity_save);

        bottomNav.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_task_create_activity_photos) {
                onTaskPhotosButtonClick();
            } else if (itemId == R.id.menu_task_create_activity_delete) {
                onTaskDeleteButtonClick();
            }

            return true;
        });

        mFabSave = findViewById(R.id.fab_task_create_save);
        mFabSave.setOnClickListener(v -> onTaskSaveButtonClick());
    }

    /**
     * Finds every view and attaches the click handlers. It must run before any method that touches
     * these views, and it builds mRecipientTypes, which the later populate steps index into.
     */
    private void setupFields() {
        mEditTxtTitle = findViewById(R.id.editTextTaskCreateTitle);
        mTextLayoutTaskTitle = findViewById(R.id.textInputLayoutTaskTitle);
        mEditTxtNotes = findViewById(R.id.editTextTaskCreateNotes);
        mEditTxtDueDate = findViewById(R.id.editTextTaskCreateDueDate);
        mTextLayoutTaskDueDate = findViewById(R.id.textInputLayoutTaskDueDate);
        mEditTxtProject = findViewById(R.id.editTxtTaskCreateProject);
        mEditTxtAssignTo = findViewById(R.id.editTxtTaskCreateAssignTo);
        mTextLayoutTaskAssignTo = findViewById(R.id.textInputLayoutTaskAssignTo);
        mEditTxtLocation = findViewById(R.id.editTxtTaskCreateLocation);
        mTextLayoutTaskLocation = findViewById(R.id.textInputLayoutTaskLocation);

        mBtnSelectedTaskStatus = findViewById(R.id.btnTaskCreateStatus);
        mBtnPriorityNa = findViewById(R.id.btnTaskPriorityNa);
        mBtnPriorityLow = findViewById(R.id.btnTaskPriorityLow);
        mBtnPriorityMedium = findViewById(R.id.btnTaskPriorityMedium);
        mBtnPriorityHigh = findViewById(R.id.btnTaskPriorityHigh);

        mEditTxtAssignTo.setOnClickListener(this::onAssignToClick);
        mEditTxtLocation.setOnClickListener(this::onLocationClick);
        mBtnSelectedTaskStatus.setOnClickListener(this::onStatusButtonClick);
        mBtnPriorityNa.setOnClickListener(this::onTaskPriorityNaButtonClick);
        mBtnPriorityLow.setOnClickListener(this::onTaskPriorityLowButtonClick);
        mBtnPriorityMedium.setOnClickListener(this::onTaskPriorityMediumButtonClick);
        mBtnPriorityHigh.setOnClickListener(this::onTaskPriorityHighButtonClick);

        mTextLayoutRecipientType = findViewById(R.id.textInputLayoutTaskRecipientType);
        mDropDownRecipientType = findViewById(R.id.dropdownTaskRecipientType);

        mEditTxtDueDate.setOnClickListener(this::onDueDateTimeClick);

        // Choosing a different recipient type wipes the current assignee from both the view and
        // the task and removes the end icon. Reselecting the same type only sets the assigned-to
        // type again.
        mDropDownRecipientType.setOnItemClickListener((parent, view, position, id) -> {
            if(position != mCurrentRecipientTypeIndex) {
                mCurrentRecipientUserGroup = null;
                mEditTxtAssignTo.setText(null);
                mTextLayoutTaskAssignTo.setEndIconMode(TextInputLayout.END_ICON_NONE);
                mTask.setAssignedTo(null);
                mTask.setAssignedToText(null);
            }

            if(position == RECIPIENT_TYPE_USER_INDEX) {
                mCurrentRecipientTypeIndex = RECIPIENT_TYPE_USER_INDEX;
                mTask.setAssignedToType("User");
            }

            if(position == RECIPIENT_TYPE_GROUP_INDEX) {
                mCurrentRecipientTypeIndex = RECIPIENT_TYPE_GROUP_INDEX;
                mTask.setAssignedToType("UserGroup");
            }
        });

        TextView txtView = findViewById(R.id.txt_status);
        // Hidden while no statuses are cached; the load callback shows the status row again once
        // the refreshed cache has statuses.
        if(!TasksUtils.currentFormHasStatuses()) {
            txtView.setVisibility(View.GONE);
            mBtnSelectedTaskStatus.setVisibility(View.GONE);
        }

        // Prefixes the title hint with an asterisk and colors only that first character red.
        String taskHint = "*" + mTextLayoutTaskTitle.getHint();
        SpannableString taskStr = new SpannableString(taskHint);
        ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.RED);
        taskStr.setSpan(fgSpan, 0, 1, 0);
        mTextLayoutTaskTitle.setHint(taskStr);

        TextInputLayout textInputLayoutTaskNotes = findViewById(R.id.textInputLayoutTaskNotes);
        // The notes and project clear actions work only while the end icon is in clear-text mode.
        // They null the task value as well as the text, since saving ignores a blank box and would
        // otherwise keep the old value.
        textInputLayoutTaskNotes.setEndIconOnClickListener(v -> {
            if(textInputLayoutTaskNotes.getEndIconMode() == TextInputLayout.END_ICON_CLEAR_TEXT) {
                mTask.setDescription(null);
                mEditTxtNotes.setText(null);
            }
        });

        TextInputLayout textInputLayoutTaskProject = findViewById(R.id.textInputLayoutTaskProject);
        textInputLayoutTaskProject.setEndIconOnClickListener(v -> {
            if(textInputLayoutTaskProject.getEndIconMode() == TextInputLayout.END_ICON_CLEAR_TEXT) {
                mTask.setProject(null);
                mEditTxtProject.setText(null);
            }
        });

        // Order must match RECIPIENT_TYPE_USER_INDEX and RECIPIENT_TYPE_GROUP_INDEX, because
        // dropdown positions and mCurrentRecipientTypeIndex are compared against them.
        mRecipientTypes = new String[] { getString(R.string.assign_task_to_user), getString(R.string.assign_task_to_group) };
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(TaskCreationActivity.this, R.layout.row_task_recipient_type, mRecipientTypes);
        mDropDownRecipientType.setAdapter(typeAdapter);
    }

    /**
     * Copies mTask into the views. It expects mTask to be set and the views already found by
     * setupFields.
     */
    private void populateFields() {
        mEditTxtTitle.setText(mTask.getTitle());
        mEditTxtNotes.setText(mTask.getDescription());

        if(!Utilities.stringIsBlank(mTask.getDueDate())) {
            // The stored due date must be an ISO date-time with an offset, as written by the
            // picker and the default paths, for ZonedDateTime.parse to read it.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(mTask.getDueDate());
            String formattedDate = mDateTimeFormatter.format(zonedDateTime);
            mEditTxtDueDate.setText(formattedDate);
            setEndIconCancelTextMode(mTextLayoutTaskDueDate, mEditTxtDueDate, mClearDueDateRunnable);
        }

        if(!mTask.isSubmitted()) {
            if(mTask.getAssignedToType() != null) {
                // Any type other than UserGroup, including an unknown one, selects the user index;
                // a null type keeps the current index.
                switch(mTask.getAssignedToType()) {
                    case "User":
                    default:
                        mCurrentRecipientTypeIndex = RECIPIENT_TYPE_USER_INDEX;
                        break;
                    case "UserGroup":
                        mCurrentRecipientTypeIndex = RECIPIENT_TYPE_GROUP_INDEX;
                        break;
                }
            }

            mDropDownRecipientType.setText(mRecipientTypes[mCurrentRecipientTypeIndex], false);

        } else {
            // A submitted task shows no recipient type label.
            mDropDownRecipientType.setText(null, false);
        }

        mEditTxtProject.setText(mTask.getProject());
        mEditTxtAssignTo.setText(mTask.getAssignedToText());

        // The location box shows the address on its own line, then latitude and longitude, the
        // coordinates only when both are present.
        if(!Utilities.stringIsBlank(mTask.getLocationAddress()) || mTask.getLocationLat() != null) {
            StringBuilder stringBuilder = new StringBuilder();

            if (!Utilities.stringIsBlank(mTask.getLocationAddress())) {
                stringBuilder.append(mTask.getLocationAddress());
                stringBuilder.append("\n");
            }

            if (mTask.getLocationLat() != null && mTask.getLocationLng() != null) {
                stringBuilder.append(mDecimalFormat.format(mTask.getLocationLat()));
                stringBuilder.append(", ");
                stringBuilder.append(mDecimalFormat.format(mTask.getLocationLng()));
            }

            mEditTxtLocation.setText(stringBuilder);
            setEndIconCancelTextMode(mTextLayoutTaskLocation, mEditTxtLocation, mClearLocationRunnable);
        }

        if(!Utilities.stringIsBlank(mTask.getWorkflowStatus())) {
            mBtnSelectedTaskStatus.setText(mTask.getWorkflowStatus());
            mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTask.getWorkFlowStatusColor()));
        }

        if(!Utilities.stringIsBlank(mTask.getPriority())) {
            // Priority strings must match exactly the ones written by the four priority buttons;
            // any other value checks no button.
            switch (mTask.getPriority()) {
                case "N/A": mBtnPriorityNa.setChecked(true); break;
                case "Low": mBtnPriorityLow.setChecked(true); break;
                case "Medium": mBtnPriorityMedium.setChecked(true); break;
                case "High": mBtnPriorityHigh.setChecked(true); break;
                default: break;
            }
        }

        if(mTask.getAttachedFormFields() != null) {
            updateAttachedPhotoBtnTitleCount(mTask.getAttachedFormFields().size());
        }
    }

    /**
     * The assignee box stays enabled only when both the user and the group flags are true, so a
     * non-editable default of either kind disables it.
     */
    private void setFieldsEnabledDisabled() {
        mEditTxtTitle.setEnabled(mIsTitleEditable);
        mEditTxtNotes.setEnabled(mIsDescriptionEditable);
        mEditTxtProject.setEnabled(mIsProjectNameEditable);
        mBtnSelectedTaskStatus.setEnabled(mIsTaskFormStatusNameEditable);

        mBtnPriorityNa.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityLow.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityMedium.setEnabled(mIsTaskPriorityEditable);
        mBtnPriorityHigh.setEnabled(mIsTaskPriorityEditable);

        mEditTxtDueDate.setEnabled(mIsDueDateEditable);
        mEditTxtAssignTo.setEnabled(mIsUserEditable && mIsUserGroupEditable);
        mEditTxtLocation.setEnabled(mIsLocationEditable);
        mDropDownRecipientType.setEnabled(mIsRecipientTypeEditable);
    }

    /**
     * Disables the listed editing controls plus saving and deleting for a submitted task. It must
     * run after setFieldsEnabledDisabled, which would otherwise re-enable fields.
     */
    private void setFieldsReadOnly() {
        mEditTxtTitle.setEnabled(false);
        mEditTxtNotes.setEnabled(false);
        mEditTxtProject.setEnabled(false);
        mBtnSelectedTaskStatus.setEnabled(false);
        mBtnPriorityNa.setEnabled(false);
        mBtnPriorityLow.setEnabled(false);
        mBtnPriorityMedium.setEnabled(false);
        mBtnPriorityHigh.setEnabled(false);
        mEditTxtDueDate.setEnabled(false);
        mTextLayoutTaskAssignTo.setEnabled(false);
        mEditTxtAssignTo.setEnabled(false);
        mTextLayoutRecipientType.setEnabled(false);
        mDropDownRecipientType.setEnabled(false);
        mFabSave.setEnabled(false);
        mBtnTaskDelete.setEnabled(false);
    }

    /**
     * Called before any picker, dialog or save, so no text box keeps focus while another screen or
     * dialog is shown.
     */
    private void removeFocusFromTextEntryFields() {
        mEditTxtProject.clearFocus();
        mEditTxtNotes.clearFocus();
        mEditTxtTitle.clearFocus();
    }

    /**
     * The flag array order here is the index order read back in onCreate. Status and task are
     * saved only when a task exists.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("fieldKey", mFieldKey);
        outState.putBooleanArray("taskEditableFlags", new boolean[] {
                mIsTitleEditable, mIsDescriptionEditable, mIsProjectNameEditable,
                mIsTaskFormStatusNameEditable, mIsTaskPriorityEditable, mIsDueDateEditable,
                mIsRecipientTypeEditable, mIsUserEditable, mIsUserGroupEditable, mIsLocationEditable });

        if(mTask != null) {
            outState.putParcelable("taskObjectKey", mTask);
            outState.putParcelable("taskStatusSelectResult", mTaskStatus);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Asks for a date limited to today or later and stores it at midnight, then opens the time
     * picker. Confirming a time overwrites the date with that time; cancelling it keeps the
     * midnight value.
     */
    private void onDueDateTimeClick(View view) {
        removeFocusFromTextEntryFields();

        MaterialDatePicker.Builder<Long> dateBuilder = MaterialDatePicker.Builder.datePicker();
        CalendarConstraints.Builder calendarBuilder = new CalendarConstraints.Builder();
        calendarBuilder.setValidator(DateValidatorPointForward.now());
        MaterialDatePicker<Long> datePicker = dateBuilder.setCalendarConstraints(calendarBuilder.build()).setTitleText(R.string.task_due_date).build();
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder().setTitleText(R.string.task_due_time).build();

        datePicker.show(getSupportFragmentManager(), datePicker.toString());
        datePicker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            // The date picker returns UTC midnight of the chosen day. Reading that as UTC local
            // time and then attaching the device zone keeps the same calendar day. In a zone at
            // UTC-5, converting the instant directly would give 19:00 of the previous day, while
            // this gives 00:00 of the chosen day.
            ZonedDateTime zonedDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(selection), ZoneId.of("UTC")).atZone(ZoneId.systemDefault());
            String strDate = mDateFormatter.format(zonedDateTime);
            mEditTxtDueDate.setText(strDate);
            mTask.setDueDate(zonedDateTime.toOffsetDateTime().toString());

            timePicker.show(getSupportFragmentManager(), timePicker.toString());
            timePicker.addOnPositiveButtonClickListener(v -> {
                ZonedDateTime zonedDateTimeWithDueTime = zonedDateTime.withHour(timePicker.getHour()).withMinute(timePicker.getMinute());
                String strDateTime = mDateTimeFormatter.format(zonedDateTimeWithDueTime);
                mEditTxtDueDate.setText(strDateTime);
                mTask.setDueDate(zonedDateTimeWithDueTime.toOffsetDateTime().toString());
            });

            // The clear icon is added right after the date step, because the date alone already
            // gives the task a due date.
            if(!Utilities.stringIsBlank(mTask.getDueDate())) {
                setEndIconCancelTextMode(mTextLayoutTaskDueDate, mEditTxtDueDate, mClearDueDateRunnable);
            }
        });
    }

    /**
     * Opens the user or group list depending on the current recipient type. The pick comes back
     * through onActivityResult as a user or group extra.
     */
    private void onAssignToClick(View view) {
        removeFocusFromTextEntryFields();

        Intent intent = null;
        if(mCurrentRecipientTypeIndex == RECIPIENT_TYPE_USER_INDEX) {
            intent = new Intent(TaskCreationActivity.this, UserListActivity.class);
        } else if (mCurrentRecipientTypeIndex == RECIPIENT_TYPE_GROUP_INDEX) {
            intent = new Intent(TaskCreationActivity.this, UserGroupListActivity.class);
            intent.putExtra("taskDefaultRecipientGroup", mDefaultRecipientUserGroup);
        }

        if(intent != null) {
            startActivityForResult(intent, Constants.TASKS_ASSIGN_TO_REQUEST_CODE);
        }
    }

    /**
     * The location screen is told to be read-only for a submitted task, and onActivityResult also
     * ignores a location result for such a task.
     */
    private void onLocationClick(View view) {
        removeFocusFromTextEntryFields();

        Intent intent = new Intent(TaskCreationActivity.this, LocationCaptureViewActivity.class);
        if(mTask != null) {
            intent.putExtra("locationViewerReadOnly", mTask.isSubmitted());
        }

        startActivityForResult(intent, Constants.FIELD_LOCATION_REQUEST_CODE);
    }

    private void onStatusButtonClick(View view) {
        removeFocusFromTextEntryFields();

        // Uses a literal request code; onActivityResult routes by the returned extra, not by this
        // code.
        startActivityForResult(new Intent(TaskCreationActivity.this, TaskStatusSelectorActivity.class), 1600);
    }

    /**
     * Priority buttons write the task immediately, and populateFields reads back these exact
     * strings.
     */
    private void onTaskPriorityNaButtonClick(View view) {
        removeFocusFromTextEntryFields();
        mTask.setPriority("N/A");
    }

    private void onTaskPriorityLowButtonClick(View view) {
        removeFocusFromTextEntryFields();
        mTask.setPriority("Low");
    }

    private void onTaskPriorityMediumButtonClick(View view) {
        removeFocusFromTextEntryFields();
        mTask.setPriority("Medium");
    }

    private void onTaskPriorityHighButtonClick(View view) {
        removeFocusFromTextEntryFields();
        mTask.setPriority("High");
    }

    /**
     * The attachment list passed may be null when the load found none; the current task goes along
     * so its existing selection is available.
     */
    private void onTaskPhotosButtonClick() {
        removeFocusFromTextEntryFields();

        Intent intent = new Intent(TaskCreationActivity.this, TaskAttachmentSelectActivity.class);
        intent.putParcelableArrayListExtra("taskPhotoSelectAvailable", mAvailableTaskAttachments);
        intent.putExtra("taskObjectKey", mTask);
        startActivityForResult(intent, Constants.TASKS_PHOTO_SELECT_REQUEST_CODE);
    }

    /**
     * On confirm, the launching intent is reused as the result with the task extra removed and the
     * deleted task's id, trigger field key and field key added, so the caller receives a delete
     * rather than a saved task.
     */
    private void onTaskDeleteButtonClick() {
        removeFocusFromTextEntryFields();

        new AlertDialog.Builder(this).setCancelable(false)
                .setTitle(R.string.task_delete_title)
                .setMessage(R.string.task_delete_message)
                .setNegativeButton(R.string.cancel_uc, (dialog, which) -> {})
                .setPositiveButton(R.string.delete_uc, (dialog, which) -> {
                    Intent intent = getIntent();
                    intent.removeExtra("taskObjectKey");
                    intent.putExtra("deletingTaskId", mTask.getTaskId());
                    intent.putExtra("taskTriggerFieldKey", mTask.getTriggerFieldKey());
                    intent.putExtra("fieldKey", mFieldKey);

                    setResult(RESULT_OK, intent);
                    finish();
                }).show();
    }

    /**
     * Saves only when a title is present. Notes and project overwrite the task only when
     * non-blank, so a blank box keeps whatever the task already held. Status, priority, date,
     * assignee, location and attachments were already written into mTask when they were chosen.
     */
    private void onTaskSaveButtonClick() {
        removeFocusFromTextEntryFields();

        if(isValid()) {
            mTask.setTitle(mEditTxtTitle.getText() != null ? mEditTxtTitle.getText().toString() : null);

            if(mEditTxtNotes.getText() != null && !Utilities.stringIsBlank(mEditTxtNotes.getText().toString())) {
                mTask.setDescription(mEditTxtNotes.getText().toString());
            }

            if(mEditTxtProject.getText() != null && !Utilities.stringIsBlank(mEditTxtProject.getText().toString())) {
                mTask.setProject(mEditTxtProject.getText().toString());
            }

            // Reuses the launching intent, so any extras the caller put in come back together with
            // the task.
            Intent intent = getIntent();
            intent.putExtra("taskObjectKey", mTask);
            intent.putExtra("fieldKey", mFieldKey);

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Routes by which extra the returned intent carries, checked in a fixed order, without looking
     * at the request or result code. A null intent changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(data != null) {
            // A location result is dropped for a submitted task.
            if(data.getParcelableExtra("location") != null && (mTask == null || !mTask.isSubmitted())) {
                FastFieldLocation fastFieldLocation = data.getParcelableExtra("location");

                if(fastFieldLocation != null) {
                    StringBuilder stringBuilder = new StringBuilder();

                    if (!Utilities.stringIsBlank(fastFieldLocation.getFormattedAddress())) {
                        stringBuilder.append(fastFieldLocation.getFormattedAddress());
                        stringBuilder.append("\n");
                    }

                    // Unlike populateFields, the coordinates are appended here without a null
                    // check.
                    stringBuilder.append(String.format("%s, %s", mDecimalFormat.format(fastFieldLocation.getLatitude()), mDecimalFormat.format(fastFieldLocation.getLongitude())));
                    mEditTxtLocation.setText(stringBuilder);
                    mTask.setLocationAddress(fastFieldLocation.getFormattedAddress());
                    mTask.setLocationLat(fastFieldLocation.getLatitude());
                    mTask.setLocationLng(fastFieldLocation.getLongitude());

                    setEndIconCancelTextMode(mTextLayoutTaskLocation, mEditTxtLocation, mClearLocationRunnable);
                }

            } else if(data.getParcelableExtra("assignUserToResult") != null) {
                UserGroupUser user = data.getParcelableExtra("assignUserToResult");
                if(user != null) {
                    mEditTxtAssignTo.setText(user.getUserName());
                    // The end icon is removed after a pick, so the assignee has no clear icon.
                    mTextLayoutTaskAssignTo.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    // For a user, both the stored assignee and its display text are the user name.
                    mTask.setAssignedTo(user.getUserName());
                    mTask.setAssignedToText(user.getUserName());
                    mTask.setAssignedToType("User");
                }

            } else if(data.getParcelableExtra("assignGroupToResult") != null) {
                UserGroup group = data.getParcelableExtra("assignGroupToResult");
                if(group != null) {
                    mCurrentRecipientUserGroup = group;
                    mEditTxtAssignTo.setText(group.getName());
                    mTextLayoutTaskAssignTo.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    mTask.setAssignedTo(group.getUniqueId());
                    mTask.setAssignedToText(group.getName());
                    mTask.setAssignedToType("UserGroup");
                }

            } else if(data.getParcelableExtra("taskStatusSelectResult") != null) {
                mTaskStatus = data.getParcelableExtra("taskStatusSelectResult");
                if(mTaskStatus != null) {
                    mBtnSelectedTaskStatus.setText(mTaskStatus.getName());
                    mBtnSelectedTaskStatus.setBackgroundColor(Color.parseColor(mTaskStatus.getColor()));
                    mTask.setWorkflowStatus(mTaskStatus.getName());
                    mTask.setWorkFlowStatusColor(mTaskStatus.getColor());
                }

            } else if (data.getParcelableArrayListExtra("taskPhotoSelectResult") != null) {
                // The picker result replaces the whole attachment set: existing attachments are
                // dropped before the returned ones are added.
                mTask.setAttachedFormFields(null);

                ArrayList<TaskAttachment> attachedFormFields = data.getParcelableArrayListExtra("taskPhotoSelectResult");
                if(attachedFormFields != null && !attachedFormFields.isEmpty()) {
                    int selectedAttachments = 0;
                    for(TaskAttachment taskAttachment : attachedFormFields) {
                        // The count ends equal to the list size, and it drives the photos title.
                        selectedAttachments += 1;
                        mTask.addAttachedFormField(taskAttachment);
                    }

                    updateAttachedPhotoBtnTitleCount(selectedAttachments);

                } else {
                    updateAttachedPhotoBtnTitleCount(0);
                }
            }
        }
    }

    /**
     * Gives a field a clear icon that empties its text box and then runs the given cleanup.
     * runOnUiThread runs it at once because the click already arrives on the UI thread. Submitted
     * tasks get no clear icon.
     */
    private void setEndIconCancelTextMode(TextInputLayout textInputLayout, TextInputEditText textInputEditText, Runnable fieldCleanup) {
        if(mTask != null && mTask.isSubmitted()) {
            return;
        }

        textInputLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        textInputLayout.setEndIconVisible(true);
        textInputLayout.setEndIconOnClickListener(v1 -> {
            textInputEditText.setText(null);
            runOnUiThread(fieldCleanup);
        });
    }

    /**
     * For example, 3 gives the photos label followed by (3); zero or fewer shows the bare label.
     */
    private void updateAttachedPhotoBtnTitleCount(int selectedPhotos) {
        if(selectedPhotos > 0) {
            mBtnTaskPhotos.setTitle(String.format("%s (%s)", getResources().getText(R.string.photos), selectedPhotos));

        } else {
            mBtnTaskPhotos.setTitle(getResources().getText(R.string.photos));
        }
    }

    /**
     * Up on an unsubmitted task asks before leaving. Exiting returns RESULT_OK with the launching
     * intent, so a task passed in at launch comes back unchanged and any edits are discarded.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            if(mTask == null || !mTask.isSubmitted()) {
                AlertDialog materialAlertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false)
                        .setTitle(R.string.task_exit_without_saving)
                        .setMessage(R.string.task_exit_no_save_message)
                        .setNegativeButton(R.string.keep_editing, (dialog, which) -> {})
                        .setPositiveButton(R.string.exit, (dialog, which) -> {
                            Intent intent = getIntent();
                            intent.putExtra("fieldKey", mFieldKey);
                            setResult(RESULT_OK, intent);
                            finish();
                        }).create();

                materialAlertDialogBuilder.show();

            } else {
                // A submitted task closes without setting a result.
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The system back action is swallowed, leaving toolbar Up with its confirmation dialog as the
     * way out.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Only the title is required. TextUtils.isEmpty treats a title of only spaces as present, so
     * such a title passes.
     */
    private boolean isValid() {
        if(mEditTxtTitle.getText() == null || TextUtils.isEmpty(mEditTxtTitle.getText().toString())) {
            mTextLayoutTaskTitle.setError(getString(R.string.required));
            return false;
        }

        return true;
    }

    /**
     * Cleanup actions handed to setEndIconCancelTextMode; each nulls the matching task values when
     * its clear icon is tapped.
     */
    private final Runnable mClearTaskAssignedToRunnable;
    private final Runnable mClearDueDateRunnable;
    private final Runnable mClearLocationRunnable;

    /**
     * Loads the selectable attachments off the main thread, first refreshing the cached task
     * statuses when a network is available and offline mode is off. It then reports back to the
     * activity on the main thread.
     */
    private static class LoadAvailableAttachmentsTask extends AsyncTask<Void, String, ArrayList<TaskAttachment>> {
        /**
         * A weak reference, so the running task does not keep a closed activity alive.
         */
        private WeakReference<TaskCreationActivity> activity;

        public LoadAvailableAttachmentsTask(TaskCreationActivity taskFormFragment) {
            this.activity = new WeakReference<>(taskFormFragment);
        }

        @Override
        protected ArrayList<TaskAttachment> doInBackground(final Void... params) {
            // refresh the cached task statuses that the status picker lists, while online
            if (Utilities.isNetworkAvailable() && !GlobalState.getInstance().isWorkOffline()) {
                TasksUtils.retrieveAndStoreRemoteTaskStatuses();
            }
            return TasksUtils.getTaskAvailableAttachments();
        }

        @Override
        protected void onPostExecute(final ArrayList<TaskAttachment> results) {
            super.onPostExecute(results);

            // The result is not delivered once the activity is gone, finishing or destroyed, so
            // the callback does not touch its views after that.
            if(activity.get() != null && !activity.get().isFinishing() && !activity.get().isDestroyed()) {
                activity.get().onLoadAvailableAttachmentsTaskComplete(results);
            }
        }
    }
}

/*
 * Downloads the account's task status definitions from the Gatekeeper API and caches the raw JSON
 * per user and account under the key "taskStatuses". Later lookups filter that cache by form and
 * by the current user's groups to choose statuses and their colours, so those lookups return
 * nothing until retrieveAndStoreRemoteTaskStatuses has stored something. Other helpers walk the
 * form held in GlobalState.currentForm to gather photo values as TaskAttachment objects. They also
 * route a field's task button to either the task selector or the task creation screen, and merge
 * what those screens send back into the form's task list. Most methods read or change whichever
 * form is current at the time of the call.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.sydadex.fastfield.TaskCreationActivity;
import com.sydadex.fastfield.TaskEditSelectorActivity;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.MultiPhoto;
import com.sydadex.fastfield.fieldmodels.Page;
import com.sydadex.fastfield.fieldmodels.Section;
import com.sydadex.fastfield.fields.FieldLayoutCommon;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.model.Task;
import com.sydadex.fastfield.model.TaskAttachment;
import com.sydadex.fastfield.model.TaskStatus;
import com.sydadex.fastfield.model.UserGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; the class keeps no state apart from its log tag.
 */
public class TasksUtils {

    private static final String TAG = "TasksUtils";

    /**
     * Stores the API response unparsed, so any JSON errors surface only when the lookups below
     * read it. Returns true once the cache call completes and false when the API call throws
     * GatekeeperException; other exceptions are not caught and reach the caller.
     */
    public static boolean retrieveAndStoreRemoteTaskStatuses() {
        try {
            GatekeeperApiClient client = GatekeeperApiClient.getInstance();
            String taskStatusesJson = client.getTaskStatuses();
            GlobalState globalState = GlobalState.getInstance();
            int userId = globalState.getCurrentUserId();
            int accountId = globalState.getCurrentAccountId();
            DBAdapter dbAdapter = new DBAdapter();
            dbAdapter.dataCacheStoreItem(userId, accountId, "taskStatuses", taskStatusesJson);
            return true;
        } catch (GatekeeperException e) {
            Utilities.logError(TAG, String.format("retrieveAndStoreTaskStatusList: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Fills the account, user and form ids from GlobalState. When no form is current it returns
     * Collections.emptyList(), which is immutable, so callers must not add to the result in that
     * case.
     */
    public static List<TaskStatus> getTaskStatusListByUserForm() {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm == null) {
            return Collections.emptyList();
        }
        int accountId = globalState.getCurrentAccountId();
        int userId = globalState.getCurrentUserId();
        int formId = globalState.currentForm.getFormId();
        return getTaskStatusListByUserForm(accountId, userId, formId);
    }

    /**
     * Parses the "formStatusList" array from the cached JSON object and keeps a status when it
     * applies to formId and its group rule admits the user. A status with forms [3, 7] and groups
     * ["Crew"] is kept for formId 7 when the user belongs to "Crew". It is skipped for formId 7 if
     * the user belongs only to "Office", and skipped for formId 5 whatever the user's groups.
     */
    public static List<TaskStatus> getTaskStatusListByUserForm(int accountId, int userId, int formId) {

        List<TaskStatus> taskStatuses = new ArrayList();
        DBAdapter dbAdapter = new DBAdapter();

        // names of the current user's groups
        List<String> userGroups = new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups());

        // A missing or blank cache entry returns the new, empty, mutable list without parsing
        // anything.
        String taskStatusesJson = dbAdapter.dataCacheRetrieveValue(userId, accountId, "taskStatuses");
        if (Utilities.stringIsBlank(taskStatusesJson)) {
            return taskStatuses;
        }

        try {
            JSONArray taskStatusesJsonArr = (new JSONObject(taskStatusesJson)).optJSONArray("formStatusList");
            if (taskStatusesJsonArr != null && taskStatusesJsonArr.length() > 0) {
                for (int i = 0; i < taskStatusesJsonArr.length(); i++) {
                    TaskStatus taskStatus = new TaskStatus(taskStatusesJsonArr.optJSONObject(i));
                    // Entries without a name or unique id are dropped before any form or group
                    // test, so every status returned has both.
                    if (Utilities.stringIsBlank(taskStatus.getName())
                            || Utilities.stringIsBlank(taskStatus.getUniqueId())) {
                        continue;
                    }

                    // a status named in the current form's status overrides is returned on its own
                    if (GlobalState.getInstance().currentForm != null
                        && GlobalState.getInstance().currentForm.getFormStatusOverrides() != null
                        && GlobalState.getInstance().currentForm.getFormStatusOverrides().contains(taskStatus.getName())) {
                        // This early return discards statuses already collected and stops the
                        // scan. The result then holds exactly one status, the first override match
                        // in array order, whatever its form or group restrictions are.
                        taskStatuses.add(taskStatus);
                        return taskStatuses;
                    }

                    // A status with a null or empty form list applies to every form; otherwise one
                    // of its forms must carry the requested id.
                    if (taskStatus.getForms() == null || taskStatus.getForms().isEmpty()
                        || taskStatus.getForms().stream().anyMatch(f -> f.getId() == formId)) {

                        // if the status belongs to at least one of the user groups OR
                        // if the status is not restricted to any user group
                        // include status
                        if (taskStatus.getUserGroups() == null || taskStatus.getUserGroups().isEmpty()) {
                            taskStatuses.add(taskStatus);
                        } else if (!userGroups.isEmpty()) {
                            // Reached only when the status is limited to groups and the user has
                            // at least one group. A user with no groups therefore sees only
                            // unrestricted statuses.
                            for (UserGroup userGroup : taskStatus.getUserGroups()) {
                                if (userGroups.contains(userGroup.getName())) {
                                    taskStatuses.add(taskStatus);
                                    // Stops after the first matching group so that a status shared
                                    // by several of the user's groups is added only once.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSONException the error is logged and the statuses gathered so far are
            // returned. That list is empty when the cached text is not a JSON object at all.
            Utilities.logError(TAG, String.format("getTaskStatusListByUserForm: %s", e.getMessage()));
        }

        return taskStatuses;
    }

    /**
     * Same parsing and group rule as the form-scoped overload, but with no form test and no
     * override shortcut, so statuses for all forms come back.
     */
    public static List<TaskStatus> getTaskStatusListByUser(int accountId, int userId) {

        List<TaskStatus> taskStatuses = new ArrayList();
        DBAdapter dbAdapter = new DBAdapter();

        // names of the current user's groups
        List<String> userGroups = new ArrayList<>(GlobalState.getInstance().getCurrentUserGroups());

        String taskStatusesJson = dbAdapter.dataCacheRetrieveValue(userId, accountId, "taskStatuses");
        if (Utilities.stringIsBlank(taskStatusesJson)) {
            return taskStatuses;
        }

        try {
            JSONArray taskStatusesJsonArr = (new JSONObject(taskStatusesJson)).optJSONArray("formStatusList");
            if (taskStatusesJsonArr != null && taskStatusesJsonArr.length() > 0) {
                for (int i = 0; i < taskStatusesJsonArr.length(); i++) {
                    TaskStatus taskStatus = new TaskStatus(taskStatusesJsonArr.optJSONObject(i));
                    if (Utilities.stringIsBlank(taskStatus.getName())
                            || Utilities.stringIsBlank(taskStatus.getUniqueId())) {
                        continue;
                    }

                    // A status with no group restriction is always kept; a restricted one is kept
                    // once any of its group names is among the user's group names.
                    if (taskStatus.getUserGroups() == null || taskStatus.getUserGroups().isEmpty()) {
                        taskStatuses.add(taskStatus);
                    } else if (!userGroups.isEmpty()) {
                        for (UserGroup userGroup : taskStatus.getUserGroups()) {
                            if (userGroups.contains(userGroup.getName())) {
                                taskStatuses.add(taskStatus);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Utilities.logError(TAG, String.format("getTaskStatusListByUser: %s", e.getMessage()));
        }

        return taskStatuses;
    }

    /**
     * Performs a two-pass, case-insensitive name lookup and returns "#555555" when the name is
     * blank, the list is null or empty, or nothing matches. Take A("Done", forms [2], colour X)
     * followed by B("done", no forms, colour Y). For formId 2 the first pass returns X. For formId
     * 5 the first pass fails and the second pass takes the first name match in list order, which
     * is A, so the result is still X.
     */
    public static String getTaskStatusHexColorByStatusName(List<TaskStatus> taskStatuses, String taskStatusName, int formId) {
        String statusColor = "#555555";
        if (!Utilities.stringIsBlank(taskStatusName) && !Utilities.stringOrListIsEmpty(taskStatuses)) {
            // keep statuses that have forms and try to find one with the status name and a form with formId
            List<TaskStatus> forMapping = taskStatuses.stream().filter(t -> !Utilities.stringOrListIsEmpty(t.getForms())).collect(Collectors.toList());
            TaskStatus taskStatus = null;
            if (!Utilities.stringOrListIsEmpty(forMapping)) {
                taskStatus = forMapping.stream()
                        .filter(t -> t.getName().equalsIgnoreCase(taskStatusName)
                                && t.getForms().stream().filter(f -> f.getId() == formId).findFirst().orElse(null) != null)
                        .findFirst().orElse(null);
                if (taskStatus != null) {
                    // Whatever getColor returns replaces the default, so a status stored without a
                    // colour yields that value rather than "#555555".
                    statusColor = taskStatus.getColor();
                }
            }

            // if there wasn't a suitable status from above, try to get just one with the appropriate status name
            if (taskStatus == null) {
                // This pass ignores forms entirely, so it can return the colour of a status that
                // is bound to a different form.
                taskStatus = taskStatuses.stream().filter(t -> t.getName().equalsIgnoreCase(taskStatusName)).findFirst().orElse(null);
                if (taskStatus != null) {
                    statusColor = taskStatus.getColor();
                }
            }
        }
        return statusColor;
    }

    /**
     * Looks only in the list already filtered by form and user groups, and takes the first
     * case-insensitive name match. When that list was reduced to a single override status, only
     * that status's name can produce a colour.
     */
    public static String getTaskStatusHexColorByStatusName(String taskStatusName, int accountId, int userId, int formId) {
        List<TaskStatus> taskStatuses =  getTaskStatusListByUserForm(accountId, userId, formId);
        String statusColor = "#555555";
        if (!Utilities.stringIsBlank(taskStatusName) && !taskStatuses.isEmpty()) {
            TaskStatus taskStatus = taskStatuses.stream().filter(t -> t.getName().equalsIgnoreCase(taskStatusName)).findFirst().orElse(null);
            if (taskStatus != null) {
                statusColor = taskStatus.getColor();
            }
        }
        return statusColor;
    }

    /**
     * False when no form is current or when no cached status passes the form and group filters for
     * the current form.
     */
    public static boolean currentFormHasStatuses() {
        return !Utilities.stringOrListIsEmpty(getTaskStatusListByUserForm());
    }

    /**
     * Walks every page, section and field of the current form, in order, and builds at most one
     * attachment per visible photo field that holds file names. Sub-form fields are opened one
     * level deep into each of their instances. Returns an empty list when no form is current.
     */
    public static ArrayList<TaskAttachment> getTaskAvailableAttachments() {
        ArrayList<TaskAttachment> availableAttachmentsForTask = new ArrayList<>();
        Form form = GlobalState.getInstance().currentForm;
        Integer repeatingSectionIndex;
        if (form != null) {
            for (Page page : form.getPage()) {
                // sections
                List<Section> pageSections = page.getSection();
                for (Section section : pageSections) {
                    // Fields in a repeatable section carry that section's repeating index so the
                    // attachment can be tied to one repetition; fields elsewhere get null.
                    repeatingSectionIndex = section.isRepeatable() ? section.getRepeatingSectionIndex() : null;
                    // loop through fields
                    List<Field> sectionFields = section.getField();
                    for (Field field : sectionFields) {
                        // ignore hidden fields
                        if (field.isSectionHidden() || field.isHidden()) {
                            continue;
                        }
                        FieldType fieldType = field.getFieldType();

                        if (fieldType.equals(FieldType.PHOTO_PICKER) || fieldType.equals(FieldType.INLINE_PHOTO)) {
                            // single photo field or inline photo field
                            if (field.getValue() != null) {
                                // A single or inline photo value may be either a list of file
                                // names or one file name string; values of any other type are
                                // ignored.
                                if (field.getValue() instanceof ArrayList) {
                                    ArrayList<String> mediaFiles = (ArrayList<String>) field.getValue();
                                    if (mediaFiles != null) {
                                        TaskAttachment attachment = createTaskAttachment(field, mediaFiles, null, repeatingSectionIndex);
                                        availableAttachmentsForTask.add(attachment);
                                    }
                                } else if (field.getValue() instanceof String) {
                                    // A blank single file name produces no attachment at all.
                                    if (!Utilities.stringIsBlank(field.getValue())) {
                                        ArrayList<String> mediaFiles = new ArrayList<>();
                                        mediaFiles.add((String) field.getValue());
                                        TaskAttachment attachment = createTaskAttachment(field, mediaFiles, null, repeatingSectionIndex);
                                        availableAttachmentsForTask.add(attachment);
                                    }
                                }

                            }

                        } else if (fieldType.equals(FieldType.MULTI_PHOTO_PICKER)) {
                            // multi photo field
                            if (field.getValue() != null) {
                                // Only null entries are skipped here; blank paths are removed
                                // later in createTaskAttachment. Because that method tests the
                                // list for emptiness before dropping blanks, a list holding only
                                // blank paths still yields an attachment with no photo paths.
                                ArrayList<MultiPhoto> mediaFiles = (ArrayList<MultiPhoto>) field.getValue();
                                ArrayList<String> photosAsStringArray = new ArrayList<>();
                                if (mediaFiles != null) {
                                    for (MultiPhoto multiPhoto : mediaFiles) {
                                        if (multiPhoto != null && !Utilities.stringIsBlank(multiPhoto)) {
                                            photosAsStringArray.add(multiPhoto.getPhoto());
                                        }
                                    }
                                    TaskAttachment attachment = createTaskAttachment(field, photosAsStringArray, null, repeatingSectionIndex);
                                    availableAttachmentsForTask.add(attachment);
                                }
                            }
                        } else if (fieldType.equals(FieldType.SUB_FORM_PICKER)) {
                            // sub form field
                            if (field.getValue() != null && field.getValue() instanceof List) {
                                // A sub-form value is a list of instances, and each instance is a
                                // list of its sections.
                                List<List<Section>> subFormList = (List<List<Section>>) field.getValue();
                                for (List<Section> subFormInstance : subFormList) {
                                    // The first section's GUID identifies the whole instance and
                                    // is stamped on every attachment from it. An empty instance
                                    // gives null but has no fields to visit anyway.
                                    String subformInstanceGuid = (!subFormInstance.isEmpty()) ? subFormInstance.get(0).getGuid() : null;
                                    for (Section subSection: subFormInstance) {
                                        // The repeating index comes from the sub-form's own
                                        // section, not from the outer section that holds the
                                        // sub-form field.
                                        Integer subRepeatingSectionIndex = subSection.isRepeatable() ? subSection.getRepeatingSectionIndex() : null;
                                        List<Field> subFormFields = subSection.getField();
                                        for (Field subFormField : subFormFields) {
                                            // ignore hidden fields
                                            if (subFormField.isSectionHidden() || subFormField.isHidden()) {
                                                continue;
                                            }
                                            // Applies the same value rules as top-level photo
                                            // fields, but the resulting attachments also record
                                            // which sub-form instance they came from.
                                            if (subFormField.getFieldType().equals(FieldType.PHOTO_PICKER) || subFormField.getFieldType().equals(FieldType.INLINE_PHOTO)) {
                                                if (subFormField.getValue() != null) {
                                                    if (subFormField.getValue() instanceof ArrayList) {
                                                        ArrayList<String> mediaFiles = (ArrayList<String>) subFormField.getValue();
                                                        if (mediaFiles != null) {
                                                            TaskAttachment attachment = createTaskAttachment(subFormField, mediaFiles, subformInstanceGuid, subRepeatingSectionIndex);
                                                            availableAttachmentsForTask.add(attachment);
                                                        }
                                                    } else if (subFormField.getValue() instanceof String) {
                                                        if (!Utilities.stringIsBlank(subFormField.getValue())) {
                                                            ArrayList<String> mediaFiles = new ArrayList<>();
                                                            mediaFiles.add((String) subFormField.getValue());
                                                            TaskAttachment attachment = createTaskAttachment(subFormField, mediaFiles, subformInstanceGuid, subRepeatingSectionIndex);
                                                            availableAttachmentsForTask.add(attachment);
                                                        }
                                                    }
                                                }
                                            } else if (subFormField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
                                                if (subFormField.getValue() != null) {
                                                    ArrayList<MultiPhoto> mediaFiles = (ArrayList<MultiPhoto>) subFormField.getValue();
                                                    ArrayList<String> photosAsStringArray = new ArrayList<>();
                                                    if (mediaFiles != null) {
                                                        for (MultiPhoto multiPhoto : mediaFiles) {
                                                            if (multiPhoto != null && !Utilities.stringIsBlank(multiPhoto)) {
                                                                photosAsStringArray.add(multiPhoto.getPhoto());
                                                            }
                                                        }
                                                        TaskAttachment attachment = createTaskAttachment(subFormField, photosAsStringArray, subformInstanceGuid, subRepeatingSectionIndex);
                                                        availableAttachmentsForTask.add(attachment);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // fields whose value held no file names gave no attachment
        availableAttachmentsForTask.removeIf(java.util.Objects::isNull);
        // Attachments follow page, section and field order, with a sub-form's attachments placed
        // where its sub-form field sits.
        return availableAttachmentsForTask;
    }

    /**
     * Returns null for a null field or an empty name list; the caller then strips those nulls from
     * its result. Otherwise it copies the field's key, name and type and its location (sub-form
     * instance GUID and repeating index), then adds only the non-blank file names as photo paths.
     */
    private static TaskAttachment createTaskAttachment(Field phField, List<String> mediaFileNames, String subFormInstanceGuid, Integer repeatingSectionIndex) {
        if (phField == null || mediaFileNames == null || mediaFileNames.isEmpty()) {
            return null;
        }
        TaskAttachment attachment = new TaskAttachment();
        attachment.setFieldKey(phField.getFieldKey());
        attachment.setFieldName(phField.getFieldName());
        attachment.setSubFormInstanceGuid(subFormInstanceGuid);
        attachment.setRepeatingSectionIndex(repeatingSectionIndex);
        attachment.setFieldType(phField.getFieldType());

        for (String fileName : mediaFileNames) {
            if (!Utilities.stringIsBlank(fileName)) {
                attachment.addPhotoPath(fileName);
            }
        }
        return attachment;
    }

    /**
     * Null buttons are ignored, so callers may pass a field's button without checking whether one
     * exists.
     */
    public static void showTaskButton(MaterialButton taskButton) {
        if (taskButton != null) {
            taskButton.setVisibility(View.VISIBLE);
        }
    }

    public static void hideTaskButton(MaterialButton taskButton) {
        if (taskButton != null) {
            // GONE also frees the button's space in the layout, unlike INVISIBLE.
            taskButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the task selector when tasks already exist for this field in this location, and
     * otherwise opens the creation screen. Both are started for a result, with distinct request
     * codes, so the activity's result handler can tell them apart and pass the returned data to
     * handleTaskCreateActivityResult.
     */
    public static void handleButtonTaskLaunchClick(Activity parentActivity, View buttonTaskView, @Nullable String fieldKeyOfSubForm, @Nullable Integer subFormInstanceNumber, @Nullable String subFormInstanceGuid) {

        if (parentActivity == null || buttonTaskView == null) {
            return;
        }
        try {
            // The button's grandparent view must be a FieldLayoutCommon. If it is not, the cast
            // throws, the catch below logs the error and no screen opens.
            FieldLayoutCommon fieldLayout = (FieldLayoutCommon) buttonTaskView.getParent().getParent();

            // are there tasks created already?
            Form form = GlobalState.getInstance().currentForm;
            List<Task> fieldTaskList = null;
            // This flag is true when no sub-form key is given, which selects the top-level
            // matching branch below.
            boolean isSubFormField = Utilities.stringIsBlank(fieldKeyOfSubForm);
            if (form != null && form.getTasks() != null) {
                List<Task> formTasks = form.getTasks();
                if (isSubFormField) {
                    // Top-level matching requires the task's trigger field key to equal this
                    // field's key and the task to have no sub-form key.
                    fieldTaskList = formTasks.stream().filter(t ->
                            t != null && t.getTriggerFieldKey() != null && t.getTriggerFieldKey().equals(fieldLayout.getFieldKey())
                                    && t.getTriggerSubFormKey() == null
                    ).collect(Collectors.toList());
                } else {
                    // Sub-form matching requires the same sub-form key and field key. The task
                    // must also either have no instance GUID or have the GUID passed in, so tasks
                    // without a GUID appear under every instance of that sub-form.
                    fieldTaskList = formTasks.stream().filter(t ->
                            (t.getTriggerSubFormInstanceGuid() == null || t.getTriggerSubFormInstanceGuid().equals(subFormInstanceGuid))
                                    && t.getTriggerSubFormKey() != null && t.getTriggerSubFormKey().equals(fieldKeyOfSubForm)
                                    && t.getTriggerFieldKey().equals(fieldLayout.getFieldKey())
                    ).collect(Collectors.toList());
                }
            }

            if (fieldTaskList != null && !fieldTaskList.isEmpty()) {
                // open list of tasks
                Intent taskEditSelectorIntent = new Intent(parentActivity, TaskEditSelectorActivity.class);
                taskEditSelectorIntent.putExtra("fieldKey", fieldLayout.getFieldKey());
                // Only in the sub-form case is the sub-form key forwarded, matching the sub-form
                // key the task list was filtered by.
                if (!isSubFormField) {
                    taskEditSelectorIntent.putExtra("fieldKeyOfSubForm", fieldKeyOfSubForm);
                }
                if (subFormInstanceNumber != null) {
                    taskEditSelectorIntent.putExtra("subFormInstanceNumber", subFormInstanceNumber);
                }
                if (subFormInstanceGuid != null) {
                    taskEditSelectorIntent.putExtra("subFormInstanceGuid", subFormInstanceGuid);
                }
                // The repeating index is sent only when the field's containing section is
                // repeatable, so the receiving screen has no such extra for other fields.
                if (fieldLayout.getContainingSection() != null && fieldLayout.getContainingSection().isRepeatable()) {
                    taskEditSelectorIntent.putExtra("repeatingSectionIndex", fieldLayout.getContainingSection().getRepeatingSectionIndex());
                }
                // The matching tasks travel as a parcelable list under "taskListKey", which
                // requires Task to be Parcelable.
                taskEditSelectorIntent.putParcelableArrayListExtra("taskListKey", (ArrayList<Task>) fieldTaskList);
                parentActivity.startActivityForResult(taskEditSelectorIntent, Constants.TASK_EDIT_REQUEST_CODE);
            } else {
                // launch create task activity
                Intent taskCreateIntent = new Intent(parentActivity, TaskCreationActivity.class);
                taskCreateIntent.putExtra("fieldKey", fieldLayout.getFieldKey());
                // The creation screen receives the sub-form key whenever it is non-blank, which is
                // the same condition as the sub-form branch above.
                if (!Utilities.stringIsBlank(fieldKeyOfSubForm)) {
                    taskCreateIntent.putExtra("fieldKeyOfSubForm", fieldKeyOfSubForm);
                }
                if (subFormInstanceNumber != null) {
                    taskCreateIntent.putExtra("subFormInstanceNumber", subFormInstanceNumber);
                }
                if (subFormInstanceGuid != null) {
                    taskCreateIntent.putExtra("subFormInstanceGuid", subFormInstanceGuid);
                }
                if (fieldLayout.getContainingSection() != null && fieldLayout.getContainingSection().isRepeatable()) {
                    taskCreateIntent.putExtra("repeatingSectionIndex", fieldLayout.getContainingSection().getRepeatingSectionIndex());
                }
                parentActivity.startActivityForResult(taskCreateIntent, Constants.TASK_CREATION_REQUEST_CODE);
            }
        } catch (Exception e) {
            // Any failure, including a missing form layout, is logged together with the activity
            // class, and the click does nothing further.
            Utilities.logError(TAG, String.format("%s; onButtonTaskLaunchClick: %s", parentActivity.getClass(), e.getMessage()));
        }
    }

    /**
     * Returns the trigger field key of the task that was saved or deleted, so the caller knows
     * which field to refresh. Returns null when no form is current, when data is null, or when
     * neither extra is present. If both a task object and a deletion id are present, the saved
     * task wins and nothing is deleted.
     */
    public static String handleTaskCreateActivityResult(Intent data) {

        Form form = GlobalState.getInstance().currentForm;

        if (form != null) {
            List<Task> formTasks = form.getTasks();

            // check if we are coming back from adding a task
            if (data != null && data.getParcelableExtra("taskObjectKey") != null) {
                Task newTask = data.getParcelableExtra("taskObjectKey");

                if (newTask != null) {

                    String triggerFieldKey = newTask.getTriggerFieldKey();

                    // if retrieved task exists in array, edit, otherwise add
                    Integer taskIndex = form.getTaskIndex(newTask.getTaskId());
                    if (taskIndex != null) {
                        form.getTasks().set(taskIndex, newTask);
                    } else {
                        form.addTask(newTask);
                    }
                    // The key returned is the one carried by the returned task itself.
                    return triggerFieldKey;
                }
            } else if (data != null && data.getStringExtra("deletingTaskId") != null) {
                String deletingTaskId = data.getStringExtra("deletingTaskId");
                String taskTriggerFieldKey = data.getStringExtra("taskTriggerFieldKey");
                // Every task with the given id is removed. The key returned comes from a separate
                // "taskTriggerFieldKey" extra and is null if the sender did not set it.
                if (formTasks != null && !formTasks.isEmpty()) {
                    formTasks.removeIf(t -> (t.getTaskId().equals(deletingTaskId)));
                }
                return taskTriggerFieldKey;
            }
        }
        return null;
    }

    /**
     * Removes every task triggered from the given sub-form instance. It does nothing for a null
     * form, a blank GUID, or a null or empty task list. Tasks with no instance GUID are kept,
     * because the comparison calls equals on the given GUID.
     */
    public static void deleteTasksBySubFormGuid(Form currentForm, String subFormInstanceGuid) {
        if (currentForm == null || Utilities.stringIsBlank(subFormInstanceGuid)) {
            return;
        }
        List<Task> formTasks = currentForm.getTasks();
        if (Utilities.stringOrListIsEmpty(formTasks)) {
            return;
        }
        formTasks.removeIf(ft -> subFormInstanceGuid.equals(ft.getTriggerSubFormInstanceGuid()));

    }

    /**
     * True only when the field's registered view contains a button tagged "taskButton" that is
     * currently VISIBLE and the field itself is not hidden. It is false when there is no field, no
     * view map, or no view for the field's key. A button that is INVISIBLE or GONE counts as not
     * visible.
     */
    public static boolean isFieldTaskButtonVisible(Field field) {
        boolean isVisible = false;
        if (field != null) {
            LinkedHashMap<String, View> formFieldViews = GlobalState.getInstance().getCurrentFormFieldViews();
            if (formFieldViews != null) {
                View fieldView = formFieldViews.get(field.getFieldKey());
                if (fieldView != null) {
                    // findViewWithTag searches the field view and all of its descendants and
                    // returns the first view whose tag equals "taskButton".
                    MaterialButton taskBtn = (MaterialButton) fieldView.findViewWithTag("taskButton");
                    if (taskBtn.getVisibility() == View.VISIBLE && !field.isHidden()) {
                        isVisible = true;
                    }
                }
            }
        }
        return isVisible;
    }

    /**
     * The form must not be null. Every non-null task receives the same flag, and a form with no
     * task list is left unchanged.
     */
    public static void setFormTasksSubmitted(Form form, boolean submitted) {
        if (form.getTasks() != null) {
            for (Task task : form.getTasks()) {
                if (task != null) {
                    task.setSubmitted(submitted);
                }
            }
        }
    }
}

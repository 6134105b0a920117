/*
 * Exercises creating, editing, deleting and submitting tasks, each test with a stub server that is
 * started, logged into and put online. No child screen really starts under Robolectric, so pick()
 * and tapTasks() read the recorded intent from the shadow activity. pick() then launches it as its
 * own scenario, clicks the row showing the given text and feeds the result back through
 * receiveResult with the same intent. That is how the task screen receives a status or an
 * assignee. save() fills the title, taps save and returns the Task parcelled into the result; the
 * tests that save call loaded() first, because the status button shows only once the statuses are
 * known.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SubFormActivity
import com.sydadex.fastfield.TaskCreationActivity
import com.sydadex.fastfield.TaskEditSelectorActivity
import com.sydadex.fastfield.TaskStatusSelectorActivity
import com.sydadex.fastfield.UserListActivity
import com.sydadex.fastfield.form.ASSET_CHECK_IN
import com.sydadex.fastfield.form.EQUIPMENT_SURVEY
import com.sydadex.fastfield.form.clickDialogButton
import com.sydadex.fastfield.form.openFromLibrary
import com.sydadex.fastfield.model.Task
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.TasksUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J27 (with J29/J30 and J33): a task made on a field gets a status and an assignee from their pickers, then is edited and sent with the form. */
@RunWith(RobolectricTestRunner::class)
class TaskCreationTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    @Before
    fun login() {
        server = StubServer.start()
        logIn(server)
        online()
    }

    @After
    fun stop() = server.stop()

    /** Runs the picker the task screen started and hands its answer back, as the system does. */
    private fun pick(task: ActivityScenario<TaskCreationActivity>, screen: Class<out Activity>, rowText: String) {
        var next: Intent? = null
        // nextStartedActivityForResult takes the recorded start off the shadow's list. Each pick()
        // therefore consumes the one start made by the click before it, and a call without a new
        // click fails on next!!.
        task.onActivity { next = shadowOf(it).nextStartedActivityForResult?.intent }
        val asked = next!!
        assertEquals(screen.name, asked.component!!.className)
        // The picker is launched as a plain Activity so the one helper serves both the status and
        // user lists; its class is checked from the intent's component.
        ActivityScenario.launchActivityForResult<Activity>(asked).use { picker ->
            var row: View? = null
            // The list can fill in after launch, so the tree is searched again and again until a
            // row showing rowText appears.
            waitFor {
                picker.onActivity { a -> row = a.window.decorView.rowWithText(rowText) }
                row != null
            }
            picker.onActivity { row!!.performClick() }
            idle()
            task.onActivity { shadowOf(it).receiveResult(asked, picker.result.resultCode, picker.result.resultData) }
        }
    }

    /**
     * Searches the view tree depth-first for a RecyclerView child that contains a TextView with
     * exactly this text. It returns the first view with a click listener inside that child, or the
     * child itself when none has one. Other view groups are searched through, and the first match
     * in child order wins; a RecyclerView with no matching row is also searched into.
     */
    private fun View.rowWithText(text: String): View? {
        if (this is RecyclerView) {
            for (i in 0 until childCount) {
                val row = getChildAt(i)
                // The click has to reach the view that holds the listener; performClick on a row
                // view without one does nothing.
                if (row.hasText(text)) return row.findClickable() ?: row
            }
        }
        if (this is android.view.ViewGroup) for (i in 0 until childCount) getChildAt(i).rowWithText(text)?.let { return it }
        return null
    }

    /**
     * Matches exactly and case-sensitively over the whole subtree, so "In" does not match "In
     * Progress".
     */
    private fun View.hasText(text: String): Boolean = when (this) {
        is android.widget.TextView -> this.text.toString() == text
        is android.view.ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    /**
     * Searches in pre-order, returning this view if it has a click listener, otherwise the first
     * descendant that has one, otherwise null.
     */
    private fun View.findClickable(): View? = if (hasOnClickListeners()) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findClickable() } }

    private fun idle() = org.robolectric.shadows.ShadowLooper.idleMainLooper()

    /**
     * The result must carry fieldKey "hazard_found", and TasksUtils.handleTaskCreateActivityResult
     * must report that same key, so this helper fits only tasks on that field.
     */
    private fun save(task: ActivityScenario<TaskCreationActivity>, title: String): Task {
        task.onActivity { a ->
            a.findViewById<EditText>(R.id.editTextTaskCreateTitle).setText(title)
            a.findViewById<View>(R.id.fab_task_create_save).performClick()
        }
        // Reading task.result waits for the activity to finish, so this line also checks that
        // saving closes the screen.
        assertEquals(Activity.RESULT_OK, task.result.resultCode)
        assertEquals("hazard_found", task.result.resultData.getStringExtra("fieldKey"))
        assertEquals("hazard_found", TasksUtils.handleTaskCreateActivityResult(task.result.resultData))
        return IntentCompat.getParcelableExtra(task.result.resultData, "taskObjectKey", Task::class.java)!!
    }

    private fun loaded(task: ActivityScenario<TaskCreationActivity>) {
        var shown = false
        // The block reads the button's visibility inside onActivity and returns it; the assert
        // then fails with its message if waiting ended with the button still hidden.
        waitFor { task.onActivity { shown = it.findViewById<View>(R.id.btnTaskCreateStatus).visibility == View.VISIBLE }; shown }
        assertEquals("the status picker shows once the statuses are known", true, shown)
    }

    @Test
    fun taskIsCreatedWithStatusAndAssigneeThenEditedAndSent() {
        val survey = openFromLibrary(EQUIPMENT_SURVEY)
        // The form is taken from GlobalState so that its tasks list can still be checked after the
        // task screen closes.
        val form = GlobalState.getInstance().currentForm
        var create: Intent? = null
        // The field's view is looked up by key in GlobalState's map of the current form's field
        // views.
        survey.onActivity { create = tapTasks(it, GlobalState.getInstance().currentFormFieldViews["hazard_found"] as View) }
        val created = ActivityScenario.launchActivityForResult<TaskCreationActivity>(create!!).use { task ->
            loaded(task)
            task.onActivity { it.findViewById<View>(R.id.btnTaskCreateStatus).performClick() }
            pick(task, TaskStatusSelectorActivity::class.java, "In Progress")
            task.onActivity { it.findViewById<View>(R.id.editTxtTaskCreateAssignTo).performClick() }
            pick(task, UserListActivity::class.java, StubServer.SEED_USER_2)
            save(task, "Fix the leaking valve")
        }
        assertEquals("In Progress", created.workflowStatus)
        // The test never sets a colour, so this value has to arrive with the picked status.
        assertEquals("#f39c12", created.workFlowStatusColor)
        assertEquals(StubServer.SEED_USER_2, created.assignedTo)
        assertEquals("User", created.assignedToType)
        assertEquals("hazard_found", created.triggerFieldKey)
        // Saving a new task leaves exactly one task on the open form.
        assertEquals(1, form.tasks.size)

        // The created Task goes back in as taskObjectKey. The saved copy must keep its taskId and
        // assignee, and the form must still hold one task, now with the new title, so an edit
        // replaces the task rather than adding one.
        val edit = Intent(app, TaskCreationActivity::class.java).putExtra("fieldKey", "hazard_found").putExtra("taskObjectKey", created)
        val edited = ActivityScenario.launchActivityForResult<TaskCreationActivity>(edit).use { task ->
            loaded(task)
            save(task, "Replace the valve")
        }
        assertEquals(created.taskId, edited.taskId)
        assertEquals(StubServer.SEED_USER_2, edited.assignedTo)
        assertEquals(listOf("Replace the valve"), form.tasks.map { it.title })
        // Submitting goes through a confirm dialog; the one submission the stub server records
        // must carry a single task whose formId is ASSET_CHECK_IN.
        survey.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        waitFor { server.submissions().isNotEmpty() }
        val sent = server.submissions().single().getAsJsonObject("submission").getAsJsonObject("formMetaData").getAsJsonArray("tasks").single()
        assertEquals(ASSET_CHECK_IN, sent.asJsonObject.get("formId").asInt)
    }

    @Test
    fun taskWithNullValuesIsSentWithTheForm() {
        val form = openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found"}""")
        // The task is built from JSON with explicit nulls for its location and for the attached
        // field's section index and sub-form guid, so the send path meets null values.
        form.addTask(Task(org.json.JSONObject("""{"taskId":"t-4","title":"Fix the leaking valve","triggerFieldKey":"leak_found",
            "locationLat":null,"locationLng":null,"attachedFormFields":[{"fieldKey":"leak_found","sectionInstanceIndex":null,"subFormInstanceGuid":null}]}""")))
        ActivityScenario.launch<FormActivity>(Intent(app, FormActivity::class.java)).use { screen ->
            screen.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
            idle()
            clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
            waitFor { server.submissions().isNotEmpty() }
        }
        val sent = server.submissions().single().getAsJsonObject("submission").getAsJsonObject("formMetaData").getAsJsonArray("tasks").single().asJsonObject
        assertEquals("t-4", sent.get("taskId").asString)
        // A null location is left out of the sent task rather than written as null.
        assertEquals(false, sent.has("locationLat"))
        assertEquals("leak_found", sent.getAsJsonArray("attachedFormFields").single().asJsonObject.get("fieldKey").asString)
    }

    @Test
    fun lockedDefaultTitleStaysLockedWhenTheScreenIsRecreated() {
        // allowEdit false under defaultTitle is the setting that locks the title box.
        openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found","showActionButtons":true,
            "actionButtonsSettings":{"defaultTitle":{"value":"Fix the leak","allowEdit":false}}}""")
        val create = Intent(app, TaskCreationActivity::class.java).putExtra("fieldKey", "leak_found")
        ActivityScenario.launchActivityForResult<TaskCreationActivity>(create).use { task ->
            var enabled = true
            // The title box is polled until disabled, the screen is recreated, and it is polled
            // again; the final assert fails if the box came back enabled after recreation.
            waitFor { task.onActivity { enabled = it.findViewById<EditText>(R.id.editTextTaskCreateTitle).isEnabled }; !enabled }
            task.recreate()
            waitFor { task.onActivity { enabled = it.findViewById<EditText>(R.id.editTextTaskCreateTitle).isEnabled }; !enabled }
            assertEquals(false, enabled)
        }
    }

    /** Taps the Tasks button in [field] on [screen] and returns the task screen it started. */
    private fun tapTasks(screen: Activity, field: View): Intent {
        val button = field.findViewWithTag<View>("taskButton")
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(TaskCreationActivity::class.java.name, started.intent.component!!.className)
        return started.intent
    }

    @Test
    fun tasksButtonOfAFieldOpensTaskCreationOnTheFormAndOnASubFormPage() {
        // Both the switch and the sub-form's single page field set showActionButtons, so a
        // top-level and a nested Tasks button both exist.
        openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found","showActionButtons":true}""",
            """{"fieldType":"SubFormPicker","fieldKey":"inspector","fieldName":"Inspector","subForm":{"formId":2101,"formName":"Inspector",
                "version":1,"section":[{"sectionKey":"sec_i","sectionHeader":"Inspector","field":[{"fieldType":"SingleLineEntryAlpha",
                "enabled":true,"fieldKey":"inspector_name","fieldName":"Name","showActionButtons":true}]}]}}""")
        ActivityScenario.launch<FormActivity>(Intent(app, FormActivity::class.java)).use { form ->
            var sub: Intent? = null
            form.onActivity { a ->
                val views = GlobalState.getInstance().currentFormFieldViews
                assertEquals("leak_found", tapTasks(a, views["leak_found"] as View).getStringExtra("fieldKey"))
                (views["inspector"] as View).findViewById<View>(R.id.subformPicker).performClick()
                sub = shadowOf(a).nextStartedActivityForResult.intent
            }
            ActivityScenario.launch<SubFormActivity>(sub).use { page ->
                page.onActivity { a ->
                    val task = tapTasks(a, a.findViewById(android.R.id.content))
                    assertEquals("inspector_name", task.getStringExtra("fieldKey"))
                    // From a sub-form page the task intent carries the inner field's key and,
                    // under fieldKeyOfSubForm, the key of the sub-form field that holds it.
                    assertEquals("inspector", task.getStringExtra("fieldKeyOfSubForm"))
                }
            }
        }
    }

    @Test
    fun fieldWithTasksListsThemAndRelaysTheEdit() {
        openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found"}""")
        val task = Task().apply { taskId = "t-1"; title = "Fix the leaking valve"; triggerFieldKey = "leak_found" }
        val start = Intent(app, TaskEditSelectorActivity::class.java).putExtra("fieldKey", "leak_found")
            .putParcelableArrayListExtra("taskListKey", arrayListOf(task))
        ActivityScenario.launchActivityForResult<TaskEditSelectorActivity>(start).use { sc ->
            var edit: Intent? = null
            sc.onActivity { a ->
                a.window.decorView.rowWithText("Leak found")!!.performClick()
                edit = shadowOf(a).nextStartedActivityForResult.intent
            }
            assertEquals(TaskCreationActivity::class.java.name, edit!!.component!!.className)
            assertEquals("t-1", IntentCompat.getParcelableExtra(edit!!, "taskObjectKey", Task::class.java)!!.taskId)
            // Only the chosen Task is forwarded to the edit screen; the list extra is not.
            assertEquals(null, edit!!.getParcelableArrayListExtra<Task>("taskListKey"))
            // The edit screen's reply is built from the same intent with the Task retitled, and
            // the selector must pass it on as its own RESULT_OK result.
            val saved = Intent(edit).putExtra("taskObjectKey", task.apply { title = "Replace the valve" })
            sc.onActivity { shadowOf(it).receiveResult(edit, Activity.RESULT_OK, saved) }
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            assertEquals("Replace the valve", IntentCompat.getParcelableExtra(sc.result.resultData, "taskObjectKey", Task::class.java)!!.title)
        }
    }

    @Test
    fun deletedTaskLeavesTheForm() {
        val form = openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found"}""")
        val task = Task().apply { taskId = "t-2"; title = "Fix the leaking valve"; triggerFieldKey = "leak_found" }
        form.addTask(task)
        val start = Intent(app, TaskCreationActivity::class.java).putExtra("fieldKey", "leak_found").putExtra("taskObjectKey", task)
        ActivityScenario.launchActivityForResult<TaskCreationActivity>(start).use { sc ->
            loaded(sc)
            // A finger on Delete's middle: the save button must not lie over it.
            sc.onActivity { a ->
                val delete = a.findViewById<View>(R.id.menu_task_create_activity_delete)
                // getLocationInWindow fills the array with x then y, so the tap is aimed at
                // Delete's centre in window coordinates and sent to the decor view rather than to
                // Delete itself.
                val at = IntArray(2).also { delete.getLocationInWindow(it) }
                touch(a.window.decorView, at[0] + delete.width / 2f, at[1] + delete.height / 2f)
            }
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            // A delete answers with deletingTaskId instead of a Task. TasksUtils still reports the
            // field key, and afterwards the form holds no tasks.
            assertEquals("t-2", sc.result.resultData.getStringExtra("deletingTaskId"))
            assertEquals("leak_found", TasksUtils.handleTaskCreateActivityResult(sc.result.resultData))
            assertEquals(0, form.tasks.size)
        }
    }
}

/*
 * Covers the task screen's photo attachment picker under Robolectric. A stub server is started,
 * logged into and put online before each test, and stopped after it. The first test builds a form
 * with a switch field and a photo field and opens task creation on the switch. It waits for the
 * bottom navigation's photos item to be enabled, selects it, and takes the recorded picker intent
 * with request code 1700. It runs that picker as its own scenario and hands the picker's result
 * back through the shadow activity; the saved task must then list only "photo". The second test
 * checks that a submitted task's switches stay disabled after recreation.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.sydadex.fastfield.R
import com.sydadex.fastfield.TaskAttachmentSelectActivity
import com.sydadex.fastfield.TaskCreationActivity
import com.sydadex.fastfield.model.Task
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J32: the task screen's photos item lists the form's photo fields; the one switched on is attached to the saved task. */
@RunWith(RobolectricTestRunner::class)
class TaskAttachmentTest {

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

    @Test
    fun switchedOnPhotoFieldIsAttachedToTheTask() {
        val form = openForm("""{"fieldType":"SwitchPicker","fieldKey":"leak_found","fieldName":"Leak found"}""",
            """{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Valve photo","cameraEnabled":true}""")
        // The photo field's value names a real JPEG in the media directory, so the field has a
        // stored image behind it.
        File(form.mediaDirectory(), "valve.jpg").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        form.getField("photo").value = "valve.jpg"
        val create = Intent(app, TaskCreationActivity::class.java).putExtra("fieldKey", "leak_found")
        ActivityScenario.launchActivityForResult<TaskCreationActivity>(create).use { task ->
            var ready = false
            // The photos item is polled until enabled, since it can start out disabled while the
            // screen loads.
            waitFor {
                task.onActivity { a ->
                    ready = a.findViewById<BottomNavigationView>(R.id.activity_task_create_bottom_navigation)
                        .menu.findItem(R.id.menu_task_create_activity_photos).isEnabled
                }
                ready
            }
            var asked: Intent? = null
            task.onActivity { a ->
                a.findViewById<BottomNavigationView>(R.id.activity_task_create_bottom_navigation).selectedItemId = R.id.menu_task_create_activity_photos
                // Robolectric records the start instead of running the picker, so the intent and
                // request code are read from the shadow and the picker is launched by hand below.
                val started = shadowOf(a).nextStartedActivityForResult
                assertEquals(1700, started.requestCode)
                asked = started.intent
            }
            assertEquals(TaskAttachmentSelectActivity::class.java.name, asked!!.component!!.className)
            ActivityScenario.launchActivityForResult<TaskAttachmentSelectActivity>(asked).use { pick ->
                pick.onActivity { a ->
                    ShadowLooper.idleMainLooper()
                    val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewTaskAttachmentList)
                    // The list is measured and laid out by hand into a 1000 by 2000 box; without
                    // that, getChildAt(0) would have no row to return.
                    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
                    // Row 0 is the photo field, the only photo field the form has; its switch is
                    // turned on before Done.
                    list.getChildAt(0).findViewById<SwitchMaterial>(R.id.switchTaskAttachment).performClick()
                    a.findViewById<View>(R.id.btnTaskAttachmentDone).performClick()
                }
                assertEquals(Activity.RESULT_OK, pick.result.resultCode)
                // Passing the picker's result to the task screen with the same intent it started
                // plays the part of the system delivering the activity result.
                task.onActivity { shadowOf(it).receiveResult(asked, pick.result.resultCode, pick.result.resultData) }
            }
            task.onActivity { a ->
                a.findViewById<EditText>(R.id.editTextTaskCreateTitle).setText("Replace the valve")
                a.findViewById<View>(R.id.fab_task_create_save).performClick()
            }
            val saved = IntentCompat.getParcelableExtra(task.result.resultData, "taskObjectKey", Task::class.java)!!
            // The switch field that triggered the task is not attached; only the switched-on photo
            // field is.
            assertEquals(listOf("photo"), saved.attachedFormFields.map { it.fieldKey })
        }
    }

    @Test
    fun attachmentsOfASubmittedTaskStayReadOnlyWhenTheScreenIsRecreated() {
        openForm("""{"fieldType":"PhotoPicker","fieldKey":"photo","fieldName":"Valve photo","cameraEnabled":true}""")
        // The attachment list and a submitted task are passed directly as extras, without going
        // through the task screen.
        val photo = com.sydadex.fastfield.model.TaskAttachment().apply { fieldKey = "photo"; fieldName = "Valve photo" }
        val submitted = Task().apply { taskId = "t-5"; isSubmitted = true }
        val start = Intent(app, TaskAttachmentSelectActivity::class.java)
            .putParcelableArrayListExtra("taskPhotoSelectAvailable", arrayListOf(photo)).putExtra("taskObjectKey", submitted)
        ActivityScenario.launch<TaskAttachmentSelectActivity>(start).use { pick ->
            pick.recreate()
            pick.onActivity { a ->
                val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerViewTaskAttachmentList)
                list.measure(0, 0); list.layout(0, 0, 1000, 2000)
                assertEquals(false, list.getChildAt(0).findViewById<SwitchMaterial>(R.id.switchTaskAttachment).isEnabled)
            }
        }
    }
}

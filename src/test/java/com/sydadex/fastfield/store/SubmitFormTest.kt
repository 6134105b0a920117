package com.sydadex.fastfield.store

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SyncPendingFormsResultTask
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A filled form submitted from the form screen, online and offline (then synced). */
@RunWith(RobolectricTestRunner::class)
class SubmitFormTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    /** Fills the site inspection: a typed name, a condition picked, a photo taken; returns its submission id. */
    private fun fill(form: ActivityScenario<FormActivity>): String {
        typeInto("site_name", "Station 4")
        val current = GlobalState.getInstance().currentForm
        form.onActivity { a ->
            // What the list picker and the photo picker hand back to the form screen.
            val condition = arrayListOf(DataSource(JSONObject().put("id", "2").put("name", "Fair").put("value", "fair")))
            current.getField("condition").value = condition
            a.onValueChanged("condition", condition)
            File(current.mediaDirectory()).mkdirs()
            File(current.mediaDirectory(), "photo1.jpg").writeBytes(byteArrayOf(1, 2, 3))
            current.getField("photo").value = "photo1.jpg"
            a.onValueChanged("photo", "photo1.jpg")
        }
        return current.submissionId
    }

    private fun submit(form: ActivityScenario<FormActivity>) {
        form.onActivity { it.findViewById<android.view.View>(R.id.fab_form_submit).performClick() }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun submittedOnlineArrivesWithMediaAndJson() {
        val form = openFromLibrary(SITE_INSPECTION)
        val submissionId = fill(form)
        submit(form)
        waitFor { server.submissions().isNotEmpty() && form.state == Lifecycle.State.DESTROYED }
        val sent = server.submissions().single()
        assertEquals(submissionId, sent.get("submissionId").asString)
        val fields = sent.getAsJsonObject("submission").getAsJsonObject("fields")
        assertEquals("Station 4", fields.get("site_name").asString)
        assertTrue(server.storedKeys("media").any { it.contains(submissionId) && it.endsWith("photo1.jpg") })
        assertEquals(1L, DBAdapter().formInstanceCountByStatus(FormStatus.SUBMITTED))
    }

    @Test
    fun submittedOfflineIsQueuedAndSyncedLater() {
        GlobalState.getInstance().setWorkOffline(true)
        val form = openFromLibrary(SITE_INSPECTION)
        val submissionId = fill(form)
        submit(form)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE) // "Working Offline": saved in the Sync folder
        waitFor { form.state == Lifecycle.State.DESTROYED }
        assertEquals(1L, DBAdapter().formInstanceCountByStatus(FormStatus.SYNC))
        assertTrue(server.submissions().isEmpty())

        GlobalState.getInstance().setWorkOffline(false)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val task = SyncPendingFormsResultTask(activity, null)
        task.execute()
        waitFor { task.status == android.os.AsyncTask.Status.FINISHED }
        assertEquals(submissionId, server.submissions().single().get("submissionId").asString)
        assertTrue(server.storedKeys("media").any { it.contains(submissionId) && it.endsWith("photo1.jpg") })
        assertEquals(0L, DBAdapter().formInstanceCountByStatus(FormStatus.SYNC))
    }
}

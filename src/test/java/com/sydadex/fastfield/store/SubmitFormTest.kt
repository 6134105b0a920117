/*
 * Checks submitting a filled site inspection from FormActivity in four cases: online, offline and
 * then synced from the Ready to Sync list, offline with its photo deleted before syncing, and with
 * email on submit. fill sets a name, a picked condition and a photo, and submit taps the submit
 * button and confirms. Each test then checks what the server received, DBAdapter's counts of
 * instances by status, or the activities started. The offline cases turn on GlobalState's
 * work-offline flag only while the form is filled and submitted.
 */
package com.sydadex.fastfield.store

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A filled form submitted from the form screen, online and offline (then synced). */
@RunWith(RobolectricTestRunner::class)
class SubmitFormTest {

    /**
     * A new server is started for each test, so recorded submissions and stored files always start
     * empty.
     */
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
        // typeInto runs outside onActivity and idles the main looper for 600 ms itself, so the
        // typed name is reported before the other values are set.
        typeInto("site_name", "Station 4")
        val current = GlobalState.getInstance().currentForm
        form.onActivity { a ->
            // What the list picker and the photo picker hand back to the form screen.
            val condition = arrayListOf(DataSource(JSONObject().put("id", "2").put("name", "Fair").put("value", "fair")))
            // Each value is set on the form model and also reported through onValueChanged, as the
            // pickers do, so the model and the screen agree.
            current.getField("condition").value = condition
            a.onValueChanged("condition", condition)
            // The photo is a three-byte file in the form's media directory. The online and synced
            // tests compare the server's stored media with exactly these bytes, 1, 2, 3.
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
        // The test waits for both the arrival and the screen closing before checking. single()
        // then fails if more than one submission arrived.
        waitFor { server.submissions().isNotEmpty() && finished(form) }
        val sent = server.submissions().single()
        assertEquals(submissionId, sent.get("submissionId").asString)
        val values = sent.getAsJsonObject("submission")
        assertEquals("Station 4", values.get("site_name").asString)
        assertEquals("photo1.jpg", values.get("photo").asString)
        assertEquals(listOf(1, 2, 3), server.storedFile("media", "photo1.jpg")!!.map { it.toInt() })
        // Exactly one instance is counted as SUBMITTED in the local database after the upload.
        assertEquals(1L, DBAdapter().formInstanceCountByStatus(FormStatus.SUBMITTED))
    }

    /** Fills and submits the site inspection while working offline; returns its submission id. */
    private fun queueOffline(): String {
        // Work-offline is switched on before the form opens and off again once the form has
        // closed, so the later sync can reach the server.
        GlobalState.getInstance().setWorkOffline(true)
        val form = openFromLibrary(SITE_INSPECTION)
        val submissionId = fill(form)
        submit(form)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE) // "Working Offline": saved in the Sync folder
        waitFor { finished(form) }
        form.close()
        GlobalState.getInstance().setWorkOffline(false)
        return submissionId
    }

    /** The Ready to Sync list's Sync button (automatic sync is off, so nothing syncs before the tap). */
    private fun syncFromReadyToSyncList(then: (ActivityScenario<LibraryDetailActivity>) -> Unit) {
        GlobalState.getInstance().setAutoSyncForms(false)
        ActivityScenario.launch<LibraryDetailActivity>(Intent(app, LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", 4)).use { list ->
            waitFor { ShadowDialog.getLatestDialog()?.isShowing != true }
            list.onActivity { shadowOf(it).clickMenuItem(R.id.library_forms_sync_refresh) }
            // then runs inside use while the list is still open, so its waits can see the sync's
            // dialogs.
            then(list)
        }
    }

    @Test
    fun submittedOfflineIsQueuedAndSyncedLater() {
        val submissionId = queueOffline()
        // Before the sync, the queued form is held locally as SYNC and the server has nothing.
        assertEquals(1L, DBAdapter().formInstanceCountByStatus(FormStatus.SYNC))
        assertTrue(server.submissions().isEmpty())

        syncFromReadyToSyncList {
            // Both conditions are required: the server has the submission and no instance is left
            // in SYNC.
            waitFor { server.submissions().isNotEmpty() && DBAdapter().formInstanceCountByStatus(FormStatus.SYNC) == 0L }
        }
        assertEquals(submissionId, server.submissions().single().get("submissionId").asString)
        assertEquals(listOf(1, 2, 3), server.storedFile("media", "photo1.jpg")!!.map { it.toInt() })
    }

    @Test
    fun queuedFormWhoseMediaIsGoneGoesBackToInProgress() {
        val submissionId = queueOffline()
        // The photo is deleted from the directory named by the submission id under internal
        // storage, so the sync finds the form but not its media.
        File(Utilities.getInternalStorageDirectory(), "$submissionId/photo1.jpg").delete()

        syncFromReadyToSyncList {
            // The dialog is matched by its exact message, R.string.form_submit_error_media_msg.
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == app.getString(R.string.form_submit_error_media_msg) }
            clickDialogButton(DialogInterface.BUTTON_POSITIVE) // YES: back to in progress
        }
        // After the answer, the instance has moved from SYNC to IN_PROGRESS and nothing was sent.
        assertEquals(0L, DBAdapter().formInstanceCountByStatus(FormStatus.SYNC))
        assertEquals(1L, DBAdapter().formInstanceCountByStatus(FormStatus.IN_PROGRESS))
        assertTrue(server.submissions().isEmpty())
    }

    @Test
    fun submittedWithEmailOnSubmitSharesTheServersPdf() {
        GlobalState.getInstance().setEmailOnSubmit(true)
        val form = openFromLibrary(SITE_INSPECTION)
        val submissionId = fill(form)
        submit(form)
        // With email on submit set, the test waits for a dialog whose message contains "email a
        // PDF". Confirming it starts a chooser that wraps an ACTION_SEND intent.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("email a PDF") == true }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE) // "Email PDF": OK
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        // The PDF is named after the typed site name. A size of at least 2000 bytes and the %PDF-
        // header rule out an empty file or one that is not a PDF.
        val pdf = File(Utilities.getInternalStorageDirectory(), "Station 4.pdf")
        assertTrue(pdf.length() >= 2000 && String(pdf.readBytes().copyOf(5)) == "%PDF-")
        // The attachment's URI authority must be the package name plus .provider.
        assertEquals("${app.packageName}.provider", email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertTrue(submissionId.isNotEmpty() && finished(form))
    }
}

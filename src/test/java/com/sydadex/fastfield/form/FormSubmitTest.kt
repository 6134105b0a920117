/*
 * These Robolectric tests log the seeded user in against a local StubServer, open a seeded form
 * from the library list, fill it in and submit it, then check what the server received and what
 * the form screen returned. start() starts the server and logs in before each test, and stop()
 * shuts it down after, because opening a form from the library syncs through that logged-in
 * session. fillAndSubmit is the shared path for the site inspection: it types the site name, picks
 * a condition, taps the submit button and confirms the "Submit?" dialog. finishing reads
 * isFinishing only while the activity still exists.
 */
package com.sydadex.fastfield.form

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Submitting a filled-in form from the form screen to the stand-in server, and what returning from it asks. */
@RunWith(RobolectricTestRunner::class)
class FormSubmitTest {

    /**
     * Created anew in start() for each test, so submissions() holds only what the current test
     * sent.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        // logIn points GlobalState at server.baseUrl(), so it has to run after the server is
        // started.
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    /** Fills the required fields of the site inspection and confirms Submit. */
    private fun fillAndSubmit(form: ActivityScenario<FormActivity>) {
        typeInto("site_name", "North pump station")
        pick(form, tapPicker(form, "condition"), "Good")
        form.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
        // Idling lets the tap's confirmation dialog appear before dialogTitle reads the latest
        // dialog.
        ShadowLooper.idleMainLooper()
        assertEquals("Submit?", dialogTitle())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun submittedFormReachesTheServerAndTheScreenCloses() {
        val prefs = GlobalState.getInstance().sharedPreferences
        // Seeds the counter at 6, so this submission takes it to 7, the count checked at the end.
        prefs.edit().putInt(Constants.TOTAL_SUBMISSIONS_KEY, 6).apply()
        openFromLibrary(SITE_INSPECTION).use { form ->
            val submissionId = GlobalState.getInstance().currentForm.submissionId
            var formIntent: Intent? = null
            // Keeps the form's launch intent; it is passed as the request intent when the form's
            // result is delivered to the library screen.
            form.onActivity { formIntent = it.intent }
            fillAndSubmit(form)
            // Stops waiting once the activity is destroyed, or once the server holds a submission
            // and the screen is finishing; single() below then fails if no submission or more than
            // one arrived.
            waitFor { form.state == androidx.lifecycle.Lifecycle.State.DESTROYED || server.submissions().isNotEmpty() && finishing(form) }
            val sent = server.submissions().single()
            // Matching the submission id ties what the server stored to the form opened here.
            assertTrue(sent.toString(), sent.toString().contains(submissionId))
            assertTrue(sent.toString(), sent.toString().contains("North pump station"))
            assertEquals(Activity.RESULT_OK, form.result.resultCode)
            assertTrue(form.result.resultData.getBooleanExtra("doAppReviewCheck", false))

            // Back on the library screen, the seventh submission asks for a review and records when.
            ActivityScenario.launch<LibraryDetailActivity>(Intent(app, LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", 2)).use { library ->
                library.onActivity { shadowOf(it).receiveResult(formIntent, form.result.resultCode, form.result.resultData) }
                // 0 is the default when lastReviewRequest was never written, so a positive value
                // means a review request was recorded.
                waitFor { prefs.getLong("lastReviewRequest", 0) > 0 }
            }
            assertEquals(7, prefs.getInt(Constants.TOTAL_SUBMISSIONS_KEY, 0))
        }
    }

    @Test
    fun emailOnSubmitSendsTheServersPdfReport() {
        // Set before the form opens, so the Email PDF prompt follows the submission.
        GlobalState.getInstance().setEmailOnSubmit(true)
        openFromLibrary(SITE_INSPECTION).use { form ->
            // A full page of notes: the app takes a report under 2000 bytes for a failed one.
            typeInto("notes", "Intake screen cleared; both pumps run without vibration. ".repeat(40))
            fillAndSubmit(form)
            waitFor { dialogTitle() == "Email PDF" }
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            // generateSequence stops at the first null, so first() throws if no chooser intent was
            // started.
            val chooser = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            // The chooser wraps the real ACTION_SEND intent under EXTRA_INTENT.
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(".pdf"))
            assertTrue(finishing(form))
        }
    }

    @Test
    fun workflowFormIsForwardedToTheUserNamedInItsField() {
        openFromLibrary(CREW_TIMESHEET).use { form ->
            typeInto("member_name", "crew.lead@sample.test")
            form.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
            ShadowLooper.idleMainLooper()
            // For this workflow form, confirming Submit shows a dialog with a comments box and an
            // OK button instead of sending right away.
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            val picker = ShadowDialog.getLatestDialog()
            assertTrue(picker.isShowing)
            picker.findViewById<EditText>(R.id.comments).setText("Hours checked on site")
            picker.findViewById<View>(R.id.dialogButtonOK).performClick()
            waitFor { server.submissions().isNotEmpty() && finishing(form) }
            // Each expected string just has to appear somewhere in the text of the single
            // submission.
            val sent = server.submissions().single().toString()
            assertTrue(sent, sent.contains("crew.lead@sample.test"))
            assertTrue(sent, sent.contains("Hours checked on site"))
            assertTrue(sent, sent.contains("Crew lead review"))
        }
    }

    private fun finishing(form: ActivityScenario<FormActivity>): Boolean {
        var finishing = true
        // onActivity cannot be used once the scenario is DESTROYED, so a destroyed activity counts
        // as finishing without being asked.
        if (form.state != androidx.lifecycle.Lifecycle.State.DESTROYED) form.onActivity { finishing = it.isFinishing }
        return finishing
    }
}

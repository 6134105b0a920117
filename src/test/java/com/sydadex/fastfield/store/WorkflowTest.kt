/*
 * Checks that submitting form 2003 opens a recipient picker filled from the server's list. It also
 * checks that the recipient picked there is sent in the submission's workflowData and recorded by
 * the server as a dispatch to that user.
 */
package com.sydadex.fastfield.store

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import com.sydadex.fastfield.R
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A workflow form is forwarded to a recipient picked from the list the server gives. */
@RunWith(RobolectricTestRunner::class)
class WorkflowTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun recipientPickedFromTheServersListGoesWithTheSubmission() {
        openFromLibrary(2003 /* Asset check-in */).use { form ->
            form.onActivity { it.findViewById<View>(R.id.fab_form_submit).performClick() }
            // Idling lets the submit prompt appear before its positive button is clicked, and that
            // click opens the picker dialog.
            ShadowLooper.idleMainLooper()
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            val picker = ShadowDialog.getLatestDialog()
            val list = picker.findViewById<ListView>(R.id.emaillist)
            val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
            // The entry is found by its ending, SEED_USER_2, so its position in the list does not
            // matter. The size check prints all the names if it fails.
            val lead = names.indexOfFirst { it.endsWith(StubServer.SEED_USER_2) }
            assertEquals(names.toString(), 2, names.size)
            // A row view made by the adapter's getView is passed with the position, and the
            // position also serves as the item id.
            list.performItemClick(list.adapter.getView(lead, null, list), lead, lead.toLong())
            picker.findViewById<View>(R.id.dialogButtonOK).performClick()
            // The submission is sent in the background, so the test waits until the server has
            // recorded it before the scenario closes.
            waitFor { server.submissions().isNotEmpty() }
        }
        val workflow = server.submissions().single().getAsJsonObject("submission").getAsJsonObject("workflowData")
        // The picked entry must arrive as id 502 with SEED_USER_2's address, and the server must
        // also hold a dispatch for user 502 and form 2003.
        assertEquals(502, workflow.get("forwardTo").asInt)
        assertEquals(StubServer.SEED_USER_2, workflow.get("forwardToEmail").asString)
        assertTrue(server.dispatches().any { it.get("userId")?.asInt == 502 && it.get("formId").asInt == 2003 })
    }
}

package com.sydadex.fastfield.store

import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.WorkflowUtility
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The recipients a workflow form can be forwarded to come from the server. */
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
    fun recipientsComeFromTheServer() {
        val form = Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection").put("version", 3)
            .put("submissionId", "wf-1").put("page", JSONArray()).put("workflowData", JSONObject().put("stage", "Review").put("current", 1).put("total", 2)))
        GlobalState.getInstance().currentForm = form
        val wrapper = WorkflowUtility.checkForWorkflowInfo(form)
        assertFalse(wrapper.isUseFieldForUsername)
        assertEquals(listOf(502, 501), wrapper.recipients.map { it.userId })
        assertEquals("crew.lead@sample.test", wrapper.recipients[0].email)
    }
}

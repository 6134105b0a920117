package com.sydadex.fastfield.core

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The draft preview list's calls (DraftFormPreviewListActivity): the pending drafts, a draft opened
 * as a preview, and a draft published meanwhile resolved as the published form.
 */
@RunWith(RobolectricTestRunner::class)
class DraftPreviewTest {

    private lateinit var server: StubServer
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun login() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun draftOpensAsPreviewUntilPublished() {
        val client = GatekeeperApiClient.getInstance()
        val pending = client.pendingFormListRetrieve()
        assertEquals(listOf(2004), pending.map { it.formId })
        assertEquals("Vehicle Check", pending[0].name)

        val draft = client.draftFormPreviewRetrieve(2004, pending[0])
        assertTrue(draft.isDraft)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LibraryUtils.startDraftFormPreview(draft.form, activity)
        val current = GlobalState.getInstance().currentForm
        assertTrue(current.isPreview)
        assertEquals(2004, current.formId)
        assertNotNull(current.getField("plate"))
        assertEquals(FormActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        server.publishDraft(2004)
        assertFalse(client.draftFormPreviewRetrieve(2004, pending[0]).isDraft)
        val status = IntArray(1)
        val published = LibraryUtils.tryResolveAsPublishedForm(activity, 2004, status)
        assertEquals(0, status[0])
        assertEquals("Vehicle Check", published.formName)
    }
}

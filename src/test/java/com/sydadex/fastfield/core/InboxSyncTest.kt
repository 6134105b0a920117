package com.sydadex.fastfield.core

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The inbox refresh (LibraryDetailFragment's dispatch listing task): the local dispatches follow the
 * server's, a group task is marked as one until it is claimed, a withdrawn dispatch goes unless it is in progress,
 * and an ended session is reported for the caller, which logs out.
 */
@RunWith(RobolectricTestRunner::class)
class InboxSyncTest {

    private lateinit var server: StubServer

    @Before
    fun login() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    }

    @After
    fun stopServer() = server.stop()

    /** The seeded dispatches (4001 direct, 4002 group) in the local inbox, as id -> group flag. */
    private fun inbox() = LibraryUtils.getLocalFormDispatchLibrary(null)
        .filter { it.dispatchId in listOf(4001, 4002) }.associate { it.dispatchId to it.isGroupDispatch }

    @Test
    fun inboxFollowsTheServer() {
        assertEquals(0, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
        assertEquals(mapOf(4001 to false, 4002 to true), inbox())

        GatekeeperApiClient.getInstance().groupDispatchAssign(4002)
        assertEquals(0, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
        assertEquals(mapOf(4001 to false, 4002 to false), inbox())

        // 4001 is being filled in when both are withdrawn on the server.
        val utils = LibraryUtils()
        val dispatchForm = utils.retrieveDispatchForm(4001)
        utils.startFormDispatchInstance(dispatchForm, null)
        utils.saveFormInstanceToLocalDb(dispatchForm, FormStatus.IN_PROGRESS)
        assertTrue(utils.isFormDispatchInProgress("4001"))
        GatekeeperApiClient.getInstance().formDispatchRecall(4001)
        GatekeeperApiClient.getInstance().formDispatchRecall(4002)
        assertEquals(0, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
        assertEquals(listOf(4001), inbox().keys.toList())

        server.expireSessions(StubServer.SEED_USER)
        assertEquals(401, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
        assertFalse(inbox().isEmpty())
        // The caller's answer to 401: back to the login screen, logged out.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LibraryUtils.handleSessionTimeout(activity)
        val login = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(StartActivity::class.java.name, login.component!!.className)
        assertEquals("logout", login.getStringExtra("type"))
        assertTrue(activity.isFinishing)
        assertFalse(GlobalState.getInstance().isLoggedIn)
        assertNull(GlobalState.getInstance().sessionToken)
    }

    @Test
    fun dispatchLinkedByReferenceIsFetchedWhenNotYetInTheInbox() {
        // A dispatch reference launch (LibraryListActivity) on a device whose inbox does not have it yet.
        DBAdapter().formDispatchDelete(4001)
        val form = LibraryUtils().retrieveDispatchFormByReferenceId("REF-4001")
        assertTrue(server.requestLog().any { it.startsWith("GET /api/user/formdispatch") })
        assertEquals(4001, form.dispatchId)
        assertEquals(2001, form.formId)
        assertNull(LibraryUtils().retrieveDispatchFormByReferenceId("REF-NONE"))
    }
}

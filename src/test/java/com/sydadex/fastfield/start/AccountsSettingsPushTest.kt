/*
 * Runs Robolectric tests that start from a logged-in session made by logInAndLoad and then drive
 * the main menu or the settings screen through list clicks, dialogs and bottom-navigation
 * selections. Each test checks the outcome afterwards in the GlobalState singleton, the DBAdapter
 * tables, or the server's request log and dispatch status. mainMenu and settled are the shared
 * openers: a test launches LibraryListActivity and waits until no dialog is showing before acting
 * on it. Each step reads the newest dialog Robolectric recorded, so waiting for one dialog to
 * close before expecting the next keeps an old dialog from being read.
 */
package com.sydadex.fastfield.start

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.sydadex.fastfield.FastFieldFirebaseMessagingService
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.LibraryListFragment
import com.sydadex.fastfield.data.LibraryMenuItem
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SettingsActivity
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.views.AlertNotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Switching accounts, settings, logout and a dispatch push, from a logged-in main menu. */
@RunWith(RobolectricTestRunner::class)
class AccountsSettingsPushTest : StartAreaSupport() {

    /**
     * Callers wrap the scenario in `use`, so the activity is closed when the test's steps inside
     * the block end.
     */
    private fun mainMenu() = ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java))

    /**
     * The condition also holds when no dialog was ever shown, because a null dialog makes the
     * comparison with true succeed. The scenario argument is not read.
     */
    private fun settled(s: ActivityScenario<*>) = waitFor("the screen to settle") {
        ShadowDialog.getLatestDialog()?.isShowing != true
    }


    @Test
    fun switchAccountsMovesTheUserIntoTheFloatingAccount() {
        logInAndLoad()
        mainMenu().use { s ->
            settled(s)
            // Item 9 is expected to bring up an AlertDialog listing the accounts. The wait
            // requires its adapter to hold exactly two entries before any row is read.
            s.onActivity { it.onItemSelected(9) }
            waitFor("the account list") {
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 2
            }
            // Row 1 is the second account. Clicking it with position 1 and id 1 starts the switch,
            // which counts as done once currentAccountId reads 1002.
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals("Partner Contracting", list.adapter.getItem(1).toString())
            list.performItemClick(null, 1, 1)
            waitFor("the switch") { GlobalState.getInstance().currentAccountId == 1002 }
        }
        // The PUT shows the switch went through the server. The API key check shows the data-post
        // key was replaced with the new account's key.
        assertTrue(server.requestLog().contains("PUT /api/floatinguser"))
        assertEquals("partner-key-1", GlobalState.getInstance().dataPostAPIKey)
    }

    @Test
    fun settingsDeletesTheListsAndSwitchesToOffline() {
        logInAndLoad()
        val db = DBAdapter()
        // The global list tables must exist before values can be added to them.
        db.createGlobalListTables()
        db.addGlobalListValues("list-1", listOf(DataSource().apply { name = "Lead"; value = "lead" }))
        assertEquals(1, db.getGlobalListValues("list-1").size)
        ActivityScenario.launch(SettingsActivity::class.java).use { s ->
            s.onActivity { it.findViewById<android.view.View>(R.id.btnDeleteLists).performClick() }
            // Deleting asks for confirmation. It is accepted before the offline switch is clicked,
            // so the two actions don't overlap.
            confirmLatestDialog()
            s.onActivity { it.findViewById<android.widget.CompoundButton>(R.id.offlinePicker).performClick() }
        }
        // orEmpty lets a null result from getGlobalListValues count as zero values once the list
        // has been deleted.
        assertEquals(0, db.getGlobalListValues("list-1").orEmpty().size)
        assertTrue(GlobalState.getInstance().isWorkOffline)
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToTheLoginScreen() {
        logInAndLoad()
        mainMenu().use { s ->
            settled(s)
            s.onActivity {
                // Checks that the menu is still alive before logout, so the later StartActivity
                // launch can be attributed to the logout.
                assertFalse(it.isFinishing)
                // Setting selectedItemId runs the navigation listener the same way a tap on the
                // logout item would.
                it.findViewById<BottomNavigationView>(R.id.library_bottom_navigation).selectedItemId = R.id.menu_nav_item_logout
            }
        }
        val start = waitForStart(StartActivity::class.java)
        assertEquals("logout", start.getStringExtra("type"))
        assertFalse(GlobalState.getInstance().isLoggedIn)
        assertEquals(0, GlobalState.getInstance().currentUserId)
        assertNull(GlobalState.getInstance().sessionToken)
    }

    @Test
    fun dispatchPushAsksThenOpensTheDispatchedForm() {
        logInAndLoad()
        // The data keys mirror a dispatch push. UserName is the seeded user, so the message is
        // addressed to the user who is logged in.
        val push = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("MessageType", "Dispatch").addData("UserName", StubServer.SEED_USER)
            .addData("DispatchId", "4001").addData("DispatchRecipientId", "4001").build()
        // The service is built by Robolectric and onMessageReceived is called directly, so no real
        // push delivery is involved.
        Robolectric.buildService(FastFieldFirebaseMessagingService::class.java).create().get().onMessageReceived(push)

        val alert = waitForStart(AlertNotificationActivity::class.java)
        assertEquals("dispatch_notification", alert.getStringExtra("type"))
        // Robolectric only records activity starts, so the test relaunches the recorded
        // AlertNotificationActivity intent itself to show its prompt.
        ActivityScenario.launch<AlertNotificationActivity>(alert).use {
            waitFor("the prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
            confirmLatestDialog()
        }
        // Confirming the prompt does not open the form by itself. Opening the main menu afterwards
        // is what leads to FormActivity.
        mainMenu().use {
            waitForStart(FormActivity::class.java)
        }
        assertEquals(4001, GlobalState.getInstance().currentForm.dispatchId)
        // The server's status for dispatch 4001 must read "Started" once the form has opened.
        assertEquals("Started", server.dispatchStatus(4001))
    }

    @Test
    fun menuRowsOpenTheirListsAndTheBarSwitchesToOfflineWork() {
        logInAndLoad()
        mainMenu().use { s ->
            settled(s)
            for (id in listOf(0, 1, 6)) { // inbox, libraries, kiosk
                s.onActivity { a ->
                    val list = (a.supportFragmentManager.findFragmentById(R.id.library_list) as LibraryListFragment).listView
                    // Rows are matched by LibraryMenuItem id rather than position, so the check
                    // does not depend on the menu's row order.
                    val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as LibraryMenuItem).id == id }
                    list.performItemClick(null, row, row.toLong())
                }
                // A default of -1 makes a missing menuCurrentSelection extra fail the comparison
                // instead of matching an id.
                assertEquals(id, waitForStart(LibraryDetailActivity::class.java).getIntExtra("menuCurrentSelection", -1))
            }

            s.onActivity { it.findViewById<BottomNavigationView>(R.id.library_bottom_navigation).selectedItemId = R.id.menu_nav_item_online_offline }
            assertTrue(GlobalState.getInstance().isWorkOffline)
            s.onActivity {
                val item = it.findViewById<BottomNavigationView>(R.id.library_bottom_navigation).menu.findItem(R.id.menu_nav_item_online_offline)
                assertEquals(app.getString(R.string.offline), item.title.toString())
            }
        }
    }
}

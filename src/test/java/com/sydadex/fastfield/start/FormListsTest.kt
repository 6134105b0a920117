/*
 * Tests each main-menu list by opening LibraryDetailActivity with a menuCurrentSelection value: 0
 * inbox, 1 library groups, 2 library, 3 in progress, 4 sync, 5 submitted, 6 kiosk. The helper open
 * launches the list, fragment pulls LibraryDetailFragment out of the activity, and rows polls the
 * fragment's adapter until enough rows exist and no dialog is showing. saveInstance seeds local
 * form instances with a chosen status, and the tests compare the rows with what the server reports
 * through dispatches() and submissions(). Interactions that leave the list, such as opening a task
 * overview or a kiosk form, are checked through the intents that waitForStart returns and through
 * GlobalState.
 */
package com.sydadex.fastfield.start

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import com.google.android.material.tabs.TabLayout
import androidx.appcompat.widget.PopupMenu
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.LibraryDetailFragment
import com.sydadex.fastfield.R
import com.sydadex.fastfield.TaskOverviewActivity
import com.sydadex.fastfield.adapters.LibraryGroupAdapter
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.fieldmodels.FormDispatch
import com.sydadex.fastfield.fieldmodels.FormSimple
import com.sydadex.fastfield.fieldmodels.LibraryGroup
import com.sydadex.fastfield.utility.FormStatus
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The main menu's form lists (LibraryDetailActivity, as a phone opens them) with what the server and the local DB hold. */
@RunWith(RobolectricTestRunner::class)
class FormListsTest : StartAreaSupport() {

    private fun open(selection: Int) = ActivityScenario.launch<LibraryDetailActivity>(
        Intent(app, LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", selection))

    /**
     * onActivity runs a callback, so the fragment is captured in a local variable. If the
     * container holds no LibraryDetailFragment, the cast inside the callback fails.
     */
    private fun fragment(s: ActivityScenario<LibraryDetailActivity>): LibraryDetailFragment {
        var f: LibraryDetailFragment? = null
        s.onActivity { f = it.supportFragmentManager.findFragmentById(R.id.library_detail_container) as LibraryDetailFragment }
        return f!!
    }

    /** The rows shown once the list has loaded. */
    private fun rows(s: ActivityScenario<LibraryDetailActivity>, atLeast: Int = 1): List<Any> {
        // The snapshot is reassigned on every poll. The value returned is the last one read when
        // the condition passed.
        var rows: List<Any> = emptyList()
        waitFor("list ${fragment(s).arguments?.getInt("menuCurrentSelection")} to load") {
            s.onActivity {
                val a = fragment(s).listAdapter
                // A null adapter counts as no rows, so the wait keeps polling until the list has
                // been given an adapter.
                rows = if (a == null) emptyList() else (0 until a.count).map { i -> a.getItem(i) }
            }
            // Both parts must hold, so rows read while a dialog is still up are never returned,
            // even when enough rows are present.
            rows.size >= atLeast && ShadowDialog.getLatestDialog()?.isShowing != true
        }
        return rows
    }


    @Test
    fun inboxShowsTheUsersDispatchAndOpensItsTask() {
        logInAndLoad()
        open(0).use { s ->
            val dispatches = rows(s).map { it as FormDispatch }
            // The seeded user's inbox holds exactly one dispatch, 4001. Clicking row 0 must start
            // TaskOverviewActivity carrying that id.
            assertEquals(listOf(4001), dispatches.map { it.dispatchId })
            s.onActivity { fragment(s).listView.performItemClick(null, 0, 0) }
        }
        val task = waitForStart(TaskOverviewActivity::class.java)
        assertEquals(4001, task.getIntExtra("dispatchId", 0))
    }

    @Test
    fun groupTabShowsTheGroupDispatchWhichIsAssignedFromItsOverview() {
        logInAndLoad()
        open(0).use { s ->
            rows(s)
            // Tab 1 switches to the group dispatches. The wait calls rows inside its own condition
            // until the list shows exactly dispatch 4002.
            s.onActivity { it.findViewById<TabLayout>(R.id.activity_library_detail_tabs).getTabAt(1)!!.select() }
            waitFor("the group tab") { rows(s).map { (it as FormDispatch).dispatchId } == listOf(4002) }
            s.onActivity { fragment(s).listView.performItemClick(null, 0, 0) }
        }
        // The recorded TaskOverviewActivity intent is launched here so its buttons can be used.
        ActivityScenario.launch<TaskOverviewActivity>(waitForStart(TaskOverviewActivity::class.java)).use { o ->
            o.onActivity { it.findViewById<Button>(R.id.btn_task_overview_action).performClick() }
            confirmLatestDialog()
            waitFor("the assignment") {
                var unassign = false
                o.onActivity { unassign = it.findViewById<Button>(R.id.btn_task_unassign).visibility == View.VISIBLE }
                unassign
            }
        }
        val assigned = server.dispatches().single { it.get("id").asInt == 4002 }
        // The server's record for dispatch 4002 must now name the seeded user as assignee.
        assertEquals(StubServer.SEED_USER_ID, assigned.get("assignedUserId").asInt)
    }

    @Test
    fun libraryShowsTheServersForms() {
        logInAndLoad()
        open(2).use { s ->
            val names = rows(s, 4).map { (it as FormSimple).formName }.toSet()
            assertEquals(setOf("Site Inspection", "Crew Timesheet", "Asset Check-in", "Equipment Survey"), names)
        }
    }

    /**
     * Creates a local instance of library form 2001, saves it with the given status, and returns
     * its submissionId. List rows expose that id as instanceId.
     */
    private fun saveInstance(status: FormStatus): String {
        val form = LibraryUtils().retrieveLibraryForm(2001)
        LibraryUtils.startFormInstance(form, null)
        LibraryUtils().saveFormInstanceToLocalDb(form, status)
        return form.submissionId
    }

    @Test
    fun inProgressAndSubmittedEachShowTheirLocalForms() {
        logInAndLoad()
        // Both instances are saved before any list opens. Each list must then show only its own
        // instance, so an instance listed under the wrong status fails the check.
        val saved = mapOf(3 to saveInstance(FormStatus.IN_PROGRESS), 5 to saveInstance(FormStatus.SUBMITTED))
        for ((selection, instanceId) in saved) {
            open(selection).use { s ->
                assertEquals("list $selection", listOf(instanceId), rows(s).map { (it as FormSimple).instanceId })
            }
        }
    }

    @Test
    fun syncListUploadsTheWaitingFormWhichThenShowsAsSubmitted() {
        logInAndLoad()
        val instanceId = saveInstance(FormStatus.SYNC)
        open(4).use { s ->
            waitFor("the upload") { server.submissions().any { it.get("submissionId").asString == instanceId } }
            waitFor("the emptied sync list") {
                var shown = -1
                // -1 stands for a missing adapter, so it can never satisfy the zero-row check.
                s.onActivity { shown = fragment(s).listAdapter?.count ?: -1 }
                shown == 0 && LibraryUtils.retrieveFormInstanceCountByStatus(app, FormStatus.SYNC) == 0L
            }
        }
        // After the upload, the same instance id must appear in the submitted list.
        open(5).use { s -> assertEquals(listOf(instanceId), rows(s).map { (it as FormSimple).instanceId }) }
    }

    @Test
    fun kioskStartsTheChosenFormInKioskMode() {
        logInAndLoad()
        open(6).use { s ->
            val forms = rows(s, 3).map { it as FormSimple }
            s.onActivity { fragment(s).listView.performItemClick(null, 0, 0) }
            confirmLatestDialog()
            waitForStart(FormActivity::class.java)
            assertTrue(GlobalState.getInstance().isKioskMode)
            // Both the stored kiosk form id and the opened form must match the first row's formId.
            assertEquals(forms[0].formId, GlobalState.getInstance().kioskFormId)
            assertEquals(forms[0].formId, GlobalState.getInstance().currentForm.formId)
        }
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    fun searchNarrowsTheLibraryAndTheChosenSortIsKept() {
        logInAndLoad()
        open(2).use { s ->
            rows(s, 3)
            // The toolbar's sort item view may not exist yet when the list loads, so the test
            // waits for it before using the menu.
            waitFor("the toolbar's sort button") {
                var shown = false
                s.onActivity { shown = it.findViewById<android.view.View>(R.id.menu_list_sort_item) != null }
                shown
            }
            s.onActivity { a ->
                val toolbar = a.findViewById<Toolbar>(R.id.library_detail_toolbar)
                checkNotNull(toolbar.menu.findItem(R.id.menu_list_sort_item))
                toolbar.menu.performIdentifierAction(R.id.menu_list_sort_item, 0)
                // The popup the fragment keeps (an AppCompat PopupMenu, which Robolectric does not track).
                val popup = LibraryDetailFragment::class.java.getDeclaredField("mMenuSortPopup")
                    .apply { isAccessible = true }.get(fragment(s)) as PopupMenu
                popup.menu.performIdentifierAction(R.id.menu_item_sort_desc, 0)
                popup.menu.performIdentifierAction(R.id.menu_item_sort_by_name, 0)
            }
            assertEquals(listOf("Site Inspection", "Equipment Survey", "Crew Timesheet", "Asset Check-in"), rows(s, 4).map { (it as FormSimple).formName })
            // The sort choice must be saved for list 2, not only applied to the rows on screen.
            assertEquals(R.id.menu_item_sort_by_name, LibraryUtils.getMenuSortChoice(2).sortItem)

            s.onActivity { a ->
                val toolbar = a.findViewById<Toolbar>(R.id.library_detail_toolbar)
                // The search item is found by its title rather than by id, and its action view is
                // cast to SearchView.
                val search = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }
                    .first { it.title == app.getString(R.string.search) }.actionView as SearchView
                // Passing true submits the query instead of only typing it.
                search.setQuery("crew", true)
            }
            ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS) // the search waits for typing to pause
            waitFor("the filtered list") { rows(s).size == 1 }
            // The lowercase query "crew" must match "Crew Timesheet", so the filter is expected to
            // ignore case.
            assertEquals("Crew Timesheet", (rows(s).single() as FormSimple).formName)
        }
    }

    @Test
    fun libraryGroupsShowTheServersGroupsAndTheirForms() {
        logInAndLoad()
        open(1).use { s ->
            var groups: List<LibraryGroup> = emptyList()
            var list: ExpandableListView? = null
            waitFor("the library groups") {
                s.onActivity { a ->
                    list = a.findViewById(R.id.lvExp)
                    // The adapter is cast to a nullable type, so polling before the list has an
                    // adapter yields no groups instead of failing.
                    groups = (list?.expandableListAdapter as LibraryGroupAdapter?)?.libraryGroupList ?: emptyList()
                }
                groups.isNotEmpty()
            }
            assertEquals(listOf("Inspections", "Payroll"), groups.map { it.libraryName })
            // Group 0 is expanded first. The wait then requires its forms list to be non-null and
            // non-empty before the form ids are read.
            s.onActivity { list!!.expandGroup(0) }
            waitFor("the group's forms") {
                val g = (list!!.expandableListAdapter as LibraryGroupAdapter).libraryGroupList[0]
                g.forms != null && g.forms.isNotEmpty()
            }
            val forms = (list!!.expandableListAdapter as LibraryGroupAdapter).libraryGroupList[0].forms
            assertEquals(setOf(2001, 2003), forms.map { it.formId }.toSet())
        }
    }

    @Test
    fun lookupListFromTheServerIsStoredAndKeptWhenTheListsLoadAgain() {
        logInAndLoad()
        // The library is loaded twice. The checks that follow show the lookup list downloaded on
        // the first load was kept after the second.
        repeat(2) { open(2).use { s -> rows(s, 3) } }
        val db = DBAdapter()
        assertTrue(db.getLookupListDefinitions(StubServer.SEED_ACCOUNT_ID).any { it.listId == EQUIPMENT_LIST })
        assertTrue(db.lookupListTableHasData(EQUIPMENT_LIST))
    }

    @Test
    fun librariesCountOnTheMenuIsTheGroupsListedForTheCurrentAccount() {
        logInAndLoad()
        // The groups are loaded before counting. The seeded account is expected to hold two.
        LibraryUtils.returnLibraryGroup()
        assertEquals(2L, LibraryUtils.retriveLibraryGroupCountByStatus())
        GlobalState.getInstance().currentAccountId = 1002 // as a switch into the floating account sets it
        // After the account id changes, the count must equal the number of locally loaded groups.
        // This shows the count follows the current account.
        assertEquals(LibraryUtils().loadLocalLibraryGroup().size.toLong(), LibraryUtils.retriveLibraryGroupCountByStatus())
    }

    private companion object {
        const val EQUIPMENT_LIST = "3f9d6b1e-0c2a-4f8e-9a77-5b1d2c3e4f10"
    }
}

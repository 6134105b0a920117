/*
 * Checks each inbox comparator against four dispatches parsed from server-style JSON, and checks
 * that a sort choice is stored and read back separately for each list. Each of the four dispatches
 * lacks a different key: 2 has an empty due date and no coordinates, 3 has no priority, and 4 has
 * an empty status. As a result, each expected order also fixes where a missing value sorts.
 */
package com.sydadex.fastfield.core

import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.FormDispatch
import com.sydadex.fastfield.model.FormsListDispatchTitleComparator
import com.sydadex.fastfield.model.FormsListDueDateComparator
import com.sydadex.fastfield.model.FormsListLocationComparator
import com.sydadex.fastfield.model.FormsListPriorityComparator
import com.sydadex.fastfield.model.FormsListStatusComparator
import com.sydadex.fastfield.model.FormsListUpdatedDateComparator
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.LibraryUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The inbox's sort choices (LibraryDetailFragment.processListSort) on dispatches as the server sends them. */
@RunWith(RobolectricTestRunner::class)
class FormsListSortTest {

    /**
     * Builds a dispatch from JSON the way the server's payload is parsed.
     */
    private fun dispatch(json: String) = FormDispatch(JSONObject(json))

    private val inbox = listOf(
        dispatch("""{"id": 1, "name": "bravo", "dueDate": "2024-06-03T09:00:00Z", "updatedAt": "2024-05-01T08:00:00Z", "priority": "High",
            "workflowStatus": "Review", "location": {"latitude": 51.60, "longitude": -0.12}}"""),
        dispatch("""{"id": 2, "name": "Alpha", "dueDate": "", "updatedAt": "2024-05-03T08:00:00Z", "priority": "Low",
            "workflowStatus": "approved", "location": {"address": "no coordinates"}}"""),
        dispatch("""{"id": 3, "name": "charlie", "dueDate": "2024-06-01T09:00:00Z", "updatedAt": "2024-05-02T08:00:00Z",
            "workflowStatus": "Draft", "location": {"latitude": 51.50, "longitude": -0.12}}"""),
        dispatch("""{"id": 4, "name": "Delta", "dueDate": "2024-06-02T09:00:00Z", "updatedAt": "2024-04-30T08:00:00Z", "priority": "Medium",
            "workflowStatus": "", "location": {"latitude": 48.85, "longitude": 2.35}}"""),
    )

    /**
     * sortedWith returns a new list, so inbox keeps its order across the assertions, and results
     * are compared as dispatch ids.
     */
    private fun ids(comparator: Comparator<FormDispatch>) = inbox.sortedWith(comparator).map { it.dispatchId }

    /**
     * In the location case the device is at latitude 51.51: dispatch 3 at 51.50 is 0.01 away,
     * dispatch 1 at 51.60 is 0.09 away, 4 is much farther, and 2 has no coordinates, which gives
     * 3, 1, 4, 2.
     */
    @Test
    fun eachSortChoiceOrdersTheInbox() {
        // Due date: earliest first, no due date last.
        assertEquals(listOf(3, 4, 1, 2), ids(FormsListDueDateComparator()))
        // Priority: none (a dispatch without one) first, high last.
        assertEquals(listOf(3, 2, 4, 1), ids(FormsListPriorityComparator()))
        // Status and title: alphabetical, ignoring case.
        assertEquals(listOf(4, 2, 3, 1), ids(FormsListStatusComparator()))
        // A case-sensitive compare would put Alpha and Delta before bravo and charlie. Ignoring
        // case gives Alpha, bravo, charlie, Delta, which is ids 2, 1, 3, 4. For status, the empty
        // value sorts before approved, Draft and Review, which gives 4, 2, 3, 1.
        assertEquals(listOf(2, 1, 3, 4), ids(FormsListDispatchTitleComparator()))
        // Newest first is the reversed order, as the fragment sorts descending.
        assertEquals(listOf(2, 3, 1, 4), ids(Collections.reverseOrder(FormsListUpdatedDateComparator())))
        // Location: nearest to the device first, a dispatch without coordinates last.
        assertEquals(listOf(3, 1, 4, 2), ids(FormsListLocationComparator(51.51, -0.12)))
    }

    @Test
    fun sortChoiceIsKeptPerList() {
        // Stores the menu item id and the direction under the inbox's list key.
        LibraryUtils.setMenuSortChoice(Constants.MENU_INBOX, R.id.menu_item_sort_by_due_date, false)
        LibraryUtils.setMenuSortChoice(Constants.MENU_ALL_FORMS, R.id.menu_item_sort_by_name, true)

        val inboxChoice = LibraryUtils.getMenuSortChoice(Constants.MENU_INBOX)
        assertEquals(R.id.menu_item_sort_by_due_date, inboxChoice.sortItem)
        assertFalse(inboxChoice.isAscending)
        assertEquals(R.id.menu_item_sort_by_name, LibraryUtils.getMenuSortChoice(Constants.MENU_ALL_FORMS).sortItem)
        // A list that was never given a choice reads back sortItem 0.
        assertEquals(0, LibraryUtils.getMenuSortChoice(Constants.MENU_SUBMITTED).sortItem)
    }
}

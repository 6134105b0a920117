/*
 * Tests the group picker with one flow. It launches UserGroupListActivity for a result, downloads
 * the groups through the menu item, finds the row showing "Crew A", and clicks it. It then reads
 * the picked UserGroup from the result intent. The RecyclerView is measured and laid out by hand
 * on each poll so that its rows exist as child views to search.
 */
package com.sydadex.fastfield.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.R
import com.sydadex.fastfield.UserGroupListActivity
import com.sydadex.fastfield.model.UserGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The group picker a task's assignment opens: groups downloaded from the server, one picked. */
@RunWith(RobolectricTestRunner::class)
class GroupPickerTest : StartAreaSupport() {

    @Test
    fun downloadedGroupIsPickedAndReturned() {
        logInAndLoad()
        ActivityScenario.launchActivityForResult<UserGroupListActivity>(Intent(app, UserGroupListActivity::class.java)).use { s ->
            s.onActivity { shadowOf(it).clickMenuItem(R.id.menuItemGroupListDownload) }
            var row: View? = null
            waitFor("the downloaded group") {
                s.onActivity { a ->
                    val list = a.findViewById<RecyclerView>(R.id.recyclerViewUserGroupList)
                    // A RecyclerView creates child views only after it is measured and laid out.
                    // The exact 480 by 800 px specs force that, so childCount covers the visible
                    // rows.
                    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
                    list.layout(0, 0, 480, 800)
                    // A row is matched by the "Crew A" text among its views rather than by adapter
                    // position.
                    row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "Crew A" in texts(it) }
                }
                row != null
            }
            s.onActivity { row!!.performClick() }
            assertEquals(Activity.RESULT_OK, s.result.resultCode)
            // The picked group is returned as a Parcelable extra under "assignGroupToResult". The
            // non-null assertion fails the test if that extra is missing.
            val group = s.result.resultData.getParcelableExtra<UserGroup>("assignGroupToResult")!!
            assertEquals("Crew A", group.name)
        }
    }
}

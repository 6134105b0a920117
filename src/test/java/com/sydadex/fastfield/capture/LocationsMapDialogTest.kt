/*
 * Checks the inbox's locations map dialog against a stub server. Before each test, start() starts
 * the server, logs in through it and syncs the dispatch library; after each test, stop() shuts the
 * server down. The test opens the library screen on the inbox, waits for its single row, and
 * switches the bottom navigation to the map item. It then taps the pin, the pin's info window and
 * the dialog's negative button in turn, checking the geo intent sent out and that the dialog
 * fragment is gone.
 */
package com.sydadex.fastfield.capture

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.LibraryDetailFragment
import com.sydadex.fastfield.R
import com.sydadex.fastfield.dialog.LocationsMapDialog
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.LibraryUtils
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

/** J19: the inbox's map item opens the locations map dialog with a pin per dispatch location; a pin's info window asks a maps app for directions; Close takes it down. */
@RunWith(RobolectricTestRunner::class)
class LocationsMapDialogTest {

    /**
     * A new server is started for each test, so nothing carries over between runs.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        com.sydadex.fastfield.form.logIn(server)
        // The sync runs before launch so the inbox already has the dispatch to list.
        LibraryUtils.syncAndReturnFormDispatchLibrary(null)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun inboxMapShowsTheDispatchLocationsDialog() {
        // A geo: view handler is installed so the directions request from the info window can be
        // started and recorded.
        installHandler(Intent.ACTION_VIEW, scheme = "geo")
        val inbox = Intent(ApplicationProvider.getApplicationContext(), LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", 0)
        ActivityScenario.launch<LibraryDetailActivity>(inbox).use { s ->
            var rows = 0
            // The safe cast keeps the poll going while the detail fragment is not attached yet; a
            // missing fragment or adapter counts as zero rows.
            waitFor {
                s.onActivity { a ->
                    rows = (a.supportFragmentManager.findFragmentById(R.id.library_detail_container) as? LibraryDetailFragment)?.listAdapter?.count ?: 0
                }
                rows > 0
            }
            // Exactly one dispatch is expected, matching the single pin tapped below.
            assertEquals(1, rows)
            var dialog: LocationsMapDialog? = null
            s.onActivity { a ->
                a.findViewById<BottomNavigationView>(R.id.library_detail_bottom_navigation).selectedItemId = R.id.menu_nav_inbox_item_map
                // Idling commits the dialog fragment transaction, so the lookup by tag finds it.
                ShadowLooper.idleMainLooper()
                dialog = a.supportFragmentManager.findFragmentByTag("locationsMapDialog") as LocationsMapDialog
            }
            // The map lives in the dialog fragment's child fragment manager, not in the
            // activity's.
            val fragment = dialog!!.childFragmentManager.findFragmentById(R.id.map)
            assertTrue(fragment is SupportMapFragment)
            val shown = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(shown.isShowing)
            // The one dispatch with a location has the one pin, in the middle of the map: its info window names the address.
            val map = fragment!!.requireView()
            // The tap lands 5 px above the centre, on the one pin.
            touch(map, map.width / 2f, map.height / 2f - 5)
            val title = map.findViewById<TextView>(R.id.map_custom_info_title)
            assertEquals("400 Pine St", title.text.toString())
            // Walks up from the title to the info window's outermost view, the direct child of the
            // map view, and clicks that view as a tap on the window would.
            generateSequence(title as View) { it.parent as View }.first { it.parent === map }.performClick()
            // geo:0,0 with q=lat,lng asks the maps app to show the pin's own coordinates.
            s.onActivity { a -> assertEquals("geo:0,0?q=47.6062,-122.3321", shadowOf(a).nextStartedActivity.dataString) }
            // The negative button is Close; idling lets the dismissal and the fragment removal
            // run.
            shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(!shown.isShowing)
            // The dialog fragment must be removed from the manager, not just hidden.
            s.onActivity { a -> assertEquals(null, a.supportFragmentManager.findFragmentByTag("locationsMapDialog")) }
        }
    }
}

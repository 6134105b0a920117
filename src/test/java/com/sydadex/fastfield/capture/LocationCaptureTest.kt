/*
 * Drives the location field's map screen under Robolectric and checks what it writes back into the
 * open form. Each test first opens a one-field form through openForm. start() then fixes the
 * reported device position, launches the screen for a result, and waits until the progress bar
 * stops being visible. Pressing save ends the screen, and the test reads the FastFieldLocation
 * from the same form object that openForm returned, so the screen and the test share that form.
 */
package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.PointF
import android.util.Pair
import android.view.View
import android.widget.ListView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sydadex.fastfield.LocationCaptureViewActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.DecimalFormat

/** J17: the location field's map screen takes the device's position, or where the user drags the pin, and stores it on the field. */
@RunWith(RobolectricTestRunner::class)
class LocationCaptureTest {

    /**
     * The application context builds the launch intent and resolves the latitude and longitude
     * labels that key the details rows.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The field's map screen as the form starts it, once it shows the position the device reports. */
    private fun start(): ActivityScenario<LocationCaptureViewActivity> {
        // The position is set before launch so the screen's first fix is this point; both tests
        // compare against these exact coordinates.
        hostLocation(47.6101, -122.2015)
        // The null cast makes the parentFieldKey extra present but empty; fieldKey must match the
        // key of the field each test's form declares.
        val start = Intent(app, LocationCaptureViewActivity::class.java).putExtra("fieldKey", "site_location").putExtra("parentFieldKey", null as String?)
        val sc = ActivityScenario.launchActivityForResult<LocationCaptureViewActivity>(start)
        // Starts as VISIBLE so the wait cannot pass before the first read from the activity.
        var progress = View.VISIBLE
        // Polls until the progress bar is GONE or INVISIBLE, the sign that the screen has shown
        // the position; only then is saving or dragging meaningful.
        waitFor { sc.onActivity { progress = it.findViewById<View>(R.id.activity_location_progress_bar).visibility }; progress != View.VISIBLE }
        return sc
    }

    @Test
    fun devicePositionIsSavedOnTheField() {
        val form = openForm("""{"fieldType":"LocationPicker","fieldKey":"site_location","fieldName":"Location"}""")
        start().use { sc ->
            sc.onActivity { it.findViewById<View>(R.id.fab_location_save).performClick() }
            // The result code and the fieldKey extra tell the form which field the screen filled.
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            assertEquals("site_location", sc.result.resultData.getStringExtra("fieldKey"))
            val saved = form.getField("site_location").value as FastFieldLocation
            // A tolerance of 1e-9 degrees means the reported value must be stored as is, with no
            // rounding to the displayed digits.
            assertEquals(47.6101, saved.latitude, 1e-9)
            assertEquals(-122.2015, saved.longitude, 1e-9)
            // false because the pin was never moved.
            assertEquals(false, saved.userDefinedLocation)
        }
    }

    @Test
    fun aPinDraggedOnTheMapIsShownInTheDetailsAndSaved() {
        val form = openForm("""{"fieldType":"LocationPicker","fieldKey":"site_location","fieldName":"Location"}""")
        start().use { sc ->
            sc.onActivity { a ->
                // The pin stands on the device's position in the middle of the map: held, dragged down and right.
                val map = a.supportFragmentManager.findFragmentById(R.id.map_location)!!.requireView()
                // The touch starts 10 px above the centre, on the pin, and ends 60 px right of and
                // 50 px below the centre. On a north-up map this moves the point south and east.
                touch(map, map.width / 2f, map.height / 2f - 10, PointF(map.width / 2f + 60, map.height / 2f + 50))
                // Selecting the details tab opens the dialog whose list is read below.
                a.findViewById<BottomNavigationView>(R.id.activity_location_capture_bottom_navigation).selectedItemId = R.id.menu_location_capture_details
            }
            // Runs the posted work so the details dialog exists before it is fetched as the latest
            // dialog.
            ShadowLooper.idleMainLooper()
            val rows = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list_view_location_info).adapter
            // Each row is an android.util.Pair of label and value; the map is keyed by label so
            // rows can be looked up by the localized strings.
            val details = (0 until rows.count).associate { (rows.getItem(it) as Pair<*, *>).let { row -> row.first to row.second } }
            sc.onActivity { it.findViewById<View>(R.id.fab_location_save).performClick() }
            val saved = form.getField("site_location").value as FastFieldLocation
            assertEquals(true, saved.userDefinedLocation)
            // Dragging down lowers the latitude and dragging right raises the longitude; if the
            // check fails, the message prints the saved location.
            assertTrue("$saved", saved.latitude < 47.6101 && saved.longitude > -122.2015)
            // Keeps at most seven decimals and drops trailing zeros, so 47.60985432 shows as
            // 47.6098543; the details must show the saved value rounded the same way.
            val format = DecimalFormat("#.#######")
            assertEquals(format.format(saved.latitude), details[app.getString(R.string.latitude)])
            assertEquals(format.format(saved.longitude), details[app.getString(R.string.longitude)])
        }
    }
}

package com.sydadex.fastfield.capture

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.LocationCaptureViewActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** J17: the location field's map screen takes the device's position and stores it on the field. */
@RunWith(RobolectricTestRunner::class)
class LocationCaptureTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun devicePositionIsSavedOnTheField() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val form = openForm("""{"fieldType":"LocationPicker","fieldKey":"site_location","fieldName":"Location"}""")
        // No positioning service here: the app's last kept fix is what the device last reported.
        ReflectionHelpers.setField(GlobalState.getInstance(), "location", Location("gps").apply { latitude = 47.6101; longitude = -122.2015 })
        val start = Intent(app, LocationCaptureViewActivity::class.java).putExtra("fieldKey", "site_location").putExtra("parentFieldKey", null as String?)
        ActivityScenario.launchActivityForResult<LocationCaptureViewActivity>(start).use { sc ->
            var progress = View.VISIBLE
            waitFor { sc.onActivity { progress = it.findViewById<View>(R.id.activity_location_progress_bar).visibility }; progress != View.VISIBLE }
            sc.onActivity { it.findViewById<View>(R.id.fab_location_save).performClick() }
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
            assertEquals("site_location", sc.result.resultData.getStringExtra("fieldKey"))
            val saved = form.getField("site_location").value as FastFieldLocation
            assertEquals(47.6101, saved.latitude, 1e-9)
            assertEquals(-122.2015, saved.longitude, 1e-9)
            assertEquals(false, saved.userDefinedLocation)
        }
    }
}

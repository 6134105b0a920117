/*
 * Checks that the main menu's check-in card shows the checked-in styling when the user's latest
 * stored event is a check-in. A StubServer is started and the user signed in before each test, and
 * the server is stopped after it. The test turns on the account's check-in flag, saves a CHECK_IN
 * event in the repository, and launches LibraryListActivity. It waits for the status label to
 * leave its checked-out text, then checks the label's text and colours and the break button's
 * visibility.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.AssetTrackingRepository
import com.sydadex.fastfield.model.assettracker.AssetEventType
import com.sydadex.fastfield.model.assettracker.AssetType
import com.sydadex.fastfield.model.assettracker.AssetLocation
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.AssetTrackingUtils
import com.sydadex.fastfield.utility.GlobalState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J41: the main menu's check-in card styles its status label for the user's latest check-in. */
@RunWith(RobolectricTestRunner::class)
class CheckInStatusTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set in start before each test and stopped in stop after it.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        // Calls the logIn helper from the form package with this test's server.
        com.sydadex.fastfield.form.logIn(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun checkedInUserSeesTheCheckedInStyle() {
        val state = GlobalState.getInstance()
        state.sharedPreferences.edit().putBoolean("${state.currentAccountId}_trackCheckInOut", true).commit()
        val location = Location("gps").apply { latitude = 47.61; longitude = -122.33; accuracy = 5f }
        // createAssetEvent returns a nullable event, and !! fails the test if it returns none. The
        // three trailing nulls are passed as they stand.
        val checkIn = AssetTrackingUtils.createAssetEvent(AssetEventType.CHECK_IN, AssetType.USER, AssetLocation.fromAndroidLocation(location), null, null, null)!!
        // saveOrUpdateEvent is a suspend call, so runBlocking makes the event stored before the
        // menu launches and reads its status.
        runBlocking { AssetTrackingRepository.getInstance(app).saveOrUpdateEvent(checkIn, true, System.currentTimeMillis()) }
        ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java)).use { main ->
            var label: TextView? = null
            // The label is looked up again on each pass and the wait ends once its text differs
            // from the checked_out string. label!! throws if the view is not found.
            waitFor {
                main.onActivity { a -> label = a.findViewById(R.id.txt_check_in_out_status) }
                label!!.text.toString() != app.getString(R.string.checked_out)
            }
            main.onActivity { a ->
                assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_start_break).visibility)
                assertTrue(label!!.text.toString(), label!!.text.isNotBlank())
                // The text colour must be status_in_fg and the background tint's default colour
                // status_in_bg.
                assertEquals(ContextCompat.getColor(a, R.color.status_in_fg), label!!.currentTextColor)
                assertEquals(ContextCompat.getColor(a, R.color.status_in_bg), label!!.backgroundTintList!!.defaultColor)
            }
        }
    }
}

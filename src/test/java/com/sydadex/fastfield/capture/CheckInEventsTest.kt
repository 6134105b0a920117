/*
 * Checks that tapping the main menu's check-in and break buttons posts asset events to StubServer
 * with the GPS fix the device reports. It also covers the case where location permission is
 * granted at the first tap. Each test starts its own server, signs in, goes online and turns on
 * the account's check-in flag. It then starts the app process and launches LibraryListActivity
 * through onMainMenu. The before-hook resets the repository and database singletons so that events
 * stored by one test are not seen by the next.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.AssetTrackingRepository
import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The main menu's check-in card sends the user's check-in and break to the portal with where the device is. */
@RunWith(RobolectricTestRunner::class)
class CheckInEventsTest {

    /**
     * The application context, used to grant permissions and to build the launch intent.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** No check-in stored by an earlier test of this class: the repository and Room keep their database in statics. */
    @Before
    fun noStoredEvents() {
        // Nulling both static INSTANCE fields makes the next getInstance calls build new objects
        // rather than reuse the previous test's database.
        ReflectionHelpers.setStaticField(AssetTrackingRepository::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "INSTANCE", null)
    }

    @Test
    fun checkInThenBreakReachThePortal() {
        val server = StubServer.start()
        try {
            // The fix is reported before the menu opens, so it is already there when the check-in
            // button is tapped.
            hostLocation(47.6205, -122.3493)
            onMainMenu(server) {
                tap(R.id.btn_check_in_out)
                // Waiting for the first event before the break tap keeps the server's list in the
                // order CheckIn, BreakStart, which the assertion below relies on.
                waitFor { server.assetEvents().size == 1 }
                tap(R.id.btn_start_break)
                waitFor { server.assetEvents().size == 2 }
            }
            val sent = server.assetEvents()
            assertEquals(listOf("CheckIn", "BreakStart"), sent.map { it.get("eventType").asString })
            // The check-in carries the latitude given to hostLocation, within 1e-9; the break
            // carries its longitude.
            assertEquals(47.6205, sent[0].getAsJsonObject("location").get("latitude").asDouble, 1e-9)
            assertEquals(-122.3493, sent[1].getAsJsonObject("location").get("longitude").asDouble, 1e-9)
        } finally {
            server.stop()
        }
    }

    @Test
    fun checkInRightAfterAllowingLocationReachesThePortal() {
        val server = StubServer.start()
        try {
            // No fix and no location permission have been set up yet, so the first tap leads to a
            // permission request instead of an event.
            onMainMenu(server) {
                tap(R.id.btn_check_in_out)
                // The permissions the activity last requested are granted on the application, and
                // a granted result is then passed back to the activity as the system dialog would.
                onActivity { a ->
                    val asked = shadowOf(a).lastRequestedPermission
                    shadowOf(app).grantPermissions(*asked.requestedPermissions)
                    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
                }
                // The fix is reported only after the grant, so the second tap is the first one
                // that can send a located event.
                hostLocation(47.6205, -122.3493)
                tap(R.id.btn_check_in_out)
                waitFor { server.assetEvents().size == 1 }
            }
            val sent = server.assetEvents()
            // Exactly one CheckIn arrived, so the tap made before the permission was granted sent
            // nothing.
            assertEquals(listOf("CheckIn"), sent.map { it.get("eventType").asString })
            assertEquals(47.6205, sent[0].getAsJsonObject("location").get("latitude").asDouble, 1e-9)
        } finally {
            server.stop()
        }
    }

    /** The seeded user, online, on the main menu with the check-in card turned on for the account. */
    private fun onMainMenu(server: StubServer, steps: ActivityScenario<LibraryListActivity>.() -> Unit) {
        logIn(server)
        online()
        val state = GlobalState.getInstance()
        // The flag's key is the account id followed by _trackCheckInOut, so account 12 gives
        // "12_trackCheckInOut". commit writes it synchronously, before the activity reads it.
        state.sharedPreferences.edit().putBoolean("${state.currentAccountId}_trackCheckInOut", true).commit()
        // startAppProcess names the process after the package and runs the startup provider that
        // sets up WorkManager and the process lifecycle.
        startAppProcess()
        // The scenario runs the caller's steps as its receiver and is closed when they return.
        ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java)).use { it.steps() }
    }

    private fun ActivityScenario<LibraryListActivity>.tap(button: Int) {
        var shown = false
        // Each pass re-reads the button's isShown state, which requires the button and its
        // ancestors to be visible, before the click is made. waitFor gives up after 10 s.
        waitFor { onActivity { a -> shown = a.findViewById<View>(button).isShown }; shown }
        onActivity { a -> a.findViewById<View>(button).performClick() }
    }
}

/*
 * Checks that an account with location breadcrumbs turned on sends one LocationUpdate event,
 * carrying the device's fix, to StubServer once the main menu opens. The test signs in, sets the
 * breadcrumb flag and frequency for the account, goes online and reports a GPS fix. It then starts
 * the app process and launches LibraryListActivity.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An account with location breadcrumbs on sends where the device is to the portal once the app comes to the foreground. */
@RunWith(RobolectricTestRunner::class)
class LocationBreadcrumbsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun theFirstBreadcrumbReachesThePortal() {
        val server = StubServer.start()
        try {
            logIn(server)
            val state = GlobalState.getInstance()
            // Both keys start with the account id: one turns breadcrumbs on, the other sets their
            // frequency to 5. commit writes them synchronously before launch.
            state.sharedPreferences.edit().putBoolean("${state.currentAccountId}_trackLocationBreadCrumbs", true)
                .putInt("${state.currentAccountId}_trackLocationBreadCrumbsFrequency", 5).commit()
            online()
            hostLocation(47.6205, -122.3493)
            // The process is named and its startup provider run so that WorkManager and the
            // process lifecycle exist when the app comes to the foreground.
            startAppProcess()
            ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java)).use {
                waitFor { server.assetEvents().isNotEmpty() }
            }
            // single fails unless exactly one event has been sent by the time the scenario closes.
            val sent = server.assetEvents().single()
            assertEquals("LocationUpdate", sent.get("eventType").asString)
            assertEquals(47.6205, sent.getAsJsonObject("location").get("latitude").asDouble, 1e-9)
            assertEquals(-122.3493, sent.getAsJsonObject("location").get("longitude").asDouble, 1e-9)
        } finally {
            server.stop()
        }
    }
}

package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main menu's check-in card sends the user's check-in and break to the portal with where the device is. */
@RunWith(RobolectricTestRunner::class)
class CheckInEventsTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun checkInThenBreakReachThePortal() {
        val server = StubServer.start()
        try {
            logIn(server)
            online()
            val state = GlobalState.getInstance()
            state.sharedPreferences.edit().putBoolean("${state.currentAccountId}_trackCheckInOut", true).commit()
            hostLocation(47.6205, -122.3493)
            startAppProcess()
            ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java)).use { main ->
                fun tap(button: Int) {
                    var shown = false
                    waitFor { main.onActivity { a -> shown = a.findViewById<View>(button).isShown }; shown }
                    main.onActivity { a -> a.findViewById<View>(button).performClick() }
                }
                tap(R.id.btn_check_in_out)
                waitFor { server.assetEvents().size == 1 }
                tap(R.id.btn_start_break)
                waitFor { server.assetEvents().size == 2 }
            }
            val sent = server.assetEvents()
            assertEquals(listOf("CheckIn", "BreakStart"), sent.map { it.get("eventType").asString })
            assertEquals(47.6205, sent[0].getAsJsonObject("location").get("latitude").asDouble, 1e-9)
            assertEquals(-122.3493, sent[1].getAsJsonObject("location").get("longitude").asDouble, 1e-9)
        } finally {
            server.stop()
        }
    }
}

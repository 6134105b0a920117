/*
 * Checks the splash timing and where it leads. Nothing is started within 1000 ms, and by 1600 ms
 * StartActivity has been started with isInitialLogin true. That places the splash delay between
 * the two. The login screen is then launched from that exact intent and must show its log-in and
 * password texts.
 */
package com.sydadex.fastfield

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The launcher starts the splash, which after its delay opens the login screen. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun launcherShowsSplashThenLoginScreen() {
        // A normal permission: the device grants it at install, Robolectric only when asked.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Compares the launcher intent's class, so a change to the manifest's launcher fails here.
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        ActivityScenario.launch<SplashActivity>(launch).use {
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
            // peek, so a start that comes too early fails without taking the intent off the queue.
            assertNull(shadowOf(app).peekNextStartedActivity())
            // Brings the total to 1600 ms, past the splash delay.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
            val next = shadowOf(app).nextStartedActivity
            assertEquals(StartActivity::class.java.name, next.component!!.className)
            // The default false makes a missing extra fail as well as a false one.
            assertTrue(next.getBooleanExtra("isInitialLogin", false))
            ActivityScenario.launch<StartActivity>(next).use {
                // Texts are found through the same string resources the app uses, so a change of
                // wording does not break the test.
                compose.onNodeWithText(app.getString(R.string.log_in)).assertExists()
                compose.onNodeWithText(app.getString(R.string.password)).assertExists()
            }
        }
    }
}

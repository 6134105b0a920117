package com.sydadex.fastfield

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): the app started the way its host starts it, against the stand-in
 * server, with a screenshot of each screen reached in target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun launch() {
        val server = StubServer.start()
        try {
            GlobalState.getInstance().setProdUrl(server.baseUrl())
            // A normal permission: the device grants it at install, Robolectric only when asked.
            shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            ActivityScenario.launch<Activity>(launch).use { splash ->
                splash.onActivity { screenshot(it, "1-splash") }
                ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
            }
            ActivityScenario.launch<Activity>(nextStarted()).use { start ->
                compose.waitForIdle()
                start.onActivity { screenshot(it, "2-login") }
                compose.onNodeWithText(app.getString(R.string.login_email)).performTextInput(StubServer.SEED_USER)
                compose.onNodeWithText(app.getString(R.string.password)).performTextInput(StubServer.SEED_PASSWORD)
                compose.onNodeWithText(app.getString(R.string.log_in)).performClick()
                waitFor { shadowOf(app).peekNextStartedActivity() != null }
            }
            ActivityScenario.launch<Activity>(nextStarted()).use { main ->
                waitFor { false }
                main.onActivity { screenshot(it, "3-main-menu") }
            }
        } finally {
            server.stop()
        }
    }

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity.also { println("started: ${it.component}") }

    /** Lets background tasks finish and their results reach the main thread, for up to 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File("target/screenshots").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/*
 * Tests the ways into the app other than the login screen: SplashActivity started with a tapped
 * dispatch's extras, SplashActivity left early, WelcomeActivity's log-in button, and
 * KioskCompleteActivity's start-new button. Splash tests advance Robolectric's main looper by 1600
 * ms of virtual time so that work posted with a delay inside that span runs. Kiosk tests set
 * isKioskMode and kioskFormId on GlobalState before launching. Results are read from the intents
 * that waitForStart and started return, and from GlobalState.currentForm.
 */
package com.sydadex.fastfield.start

import android.content.Intent
import android.widget.Button
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.KioskCompleteActivity
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SplashActivity
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.WelcomeActivity
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The other ways in: a tapped dispatch notification, the welcome screen, the kiosk's next form. */
@RunWith(RobolectricTestRunner::class)
class EntryScreensTest : StartAreaSupport() {

    /**
     * An empty compose rule launches nothing itself. It attaches to the Compose content of the
     * activity that ActivityScenario launched, here WelcomeActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tappedDispatchNotificationOpensTheDispatchAfterLogin() {
        // These extras copy a dispatch notification's payload, so the splash screen takes the
        // dispatch path.
        val tap = Intent(app, SplashActivity::class.java)
            .putExtra("MessageType", "Dispatch").putExtra("DispatchRecipientId", "4001").putExtra("UserName", StubServer.SEED_USER)
        ActivityScenario.launch<SplashActivity>(tap).use {
            // The looper is advanced while the scenario is still open, so the splash's delayed
            // work runs with the activity alive.
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        }
        // A default of false makes a missing isInitialLogin extra fail the check.
        assertTrue(waitForStart(StartActivity::class.java).getBooleanExtra("isInitialLogin", false))
        assertTrue(GlobalState.getInstance().isDispatchLaunch)

        logInAndLoad()
        ActivityScenario.launch<LibraryListActivity>(Intent(app, LibraryListActivity::class.java)).use {
            waitForStart(FormActivity::class.java)
        }
        assertEquals(4001, GlobalState.getInstance().currentForm.dispatchId)
        assertFalse(GlobalState.getInstance().isDispatchLaunch)
    }

    @Test
    fun leavingTheSplashBeforeItEndsOpensNoLoginScreen() {
        ActivityScenario.launch<SplashActivity>(Intent(app, SplashActivity::class.java)).use { splash ->
            splash.onActivity { it.onBackPressed() }
        }
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        // A null here means no StartActivity launch was recorded.
        assertNull(started(StartActivity::class.java))
    }

    @Test
    fun welcomeLogInOpensTheLoginScreen() {
        ActivityScenario.launch(WelcomeActivity::class.java).use {
            compose.onNodeWithText(app.getString(R.string.log_in)).performClick()
            // With true as the default, this check passes when the extra is absent or true. It
            // fails only when the extra is explicitly false.
            assertTrue(waitForStart(StartActivity::class.java).getBooleanExtra("isInitialLogin", true))
        }
    }

    @Test
    fun kioskCompleteStartsANewInstanceOfTheKioskForm() {
        logInAndLoad()
        GlobalState.getInstance().isKioskMode = true
        GlobalState.getInstance().kioskFormId = 2002
        ActivityScenario.launch(KioskCompleteActivity::class.java).use { s ->
            s.onActivity { it.onBackPressed() }
            s.onActivity { assertFalse(it.isFinishing) }
            s.onActivity { it.findViewById<Button>(R.id.btn_kiosk_start_new).performClick() }
            waitForStart(FormActivity::class.java)
        }
        val first = GlobalState.getInstance().currentForm
        assertEquals(2002, first.formId)
        ActivityScenario.launch(KioskCompleteActivity::class.java).use { s ->
            s.onActivity { it.findViewById<Button>(R.id.btn_kiosk_start_new).performClick() }
            waitFor("a second instance") { GlobalState.getInstance().currentForm !== first }
        }
        // A different submissionId shows that the second click created a new instance rather than
        // reopening the first.
        assertNotEquals(first.submissionId, GlobalState.getInstance().currentForm.submissionId)
    }

    @Test
    fun kioskCompleteTakesItsSpinnerDownWhenTheKioskFormCannotBeLoaded() {
        logInAndLoad()
        GlobalState.getInstance().isKioskMode = true
        // A kiosk form no longer in the library.
        GlobalState.getInstance().kioskFormId = 2099
        ActivityScenario.launch(KioskCompleteActivity::class.java).use { s ->
            s.onActivity { it.findViewById<Button>(R.id.btn_kiosk_start_new).performClick() }
            // The click is expected to show a ProgressDialog at once. The wait then requires it to
            // be dismissed even though the form cannot be loaded.
            val spinner = org.robolectric.shadows.ShadowDialog.getLatestDialog()
            assertTrue(spinner is android.app.ProgressDialog)
            waitFor("the spinner to go") { !spinner.isShowing }
        }
    }
}

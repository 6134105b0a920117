/*
 * Tests the Compose login screen. Text fields and buttons are found by their label strings, and
 * DialogFragments are looked up by tag through dialogOf. The flows cover password login with its
 * push-token registration and main-menu counts, Google sign-in with and without a device account,
 * a wrong password, a password reset request, two-factor entry, two-factor setup and an expired
 * password. Each flow signs in with one of the server's seeded users, then checks the intents that
 * started or were absent, GlobalState's login fields, and what the server recorded.
 */
package com.sydadex.fastfield.start

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.LibraryListFragment
import com.sydadex.fastfield.R
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.data.LibraryMenuItem
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The login screen against the stand-in server: password, Google, wrong password, reset, two-factor. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : StartAreaSupport() {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * isInitialLogin is set to true so the screen opens as a first login.
     */
    private fun startScreen() = ActivityScenario.launch<StartActivity>(
        Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true))

    /**
     * Fields are located by their label text, so this depends on the email and password labels
     * staying visible.
     */
    private fun signIn(user: String, password: String) {
        compose.onNodeWithText(app.getString(R.string.login_email)).performTextInput(user)
        compose.onNodeWithText(app.getString(R.string.password)).performTextInput(password)
        compose.onNodeWithText(app.getString(R.string.log_in)).performClick()
    }

    /**
     * Returns null while the fragment is not yet added or its dialog not yet created, so waits can
     * poll this until it shows.
     */
    private fun dialogOf(scenario: ActivityScenario<StartActivity>, tag: String): android.app.Dialog? {
        var dialog: android.app.Dialog? = null
        scenario.onActivity { dialog = (it.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog }
        return dialog
    }

    @Test
    fun seededUserReachesMainMenuWithTheServersForms() {
        startScreen().use {
            signIn(StubServer.SEED_USER, StubServer.SEED_PASSWORD)
            waitForStart(LibraryListActivity::class.java)
        }
        assertEquals(StubServer.SEED_USER_ID, GlobalState.getInstance().currentUserId)
        // The seeded user's account must hold four forms after login.
        assertEquals(4L, LibraryUtils.retrieveFormCountForAccountUser())
        // The login registers this installation's push token for the user and the device.
        val prefs = GlobalState.getInstance().sharedPreferences
        // The token is stored under a key built from the user id. The test waits for it before
        // comparing it with the server's registration.
        waitFor("the push token") { prefs.getString("${StubServer.SEED_USER_ID}_firebase_token", null) != null }
        // Exactly one token registration must reach the server, and it must carry the same token
        // and device id the app stored.
        val registered = server.pushTokens().single()
        assertEquals(StubServer.SEED_USER_ID, registered.get("userId").asInt)
        assertEquals(prefs.getString("${StubServer.SEED_USER_ID}_firebase_token", null), registered.get("token").asString)
        assertEquals(prefs.getString(Constants.DEVICE_ID_KEY, null), registered.get("deviceId").asString)

        ActivityScenario.launch<LibraryListActivity>(started(LibraryListActivity::class.java)).use { main ->
            var rows: List<LibraryMenuItem> = emptyList()
            waitFor("the main menu") {
                main.onActivity { a ->
                    val list = (a.supportFragmentManager.findFragmentById(R.id.library_list) as LibraryListFragment).listAdapter
                    rows = if (list == null) emptyList() else (0 until list.count).map { list.getItem(it) as LibraryMenuItem }
                }
                rows.isNotEmpty()
            }
            // Row 2 shows the form count and the all-forms label. Row 0 counts the user's one
            // dispatch.
            assertEquals(4L, rows.single { it.id == 2 }.primaryCount)
            assertEquals(app.getString(R.string.all_forms), rows.single { it.id == 2 }.content)
            assertEquals(1L, rows.single { it.id == 0 }.primaryCount)
        }
    }

    @Test
    fun googleSignInLogsInAsTheDevicesGoogleAccount() {
        val google = app.getString(R.string.sign_in_with_google)
        startScreen().use {
            // No Google account on the device: no credential, and the form is usable again.
            compose.onNodeWithContentDescription(google).performScrollTo().performClick()
            // The button counts as usable again once assertIsEnabled stops throwing. runCatching
            // turns that check into a condition the wait can poll.
            waitFor("the sign-in to end") { runCatching { compose.onNodeWithContentDescription(google).assertIsEnabled() }.isSuccess }
            assertNull(started(LibraryListActivity::class.java))

            // Adding a Google-type account for the seeded user lets the second attempt succeed.
            shadowOf(AccountManager.get(app)).addAccount(Account(StubServer.SEED_USER, "com.google"))
            compose.onNodeWithContentDescription(google).performScrollTo().performClick()
            waitForStart(LibraryListActivity::class.java)
        }
        assertEquals(StubServer.SEED_USER_ID, GlobalState.getInstance().currentUserId)
        // The request log must show the token-based authentication call that Google sign-in uses.
        assertTrue(server.requestLog().contains("POST /api/authenticate/firebase"))
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        startScreen().use {
            signIn(StubServer.SEED_USER, "not-the-password")
            // The error text comes from the server's response and is matched exactly in the newest
            // dialog.
            waitFor("the error dialog") { latestDialogTexts().contains("Invalid username or password.") }
        }
        assertNull(started(LibraryListActivity::class.java))
        assertFalse(GlobalState.getInstance().isLoggedIn)
    }

    @Test
    fun forgotPasswordAsksTheServerForAResetMail() {
        startScreen().use { scenario ->
            compose.onNodeWithText(app.getString(R.string.login_email)).performTextInput(StubServer.SEED_USER)
            compose.onNodeWithText(app.getString(R.string.login_forgot_password)).performScrollTo().performClick()
            waitFor("the reset dialog") { dialogOf(scenario, "PasswordResetDialogFragment")?.isShowing == true }
            val dialog = dialogOf(scenario, "PasswordResetDialogFragment")!!
            assertEquals(StubServer.SEED_USER, dialog.findViewById<EditText>(R.id.username_reset).text.toString())
            dialog.findViewById<Button>(R.id.yes_reset).performClick()
            waitFor("the e-mail sent note") { latestDialogTexts().contains(app.getString(R.string.reset_email_sent)) }
        }
        // The server must have received exactly one reset request, for the seeded user.
        assertEquals(listOf(StubServer.SEED_USER), server.passwordResets())
    }

    @Test
    fun twoFactorUserLogsInWithTheAuthenticatorCodeAfterAWrongOne() {
        startScreen().use { scenario ->
            signIn(StubServer.SEED_2FA_USER, StubServer.SEED_2FA_PASSWORD)
            waitFor("the two-factor dialog") { dialogOf(scenario, "TwoFactorDialogFragment")?.isShowing == true }
            val dialog = dialogOf(scenario, "TwoFactorDialogFragment")!!
            val code = dialog.findViewById<EditText>(R.id.two_factor_code)
            val submit = dialog.findViewById<Button>(R.id.btn_submit_auth_code)

            val valid = server.authenticatorCode(StubServer.SEED_2FA_USER)!!
            // The wrong code is whichever of 000000 and 111111 differs from the valid one. For
            // example, if the valid code is 000000, the test enters 111111, so the attempt always
            // fails.
            code.setText(if (valid == "000000") "111111" else "000000")
            submit.performClick()
            waitFor("the invalid-code message") {
                dialog.findViewById<View>(R.id.two_factor_error_layout).visibility == View.VISIBLE
            }
            assertEquals(app.getString(R.string.invalid_code_entered), dialog.findViewById<android.widget.TextView>(R.id.txt_two_factor_error).text.toString())
            assertNull(started(LibraryListActivity::class.java))

            // The valid code is fetched again rather than reused.
            code.setText(server.authenticatorCode(StubServer.SEED_2FA_USER))
            submit.performClick()
            waitForStart(LibraryListActivity::class.java)
        }
        assertTrue(GlobalState.getInstance().isLoggedIn)
        assertEquals(StubServer.SEED_2FA_USER, GlobalState.getInstance().currentUserName)
    }

    @Test
    fun twoFactorCodeSentWhileTheServerIsUnreachableKeepsTheDialogOpen() {
        startScreen().use { scenario ->
            signIn(StubServer.SEED_2FA_USER, StubServer.SEED_2FA_PASSWORD)
            waitFor("the two-factor dialog") { dialogOf(scenario, "TwoFactorDialogFragment")?.isShowing == true }
            val dialog = dialogOf(scenario, "TwoFactorDialogFragment")!!
            // Binding port 0 gets a free port, and `use` closes the socket right away, so the
            // address points at a local port with no listener.
            val closedPort = java.net.ServerSocket(0).use { it.localPort }
            // Redirecting the server address after the dialog opens means only the code submission
            // hits the unreachable port.
            GlobalState.getInstance().setProdUrl("http://127.0.0.1:$closedPort")
            dialog.findViewById<EditText>(R.id.two_factor_code).setText(server.authenticatorCode(StubServer.SEED_2FA_USER))
            dialog.findViewById<Button>(R.id.btn_submit_auth_code).performClick()
            waitFor("the error message") {
                dialog.findViewById<View>(R.id.two_factor_error_layout).visibility == View.VISIBLE
            }
            assertEquals(app.getString(R.string.auth_code_validation_error), dialog.findViewById<android.widget.TextView>(R.id.txt_two_factor_error).text.toString())
            // A connection failure must show the validation-error text and leave the dialog open
            // instead of closing it.
            assertTrue(dialog.isShowing)
        }
        assertNull(started(LibraryListActivity::class.java))
        assertFalse(GlobalState.getInstance().isLoggedIn)
    }

    @Test
    fun userWithoutRequiredTwoFactorSetsUpAnAuthenticatorThenIsAskedForItsCode() {
        startScreen().use { scenario ->
            signIn(StubServer.SEED_2FA_SETUP_USER, StubServer.SEED_2FA_SETUP_PASSWORD)
            waitFor("the two-factor setup dialog") { dialogOf(scenario, "TwoFactorSetupDialogFragment")?.isShowing == true }
            val setup = dialogOf(scenario, "TwoFactorSetupDialogFragment")!!
            setup.findViewById<View>(R.id.google_auth_setup).performClick()
            // Clicking the setup option must show an authenticator secret of at least 16
            // characters.
            val secret = setup.findViewById<android.widget.TextView>(R.id.google_code).text.toString()
            assertTrue(secret.length >= 16)
            // A valid current code for the setup user must enable the login button.
            setup.findViewById<EditText>(R.id.google_auth_code).setText(server.authenticatorCode(StubServer.SEED_2FA_SETUP_USER))
            setup.findViewById<Button>(R.id.google_auth_validate).performClick()
            val login = setup.findViewById<Button>(R.id.two_factor_auth_login)
            assertTrue(login.isEnabled)
            login.performClick()
            waitFor("the two-factor code dialog") { dialogOf(scenario, "TwoFactorDialogFragment")?.isShowing == true }
        }
        assertNull(started(LibraryListActivity::class.java))
    }

    @Test
    fun expiredPasswordOpensTheResetDialogInsteadOfLoggingIn() {
        startScreen().use { scenario ->
            signIn(StubServer.SEED_EXPIRED_USER, StubServer.SEED_EXPIRED_PASSWORD)
            waitFor("the reset dialog") { dialogOf(scenario, "PasswordResetDialogFragment")?.isShowing == true }
            val dialog = dialogOf(scenario, "PasswordResetDialogFragment")!!
            // The reset dialog must show the reset_password message rather than an error.
            assertEquals(app.getString(R.string.reset_password), dialog.findViewById<android.widget.TextView>(R.id.reset_message).text.toString())
        }
        assertNull(started(LibraryListActivity::class.java))
        assertFalse(GlobalState.getInstance().isLoggedIn)
    }
}

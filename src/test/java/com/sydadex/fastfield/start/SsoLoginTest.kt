/*
 * Drives the SSO login through StartActivity and SSOActivity under Robolectric, with the stub
 * server from StartAreaSupport answering the app's requests. enterOrgCode taps the SSO entry on
 * the Compose login screen, fills the org code dialog and waits for an SSOActivity start.
 * Robolectric only records started activities and does not run them, so tests that need the SSO
 * screen launch it themselves from that intent. signInOnSsoPage plays the browser's part against
 * the stub's SSO page and puts its cookie in CookieManager, and the test then hands the resulting
 * redirect to the activity's WebViewClient. Other tests start SSOActivity directly with preset
 * preferences or GlobalState, then check its result code and the state it leaves behind.
 */
package com.sydadex.fastfield.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.LibraryListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.SSOActivity
import com.sydadex.fastfield.StartActivity
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Single sign-on: the org code (or the user's e-mail) finds the SSO page, whose __ff cookie logs the user in. */
@RunWith(RobolectricTestRunner::class)
class SsoLoginTest : StartAreaSupport() {

    /**
     * The empty rule finds the Compose content of whichever activity ActivityScenario launches, so
     * the tests can start activities themselves and still look nodes up by text.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The org code the stub server knows: its lookup is GET /api/ followed by this code and
     * /ssourl, and its page is baseUrl/sso/ followed by this code.
     */
    private val ssoCode = "samplefield-sso"

    /** Login screen → "log in with SSO" → org code → the SSO screen it starts. */
    private fun enterOrgCode(scenario: ActivityScenario<StartActivity>): Intent {
        // Scrolls before clicking so the entry is in view even when it sits below the visible part
        // of the login screen.
        compose.onNodeWithText(app.getString(R.string.login_with_sso)).performScrollTo().performClick()
        // The dialog fragment appears asynchronously, so the wait polls: each pass looks the
        // fragment up by tag on the main thread and passes only once its dialog is showing.
        var dialog: android.app.Dialog? = null
        waitFor("the org code dialog") {
            // The nullable cast and ?. keep the loop going while the fragment is not yet added or
            // its dialog not yet created.
            scenario.onActivity { dialog = (it.supportFragmentManager.findFragmentByTag("SsoConfigDialogFragment") as DialogFragment?)?.dialog }
            dialog?.isShowing == true
        }
        // The dialog holds plain Android views rather than Compose nodes, so the text is set and
        // the button clicked on the views directly.
        dialog!!.findViewById<EditText>(R.id.editTxtSsoConfigCode).setText(ssoCode)
        dialog!!.findViewById<Button>(R.id.btn_sso_config_continue).performClick()
        // Returns the recorded SSOActivity intent. A caller that needs the SSO screen must launch
        // that intent itself.
        return waitForStart(SSOActivity::class.java)
    }

    /** What the SSO page's sign-in form does in the browser: posts the credentials, gets the cookie and a redirect. */
    private fun signInOnSsoPage(pageUrl: String): String {
        // Posts form-encoded credentials straight to the page URL, in place of the WebView
        // submitting the page's form.
        val c = URL(pageUrl).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read and returned.
        c.instanceFollowRedirects = false
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use {
            it.write("username=${URLEncoder.encode(StubServer.SEED_USER, "UTF-8")}&password=${URLEncoder.encode(StubServer.SEED_PASSWORD, "UTF-8")}".toByteArray())
        }
        // Any code but 302 fails here, before a missing Set-Cookie or Location header could be
        // used.
        assertEquals(302, c.responseCode)
        // Stores the Set-Cookie value for the page URL in the WebView cookie store, where the __ff
        // cookie has to be when the redirect reaches SSOActivity.
        CookieManager.getInstance().setCookie(pageUrl, c.getHeaderField("Set-Cookie"))
        return c.getHeaderField("Location")
    }

    @Test
    fun orgCodeOpensTheOrgsSsoPage() {
        ActivityScenario.launch<StartActivity>(Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true)).use {
            // The returned intent is not used. This test checks only the lookup request and the
            // saved URL.
            enterOrgCode(it)
        }
        // The request log holds method and path, so this proves the org code was looked up with a
        // GET.
        assertTrue(server.requestLog().contains("GET /api/$ssoCode/ssourl"))
        // The SSO page URL is kept in preferences under SSO_FULL_URL_KEY and is built from the
        // stub's base URL and the org code.
        assertEquals("${server.baseUrl()}/sso/$ssoCode",
            GlobalState.getInstance().sharedPreferences.getString(Constants.SSO_FULL_URL_KEY, null))
    }

    @Test
    fun emailOpensTheSsoPageOfTheUsersAccount() {
        // The e-mail entry sits behind a remote config flag.
        val config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
        config.setDefaultsAsync(mapOf(Constants.IS_LOGIN_WITH_QUICKBASE_ACTIVE_KEY to true))
        // setDefaultsAsync completes in the background, so the test polls until getBoolean reports
        // true before the login screen reads the flag.
        waitFor("the SSO by e-mail flag") { config.getBoolean(Constants.IS_LOGIN_WITH_QUICKBASE_ACTIVE_KEY) }
        ActivityScenario.launch<StartActivity>(Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true)).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.login_with_sso_email)).performScrollTo().performClick()
            var dialog: android.app.Dialog? = null
            waitFor("the e-mail dialog") {
                scenario.onActivity { dialog = (it.supportFragmentManager.findFragmentByTag("SsoQuickbaseConfigDialogFragment") as DialogFragment?)?.dialog }
                dialog?.isShowing == true
            }
            dialog!!.findViewById<EditText>(R.id.editTxtSsoQuickbaseEmail).setText(StubServer.SEED_USER)
            dialog!!.findViewById<Button>(R.id.btn_sso_quickbase_config_continue).performClick()
            // Only the start of SSOActivity is checked. Its intent is not launched.
            waitForStart(SSOActivity::class.java)
        }
        // The e-mail is resolved through /api/route rather than the org code lookup. It still ends
        // at the page for ssoCode, so the seed user's account maps to that org.
        assertTrue(server.requestLog().contains("GET /api/route"))
        assertEquals("${server.baseUrl()}/sso/$ssoCode",
            GlobalState.getInstance().sharedPreferences.getString(Constants.SSO_FULL_URL_KEY, null))
    }

    @Test
    fun ssoCookieLogsTheUserInAndOpensTheMainMenu() {
        ActivityScenario.launch<StartActivity>(Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true)).use { start ->
            val ssoIntent = enterOrgCode(start)
            // launchActivityForResult lets the test read the result SSOActivity sets when it
            // finishes.
            ActivityScenario.launchActivityForResult<SSOActivity>(ssoIntent).use { sso ->
                var webView: WebView? = null
                // The WebView is fetched on the main thread. Its shadow then reports the last URL
                // loaded into it.
                sso.onActivity { webView = it.findViewById(R.id.ssoViewer) }
                val pageUrl = shadowOf(webView).lastLoadedUrl
                // The loaded page must be the one the org code lookup produced.
                assertEquals("${server.baseUrl()}/sso/$ssoCode", pageUrl)

                // The cookie lands in CookieManager, and the redirect URL comes back for the
                // WebView step below.
                val returnUrl = signInOnSsoPage(pageUrl)
                // Robolectric's WebView does not navigate, so the redirect is built by hand as the
                // main-frame GET redirect a real WebView would report.
                val request = object : WebResourceRequest {
                    override fun getUrl() = Uri.parse(returnUrl)
                    override fun isForMainFrame() = true
                    override fun isRedirect() = true
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }
                // The call runs on the main thread. A true return means the client took over this
                // navigation instead of letting the WebView load it.
                sso.onActivity { assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)) }
                // By this point the client must have finished SSOActivity with RESULT_OK.
                assertEquals(Activity.RESULT_OK, sso.result.resultCode)
            }
            // The test launched the SSO screen itself, so StartActivity would never get its
            // result. receiveResult delivers RESULT_OK as if its own request for ssoIntent had
            // returned.
            start.onActivity { shadowOf(it).receiveResult(ssoIntent, Activity.RESULT_OK, null) }
            // Reaching LibraryListActivity means StartActivity completed the login from the SSO
            // result.
            waitForStart(LibraryListActivity::class.java)
        }
        // The user id is the stub's seed user, which shows the cookie session identified that
        // user.
        assertEquals(StubServer.SEED_USER_ID, GlobalState.getInstance().currentUserId)
        assertTrue(GlobalState.getInstance().isLoggedIn)
    }

    @Test
    fun unknownOrgCodeShowsTheErrorAndOpensNoSsoPage() {
        ActivityScenario.launch<StartActivity>(Intent(app, StartActivity::class.java).putExtra("isInitialLogin", true)).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.login_with_sso)).performScrollTo().performClick()
            var dialog: android.app.Dialog? = null
            waitFor("the org code dialog") {
                scenario.onActivity { dialog = (it.supportFragmentManager.findFragmentByTag("SsoConfigDialogFragment") as DialogFragment?)?.dialog }
                dialog?.isShowing == true
            }
            // An org code the stub server does not know.
            dialog!!.findViewById<EditText>(R.id.editTxtSsoConfigCode).setText("no-such-org")
            dialog!!.findViewById<Button>(R.id.btn_sso_config_continue).performClick()
            // The error text is found by scanning the latest dialog's views.
            waitFor("the error") { latestDialogTexts().contains(app.getString(R.string.sso_no_org_code_entered_msg)) }
        }
        // started() drains every recorded activity start, so null means no SSOActivity was started
        // at any point.
        assertNull(started(SSOActivity::class.java))
        // A failed lookup must save no SSO URL.
        assertNull(GlobalState.getInstance().sharedPreferences.getString(Constants.SSO_FULL_URL_KEY, null))
    }

    @Test
    fun resetOnTheSsoPageForgetsTheOrgsPage() {
        // commit writes before it returns, so the saved page is in place when SSOActivity starts.
        GlobalState.getInstance().sharedPreferences.edit().putString(Constants.SSO_FULL_URL_KEY, "${server.baseUrl()}/sso/$ssoCode").commit()
        ActivityScenario.launchActivityForResult(SSOActivity::class.java).use { sso ->
            sso.onActivity { it.findViewById<Button>(R.id.resetSSO).performClick() }
            // Reset finishes with RESULT_CANCELED, so the caller sees no login.
            assertEquals(Activity.RESULT_CANCELED, sso.result.resultCode)
        }
        // Reset forgets the saved page and sets the clear-cookies flag, so the next SSO login has
        // to begin from an org code again.
        assertNull(GlobalState.getInstance().sharedPreferences.getString(Constants.SSO_FULL_URL_KEY, null))
        assertTrue(GlobalState.getInstance().isClearCookies)
    }

    @Test
    fun knownUserMayLeaveTheSsoPageToWorkOffline() {
        // A current user name makes the user known for this test.
        GlobalState.getInstance().currentUserName = StubServer.SEED_USER
        ActivityScenario.launchActivityForResult(SSOActivity::class.java).use { sso ->
            var offline: Button? = null
            sso.onActivity { offline = it.findViewById(R.id.workofflineSSO) }
            // At first the offline button is shown but disabled.
            assertTrue(offline!!.isShown && !offline!!.isEnabled)
            // Advances the main looper by 5.5 s of fake time before the click, past the delay
            // after which the button becomes usable.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(5500, java.util.concurrent.TimeUnit.MILLISECONDS)
            sso.onActivity { offline!!.performClick() }
            // Choosing offline asks for confirmation. Its positive button is pressed.
            confirmLatestDialog()
            // Idles again so the work the confirmation posts, including finishing with a result,
            // runs before the result is read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            assertEquals(SSOActivity.RESULT_OFFLINE, sso.result.resultCode)
        }
        // The global offline flag is set as well as the result code.
        assertTrue(GlobalState.getInstance().isWorkOffline)
    }

    @Test
    fun backingOutOfTheSsoPageReportsNoLogin() {
        GlobalState.getInstance().sharedPreferences.edit().putString(Constants.SSO_FULL_URL_KEY, "${server.baseUrl()}/sso/$ssoCode").commit()
        ActivityScenario.launchActivityForResult(SSOActivity::class.java).use { sso ->
            sso.onActivity { it.onBackPressed() }
            assertEquals(Activity.RESULT_CANCELED, sso.result.resultCode)
        }
        // Backing out also clears the in-progress flag, not only the result.
        assertFalse(GlobalState.getInstance().isSsoLoginInProgress)
    }
}

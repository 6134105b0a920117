/*
 * Checks that once account 1002's data-post override is loaded, LibraryUtils.saveFormDataResult
 * sends a submission to the server's direct-post endpoint and not to its regular submissions. The
 * setup logs in, fetches the override through GatekeeperApiClient, and copies its URLs into
 * Utilities and its security method and credentials into GlobalState. saveFormDataResult reads
 * that shared state, and each test changes one part of it before saving. The results are read back
 * from the server's recorded direct posts and submissions.
 */
package com.sydadex.fastfield.store

import com.sydadex.fastfield.fieldmodels.Form
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A floating account's data-post override: submissions go to its URL instead of the file store. */
@RunWith(RobolectricTestRunner::class)
class DirectPostTest {

    /**
     * A new server is started in start and stopped in stop for every test, so posts recorded by
     * one test never reach the next.
     */
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        // logIn points GlobalState's production URL at this server and authenticates the seeded
        // user before the override is fetched below.
        logIn(server)
        // Stored as the account switch stores it (LibraryListActivity) when floating into 1002.
        val override = GatekeeperApiClient.getInstance().getDataPostOverride(1002)
        val gs = GlobalState.getInstance()
        // The URLs are saved through Utilities, and the security method and credentials go into
        // GlobalState, so a test can blank or replace one credential and leave the URLs as they
        // are.
        Utilities.saveDataPostOverrideUrl(app, override.dataPostURLOverride)
        Utilities.saveMediaPostOverrideUrl(app, override.mediaPostURLOverride)
        gs.setDataPostSecurityMethod(override.dataPostSecurityMethod)
        gs.setDataPostUserName(override.dataPostUserName)
        gs.setDataPostPassword(override.dataPostPassword)
        gs.setDataPostAPIKey(override.dataPostAPIKey)
    }

    @After
    fun stop() = server.stop()

    private fun form(submissionId: String) = Form(JSONObject().put("formId", SITE_INSPECTION).put("formName", "Site Inspection")
        .put("version", 3).put("submissionId", submissionId).put("page", JSONArray()))

    @Test
    fun submissionIsPostedToTheOverrideUrl() {
        val gs = GlobalState.getInstance()
        // A true result, together with exactly one direct post and an empty submissions list,
        // shows that the save went only through the override. single() fails on zero posts or on
        // several.
        assertTrue(LibraryUtils.saveFormDataResult(JSONObject(), form("direct-1"), false, 1002, gs.currentUserId))
        val posted = server.directPosts().single()
        assertEquals(1002, posted.get("accountId").asInt)
        assertEquals("direct-1", posted.getAsJsonObject("submission").get("submissionId").asString)
        assertTrue(server.submissions().isEmpty())
    }

    @Test
    fun refusedCredentialsKeepTheirStatus() {
        // Only the API key is replaced, so the URL and the other credentials still match. The
        // server's 401 must then come back as a GatekeeperException with that status, not as a
        // false return.
        GlobalState.getInstance().setDataPostAPIKey("wrong-key")
        try {
            LibraryUtils.saveFormDataResult(JSONObject(), form("direct-2"), false, 1002, GlobalState.getInstance().currentUserId)
            fail("a refused direct post must throw")
        } catch (e: GatekeeperException) {
            assertEquals(401, e.statusCode)
        }
        // Nothing is recorded as received when the post is refused.
        assertTrue(server.directPosts().isEmpty())
    }

    @Test
    fun credentialsNotYetLoadedAreFetchedBeforeThePost() {
        // Security method known, but user name, password and API key not loaded yet.
        val gs = GlobalState.getInstance()
        // The user name, password and API key are blanked while the security method stays set. The
        // save is still expected to succeed, so the credentials must be obtained again before the
        // post. The single() check confirms that exactly one post reached the server.
        gs.setDataPostUserName("")
        gs.setDataPostPassword("")
        gs.setDataPostAPIKey("")
        assertTrue(LibraryUtils.saveFormDataResult(JSONObject(), form("direct-3"), false, 1002, gs.currentUserId))
        assertEquals("direct-3", server.directPosts().single().getAsJsonObject("submission").get("submissionId").asString)
    }
}

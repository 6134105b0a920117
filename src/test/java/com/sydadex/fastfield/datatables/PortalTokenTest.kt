/*
 * Checks that PortalRepository gets a data-table token when it has none or when a request fails
 * with 401, and then repeats the records request. Each test logs into the stub server, sets the
 * DATA_TABLE token in GlobalState and reads the seeded assets table of five records. The server's
 * request log fixes the order of calls: the failed GET, a token POST, then the GET again. Once the
 * gatekeeper session is expired, getting a token fails and the call ends in a GatekeeperException.
 */
package com.sydadex.fastfield.datatables

import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.enums.AuthTokenType
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Portal calls get a token for their scope when they have none and a fresh one after a 401. */
@RunWith(RobolectricTestRunner::class)
class PortalTokenTest {

    private lateinit var server: StubServer
    private val gs get() = GlobalState.getInstance()

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun expiredTokenIsRefreshedOn401AndTheCallRepeated() {
        // The server does not accept this value, which forces the refresh path that the request
        // log below confirms.
        gs.setPortalApiToken(AuthTokenType.DATA_TABLE, "expired-token")
        val page = runBlocking { PortalRepository(portalNetworkService).getRecordsForDataTable(ASSETS_TABLE) }
        assertEquals(5, page!!.records.size)
        assertNotEquals("expired-token", gs.getPortalApiToken(AuthTokenType.DATA_TABLE))
        // Filtering on "fffapi" drops the login requests made in setUp, leaving only the portal
        // calls.
        assertEquals(listOf("GET /fffapi/datatables/$ASSETS_TABLE/items", "POST /fffapi/auth/token", "GET /fffapi/datatables/$ASSETS_TABLE/items"),
            server.requestLog().filter { it.contains("fffapi") })
    }

    @Test
    fun blankTokenIsFetchedFirstAndAnEndedSessionGivesNoData() {
        // Clearing the token means one must be fetched before the first GET.
        gs.setPortalApiToken(AuthTokenType.DATA_TABLE, null)
        val page = runBlocking { PortalRepository(portalNetworkService).getRecordsForDataTable(ASSETS_TABLE) }
        assertEquals(5, page!!.records.size)
        assertFalse(gs.getPortalApiToken(AuthTokenType.DATA_TABLE).isNullOrBlank())

        // With the gatekeeper session gone no token can be had: three tries, then no page.
        server.expireSessions(StubServer.SEED_USER)
        gs.setPortalApiToken(AuthTokenType.DATA_TABLE, "expired-token")
        // runCatching captures the exception thrown out of runBlocking so that its type can be
        // checked.
        val failed = runCatching { runBlocking { PortalRepository(portalNetworkService).getRecordsForDataTable(ASSETS_TABLE) } }
        assertTrue(failed.exceptionOrNull() is GatekeeperException)
    }
}

package com.sydadex.fastfield

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own client logs in against the stand-in server through the server-URL setting. */
@RunWith(RobolectricTestRunner::class)
class GatekeeperLoginTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun seededUserLogsInAndWrongPasswordIsRefused() {
        val result = GatekeeperApiClient.getInstance().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, null, false)
        assertEquals(StubServer.SEED_USER_ID, result.userId)
        assertFalse(GlobalState.getInstance().sessionToken.isNullOrBlank())
        try {
            GatekeeperApiClient.getInstance().authenticate(StubServer.SEED_USER, "wrong", null, false)
            fail("a wrong password must be refused")
        } catch (e: GatekeeperException) {
            assertEquals(401, e.statusCode)
        }
    }
}

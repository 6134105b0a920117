package com.sydadex.fastfield.core

import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device's push token registered for the logged-in user (the messaging service's register task). */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun tokenIsRegisteredForTheLoggedInUserAndDevice() {
        assertFalse("no session yet", LibraryUtils.registerPushNotificationToken("token-before-login"))

        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
        assertTrue(LibraryUtils.registerPushNotificationToken("token-1"))
        // A new token of the same device replaces the old one.
        assertTrue(LibraryUtils.registerPushNotificationToken("token-2"))

        val tokens = server.pushTokens()
        assertEquals(1, tokens.size)
        assertEquals(StubServer.SEED_USER_ID, tokens[0].get("userId").asInt)
        assertEquals("token-2", tokens[0].get("token").asString)
        assertEquals("android", tokens[0].get("platform").asString)
        val deviceId = GlobalState.getInstance().sharedPreferences.getString(Constants.DEVICE_ID_KEY, null)
        assertEquals(deviceId, tokens[0].get("deviceId").asString)
    }
}

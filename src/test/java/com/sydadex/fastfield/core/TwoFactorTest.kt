package com.sydadex.fastfield.core

import com.sydadex.fastfield.stubserver.StubServer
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

/**
 * Two-factor sign-in set up the way the setup dialog does it (LibraryUtils), then asked for at the
 * next login and answered the way the two-factor dialog answers it (LibraryUtils.authenticate with the code).
 */
@RunWith(RobolectricTestRunner::class)
class TwoFactorTest {

    private lateinit var server: StubServer
    private val user = StubServer.SEED_USER
    private val password = StubServer.SEED_PASSWORD

    @Before
    fun login() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(user, password, "")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun textMessageCodeIsSetUpThenAskedForAtLogin() {
        val utils = LibraryUtils()
        assertTrue(utils.validateSMSPhoneNumber("+15551234567"))
        assertFalse(utils.validateSMSCode("000000x"))
        assertTrue(utils.validateSMSCode(server.textedCode(user)))
        val setting = utils.twoFactorSetting()
        assertTrue(setting.hasSMS!!)
        assertEquals("4567", setting.smsLastFour)

        val challenge = LibraryUtils().authenticate(user, password, "")
        assertEquals(LibraryUtils.ACCOUNT_NEED_TWOFACTOR, challenge.code)
        assertTrue(challenge.hasSMS!!)
        val result = LibraryUtils().authenticate(user, password, server.textedCode(user))
        assertEquals(StubServer.SEED_USER_ID, result.userId)
    }

    @Test
    fun backupCodeIsGoodForOneLoginAndRemovingTheMethodsEndsTheCheck() {
        val utils = LibraryUtils()
        val backupCodes = utils.generateBackupCodes().lines()
        assertTrue(backupCodes.isNotEmpty())

        assertEquals(LibraryUtils.ACCOUNT_NEED_TWOFACTOR, LibraryUtils().authenticate(user, password, "").code)
        assertEquals(StubServer.SEED_USER_ID, LibraryUtils().authenticate(user, password, backupCodes[0]).userId)
        // Used once, it is asked for again like any wrong code.
        assertEquals(LibraryUtils.ACCOUNT_NEED_TWOFACTOR, LibraryUtils().authenticate(user, password, backupCodes[0]).code)

        // A login that is asked for a code ends the session; the settings change in a new one.
        LibraryUtils().authenticate(user, password, backupCodes[1])
        assertTrue(utils.deleteBackupCodes())
        assertEquals(0, LibraryUtils().authenticate(user, password, "").code)
    }
}

/*
 * Tests offline login against the user that an earlier online login stored. Setup logs in online
 * once against a stub server, stops the server and switches on work-offline, so every test runs
 * with no server. authenticateLocal returns the stored user for that user's name and password and
 * null otherwise. When an org id is given, the org must match one recorded for the stored account,
 * compared without regard to case.
 */
package com.sydadex.fastfield.core

import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Work-offline login (StartActivity's LoginTask calls LibraryUtils.authenticateLocal) against the
 * user that the last online login stored.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineLoginTest {

    @Before
    fun loginOnlineOnce() {
        // The try/finally stops the server even if the login throws, so later logins have only
        // stored data to check against.
        val server = StubServer.start()
        try {
            GlobalState.getInstance().setProdUrl(server.baseUrl())
            LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
        } finally {
            server.stop()
        }
        // Work-offline must be set after the online login, so that the login can still reach the
        // server.
        GlobalState.getInstance().setWorkOffline(true)
    }

    @Test
    fun storedUserLogsInOfflineWithItsPasswordOnly() {
        // A null org id asks for no org check.
        val local = LibraryUtils().authenticateLocal(StubServer.SEED_USER, StubServer.SEED_PASSWORD, null)
        assertNotNull(local)
        assertEquals(StubServer.SEED_USER_ID, local!!.userId)
        assertEquals(StubServer.SEED_ACCOUNT_ID, local.accountId)
        assertEquals(StubServer.SEED_USER, local.userName)

        // A wrong password returns null rather than throwing.
        assertNull(LibraryUtils().authenticateLocal(StubServer.SEED_USER, "wrong", null))
        // The second seeded user never logged in on this device, so nothing is stored for that
        // user and the login is refused.
        assertNull(LibraryUtils().authenticateLocal(StubServer.SEED_USER_2, StubServer.SEED_PASSWORD_2, null))
    }

    @Test
    fun offlineLoginToAnOrgOfAnotherAccountIsRefused() {
        // Records two orgs for the same user, each with a different account id. The checks below
        // accept one org and refuse the other.
        LibraryUtils.recordMultiAccountOrgLogin(StubServer.SEED_USER, "partnerco", "Partner Contracting", "0b5f3d2e-7a41-4c8e-b2d6-1f0e9a8b7c02")
        LibraryUtils.recordMultiAccountOrgLogin(StubServer.SEED_USER, "samplefield", "Sample Field Services", "0b5f3d2e-7a41-4c8e-b2d6-1f0e9a8b7c01")

        assertNull(LibraryUtils().authenticateLocal(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "partnerco"))
        // Org ids are typed by hand: the org is the same whatever the case.
        assertNull(LibraryUtils().authenticateLocal(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "PartnerCo"))
        // The same user and password succeed when the org is recorded for the stored account.
        assertNotNull(LibraryUtils().authenticateLocal(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "samplefield"))
    }
}

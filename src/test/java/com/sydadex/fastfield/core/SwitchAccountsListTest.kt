package com.sydadex.fastfield.core

import com.sydadex.fastfield.data.SwitchAccountsRepository
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The switch-accounts list online (the server's accounts, with org ids) and the recorded orgs that
 * the offline list is made of, which follow what the server lists.
 */
@RunWith(RobolectricTestRunner::class)
class SwitchAccountsListTest {

    private lateinit var server: StubServer

    @Before
    fun login() {
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        LibraryUtils().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun accountListComesFromTheServerAndPrunesStaleOrgs() {
        LibraryUtils.recordMultiAccountOrgLogin(StubServer.SEED_USER, "oldorg", "Old Org", "guid-of-a-closed-account")
        LibraryUtils.recordMultiAccountOrgLogin(StubServer.SEED_USER, "partnerco", "Partner", "0b5f3d2e-7a41-4c8e-b2d6-1f0e9a8b7c02")
        LibraryUtils.recordMultiAccountOrgLogin(StubServer.SEED_USER, "samplefield", "Sample", "0b5f3d2e-7a41-4c8e-b2d6-1f0e9a8b7c01")

        val accounts = runBlocking { SwitchAccountsRepository(Dispatchers.Unconfined).getAvailableAccounts() }

        assertEquals(listOf(1001, 1002), accounts.map { it.accountId })
        assertTrue(accounts[0].isCurrentAccount && accounts[0].isHomeAccount)
        assertEquals(listOf("samplefield", "partnerco"), accounts.map { it.orgId })
        // The offline list: most recent login first, the org the server no longer lists is gone.
        assertEquals(listOf("samplefield", "partnerco"), LibraryUtils.getMultiAccountOrgSuggestions(StubServer.SEED_USER).map { it.orgId })
    }

    @Test
    fun guestSwitchFloatsIntoTheOtherAccountAndBack() {
        val repository = SwitchAccountsRepository(Dispatchers.Unconfined)
        val gs = GlobalState.getInstance()

        // As the view model's guest switch: float, then log in again into the floated account.
        assertTrue(runBlocking { repository.setFloatingUser(StubServer.SEED_USER_ID, 1002, true) })
        val floated = runBlocking { repository.reAuthenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD) }
        assertEquals(1002, floated.accountId)
        assertEquals(1002, gs.currentAccountId)
        assertEquals(1002, runBlocking { repository.getAvailableAccounts() }.single { it.isCurrentAccount }.accountId)

        assertTrue(runBlocking { repository.setFloatingUser(StubServer.SEED_USER_ID, 1001, false) })
        runBlocking { repository.reAuthenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD) }
        assertEquals(StubServer.SEED_ACCOUNT_ID, gs.currentAccountId)
    }
}

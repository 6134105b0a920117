package com.sydadex.fastfield.datatables

import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.robolectric.shadows.ShadowLooper

/** Seeded data table of the stand-in server. */
const val ASSETS_TABLE = "d7e1c0b2-3a4f-4e5d-8c9b-0a1f2e3d4c50"

/** Points the app at the stand-in server and logs the seeded user in as the login screen does. */
fun logIn(server: StubServer) {
    GlobalState.getInstance().setProdUrl(server.baseUrl())
    val result = GatekeeperApiClient.getInstance().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, null, false)
    result.userName = StubServer.SEED_USER
    LibraryUtils.applyCurrentSessionFromAuthResult(result, StubServer.SEED_PASSWORD)
}

/** Lets background work finish and reach the main thread, for up to 10 s. */
fun waitFor(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
    return done()
}

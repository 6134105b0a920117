package com.sydadex.fastfield.datatables

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.utility.LoadLookupGlobalLists
import com.sydadex.fastfield.utility.TaskProgressDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Seeded data table of the stand-in server. */
const val ASSETS_TABLE = "d7e1c0b2-3a4f-4e5d-8c9b-0a1f2e3d4c50"

/** A copy of the stand-in server's seed folder with its seed.json changed by [edit], for the stubserver.seed property. */
fun editedSeed(edit: (JsonObject) -> Unit): Path {
        var dir = Paths.get("").toAbsolutePath()
        while (!Files.isRegularFile(dir.resolve("stubs/server/seed/seed.json"))) dir = dir.parent
        val from = dir.resolve("stubs/server/seed")
        val to = Files.createTempDirectory("seed")
        Files.walk(from).forEach { p -> val t = to.resolve(from.relativize(p).toString()); if (Files.isDirectory(p)) Files.createDirectories(t) else Files.copy(p, t) }
        val seed = JsonParser.parseString(Files.readString(to.resolve("seed.json"))).asJsonObject
        edit(seed)
        Files.writeString(to.resolve("seed.json"), seed.toString())
        return to
}

/** Points the app at the stand-in server and logs the seeded user in as the login screen does. */
fun logIn(server: StubServer) {
    deviceOnline()
    GlobalState.getInstance().setProdUrl(server.baseUrl())
    val result = GatekeeperApiClient.getInstance().authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, null, false)
    result.userName = StubServer.SEED_USER
    LibraryUtils.applyCurrentSessionFromAuthResult(result, StubServer.SEED_PASSWORD)
}

/** The device has an internet connection. */
fun deviceOnline() {
    val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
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

/** The list loading after login (LibraryDetailFragment): on a background thread with the screen's coroutine scope. */
fun syncDataTables() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val dialog = TaskProgressDialog(Handler(Looper.getMainLooper()), null)
    val t = Thread { LoadLookupGlobalLists(ApplicationProvider.getApplicationContext(), scope).loadLists(dialog) }
    t.start()
    assertTrue(waitFor { !t.isAlive })
}

package com.sydadex.fastfield.start

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Utilities
import java.io.File
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/** The stand-in server for each test, and the waits the app's background tasks need. */
abstract class StartAreaSupport {

    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StubServer
    private val started = mutableListOf<Intent>()

    @Before
    fun startServer() {
        freshInstall()
        server = StubServer.start()
        GlobalState.getInstance().setProdUrl(server.baseUrl())
        // A normal permission: the device grants it at install, Robolectric only when asked.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // The device is on a network with internet access (Robolectric reports none by default).
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // No system credential service (Robolectric's never answers): androidx.credentials asks the
        // provider the manifest names, as on a device before Android 14.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    /** No database from an earlier test in this JVM: DBAdapter and Room keep their openers in statics. */
    private fun freshInstall() {
        fun static(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        (static(DBAdapter::class.java, "sqlDB").get(null) as android.database.sqlite.SQLiteDatabase?)?.close()
        (static(DBAdapter::class.java, "roomDb").get(null) as AppDatabase?)?.close()
        static(DBAdapter::class.java, "sqlDB").set(null, null)
        static(DBAdapter::class.java, "roomDb").set(null, null)
        static(AppDatabase::class.java, "INSTANCE").set(null, null)
        static(Class.forName("com.sydadex.fastfield.data.DBAdapter\$DatabaseHelper"), "mInstance").set(null, null)
        File(Utilities.getInternalStorageDirectory(), "databases").deleteRecursively()
    }

    /** Presses the positive button of the latest alert (framework or AppCompat). */
    protected fun confirmLatestDialog() {
        when (val d = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> fail("no alert is showing: $d")
        }
    }

    @After
    fun stopServer() = server.stop()

    /** Logs in and loads the lists as the login screen does before it opens the main menu. */
    protected fun logInAndLoad(user: String = StubServer.SEED_USER, password: String = StubServer.SEED_PASSWORD) {
        LibraryUtils().authenticate(user, password, null)
        LibraryUtils(app).syncAndReturnFormLibrary(null)
        LibraryUtils.syncAndReturnFormDispatchLibrary(null)
    }

    /** Runs background tasks and the main looper until done() holds, for up to 15 s. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what (latest dialog: ${latestDialogTexts()})")
            Thread.sleep(50)
        }
    }

    /** The activity of the given class started by now, or null (started intents are kept). */
    protected fun started(cls: Class<*>): Intent? {
        while (true) started += shadowOf(app).nextStartedActivity ?: break
        return started.lastOrNull { it.component?.className == cls.name }
    }

    protected fun waitForStart(cls: Class<*>): Intent {
        waitFor("${cls.simpleName} to start") { started(cls) != null }
        return started(cls)!!
    }

    /** Every text shown in the latest dialog's window. */
    protected fun latestDialogTexts(): List<String> {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        return texts(dialog.window!!.decorView)
    }

    protected fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

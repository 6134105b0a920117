package com.sydadex.fastfield.store

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.LibraryDetailActivity
import com.sydadex.fastfield.LibraryDetailFragment
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.FormSimple
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Seeded forms, lists and users (stubs/server/seed). */
const val SITE_INSPECTION = 2001
const val CREW_TIMESHEET = 2002
const val EQUIPMENT_LIST = "3f9d6b1e-0c2a-4f8e-9a77-5b1d2c3e4f10"
const val CREW_ROLES_LIST = "8a7b6c5d-4e3f-4a1b-9c8d-7e6f5a4b3c21"

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Logs the seeded user in through the app's own login code against the stand-in server. */
fun logIn(server: StubServer) {
    freshInstall()
    GlobalState.getInstance().setProdUrl(server.baseUrl())
    shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
    // The device is online.
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    assertEquals(0, LibraryUtils(app).authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "").code)
}

/**
 * Opens a seeded form as the user does: the library (main menu entry 2) syncs the library and the
 * lists, the row is tapped, the "start new" prompt confirmed, and the FormActivity it starts is launched.
 */
fun openFromLibrary(formId: Int): ActivityScenario<FormActivity> {
    val libraryIntent = Intent(app, LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", 2)
    ActivityScenario.launch<LibraryDetailActivity>(libraryIntent).use { library ->
        var fragment: LibraryDetailFragment? = null
        waitFor {
            library.onActivity { a -> fragment = a.supportFragmentManager.findFragmentById(R.id.library_detail_container) as? LibraryDetailFragment }
            (fragment?.listAdapter?.count ?: 0) > 0
        }
        library.onActivity {
            val list = fragment!!.listView
            val adapter = fragment!!.listAdapter!!
            val position = (0 until adapter.count).first { (adapter.getItem(it) as FormSimple).formId == formId }
            list.performItemClick(list.getChildAt(position) ?: list, position, adapter.getItemId(position))
            ShadowLooper.idleMainLooper()
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == FormActivity::class.java.name }
        val scenario = ActivityScenario.launch<FormActivity>(shadowOf(app).nextStartedActivity)
        ShadowLooper.idleMainLooper()
        return scenario
    }
}

/** Clicks a button of the latest dialog shown (AppCompat or platform). */
fun clickDialogButton(which: Int) {
    val dialog = ShadowDialog.getLatestDialog()
    assertNotNull("a dialog is shown", dialog)
    when (dialog) {
        is AlertDialog -> dialog.getButton(which).performClick()
        is android.app.AlertDialog -> dialog.getButton(which).performClick()
        else -> error("not an alert dialog: $dialog")
    }
    ShadowLooper.idleMainLooper()
}

/** Types into the first text box of a field's widget on the form screen. */
fun typeInto(key: String, text: String) {
    val edit = firstOf(GlobalState.getInstance().currentFormFieldViews[key] as View, EditText::class.java)!!
    edit.requestFocus()
    edit.setText(text)
    edit.clearFocus()
    // The entry reports its value once typing has paused for half a second.
    ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
}

fun <T : View> firstOf(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) firstOf(view.getChildAt(i), type)?.let { return it }
    return null
}

/** Lets background tasks finish and their results reach the main thread, for up to 30 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    ShadowLooper.idleMainLooper()
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
    if (!done()) error("timed out; latest dialog: " + ShadowDialog.getLatestDialog()?.let { d -> "${d.findViewById<android.widget.TextView>(android.R.id.message)?.text ?: d} showing ${d.isShowing}" })
}

/** The screen has closed itself (finish()). */
fun finished(scenario: ActivityScenario<*>): Boolean {
    if (scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED) return true
    var finishing = false
    scenario.onActivity { finishing = it.isFinishing }
    return finishing
}

/**
 * A fresh install: no database file, and no opener from an earlier test of this JVM still holding
 * one (DBAdapter, its helper and Room keep their connection in statics).
 */
fun freshInstall() {
    fun static(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    (static(com.sydadex.fastfield.data.DBAdapter::class.java, "sqlDB").get(null) as android.database.sqlite.SQLiteDatabase?)?.close()
    (static(com.sydadex.fastfield.data.DBAdapter::class.java, "roomDb").get(null) as com.sydadex.fastfield.data.room.AppDatabase?)?.close()
    static(com.sydadex.fastfield.data.DBAdapter::class.java, "sqlDB").set(null, null)
    static(com.sydadex.fastfield.data.DBAdapter::class.java, "roomDb").set(null, null)
    static(com.sydadex.fastfield.data.room.AppDatabase::class.java, "INSTANCE").set(null, null)
    static(Class.forName("com.sydadex.fastfield.data.DBAdapter\$DatabaseHelper"), "mInstance").set(null, null)
    java.io.File(com.sydadex.fastfield.utility.Utilities.getInternalStorageDirectory(), "databases").deleteRecursively()
}

package com.sydadex.fastfield.form

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.ListPickerFilterActivity
import com.sydadex.fastfield.utility.Constants
import org.junit.Assert.assertTrue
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

/** Seeded form ids (stubs/server/seed/forms). */
const val SITE_INSPECTION = 2001
const val CREW_TIMESHEET = 2002
const val ASSET_CHECK_IN = 2003
const val EQUIPMENT_SURVEY = 2005

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Logs the seeded user in through the app's own login code against the stand-in server. */
fun logIn(server: StubServer) {
    // The device is online: its active network reaches the internet.
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    GlobalState.getInstance().setProdUrl(server.baseUrl())
    shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
    val result = LibraryUtils(app).authenticate(StubServer.SEED_USER, StubServer.SEED_PASSWORD, "")
    assertEquals(0, result.code)
}

/**
 * Opens a seeded form as the user does: the library list (main menu entry 2) syncs the library and
 * the lookup lists, the row is tapped, the "start new" prompt confirmed, and the FormActivity intent
 * it starts is launched.
 */
fun openFromLibrary(formId: Int): ActivityScenario<FormActivity> {
    val libraryIntent = Intent(app, LibraryDetailActivity::class.java).putExtra("menuCurrentSelection", 2)
    ActivityScenario.launch<LibraryDetailActivity>(libraryIntent).use { library ->
        var fragment: LibraryDetailFragment? = null
        waitFor(30) {
            library.onActivity { a ->
                fragment = a.supportFragmentManager.findFragmentById(R.id.library_detail_container) as? LibraryDetailFragment
            }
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
        val intent = shadowOf(app).nextStartedActivity
        val scenario = ActivityScenario.launchActivityForResult<FormActivity>(intent)
        ShadowLooper.idleMainLooper()
        return scenario
    }
}

/** Taps the field's picker button and returns the list picker intent it started. */
fun tapPicker(form: ActivityScenario<FormActivity>, key: String): Intent {
    firstOf(fieldView(key), ImageButton::class.java)!!.performClick()
    var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    form.onActivity { started = shadowOf(it).nextStartedActivityForResult }
    assertEquals(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, started!!.requestCode)
    assertEquals(ListPickerFilterActivity::class.java.name, started!!.intent.component!!.className)
    assertEquals(key, started!!.intent.getStringExtra("fieldKey"))
    return started!!.intent
}

/** Picks a row by its text and hands the picker's result back to the form. */
fun pick(form: ActivityScenario<FormActivity>, intent: Intent, name: String) {
    ActivityScenario.launchActivityForResult<ListPickerFilterActivity>(intent).use { picker ->
        picker.onActivity { a ->
            val list = a.findViewById<ListView>(R.id.list_view)
            val names = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
            val position = names.indexOf(name)
            assertTrue(names.toString(), position >= 0)
            list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
            assertTrue(a.isFinishing)
        }
        assertEquals(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, picker.result.resultCode)
        form.onActivity { shadowOf(it).receiveResult(intent, picker.result.resultCode, picker.result.resultData) }
        ShadowLooper.idleMainLooper()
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

/** The field's widget on the form screen. */
fun fieldView(key: String): View = GlobalState.getInstance().currentFormFieldViews[key] as View

/** Types into the first text box of a field's widget. */
fun typeInto(key: String, text: String) {
    val edit = firstOf(fieldView(key), EditText::class.java)!!
    edit.requestFocus()
    edit.setText(text)
    edit.clearFocus()
    // The text boxes report a value up to a second after the last key.
    ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
}

/** The title of the latest dialog shown. */
fun dialogTitle(): String {
    val dialog = ShadowDialog.getLatestDialog()
    return if (dialog is AlertDialog) dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()
    else shadowOf(dialog).title.toString()
}

fun <T : View> firstOf(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) firstOf(view.getChildAt(i), type)?.let { return it }
    return null
}

fun <T : View> allOf(view: View, type: Class<T>, out: MutableList<T> = mutableListOf()): List<T> {
    if (type.isInstance(view)) out.add(type.cast(view)!!)
    if (view is ViewGroup) for (i in 0 until view.childCount) allOf(view.getChildAt(i), type, out)
    return out
}

fun formField(key: String) = GlobalState.getInstance().currentForm.getField(key)

/** Lets background tasks finish and their results reach the main thread, for up to 20 s (or as given). */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    ShadowLooper.idleMainLooper()
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
    if (!done()) error("timed out")
}

fun Activity.idle() = ShadowLooper.idleMainLooper()

package com.sydadex.fastfield.form

import android.app.Activity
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

/** Seeded form ids (stubs/server/seed/forms). */
const val SITE_INSPECTION = 2001
const val CREW_TIMESHEET = 2002

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Logs the seeded user in through the app's own login code against the stand-in server. */
fun logIn(server: StubServer) {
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
        waitFor {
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
        val scenario = ActivityScenario.launch<FormActivity>(intent)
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

/** Lets background tasks finish and their results reach the main thread, for up to 10 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    ShadowLooper.idleMainLooper()
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
    if (!done()) error("timed out")
}

fun Activity.idle() = ShadowLooper.idleMainLooper()

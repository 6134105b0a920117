package com.sydadex.fastfield.form

import android.content.Intent
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.ListPickerFilterActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The full-screen list picker (ListPickerFilterActivity) opened from a form's list fields. */
@RunWith(RobolectricTestRunner::class)
class ListPickerFilterActivityTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    /** Taps the field's picker button and returns the list picker intent it started. */
    private fun tapPicker(form: ActivityScenario<FormActivity>, key: String): Intent {
        firstOf(fieldView(key), ImageButton::class.java)!!.performClick()
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        form.onActivity { started = shadowOf(it).nextStartedActivityForResult }
        assertEquals(Constants.FIELD_LISTPICKERFILTER_REQUEST_CODE, started!!.requestCode)
        assertEquals(ListPickerFilterActivity::class.java.name, started!!.intent.component!!.className)
        assertEquals(key, started!!.intent.getStringExtra("fieldKey"))
        return started!!.intent
    }

    /** Picks a row by its text and hands the picker's result back to the form. */
    private fun pick(form: ActivityScenario<FormActivity>, intent: Intent, name: String) {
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

    @Test
    fun listFieldTakesThePickedItem() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            pick(form, tapPicker(form, "condition"), "Fair")
            @Suppress("UNCHECKED_CAST")
            assertEquals("fair", (formField("condition").value as List<DataSource>).single().value)
        }
    }

    @Test
    fun globalListFieldOffersTheDownloadedList() {
        openFromLibrary(CREW_TIMESHEET).use { form ->
            pick(form, tapPicker(form, "member_role"), "Technician")
            @Suppress("UNCHECKED_CAST")
            assertEquals("TECH", (formField("member_role").value as List<DataSource>).single().value)
        }
    }
}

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

    @Test
    fun lookupListFieldOffersTheDownloadedLookupList() {
        openFromLibrary(SITE_INSPECTION).use { form ->
            pick(form, tapPicker(form, "equipment"), "Booster pump")
            @Suppress("UNCHECKED_CAST")
            assertEquals("PMP-002", (formField("equipment").value as List<DataSource>).single().value)
        }
    }
}

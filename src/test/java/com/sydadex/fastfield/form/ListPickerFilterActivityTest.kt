/*
 * These Robolectric tests cover the list pickers that a form's list fields open. Each test logs in
 * against StubServer, opens a seeded form, taps a field's picker and picks a row by its shown
 * text, then reads the value stored on the field; the shown text and the stored value differ, e.g.
 * "Technician" is stored as "TECH". The last test adds a remote ListPicker field to the open form
 * and serves its search from a local HttpServer whose handler blocks on a latch. That shows the
 * search returns control to the test before the answer, and that the list fills once the answer is
 * released.
 */
package com.sydadex.fastfield.form

import android.content.Intent
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import com.sydadex.fastfield.FormActivity
import com.sydadex.fastfield.ListPickerFilterActivity
import com.sydadex.fastfield.ListPickerRemoteActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.Constants
import com.sydadex.fastfield.utility.GlobalState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** The full-screen list pickers opened from a form's list fields (ListPickerFilterActivity, and ListPickerRemoteActivity for a remote search). */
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
            // The field's value is a list of DataSource, and a single pick leaves exactly one
            // entry in it.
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

    @Test
    fun remoteSearchKeepsTheScreenFreeUntilTheAnswerComes() {
        // The search web service answers only once the test lets it, or after 5 s.
        val release = CountDownLatch(1)
        val answered = AtomicBoolean(false)
        // Port 0 lets the system choose a free port, which is read back from remote.address.port
        // to build the field's URL.
        val remote = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler runs on the server's own thread, so waiting on the latch there holds up only
        // this request.
        remote.createContext("/search") { ex ->
            release.await(5, TimeUnit.SECONDS)
            // Set only after the latch opens or 5 s pass, so it stays false until the test
            // releases the request.
            answered.set(true)
            // One row in the answer, so the picker's list should end with exactly one item.
            val body = """{"code":0,"data":{"dataSource":[{"id":"1","name":"Booster pump","value":"PMP-002"}]}}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        remote.start()
        try {
            openFromLibrary(SITE_INSPECTION).use {
                // Adds the field only to the in-memory current form's first section, where
                // ListPickerRemoteActivity finds "remote_part" through the fieldKey extra.
                GlobalState.getInstance().currentForm.page[0].section[0].field.add(Field(JSONObject(
                    """{"fieldType":"ListPicker","fieldKey":"remote_part","fieldName":"Part","remoteURL":"http://127.0.0.1:${remote.address.port}/search"}""")))
                val intent = Intent(app, ListPickerRemoteActivity::class.java).putExtra("fieldKey", "remote_part")
                ActivityScenario.launch<ListPickerRemoteActivity>(intent).use { picker ->
                    picker.onActivity { a -> a.findViewById<SearchView>(R.id.list_search).setQuery("pump", true) }
                    // setQuery with submit true starts the search; had it waited for the reply,
                    // the handler would have run to its 5 s timeout and answered would be true
                    // here.
                    assertFalse("the search waited for the answer", answered.get())
                    // Opening the latch lets the handler send its reply.
                    release.countDown()
                    waitFor {
                        var count = 0
                        // The adapter is null until results are set, which counts as 0 rows.
                        picker.onActivity { a -> count = a.findViewById<ListView>(R.id.list_remote_view).adapter?.count ?: 0 }
                        count == 1
                    }
                }
            }
        } finally {
            // In finally, so the server stops even when an assertion fails.
            remote.stop(0)
        }
    }
}

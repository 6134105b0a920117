/*
 * Checks that a dispatch synced from StubServer opens in TaskOverviewActivity with its title,
 * description, project, driving distance and a route drawn on the map. It also checks that its two
 * uploaded photos download byte for byte when the attachment list opens. A second test checks
 * that, with no location permission, tapping Update leaves the Update button visible. Both tests
 * start a server, sign in, go online and sync the dispatch library before launching the overview
 * for dispatch 4001. The NATIVE graphics mode makes views draw real pixels, which the route check
 * relies on.
 */
package com.sydadex.fastfield.capture

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.maps.GeoApiContext
import com.sydadex.fastfield.DispatchAttachmentListActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.TaskOverviewActivity
import com.sydadex.fastfield.enums.FormDataSource
import com.sydadex.fastfield.model.DispatchAttachment
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * J34/J35: a dispatch synced from the server shows its overview with the driving route from the device to it drawn
 * on the map, and its attached photos are fetched for the list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DispatchOverviewTest {

    /**
     * The application context, used for intents and the maps key string.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Returns a 32x24 single-colour bitmap compressed as JPEG at quality 90. Different colours
     * give different bytes, so the per-key byte check below would catch two swapped files.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun overviewShowsTheDispatchAndItsAttachmentsAreDownloaded() {
        val server = StubServer.start()
        try {
            logIn(server)
            online()
            val photos = mapOf("dispatch-4001-intake.jpg" to jpeg(Color.RED), "dispatch-4001-pumps.jpg" to jpeg(Color.BLUE))
            // Each photo is stored on the server under the media bucket with its key and an
            // image/jpeg type.
            photos.forEach { (key, bytes) -> server.putFile("media", key, bytes, "image/jpeg") }
            // The test expects the dispatch library sync to return 0 when given null.
            assertEquals(0, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
            // This fix is the route's starting point.
            hostLocation(47.6205, -122.3493)
            // The Directions client asks the stand-in server instead of the maps web service.
            ReflectionHelpers.setField(GlobalState.getInstance(), "geoApiContext",
                GeoApiContext.Builder().apiKey(app.getString(R.string.google_maps_key)).baseUrlOverride(server.baseUrl()).build())

            // Dispatch 4001 must be among the dispatches just synced, and the data source tells
            // the screen it is opening a dispatch.
            val start = Intent(app, TaskOverviewActivity::class.java).putExtra("dispatchId", 4001).putExtra("formDataSource", FormDataSource.DISPATCH)
            var list: Intent? = null
            ActivityScenario.launch<TaskOverviewActivity>(start).use { sc ->
                var distance = ""
                // The distance text is re-read on each pass until it ends with "km,"; the regex
                // then requires a form such as "3.4 km,", with exactly one decimal digit.
                waitFor { sc.onActivity { distance = it.findViewById<TextView>(R.id.txt_task_overview_nav_distance).text.toString() }; distance.endsWith("km,") }
                assertTrue(distance, Regex("\\d+\\.\\d km,").matches(distance))
                sc.onActivity { a ->
                    val map = a.supportFragmentManager.findFragmentById(R.id.container_map_task_overview_nav)!!.requireView()
                    val shot = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
                    val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
                    assertTrue("the route is drawn", pixels.contains(ContextCompat.getColor(a, R.color.navMapRoute)))
                    assertEquals("Inspect pump station 4", a.findViewById<TextView>(R.id.txt_task_overview_title).text.toString())
                    assertEquals("Check both pumps and the intake screen.", a.findViewById<TextView>(R.id.txt_task_overview_description).text.toString())
                    assertEquals("Pump Stations", a.findViewById<TextView>(R.id.txt_task_overview_project).text.toString())
                    a.findViewById<TextView>(R.id.txt_task_overview_view_all_photos).performClick()
                    // The attachment-list intent is read inside onActivity, before the scenario
                    // closes.
                    list = shadowOf(a).nextStartedActivity
                }
            }
            assertEquals(DispatchAttachmentListActivity::class.java.name, list!!.component!!.className)
            val attachments = list!!.getParcelableArrayListExtra<DispatchAttachment>("dispatchAttachmentListKey")!!
            // The attachments keep the upload order, intake first and then pumps, because mapOf
            // keeps insertion order.
            assertEquals(photos.keys.toList(), attachments.map { it.mediaKey })
            val dir = list!!.getStringExtra("dispatchAttachmentsPath")!!
            ActivityScenario.launch<DispatchAttachmentListActivity>(list).use {
                // The list screen downloads into the folder named by dispatchAttachmentsPath. The
                // wait ends once every file has its uploaded length, and the bytes are compared
                // after that.
                waitFor { photos.all { (key, bytes) -> File(dir, key).length() == bytes.size.toLong() } }
                photos.forEach { (key, bytes) -> assertArrayEquals(bytes, File(dir, key).readBytes()) }
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun updateWithoutLocationAccessLeavesTheButtonToTapAgain() {
        val server = StubServer.start()
        try {
            logIn(server)
            online()
            assertEquals(0, LibraryUtils.syncAndReturnFormDispatchLibrary(null))
            val start = Intent(app, TaskOverviewActivity::class.java).putExtra("dispatchId", 4001).putExtra("formDataSource", FormDataSource.DISPATCH)
            ActivityScenario.launch<TaskOverviewActivity>(start).use { sc ->
                var shown = false
                // Update is tapped only once it has become visible.
                waitFor { sc.onActivity { shown = it.findViewById<android.view.View>(R.id.btn_task_overview_update).visibility == android.view.View.VISIBLE }; shown }
                sc.onActivity { a ->
                    a.findViewById<android.view.View>(R.id.btn_task_overview_update).performClick()
                    // Idling the main looper runs everything the click posted before the
                    // visibility check.
                    shadowOf(android.os.Looper.getMainLooper()).idle()
                    assertEquals(android.view.View.VISIBLE, a.findViewById<android.view.View>(R.id.btn_task_overview_update).visibility)
                }
            }
        } finally {
            server.stop()
        }
    }
}

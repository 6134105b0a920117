/*
 * Runs AssetRapidScanActivity under Robolectric against a stub whose seed gives the first data
 * table an extra Location column keyed E. setUp must pass that seed through a system property
 * before the stub starts, then log in, sync the tables, grant the camera and set the device
 * location, in that order. Scans are injected by pulling BarcodeView's private callback out by
 * reflection and calling it with a made-up QR result. The rapid-mode test picks a pin on
 * LocationCaptureViewActivity, hands its result back by hand, and checks that the scanned record's
 * E value matches on the server and on the device. The single-record test checks that a link to
 * another table is ignored and that a bare record id is accepted.
 */
package com.sydadex.fastfield.datatables

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.sydadex.fastfield.AssetRapidScanActivity
import com.sydadex.fastfield.DataTableRecordStore
import com.sydadex.fastfield.LocationCaptureViewActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.capture.hostLocation
import com.sydadex.fastfield.capture.touch
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path
import java.util.Locale

/** A rapid scan writes the location pinned on the map screen into each scanned asset's location column. */
@RunWith(RobolectricTestRunner::class)
class AssetRapidScanTest {

    /**
     * Replaced in every test; stopped in tearDown.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each use asks ApplicationProvider for the context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The seeded data with a location column on the asset table. */
    private fun seedWithLocationColumn(): Path = editedSeed { seed ->
        seed.getAsJsonArray("dataTables")[0].asJsonObject.getAsJsonArray("fields").add(JsonObject().apply {
            // Key E is the column the assertions read back, on the server and in the local store.
            addProperty("key", "E"); addProperty("displayName", "Location"); addProperty("type", "Location")
            // Optional and updatable, and without a capture time.
            addProperty("isRequired", false); addProperty("isLookupKey", false); addProperty("allowCaptureTime", false); addProperty("allowsUpdate", true)
        })
    }

    @Before
    fun setUp() {
        // Read by StubServer.start, so it is set first and cleared right after, leaving later
        // stubs in this JVM on the default seed.
        System.setProperty("stubserver.seed", seedWithLocationColumn().toString())
        server = StubServer.start()
        System.clearProperty("stubserver.seed")
        logIn(server)
        // Brings the table definition, with its location column, onto the device before the scan
        // screen opens.
        syncDataTables()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The map opens at this point, and the pin assertion below compares against these
        // coordinates.
        hostLocation(47.6205, -122.3493)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun scannedAssetsGetThePinnedLocation() {
        val intent = Intent(app, AssetRapidScanActivity::class.java).putExtra("dataTableId", ASSETS_TABLE).putExtra("assetScanMode", "rapid")
        // Launched for a result so the Done button's result can be read at the end.
        ActivityScenario.launchActivityForResult<AssetRapidScanActivity>(intent).use { scenario ->
            // The table's one location column becomes the target.
            assertTrue(waitFor {
                var shown = false
                // The target-field row becomes visible once the screen has picked the location
                // column.
                scenario.onActivity { shown = it.findViewById<android.view.View>(R.id.layout_asset_rapid_scan_target_field).visibility == android.view.View.VISIBLE }
                shown
            })
            // A pin placed on the map screen instead of the GPS fix: the map opens where the device is, and a tap up and left of it moves the pin there.
            var picker: Intent? = null
            // Robolectric records the started picker intent instead of launching it, so the test
            // launches it itself below.
            scenario.onActivity { it.findViewById<View>(R.id.btn_asset_rapid_scan_adjust_location).performClick(); picker = shadowOf(it).nextStartedActivityForResult.intent }
            // The block's value is the map screen's result, which becomes the pin.
            val pinned = ActivityScenario.launchActivityForResult<LocationCaptureViewActivity>(picker!!).use { map ->
                waitFor { var busy = true; map.onActivity { busy = it.findViewById<View>(R.id.activity_location_progress_bar).visibility == View.VISIBLE }; !busy }
                // The touch lands 80 pixels left of and 80 pixels above the map's centre,
                // north-west of the device.
                map.onActivity {
                    val view = it.supportFragmentManager.findFragmentById(R.id.map_location)!!.requireView()
                    touch(view, view.width / 2f - 80, view.height / 2f - 80)
                    it.findViewById<View>(R.id.fab_location_save).performClick()
                }
                // Waits for the map screen to finish and returns what it set as its result.
                map.result
            }
            // Robolectric does not deliver the map screen's result back on its own, so it is
            // handed to the scan screen as the answer to the picker request.
            scenario.onActivity { shadowOf(it).receiveResult(picker, pinned.resultCode, pinned.resultData) }
            val pin = IntentCompat.getParcelableExtra(pinned.resultData, "location", FastFieldLocation::class.java)!!
            // North-west of the device: for example 47.6210, -122.3500 passes, since 47.6210 >
            // 47.6205 and -122.3500 < -122.3493.
            assertTrue("$pin", pin.latitude > 47.6205 && pin.longitude < -122.3493)
            // Locale.ROOT keeps a dot as the decimal mark in any default locale; seven decimals
            // give strings like 47.6210000,-122.3500000, the form both stores are expected to
            // hold.
            val stored = String.format(Locale.ROOT, "%.7f,%.7f", pin.latitude, pin.longitude)
            // What the camera's decoder hands over for a QR label.
            scanned(scenario, "fastfield://assetrecord/datatables/$ASSETS_TABLE/items/a0000000-0000-4000-8000-000000000004")
            // The update is sent asynchronously, so the server's value is polled until it appears.
            assertTrue(waitFor { serverLocation("a0000000-0000-4000-8000-000000000004") != null })
            assertEquals(stored, serverLocation("a0000000-0000-4000-8000-000000000004"))
            assertEquals(stored, DataTableRecordStore.getRecord(ASSETS_TABLE, "a0000000-0000-4000-8000-000000000004")!!.data["E"])

            // Done is ignored while the scan's update is still being finished.
            assertTrue(waitFor { var busy = true; scenario.onActivity { busy = it.findViewById<View>(R.id.asset_rapid_scan_progress).visibility == View.VISIBLE }; !busy })
            // Clicked only after the progress indicator has gone.
            scenario.onActivity { it.findViewById<android.view.View>(R.id.btn_asset_rapid_scan_done).performClick() }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            // The result names the record that was scanned.
            assertEquals("a0000000-0000-4000-8000-000000000004", scenario.result.resultData.getStringExtra("dataTableRecordId"))
        }
    }

    @Test
    fun aSingleRecordScanIgnoresOtherTablesAndReturnsTheScannedRecord() {
        // In singleRecord mode one accepted scan finishes the screen with that record.
        val intent = Intent(app, AssetRapidScanActivity::class.java).putExtra("dataTableId", ASSETS_TABLE).putExtra("assetScanMode", "singleRecord")
        ActivityScenario.launchActivityForResult<AssetRapidScanActivity>(intent).use { scenario ->
            assertTrue(waitFor { server.requestLog().contains("GET /fffapi/datatables/$ASSETS_TABLE") })
            // The link names table b1111111-..., not the one being scanned.
            scanned(scenario, "fastfield://assetrecord/datatables/b1111111-0000-4000-8000-000000000000/items/a0000000-0000-4000-8000-000000000001")
            // Still resumed: the scan from the other table did not finish the screen.
            assertEquals(androidx.lifecycle.Lifecycle.State.RESUMED, scenario.state)
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
            // A printed label holding only the record id, for the table being scanned.
            scanned(scenario, "a0000000-0000-4000-8000-000000000005")
            // A bare id is taken as a record in the table being scanned, and the screen finishes
            // with it.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(ASSETS_TABLE, scenario.result.resultData.getStringExtra("dataTableId"))
            assertEquals("a0000000-0000-4000-8000-000000000005", scenario.result.resultData.getStringExtra("dataTableRecordId"))
        }
    }

    /**
     * single throws unless exactly one item has the id; the result is null while the item's data
     * has no E value.
     */
    private fun serverLocation(id: String) =
        server.dataTableItems(ASSETS_TABLE).single { it.get("id").asString == id }.getAsJsonObject("data").get("E")?.asString

    private fun scanned(scenario: ActivityScenario<AssetRapidScanActivity>, text: String) {
        scenario.onActivity {
            val view = it.findViewById<BarcodeView>(R.id.asset_rapid_scan_barcode_view)
            // The scanner keeps its callback in a private field, read here by reflection so a
            // decode can be simulated without a camera.
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
            // No raw bytes or result points; only the text and the QR format are given.
            callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        }
    }
}

/*
 * Opens AssetRecordActivity through an ACTION_VIEW asset link after removing the assets table and
 * its definition from the device, so the record can only come from the stub server. texts collects
 * every TextView's text under the details container; the test polls it until something appears,
 * then checks the shown values and the server's request log.
 */
package com.sydadex.fastfield.datatables

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sydadex.fastfield.AssetRecordActivity
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The asset record screen opened from an asset link shows the record's values. */
@RunWith(RobolectricTestRunner::class)
class AssetRecordTest {

    /**
     * Replaced in every test; stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
        // The record is not on the device.
        DBAdapter().dropTableIfExists(ASSETS_TABLE)
        // The definition is removed too, not just the records' table.
        DBAdapter().dataTablesDeleteDefinition(ASSETS_TABLE)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Walks child views depth first; a ViewGroup is searched before the TextView check, and other
     * views add nothing.
     */
    private fun texts(group: ViewGroup): List<String> = (0 until group.childCount).flatMap {
        when (val v = group.getChildAt(it)) {
            is ViewGroup -> texts(v)
            is TextView -> listOf(v.text.toString())
            else -> emptyList()
        }
    }

    @Test
    fun deepLinkToARecordNotOnTheDeviceLoadsItFromThePortal() {
        val link = Uri.parse("fastfield://assetrecord/datatables/$ASSETS_TABLE/items/a0000000-0000-4000-8000-000000000002")
        // setClass sends the link straight to the record screen rather than resolving it through
        // intent filters.
        val intent = Intent(Intent.ACTION_VIEW, link).setClass(ApplicationProvider.getApplicationContext(), AssetRecordActivity::class.java)
        ActivityScenario.launch<AssetRecordActivity>(intent).use { scenario ->
            var shown = emptyList<String>()
            // waitFor's answer is not asserted; the assertion below reports the collected texts if
            // nothing showed.
            waitFor {
                scenario.onActivity { shown = texts(it.findViewById(R.id.asset_record_details_container)) }
                shown.isNotEmpty()
            }
            assertTrue(shown.toString(), shown.containsAll(listOf("Asset Tag", "PMP-002", "Booster pump", "Repair")))
            // The record was fetched by id from the portal.
            assertTrue(server.requestLog().contains("GET /fffapi/datatables/$ASSETS_TABLE/items/a0000000-0000-4000-8000-000000000002"))
        }
    }
}

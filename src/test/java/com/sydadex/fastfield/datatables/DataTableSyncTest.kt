/*
 * Runs syncDataTables against a stub that records every request. The first sync loads each table
 * in full through its seeds endpoint; later syncs post to the delta endpoint and apply additions,
 * partial updates and deletions. After the stub rebuilds a table the delta is refused with 409 and
 * the sync loads the table again through seeds, keeping earlier items. A second test restarts the
 * stub with a two-table seed served one definition a page, to check both tables are loaded.
 */
package com.sydadex.fastfield.datatables

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sydadex.fastfield.DataTableRecordStore
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list loading at login syncs the account's data tables from the portal into local tables. */
@RunWith(RobolectricTestRunner::class)
class DataTableSyncTest {

    /**
     * Replaced in every test, and once more inside the paging test.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Looks up a device record by the portal's id; null when the device has none.
     */
    private fun local(remoteId: String) = DataTableRecordStore.getRecord(ASSETS_TABLE, remoteId)

    @Test
    fun fullLoadFromSeedsThenDeltaThenReloadAfterConflict() {
        syncDataTables()
        val def = DBAdapter().dataTableGetDefinition(ASSETS_TABLE)
        assertNotNull("definition stored", def)
        assertNotNull(def.lastSyncWithRemote)
        for (item in server.dataTableItems(ASSETS_TABLE)) {
            // Every item on the server has the same asset tag on the device.
            assertEquals(item.getAsJsonObject("data").get("A").asString, local(item.get("id").asString)?.data?.get("A"))
        }
        assertTrue(server.requestLog().any { it.startsWith("GET /fffapi/datatables/$ASSETS_TABLE/seeds/") })

        // Changes on the server arrive as a delta.
        val added = server.putDataTableItem(ASSETS_TABLE, null, JsonObject().apply { addProperty("A", "CMP-300"); addProperty("B", "Compressor") })
        // Only column C is sent; the other values of the record are kept.
        server.putDataTableItem(ASSETS_TABLE, "a0000000-0000-4000-8000-000000000002", JsonObject().apply { addProperty("C", "In Service") })
        server.deleteDataTableItem(ASSETS_TABLE, "a0000000-0000-4000-8000-000000000003")
        syncDataTables()
        assertTrue(server.requestLog().any { it == "POST /fffapi/datatables/$ASSETS_TABLE/delta" })
        assertEquals("CMP-300", local(added)?.data?.get("A"))
        assertEquals("In Service", local("a0000000-0000-4000-8000-000000000002")?.data?.get("C"))
        // The deleted item is gone from the device.
        assertNull(local("a0000000-0000-4000-8000-000000000003"))

        // After the table was rebuilt on the server, the delta answers 409 and the table is reloaded.
        server.rebuildDataTable(ASSETS_TABLE)
        val afterRebuild = server.putDataTableItem(ASSETS_TABLE, null, JsonObject().apply { addProperty("A", "FAN-410") })
        // Seed calls so far, so the reload shows up as a rise in the count.
        val seedCalls = server.requestLog().count { it.contains("/seeds") }
        syncDataTables()
        assertTrue(server.requestLog().count { it.contains("/seeds") } > seedCalls)
        assertEquals("FAN-410", local(afterRebuild)?.data?.get("A"))
        // CMP-300, added before the rebuild, is still on the device after the reload.
        assertEquals("CMP-300", local(added)?.data?.get("A"))
    }

    @Test
    fun definitionsOnTwoPagesAreAllLoaded() {
        // The seeded data with a second table, served one definition a page.
        val to = editedSeed { seed ->
            val tools = seed.getAsJsonArray("dataTables")[0].asJsonObject.deepCopy().apply {
                // A copy of the first table under a new list id and name, so the stub serves it as
                // a second table.
                addProperty("listId", TOOLS_TABLE); addProperty("name", "Tools")
                // The copy's items are replaced by a single tool record.
                add("items", JsonArray().apply { add(JsonObject().apply { addProperty("id", "c0000000-0000-4000-8000-000000000001"); add("data", JsonObject().apply { addProperty("A", "DRL-010") }) }) })
            }
            seed.getAsJsonArray("dataTables").add(tools)
        }
        server.stop()
        System.setProperty("stubserver.seed", to.toString())
        server = StubServer.start()
        System.clearProperty("stubserver.seed")
        // A new stub needs a new login.
        logIn(server)
        // With two tables and a page size of 1, the definitions come back on two pages.
        server.setMaxPageSize(1)

        syncDataTables()
        assertNotNull(DBAdapter().dataTableGetDefinition(ASSETS_TABLE))
        assertNotNull(DBAdapter().dataTableGetDefinition(TOOLS_TABLE))
        // The second page's table was loaded, items included.
        assertEquals("DRL-010", DataTableRecordStore.getRecord(TOOLS_TABLE, "c0000000-0000-4000-8000-000000000001")?.data?.get("A"))
    }

    private companion object {
        /**
         * The list id given to the second table in the edited seed.
         */
        const val TOOLS_TABLE = "d7e1c0b2-3a4f-4e5d-8c9b-0a1f2e3d4c51"
    }
}

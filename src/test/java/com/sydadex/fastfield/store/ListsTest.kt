/*
 * Checks that opening a form through the library fills the lookup-list and global-list tables. It
 * then checks that LibraryUtils and DBAdapter read the seeded rows back, in order, both for a form
 * field and for a direct lookup.
 */
package com.sydadex.fastfield.store

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.stubserver.StubServer
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library screen downloads the account's lookup and global lists into their tables; forms read them. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {

    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        logIn(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun listsDownloadIntoTablesAndALookupReadsThem() {
        openFromLibrary(SITE_INSPECTION).use {
            val db = DBAdapter()
            // The lists download in the background. The test polls until the equipment table has
            // rows and the crew-roles list has at least one value.
            waitFor { db.lookupListTableHasData(EQUIPMENT_LIST) && db.globalListValuesCount(CREW_ROLES_LIST) > 0 }
            val equipment = LibraryUtils(app).getLookupListDataSources(GlobalState.getInstance().currentForm.getField("equipment"))
            // Names and values are compared as ordered lists, so both the rows and their order
            // must match the seed.
            assertEquals(listOf("Main intake pump", "Booster pump", "Isolation valve", "Standby generator"), equipment.map { it.name })
            assertEquals(listOf("PMP-001", "PMP-002", "VLV-110", "GEN-020"), equipment.map { it.value })
            assertEquals(listOf("LEAD", "TECH", "APPR", "INSP"), LibraryUtils(app).getDataSources(CREW_ROLES_LIST).map { it.value })
            // The list arguments are parallel. col_EquipmentId equal to VLV-110 selects the row,
            // and that row's col_Location comes back under the key site_location, which here is
            // Station 7.
            val found = db.getLookupData(EQUIPMENT_LIST, listOf("col_EquipmentId"), listOf("col_Location"), listOf("VLV-110"), listOf("site_location"))
            assertEquals("Station 7", found["site_location"])
        }
    }
}

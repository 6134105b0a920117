package com.sydadex.fastfield.datatables

import com.sydadex.fastfield.utility.AssetRecordLaunchHelper.parseAssetRecordUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which scanned or opened asset links name a record, and which are refused. */
@RunWith(RobolectricTestRunner::class)
class AssetLinkTest {

    private val t = ASSETS_TABLE
    private val r = "a0000000-0000-4000-8000-000000000001"

    private fun ids(raw: String, default: String? = null) = parseAssetRecordUri(raw, default)?.let { it.dataTableId to it.recordId }

    @Test
    fun linkFormsAndRefusals() {
        assertEquals(t to r, ids("https://app.records-portal.example/view?dataTableGuid=$t&recordGuid=$r"))
        assertEquals(t to r, ids("fastfield://opendtrecord/$t/$r"))
        assertEquals(t to r, ids("https://records-portal.example/a/datatables/$t/records/$r"))
        assertEquals(t to r, ids("/dt/$t/r/$r"))
        assertEquals(t to r, ids(r, t))
        // Another site's link names no record, even with the same query or path.
        assertNull(ids("https://xrecords-portal.example/view?dataTableId=$t&recordId=$r"))
        assertNull(ids("https://other.example/datatables/$t/records/$r", t))
        // A bare id needs the table being scanned.
        assertNull(ids(r))
        assertNull(ids("  "))
    }
}

/*
 * Finds a local table record by its remote id, then reloads it by its local id. Null from the
 * first lookup, or a found record without a local id, ends the call with null.
 */
package com.sydadex.fastfield

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.model.DataTableRecord

internal class AssetRapidScanActivityLoadRapidScanRecordLocalRecord1(
    private val currentTableId: String,
    private val targetRecordId: String
) {
    operator fun invoke(): DataTableRecord? {
        val dbAdapter = DBAdapter()
        val rapidScanRecord = dbAdapter.dataTablesGetListRecordByRemoteId(currentTableId, targetRecordId) ?: return null
        val recordId = rapidScanRecord.id ?: return null
        return dbAdapter.dataTablesGetListRecord(currentTableId, recordId)
    }
}

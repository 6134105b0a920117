package com.sydadex.fastfield

import com.sydadex.fastfield.model.DataTableRecord

/**
 * Reads data table records stored on the device.
 */
object DataTableRecordStore {

    /**
     * The stored record whose remote id is recordId (read back by its local id), or null when the
     * device has no copy.
     */
    fun getRecord(tableId: String, recordId: String): DataTableRecord? {
        return AssetRapidScanActivityLoadRapidScanRecordLocalRecord1(tableId, recordId).invoke()
    }
}

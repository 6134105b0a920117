package com.sydadex.fastfield

import android.content.Context
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.utility.DataTableSync
import com.sydadex.fastfield.utility.Utilities
import kotlinx.coroutines.Dispatchers

/**
 * Saves a rapid scan location update into a record the device already stores, flags its table
 * for sync and pushes the change when online. Records not stored on the device are left to the
 * caller's remote update.
 */
object AssetLocationLocalRecordSaver {

    sealed class Result {
        object Saved : Result()
        object RecordNotFound : Result()
        object LocalStorageUnavailable : Result()
    }

    /**
     * wasLocalOnly tells whether the stored copy already had unsent changes; the saved copy is
     * marked local-only either way, so the push sends it.
     */
    suspend fun saveLocallyOnly(
        table: DataTable,
        updatedRecord: DataTableRecord,
        wasLocalOnly: Boolean,
        context: Context
    ): Result {
        try {
            val dbAdapter = DBAdapter()
            val persistedTable = dbAdapter.dataTableGetDefinition(table.id)
            if (persistedTable == null || !dbAdapter.tableExists(table.id)) {
                return Result.LocalStorageUnavailable
            }
            if (dbAdapter.dataTablesGetListRecord(table.id, updatedRecord.id) == null) {
                return Result.RecordNotFound
            }

            val didPersist = dbAdapter.dataTablesUpdateRecordIncludingLocalStatus(persistedTable, updatedRecord.copy(isLocalOnly = true))
            if (!didPersist) {
                return Result.LocalStorageUnavailable
            }

            // The record is saved before the table is flagged, and the push gets the flagged copy.
            val pendingUpdateTable = persistedTable.copy(hasLocalUpdates = true)
            if (!dbAdapter.dataTablesUpdateDefinition(pendingUpdateTable, true)) {
                Utilities.logError("AssetLocationLocalRecordSaver", "Unable to mark table ${table.id} for rapid scan sync (record was local only: $wasLocalOnly)")
            }

            // Sends the change now when online; otherwise the next sync sends it.
            DataTableSync().pushLocalRecordUpdateToRemote(pendingUpdateTable, false, false, Dispatchers.IO)
            return Result.Saved
        } catch (e: Exception) {
            Utilities.logException(e, "AssetLocationLocalRecordSaver.saveLocallyOnly")
            return Result.LocalStorageUnavailable
        }
    }
}

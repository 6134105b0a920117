/*
 * Saves a rapid scan edit to the local database, then starts a remote sync for it. The stored
 * table definition is read first, and without it nothing is written and null comes back. The
 * record built by the activity is saved, the table is flagged as having local updates, and only
 * then is the push to remote called with that flagged table.
 */
package com.sydadex.fastfield

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.utility.DataTableSync
import kotlinx.coroutines.Dispatchers

internal class AssetRapidScanActivityPersistRapidScanUpdateLocallyIfPossible2(
    private val dataTable: DataTable,
    private val activity: AssetRapidScanActivity,
    private val record: DataTableRecord,
    private val location: FastFieldLocation
) {
    suspend operator fun invoke(): DataTableRecord? {
        val dbAdapter = DBAdapter()
        val persistedDataTable = dbAdapter.dataTableGetDefinition(dataTable.id) ?: return null
        val localRecord = activity.buildLocalPendingUpdatedRecord(persistedDataTable, record, location)
        // The insert-or-update call runs only when the update returns false, because || stops at
        // the first true result.
        val didPersist = dbAdapter.dataTablesUpdateRecordIncludingLocalStatus(persistedDataTable, localRecord)
            || dbAdapter.dataTablesInsertOrUpdateRecord(persistedDataTable, localRecord)
        // check throws IllegalStateException with this message when neither write succeeded, so a
        // failed save reaches the caller instead of returning null.
        check(didPersist) { "Unable to save rapid scan update locally for table ${dataTable.id}" }

        val pendingUpdateTable = persistedDataTable.copy(hasLocalUpdates = true)
        val didUpdateTable = dbAdapter.dataTablesUpdateDefinition(pendingUpdateTable, true)
        check(didUpdateTable) { "Unable to mark table ${dataTable.id} for rapid scan sync" }

        DataTableSync().pushLocalRecordUpdateToRemote(
            dataTable = pendingUpdateTable,
            isOfflineRecord = false,
            isOnlineSingleRecordSave = false,
            ioDispatcher = Dispatchers.IO
        )

        return localRecord
    }
}

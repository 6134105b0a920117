package com.sydadex.fastfield.utility

import android.util.Log

import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.enums.AuthTokenType
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableDownloadPage

import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class DataTableSyncAsyncJob(
    private val sync: DataTableSync,
    private val localTableDefinitions: List<DataTable>?,
    private val ioDispatcher: CoroutineDispatcher,
    private val portalRepo: PortalRepository,
    private val progressDialog: TaskProgressDialog,
    private val db: DBAdapter
) {
    /**
     * Local record changes are pushed before any table below can be dropped and reloaded. The `!!`
     * throws here if no local definitions were given, before any remote call is made.
     */
    suspend fun run(coroutineScope: CoroutineScope) {
        // Update Remote
        sync.pushLocalRecordUpdatesToRemote(localTableDefinitions = localTableDefinitions!!, isOfflineRecord = true, ioDispatcher)

        // Retrieve data table definitions from the server page by page
        var pageNumber = 1
        // The loop condition uses the paging values the server returns. With both at 1, only one
        // pass runs unless the first page reports more pages.
        var totalPages = 1
        do {
            // Create arrays to hold notes about what to do while processing all tables
            val needsDefAdd = mutableListOf<DataTable>()  // New or reloaded tables, need to create the table and download seed records
            val needsFullLoadAfterDefsLoaded = mutableListOf<DataTable>()
            val needsSync = mutableListOf<DataTable>()

            // Local definitions last synced before this cutoff are reloaded
            val cutoffDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            // Recomputed on every page. Calendar rolls back across the year boundary, so a run in
            // March gives a cutoff in September of the year before.
            cutoffDate.add(Calendar.MONTH, -6)

            val s = GlobalState.getInstance()

            Log.i(coroutineScope.TAG, "initializeDataTables: calling refreshPortalApiToken...")
            // The token is refreshed once per page, just before the definitions call that uses it.
            portalRepo.refreshPortalApiToken(AuthTokenType.DATA_TABLE, Constants.AUTH_TOKEN_SCOPES[AuthTokenType.DATA_TABLE]!!)

            Log.i(coroutineScope.TAG, "initializeDataTables: calling getDataTableDefinitions, pageNumber $pageNumber of $totalPages...")
            // A null result leaves pageNumber and totalPages unchanged and processes an empty
            // page.
            val downloadResult: DataTableDownloadPage<DataTable>? = portalRepo.getDataTableDefinitions(pageNumber)
            val remoteTablesPage: List<DataTable> = if (downloadResult != null) {
                pageNumber = downloadResult.pageNumber
                totalPages = downloadResult.totalPages
                Log.i(coroutineScope.TAG, "initializeDataTables - retrieved ${downloadResult.totalCount} definition records.")
                downloadResult.records
            } else {
                // No page retrieved: process no tables and keep the current paging state
                listOf()
            }

            // For loop per table to initialize data layer, handle any updates or schema changes, or track which portal records need to be synced...
            for (curTable: DataTable in remoteTablesPage) {

                // Remote and local tables are matched by id only.
                if (localTableDefinitions!!.any { t -> t.id == curTable.id }) {
                    // Existing table: reload the definition when never synced, the remote schema is newer,
                    // or the last sync is older than the cutoff
                    if (localTableDefinitions.any { t -> t.id == curTable.id && (t.lastSyncWithRemote == null || t.schemaVersion < curTable.schemaVersion || t.lastSyncWithRemoteAsCalendar() != null && t.lastSyncWithRemoteAsCalendar()!!.before(cutoffDate)) }) {
                        // On failure the table is only logged. It is not queued, so it is neither
                        // recreated nor seeded on this pass.
                        if (!sync.dropTableAndReloadDefinition(db, curTable, localTableDefinitions.first { t -> t.id == curTable.id })) {
                            Utilities.logError(coroutineScope.TAG, "initializeDataTables: definition update failed, table ${curTable.name}, id: ${curTable.id}")
                        } else {
                            needsDefAdd.add(curTable)  // return deleted table to queue to download list again.
                        }
                    }
                    // Local copy is as new as or newer than the remote table: only check metadata and schema.
                    else if (localTableDefinitions.any { t -> t.id == curTable.id && t.lastSyncWithRemoteAsCalendar() != null && (t.lastSyncWithRemoteAsCalendar()!! == curTable.remoteTableDateAsCalendar() || t.lastSyncWithRemoteAsCalendar()!!.after(curTable.remoteTableDateAsCalendar())) }) {
                        Log.i(coroutineScope.TAG, "initializeDataTables: table ${curTable.name}, id: ${curTable.id} is up to date. No sync needed. Checking for schema updates...")

                        // Schema check errors are logged and swallowed so one table cannot stop
                        // the rest. NoSuchElementException must stay before Throwable, or the
                        // Throwable handler would take it.
                        try {
                            sync.checkAndUpdateMetaDataAndSchema(db, curTable)
                        }
                        catch (nse: NoSuchElementException) {
                            val msg = "No local table definition found for remote table ${curTable.id}. Skipping schema check/update."
                            Log.e(coroutineScope.TAG, msg)
                            Utilities.logException(nse, msg)
                            Utilities.logError(coroutineScope.TAG, msg)
                        }
                        catch (e: Throwable) {
                            val msg = "checkAndUpdateMetaDataAndSchema call - Error for remote table ${curTable.id}. Skipping."
                            Log.e(coroutineScope.TAG, msg)
                            Utilities.logException(e, msg)
                            Utilities.logError(coroutineScope.TAG, msg)
                        }
                    }
                    // Otherwise the table is synced after the definitions are loaded.
                    else if (localTableDefinitions.any { t -> t.id == curTable.id }) {
                        needsFullLoadAfterDefsLoaded.add(curTable)
                    }
                } else {  // New entry, table doesn't currently exist
                    // Any leftover table with this id is removed before the definition is
                    // inserted, so the create step below starts clean.
                    db.dropTableIfExists(curTable.id)
                    // The definition is stored against the account that is currently signed in.
                    if (!db.dataTablesInsertDefinition(curTable, s.currentAccountUniqueId)) {
                        Utilities.logError(coroutineScope.TAG, "initializeDataTables: definition insert failed, table ${curTable.name}, id: ${curTable.id}")
                    } else {
                        // Queue new table for creation and seed download
                        needsDefAdd.add(curTable)
                    }
                }
            }

            // Time to perform full load needed arrays after this is initially processed
            Log.i(coroutineScope.TAG, "====== initializeDataTables: DataTableDefsLoaded. Checking/starting needsFullLoad list... ======")
            var curIteration = 1
            // Progress is started and stopped even when the list is empty.
            progressDialog.startCounting(needsDefAdd.size, s.resources.getQuantityString(R.plurals.data_tables_downloading_lists, needsDefAdd.size))
            // For loop to start full load and create the table
            for (needsFullLoadTable: DataTable in needsDefAdd) {
                // The table must exist before its seed records are saved into it.
                db.dataTablesCreateTable(needsFullLoadTable)

                progressDialog.updateProgressMessage(s.getString(R.string.data_tables_downloading_lists_with_count, curIteration, needsDefAdd.size))
                progressDialog.incrementProgressBy(1)

                // needsFullLoadAfterDefsLoaded and needsSync are handed to this call. needsSync is
                // filled nowhere else in this method, so seed downloads must finish before the
                // needsSync loop runs.
                sync.downloadAndSaveSeedRecords(portalRepo, db, needsFullLoadTable, needsFullLoadAfterDefsLoaded, needsSync, curIteration, needsDefAdd.size, progressDialog)
                curIteration++
            }
            progressDialog.stopCounting(progressDialog.lastNonCountingMessage)

            curIteration = 1
            progressDialog.startCounting(needsSync.size, s.getString(R.string.data_tables_retrieving_records))
            for (needsSyncTable: DataTable in needsSync) {
                progressDialog.updateProgressMessage(s.getString(R.string.data_tables_syncing_lists_count_of_count, curIteration, needsSync.size))
                // This is the definition list captured at construction. It does not reflect tables
                // dropped or inserted during this run.
                sync.downloadAndSaveAllTableRecords(portalRepo, db, localTableDefinitions!!, needsSyncTable)
                progressDialog.incrementProgressBy(1)
                curIteration++
            }
            progressDialog.stopCounting(progressDialog.lastNonCountingMessage)

            // Time to transition to performing sync needed arrays after full loads are initially processed
            Log.i(coroutineScope.TAG, "====== initializeDataTables: Full loads complete. Checking/starting needsSync list... ======")
            curIteration = 1
            progressDialog.startCounting(needsFullLoadAfterDefsLoaded.size, s.resources.getQuantityString(R.plurals.data_tables_syncing_count, needsFullLoadAfterDefsLoaded.size))

            // Unlike the loop above, progress is advanced before the work for each table is done.
            for (needsSyncTable: DataTable in needsFullLoadAfterDefsLoaded) {
                progressDialog.incrementProgressBy(1)
                progressDialog.updateProgressMessage(s.getString(R.string.data_tables_syncing_lists_count_of_count, curIteration, needsFullLoadAfterDefsLoaded.size))
                curIteration++

                try {
                    sync.checkAndUpdateMetaDataAndSchema(db, needsSyncTable)
                }
                catch (nse: NoSuchElementException) {
                    val msg = "No local table definition found for remote table ${needsSyncTable.id}. Skipping schema check/update."
                    Log.e(coroutineScope.TAG, msg)
                    Utilities.logException(nse, msg)
                    Utilities.logError(coroutineScope.TAG, msg)
                    // A failed schema check skips the delta sync for this table. Deltas are only
                    // applied after the check succeeds.
                    continue
                }
                catch (e: Throwable) {
                    val msg = "checkAndUpdateMetaDataAndSchema call - Error for remote table ${needsSyncTable.id}. Skipping."
                    Log.e(coroutineScope.TAG, msg)
                    Utilities.logException(e, msg)
                    Utilities.logError(coroutineScope.TAG, msg)
                    continue
                }

                sync.syncLocalRecordsToDeltas(portalRepo, db, needsSyncTable, progressDialog)
            }
            progressDialog.stopCounting(progressDialog.lastNonCountingMessage)
            Log.i(coroutineScope.TAG, "====== initializeDataTables: Sync lists complete. ======")
        } while (pageNumber++ < totalPages)
    }
}

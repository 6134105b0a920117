package com.sydadex.fastfield.utility

import android.util.Log

import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.gatekeeper.GatekeeperException
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableContinuationToken
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.network.portalNetworkService

import java.util.NoSuchElementException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Syncs data tables between the portal and the local database: seed files, full record paging,
 * record deltas, and pushing local edits up.
 */
class DataTableSync
{
    private suspend fun dropTableAndReloadData(portalRepo: PortalRepository, db: DBAdapter,
                                               remoteTableDef: DataTable, localTableDefinition: DataTable,
                                               progressDialog: TaskProgressDialog?)
    {
        Log.i(TAG, "=== dropTableAndReloadData: start")
        val dropped = dropTableAndReloadDefinition(db, remoteTableDef, localTableDefinition)
        // A full load follows only when the definition update succeeded. Otherwise the table is
        // kept as it is and nothing is reloaded here.
        if (dropped)
        {
            doFullTableLoad(portalRepo, db, remoteTableDef, localTableDefinition, progressDialog)
        }
        Log.i(TAG, "=== dropTableAndReloadData: end")
    }

    // Drops the local table and refreshes its definition if the remote config changed
    /** @return false if updating the table definition failed */
    internal fun dropTableAndReloadDefinition(db: DBAdapter, remoteTableDef: DataTable,
                                           localTableDefinition: DataTable): Boolean
    {
        Log.i(TAG, "=== dropTableAndReloadDefinition: start")
        // Starts true so that an unchanged config date counts as success and the caller goes on to
        // reload the data.
        var tableDefUpdated = true

        // Compare local and remote config update dates. Only update local if different.
        if (remoteTableDef.lastConfigUpdate != localTableDefinition.lastConfigUpdate)
        {
            tableDefUpdated = db.dataTablesUpdateDefinition(remoteTableDef, false)
        }

        // The table is dropped only after the definition is in place, so a failed update keeps it.
        if (tableDefUpdated)
        {
            db.dropTableIfExists(remoteTableDef.id)
        }

        Log.i(TAG, "=== dropTableAndReloadDefinition: end")
        return tableDefUpdated
    }

    // Loads a table from scratch: seed files first, then full records or deltas as needed.
    private suspend fun doFullTableLoad(portalRepo: PortalRepository, db: DBAdapter,
            remoteTableDefinition: DataTable,
            localTableDefinition: DataTable,
            progressDialog: TaskProgressDialog?)
    {
        Log.i(TAG, "=== doFullTableLoad: start")

        val appContext = GlobalState.getInstance()

        // The table is created before seeds are loaded, because the seed and record inserts write
        // into it.
        db.dataTablesCreateTable(remoteTableDefinition)

        // for each table, get seed split records (if needed) and get more recent records up to current time.
        val needsAllRecords = mutableListOf<DataTable>() // tables that need a full records load
        val needsSyncList = mutableListOf<DataTable>() // seeded tables that still need a delta sync
        // Holds the local definition so that the full records load can find a pending "data" page
        // and resume from it.
        val listOfTableDefinitions = listOf(localTableDefinition)

        // load all seed records
        val loadingTableCount = 1
        // Only one table is loaded here, so the count and total are both fixed at 1.
        val totalLoadingTableCount = 1
        progressDialog?.updateProgressMessage(appContext.getString(
            R.string.data_tables_downloading_lists_with_count,
            loadingTableCount, totalLoadingTableCount))
        // Adds the table to exactly one list: needsAllRecords when there are no seeds or a seed
        // file failed, or needsSyncList after the seeds are saved.
        downloadAndSaveSeedRecords(portalRepo, db, remoteTableDefinition, needsSyncList, needsAllRecords,
            loadingTableCount, totalLoadingTableCount, progressDialog)

        // download all records in all needed tables
        var getAllRecordsProgressStringTableNumber = 1
        var getAllRecordsProgressStringTotalTables = 1
        if (progressDialog != null)
        {
            progressDialog.startCounting(needsAllRecords.size, appContext.getString(R.string.data_tables_retrieving_records))
        }
        for (table in needsAllRecords)
        {
            if (progressDialog != null)
            {
                progressDialog.updateProgressMessage(
                    appContext.getString(R.string.data_tables_syncing_lists_count_of_count,
                        getAllRecordsProgressStringTableNumber, getAllRecordsProgressStringTotalTables))
            }
            // This call catches and logs its own errors, so a failure does not stop the delta step
            // below.
            downloadAndSaveAllTableRecords(portalRepo, db, listOfTableDefinitions, table)
        }

        if (progressDialog != null)
        {
            progressDialog.stopCounting(progressDialog.lastNonCountingMessage)
        }

        // Get deltas from remote to sync
        if (progressDialog != null)
        {
            progressDialog.startCounting(needsSyncList.size, appContext.resources.getQuantityString(R.plurals.data_tables_syncing_count, needsSyncList.size))
        }

        for (table in needsSyncList)
        {
            if (progressDialog != null)
            {
                progressDialog.incrementProgressBy(1)
            }
            if (progressDialog != null)
            {
                progressDialog.updateProgressMessage(appContext.getString(R.string.data_tables_syncing_lists_count_of_count, getAllRecordsProgressStringTableNumber, getAllRecordsProgressStringTotalTables))
            }

            // NoSuchElementException is caught before the general Throwable handler. Either way
            // one table's failure is logged and the loop continues.
            try
            {
                // The schema is brought in line with the remote columns before deltas are
                // inserted, so incoming records match the local table.
                checkAndUpdateMetaDataAndSchema(db, table)

                // Load remote record deltas into local DB
                syncLocalRecordsToDeltas(portalRepo, db, table, progressDialog)
            }
            catch (e: NoSuchElementException)
            {
                val message = "No local table definition found for remote table ${table.id}. Skipping schema check/update."
                Log.e(TAG, message)
                Utilities.logException(e, message)
                Utilities.logError(TAG, message)
            }
            catch (e: Throwable)
            {
                val message = "checkAndUpdateMetaDataAndSchema call - Error for remote table ${table.id}. Skipping."
                Log.e(TAG, message)
                Utilities.logException(e, message)
                Utilities.logError(TAG, message)
            }
        }

        if (progressDialog != null)
        {
            progressDialog.stopCounting(progressDialog.lastNonCountingMessage)
        }

        Log.i(TAG, "====== doFullTableLoad: complete. ======")
    }

    /**
     * Send all datatable offline records in the local database up to remote.
     * @param localTableDefinitions list of the tables in the database to sync with server
     */
    internal suspend fun pushLocalRecordUpdatesToRemote(
        localTableDefinitions: List<DataTable>, isOfflineRecord: Boolean,
        ioDispatcher: CoroutineDispatcher)
    {
        // for each table with local updates, send them up to remote
        // no point in checking for no-net or offline here, pushLocalRecordUpdateToRemote will handle it
        for (table in localTableDefinitions)
        {
            // Each call checks its own local-updates, offline and network conditions, so tables
            // that cannot be pushed just return.
            pushLocalRecordUpdateToRemote(table, isOfflineRecord, false, ioDispatcher)
        }
    }

    /**
     * Send locals for one table up to remote
     */
    suspend fun pushLocalRecordUpdateToRemote(
        dataTable: DataTable,
        isOfflineRecord: Boolean, // true if edit was created in offline mode
        isOnlineSingleRecordSave: Boolean,
        ioDispatcher: CoroutineDispatcher
    )
    {
        val workOffline = GlobalState.getInstance().isWorkOffline
        val netAvailable = Utilities.isNetworkAvailable()
        // No push is tried when there are no local updates, work-offline mode is on, or the
        // network is unavailable.
        if (!dataTable.hasLocalUpdates || workOffline || !netAvailable)
        {
            val message = "pushLocalRecordUpdateToRemote - hasLocalUpdates is false or we're offline. Won't attempt. hasLocalUpdates: ${dataTable.hasLocalUpdates} " +
                    "WorkOffline: $workOffline; " +
                    "NetworkAvailable: $netAvailable"
            Log.i(TAG, message)
            return
        }

        // The send runs on the given dispatcher, and this call suspends until it finishes.
        withContext(ioDispatcher) {
            sendLocalRecordUpdate(dataTable, isOnlineSingleRecordSave, isOfflineRecord)
        }
    }

    // Downloads the seed files for a table into the local db.
    //   - needsAllRecords: gets the table if it has no seeds and needs a full records load.
    //   - needsSyncList: gets a copy of the seeded table with its updated last sync date, for a delta sync.
    internal suspend fun downloadAndSaveSeedRecords(
        portalRepo: PortalRepository,
        db: DBAdapter,
        remoteTableDefinition: DataTable, // remote is new - from middleware
        needsSyncList: MutableList<DataTable>,
        needsAllRecords: MutableList<DataTable>,
        currentTableCount: Int,
        totalLoadingTableCount: Int,
        progressDialog: TaskProgressDialog?)
    {
        // get seed list from remote, save records to local db
        Log.i(TAG, "Retrieving seed list...")
        // Exceptions from this request are not caught here and pass to the caller.
        val seedList = portalRepo.getSeedListForDataTable(remoteTableDefinition.id)
        val seedFileList = seedList?.seeds

        // either the response from remote is bad, or there are no seeds in it - full load required
        if (seedList == null || seedFileList == null || seedFileList.isEmpty())
        {
            val message = "Table ${remoteTableDefinition.id} seed list null or empty. Need full records load."
            Log.i(TAG, message)
            needsAllRecords.add(remoteTableDefinition) // queue needs all records
            return
        }
        val totalRecords: Long = seedList.totalItemCount
        val seedFileCount = seedFileList.size

        // ...seed list looks good, so we can destroy our local table and remake a place
        // for this incoming seed records
        db.truncateTable(remoteTableDefinition.id)

        Log.i(TAG, "Seed File Count: $seedFileCount; Total Seed Records: $totalRecords")

        // Loop through list and download each seed record file. Save records to db.
        var seedFileCounter = 1 // 1-based counter for display in string
        var seedFileFailed = false
        // A file that throws is logged and skipped. The loop goes on, and the table is then queued
        // for a full records load instead of writing the last sync date.
        for (seed in seedFileList)
        {
            progressDialog?.updateProgressMessage(
                GlobalState.getInstance().getString(R.string.data_tables_retrieving_seed_count_of_count_for_table,
                    seedFileCounter, seedFileCount, currentTableCount, totalLoadingTableCount))

            Log.i(TAG, "Retrieving seed file $seedFileCounter of $seedFileCount...")

            try
            {
                val seedRecords = portalRepo.getSeedsForDataTable(remoteTableDefinition.id, seed.id)
                val records = seedRecords?.items
                // Defend against empty array additions, just in case (see above)
                if (seedRecords != null && records != null && records.isNotEmpty())
                {
                    Log.i(TAG, "Saving ${records.size} seed records to db...")
                    progressDialog?.updateProgressMessage(
                        GlobalState.getInstance().getString(R.string.data_tables_storing_seed_file_records))

                    // Insert into db
                    db.dataTablesInsertSeedRecords(seedRecords, remoteTableDefinition)
                    Log.i(TAG, "${records.size} seed records saved to db...")
                }
            }
            catch (e: Exception)
            {
                Utilities.logError(TAG, "Error processing seed file ${seed.id}; ${e.message}")
                seedFileFailed = true
            }
            // Incremented outside the try, so the "n of m" display stays aligned after a failed
            // file.
            seedFileCounter++
        }

        if (seedFileFailed)
        {
            needsAllRecords.add(remoteTableDefinition) // queue needs all records
            return
        }

        // Update lastSyncWithRemote for this table. At this point all work is
        // done for the given table
        db.dataTablesUpdateLastSyncWithRemote(remoteTableDefinition.id, seedList.lastSync)

        // We've updated the last sync date of these tables, so include them in the big list of
        // tables that need to have work done.
        // Use a copy of remote definition with updated sync date. Pass the whole thing to
        // caller so they can reference current lastSyncWithRemote and remoteTableDate from middleware.
        needsSyncList.add(remoteTableDefinition.copy(lastSyncWithRemote = seedList.lastSync))
        Log.i(TAG, "Seed record load complete. Updated table ${remoteTableDefinition.id} last sync with remote date: ${seedList.lastSync}.")
    }

    internal suspend fun downloadAndSaveAllTableRecords(
        portalRepo: PortalRepository,
        db: DBAdapter,
        localTableDefinitions: List<DataTable>,
        remoteTableDefinition: DataTable
    )
    {
        try
        {
            Log.i(TAG, "Retrieving all table records, table ${remoteTableDefinition.id}...")

            val localTableDef = localTableDefinitions.firstOrNull { it.id == remoteTableDefinition.id }
            // Resumes only from a pending page saved by this full records load, marked "data". A
            // "delta" marker is ignored.
            val pendingDataPage = if (localTableDef?.pendingDataPage != null && localTableDef.pendingDataType == "data") localTableDef.pendingDataPage else null
            // Captured before paging starts and saved as the last sync once every page is stored.
            val utcCurrentDateTimeString = Utilities.getUTCInstant().toString()

            // Start first request from the pending page, if any
            var paginatedData = portalRepo.getRecordsForDataTable(remoteTableDefinition.id, pendingDataPage)
            // Continue paging while the returned page has records and a continuation token
            while (true)
            {
                // Reset on every pass, so a null or empty page ends the loop.
                var continuationToken: String? = null
                if (paginatedData != null && !paginatedData.records.isEmpty())
                {
                    continuationToken = paginatedData.continuationToken
                    // Update and commit the pending token
                    if (!continuationToken.isNullOrBlank())
                    {
                        db.dataTablesUpdatePendingMarkers(remoteTableDefinition.id, paginatedData.continuationToken, "data")
                    }

                    // Insert into db
                    var message = "Inserting ${paginatedData.records.size} data table records to DB for table ${remoteTableDefinition.id}"
                    Utilities.logInfo(TAG, message)
                    db.dataTablesInsertOrUpdateExternalUpdateRecords(remoteTableDefinition, paginatedData.records)
                }

                if (continuationToken == null)
                {
                    break
                }

                // Request next page, if not done
                paginatedData = portalRepo.getRecordsForDataTable(remoteTableDefinition.id, continuationToken)
            }

            Log.i(TAG, "downloadAndSaveAllTableRecords - finished getting records for table ${remoteTableDefinition.id}.")
            // All done with this table, so clear 'last' continuation token
            db.dataTablesUpdatePendingMarkers(remoteTableDefinition.id, null, null)

            // Update sync marker here - if totally complete, don't have to update again when marking sync complete
            db.dataTablesUpdateLastSyncWithRemote(remoteTableDefinition.id, utcCurrentDateTimeString)
        }
        catch (e: Exception)
        {
            val err = "downloadAndSaveAllTableRecords error: ${e.message}"
            Log.e(TAG, err)
            Utilities.logException(e, "downloadAndSaveAllTableRecords error")
            Utilities.logError(TAG, err)
        }
    }

    // Compares the local table definition with the remote one and updates schema or metadata when they differ.
    // This check is for loading records and seeds, after a meta sync.
    fun checkAndUpdateMetaDataAndSchema(db: DBAdapter, remoteDefinition: DataTable)
    {
        val foundTableDef = db.dataTableGetDefinition(remoteDefinition.id)
        if (foundTableDef != null)
        {
            val schemaChanged = foundTableDef.columnNames != remoteDefinition.columnNames
            val definitionDateChanged = foundTableDef.remoteTableDate != remoteDefinition.remoteTableDate
            // A config date change counts as a meta-only change only when the columns match. The
            // schema branch updates the definition itself.
            val trueMetaChanged = !schemaChanged && foundTableDef.lastConfigUpdate != remoteDefinition.lastConfigUpdate

            // if neither remote schema, remote date nor non-schema table changes happened, we're done on exit.
            // continue if either remote date or non-schema table changes happened, and update caches/db
            if (schemaChanged)
            {
                val message = "checkAndUpdateMetaDataAndSchema - Table column changes detected. Updating schema for table ${foundTableDef.id}"
                Utilities.logInfo(TAG, message)

                val newColumnArray = remoteDefinition.dbColumnNamesAsList()
                val oldColumnArray = foundTableDef.dbColumnNamesAsList()
                // calculate column intersection between what we're receiving and what we have
                val updateColumns = newColumnArray.intersect(oldColumnArray).joinToString { it }
                db.dataTablesAlterTableStructure(foundTableDef.id, remoteDefinition, updateColumns)

                // update caches, and now that table is migrated we can save the updated remote date.
                db.dataTablesUpdateDefinition(remoteDefinition, false)

                return
            } else
            {
                // A change to the remote table date or a meta-only change updates the definition.
                // With neither, the table is skipped.
                if (!definitionDateChanged && !trueMetaChanged)
                {
                    // table columns, remote and lastConfigUpdated dates are ok unchanged. skip this table.
                    return
                } else
                {
                    // update caches and table def meta fields.
                    val message = "checkAndUpdateMetaDataAndSchema - Remote Table Date or Meta-only changes detected. Updating table data for table ${foundTableDef.id}"
                    Utilities.logInfo(TAG, message)

                    db.dataTablesUpdateDefinition(remoteDefinition, false)
                    return // done with this table
                }
            }
        } else
        {
            // this would indicate a major problem in which the local table def is gone. If so, big problem.
            val message = "checkAndUpdateMetaDataAndSchema - local table definition not found (should have been saved to local already) for table ${remoteDefinition.id}. Skipping."
            // This branch logs and returns without throwing.
            Log.e(TAG, message)
            Utilities.logError(TAG, message)
            return
        }
    }

    // Downloads record deltas for a table since its last sync and applies deletes and upserts to the local db.
    // A 409 conflict from the portal triggers a full reload of the table.
    suspend fun syncLocalRecordsToDeltas(portalRepo: PortalRepository,
                              db: DBAdapter, remoteTableDefinition: DataTable,
                              progressDialog: TaskProgressDialog?)
    {
        // Declared outside the try so the 409 handler can pass the local definition to the reload.
        var localTableDef: DataTable? = null
        try
        {
            Log.i(TAG, "Retrieving deltas, table ${remoteTableDefinition.id}...")
            val dataTableId = remoteTableDefinition.id
            localTableDef = db.dataTableGetDefinition(dataTableId)

            var continuationToken = DataTableContinuationToken(null)

            // Resumes only from a marker saved by a delta sync. A pending "data" marker from a
            // full records load is ignored here.
            if (localTableDef?.pendingDataPage != null && localTableDef.pendingDataType != null && localTableDef.pendingDataType == "delta")
            {
                // if set, resume from saved continuation point with a token set
                continuationToken = DataTableContinuationToken(localTableDef.pendingDataPage)
            }

            // Fixed fallback start date, used when there is no local definition or no stored last
            // sync.
            val lastSync = localTableDef?.lastSyncWithRemote ?: "2022-01-01T00:01:00.000Z"

            // Captured before the first request, so the stored sync point is never later than the
            // start of this download.
            val utcCurrentDateTimeString = Utilities.getUTCInstant().toString()

            // Start first request, resuming from a saved token if there is one
            var paginatedData = portalRepo.getDeltasForDataTable(dataTableId, lastSync, continuationToken)
            // Continue paging while the returned page has records and a continuation token
            while (true)
            {
                if (paginatedData != null && !paginatedData.records.isEmpty())
                {
                    // The next token is stored on each page so that an interrupted sync can resume
                    // from it through the "delta" marker read above.
                    continuationToken = if (paginatedData.continuationToken != null)
                    {
                        // Update and commit the pending token
                        db.dataTablesUpdatePendingMarkers(remoteTableDefinition.id, paginatedData.continuationToken, "delta")
                        DataTableContinuationToken(paginatedData.continuationToken)
                    } else
                    {
                        DataTableContinuationToken(null)
                    }

                    // Insert into db
                    var message: String
                    val deletes = mutableListOf<DataTableRecord>()
                    val upserts = mutableListOf<DataTableRecord>()

                    // convert remote relationship IDs to local
                    for (workRecord in paginatedData.records)
                    {
                        // Remap incoming remoteIds to local record IDs, for both deletes and upserts.
                        val linkedId = if (workRecord.remoteId != null)
                            // Runs one database lookup per record that has a remote id. Using the
                            // local id lets deletes and upserts target rows that already exist.
                            getLocalRecordIdForRemoteId(remoteTableDefinition.id, workRecord.remoteId)
                        else null
                        val finalRecord = if (linkedId != null) workRecord.copy(id = linkedId) else workRecord
                        // Only an explicit true counts as a delete. A false or null value is
                        // treated as an upsert.
                        if (finalRecord.deleted == true)
                        {
                            deletes.add(finalRecord)
                        } else
                        {
                            upserts.add(finalRecord)
                        }
                    }

                    // Within a page, deletes are applied before upserts.
                    if (deletes.isNotEmpty())
                    {
                        message =
                            "syncLocalRecordsToDeltas (delete) - page ${paginatedData.pageNumber} of ${paginatedData.totalPages} with page count ${paginatedData.pageSize}" +
                                    " and total records: ${paginatedData.totalCount}, Deleting ${deletes.size} data table records to DB for table ${remoteTableDefinition.id}"
                        Utilities.logInfo(TAG, message)
                        db.dataTablesDeleteRecords(remoteTableDefinition, deletes)
                    }

                    if (upserts.isNotEmpty())
                    {
                        message =
                            "syncLocalRecordsToDeltas - (upsert) page ${paginatedData.pageNumber} of ${paginatedData.totalPages} with page count ${paginatedData.pageSize}" +
                                    " and total records: ${paginatedData.totalCount}, Upserting ${upserts.size} data table records to DB for table ${remoteTableDefinition.id}"
                        Utilities.logInfo(TAG, message)
                        db.dataTablesInsertOrUpdateExternalUpdateRecords(remoteTableDefinition, upserts)
                    }
                } else
                {
                    // A null or empty page ends paging even if an earlier page had a token.
                    continuationToken = DataTableContinuationToken(null)
                }

                // ...loop until continuation token is empty
                if (continuationToken.continuationToken == null)
                {
                    break
                }

                paginatedData = portalRepo.getDeltasForDataTable(dataTableId, lastSync, continuationToken)
            }

            // Done with looping, token check, etc, for this table. Update all related statuses and
            // markers so we know it's fully synced.

            Log.i(TAG, "syncLocalRecordsToDeltas - finished syncing records for table ${remoteTableDefinition.id}. Updating stats...")
            // All done with this table, so clear 'last' continuation token
            db.dataTablesUpdatePendingMarkers(remoteTableDefinition.id, null, null)

            // Update sync marker here - if totally complete, don't have to update again when marking sync complete
            db.dataTablesUpdateLastSyncWithRemote(remoteTableDefinition.id, utcCurrentDateTimeString)
            Log.i(TAG, "syncLocalRecordsToDeltas - Markers and LastSyncWithRemote updated, table ${remoteTableDefinition.id}")

        }
        catch (e: GatekeeperException)
        {
            // Only a 409 response triggers the drop and reload, and only when the local definition
            // was read before the failure. Other status codes are logged and the table is left as
            // it is.
            if (e.statusCode == 409)
            {
                // Conflict error - need to do full table reload
                val message = "syncLocalRecordsToDeltas conflict error. Do full table reload for remoteTable: ${remoteTableDefinition.id}"
                Log.i(TAG, message)
                Utilities.logInfo(TAG, message)
                if (localTableDef != null)
                {
                    // Drop local and reload everything from seed records and up
                    dropTableAndReloadData(portalRepo, db, remoteTableDefinition, localTableDef, progressDialog)
                }
            }
            else
            {
                val err = "syncLocalRecordsToDeltas error: ${e.message}"
                Log.e(TAG, err)
                Utilities.logException(e, "syncLocalRecordsToDeltas error")
                Utilities.logError(TAG, err)
            }
        }
        catch (e: Exception)
        {
            val err = "syncLocalRecordsToDeltas error: ${e.message}"
            Log.e(TAG, err)
            Utilities.logException(e, "syncLocalRecordsToDeltas error")
            Utilities.logError(TAG, err)
        }
    }

    // Blocks the calling thread until initialization completes. The progress dialog is hidden in
    // every case, including after an error.
    fun initializeDataTables(progressDialog: TaskProgressDialog, activityScope: CoroutineScope)
    {
        Log.i(TAG, "=========== InitializeDataTables Start ============")
        val start = System.currentTimeMillis()
        val appContext = GlobalState.getInstance()
        val ioDispatcher = Dispatchers.IO
        try
        {
            progressDialog.showProgress(appContext.getString(R.string.data_tables_updating_lists))

            val db = DBAdapter()
            val allDefinitions = db.dataTableGetAllDefinitions()

            val portalService = portalNetworkService
            val portalRepo = PortalRepository(portalService)

            // runBlocking keeps this method synchronous for its caller while the suspend work runs
            // inside it.
            runBlocking {
                initializeDataTables(
                    activityScope,
                    this@DataTableSync,
                    allDefinitions, ioDispatcher,
                    portalRepo,
                    progressDialog, db
                )
            }
        }
        catch (e: Throwable)
        {
            val err = "initializeDataTables error: ${e.message}"
            Utilities.logException(e, "initializeDataTables error")
            Utilities.logError(TAG, err)
        }
        finally
        {
            progressDialog.hideProgress()
        }

        val duration = System.currentTimeMillis() - start
        Log.i(TAG, "=========== initializeDataTables: Done - duration: ${duration}ms ==============")
    }

    private fun getLocalRecordIdForRemoteId(dataTableId: String, remoteRecordId: String): String?
    {
        // Opens a new adapter for each lookup, and it is called once per delta record that has a
        // remote id.
        val db = DBAdapter()
        val record = db.dataTablesGetListRecordByRemoteId(dataTableId, remoteRecordId)
        return record?.id
    }
}

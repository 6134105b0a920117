package com.sydadex.fastfield.utility

import android.util.Log
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.gatekeeper.DataTablePortalException
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.network.portalNetworkService
import kotlinx.coroutines.CoroutineScope

// this routine only push one data table

internal suspend fun CoroutineScope.sendLocalRecordUpdate (dataTable: DataTable, isOnlineSingleRecordSave: Boolean, isOfflineRecord: Boolean) {
    try {
        val dbAdapter = DBAdapter()
        val portalRepository = PortalRepository(portalNetworkService)

        // only push local records that have local changes
        val localRecords = dbAdapter.dataTablesGetLocallyChangedListRecords(dataTable)
        var recordPatchError = false // set when any record fails to push; the definition is then left unchanged

        for (record in localRecords) {
            Log.i(getTAG(this), "=== pushLocalRecordUpdateToRemote - sending ${localRecords.size} records to portal for table ${dataTable.id}...")
            // Read from the record before any copy, so it still shows whether the local row was
            // never inserted remotely.
            var patchRecordOrigin = record.needsInsert // new records are added, all others are updated
            try {
                // if this is an offline record, flag it as such.  The patchRecordOrigin variable above will still reflect the original state of this record.
                val recordToSubmit = if (isOfflineRecord) {record.copy(isOfflineRecord = true)} else {record}
                // The history may be absent, and then no origin submission id is sent.
                var submissionHistory = dbAdapter.dataTableRecordSubmissionRetrieveByRecordId(recordToSubmit.id)
                // A null result means the record was not pushed: its change flags stay set, and
                // the definition keeps its local-updates flag for a later push.
                val recordToUpdate = if (patchRecordOrigin)  {
                    portalRepository.addNewRemoteDataTableRecord(dataTable.id, recordToSubmit, submissionHistory?.originSubmissionId)
                } else {
                    portalRepository.updateRemoteDataTableRecord(dataTable.id, recordToSubmit, submissionHistory?.originSubmissionId)
                }

                // push succeeded: clear the local change flags and keep the remote id
                if (recordToUpdate != null) {
                    // Copied from the stored record, not the submitted one, so the offline
                    // envelope flag is never saved locally.
                    val localRecordNoLongerNeedsUpdate = record.copy(
                        remoteId = recordToUpdate.remoteId,
                        isLocalOnly = false,
                        needsInsert = false
                    )
                    // now save to db
                    dbAdapter.dataTablesUpdateRecordIncludingLocalStatus(
                        dataTable,
                        localRecordNoLongerNeedsUpdate
                    )
                } else {
                    recordPatchError = true
                }
            }
            // a failed record doesn't stop the push unless this is an online single record save
            catch (ex: DataTablePortalException) {

                // keeps the definition from being updated after the loop
                recordPatchError = true

                val patchErrorMessage = "pushLocalRecordUpdateToRemote - DataTablePortalException for table: ${dataTable.id}, localRecord: ${record.id}, remoteId: ${record.remoteId}, statusCode: ${ex.statusCode}, errorId: ${ex.dataTableItemErrorId}, msg: ${ex.message}, ${ex.stackTrace[0]}"
                Utilities.logError(getTAG(this), patchErrorMessage)

                // the portal returned an item error id for this record
                if(!ex.dataTableItemErrorId.isNullOrEmpty()) {
                    // new record: delete the local copy
                    if (patchRecordOrigin) {
                        val patchFailDuplicateInsertRecordNoRemote = "pushLocalRecordUpdateToRemote, new record - dataTableItemErrorId exists.  Deleting local record. dataTable: ${dataTable.id}, localRecord: ${record.id}, remoteId: ${record.remoteId}, itemErrorId: ${ex.dataTableItemErrorId}"
                        Log.e(getTAG(this), patchFailDuplicateInsertRecordNoRemote)
                        Utilities.logError(getTAG(this), patchFailDuplicateInsertRecordNoRemote)

                        // The submission link for the record is removed before the record itself.
                        dbAdapter.dataTableRecordSubmissionDeleteByTableAndRecordId(dataTable.id, record.id)
                        dbAdapter.dataTablesDeleteRecords(dataTable, listOf(record))
                    }
                    // existing record: replace the local copy with the remote one
                    else if (!record.remoteId.isNullOrEmpty()) {
                        val patchFailDuplicateInsertRecordRemoteSaveRecently = "pushLocalRecordUpdateToRemote, record update - dataTableItemErrorId exists.  Refreshing local record. dataTable: ${dataTable.id}, localRecord: ${record.id}, remoteId: ${record.remoteId}, itemErrorId: ${ex.dataTableItemErrorId}"
                        Log.e(getTAG(this), patchFailDuplicateInsertRecordRemoteSaveRecently)
                        Utilities.logError(getTAG(this), patchFailDuplicateInsertRecordRemoteSaveRecently)

                        // The refreshed record takes the local id, so the existing row is
                        // overwritten instead of a second row being added.
                        val refreshedRemoteRecord = portalRepository.getRecordForDataTable(dataTable.id, record.remoteId)
                        val remoteLatestRecordWithLocalId = refreshedRemoteRecord?.copy(id = record.id, remoteId = record.remoteId)
                        // now save to db
                        dbAdapter.dataTablesUpdateRecordIncludingLocalStatus(
                            dataTable,
                            remoteLatestRecordWithLocalId
                        )
                    }
                }

                // other pushes go on with the next record
                if(!isOnlineSingleRecordSave) {continue}

                // an online single record save rethrows so the caller sees the error
                else {
                    // a duplicate new record is deleted locally before rethrowing
                    if(ex.statusCode == 409 && patchRecordOrigin) {
                        // Runs only for online single saves. A batch push keeps a 409 record
                        // without an item error id, and it is retried on the next push.
                        val patchFailDuplicateInsertRecordOnline = "pushLocalRecordUpdateToRemote, new record, online save attempt, duplicate record (HTTP 409).  Deleting local record. dataTable: ${dataTable.id}, localRecord: ${record.id}, remoteId: ${record.remoteId}"
                        Log.e(getTAG(this), patchFailDuplicateInsertRecordOnline)
                        Utilities.logError(getTAG(this), patchFailDuplicateInsertRecordOnline)

                        dbAdapter.dataTableRecordSubmissionDeleteByTableAndRecordId(
                            dataTable.id,
                            record.id
                        )
                        dbAdapter.dataTablesDeleteRecords(dataTable, listOf(record))
                    }
                    // This rethrow reaches the outer catch, which logs it a second time and throws
                    // it again, because isOnlineSingleRecordSave is true here.
                    throw ex
                }
            } catch (ex: Throwable) {
                // The portal exception was handled by the earlier catch, so only other failures
                // land here.
                recordPatchError = true
                val patchErrorMessage = "pushLocalRecordUpdateToRemote - error for table: ${dataTable.id}, record: ${record.id}, ${ex.message}, ${ex.stackTrace[0]}"
                Utilities.logError(getTAG(this), patchErrorMessage)
                Utilities.logException(ex, patchErrorMessage)
                if(!isOnlineSingleRecordSave) {continue}
                // A Throwable that is not an Exception skips the outer catch and its logging.
                throw ex
            }
        }

        // With no locally changed records the loop does nothing, and the definition is still
        // updated.
        if(!recordPatchError) {
            // all records pushed: clear the table's local-updates flag
            dbAdapter.dataTablesUpdateDefinition(dataTable.copy(hasLocalUpdates = false), true)
        }

    } catch (ex: Exception) {
        val patchErrorMessage = "pushLocalRecordUpdateToRemote - error for table: ${dataTable.id}, ${ex.message}, ${ex.stackTrace[0]}"
        Utilities.logError(getTAG(this), patchErrorMessage)
        Utilities.logException(ex, patchErrorMessage)
        // Batch callers get a plain return and never see the failure.
        if(!isOnlineSingleRecordSave) {return}
        throw ex
    }
}

/*
 * Runs a data-table sync as a child coroutine of the caller's scope and suspends until it
 * finishes. DataTableSyncAsyncJob receives all the dependencies, plus the async block's own scope
 * through run(this).
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.model.DataTable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Starts an async job that initializes the dataTables and waits for it to finish
 */
suspend fun initializeDataTables(
    activityScope: CoroutineScope,
    sync: DataTableSync,
    localTableDefinitions: List<DataTable>,
    ioDispatcher: CoroutineDispatcher,
    portalRepo: PortalRepository,
    progressDialog: TaskProgressDialog,
    db: DBAdapter
) {
    // The async block belongs to activityScope, so cancelling that scope also cancels the sync.
    val asyncJob : Deferred<Unit> = activityScope.async {
        DataTableSyncAsyncJob(sync, localTableDefinitions, ioDispatcher, portalRepo, progressDialog, db).run(this)
    }
    // join only waits for the job to finish. Unlike await, it does not rethrow the job's exception
    // here.
    asyncJob.join()
}

/*
 * Backs a lookup-list picker for one form field by loading the field's data table definition,
 * paging the table's rows with a search filter, and keeping an observable selection seeded from
 * the field's current value. Rows go from a DataTableListPagingSource through a Pager into a
 * StateFlow, and reloadList rebuilds that chain whenever the search text changes or a sync
 * finishes. Selection edits stay in memory until saveSelectedItemsToField or
 * clearAllListSelections writes them to the field. syncListToPortal pushes local edits, pulls
 * server deltas and schema changes on the application scope, and then reloads.
 */
package com.sydadex.fastfield.viewmodels

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.data.DataTableListPagingSource
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.fieldmodels.DataSource
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableDataSource
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.DataTableSync
import com.sydadex.fastfield.utility.DataTableUtils
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.LibraryUtils
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.getTAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class DataTablesListViewModel(
    val field: Field,
    containingSectionGuid: String,
    val filterValue: String?
) : ViewModel() {
    /**
     * Sync work is launched on this scope rather than viewModelScope, so cancelling viewModelScope
     * does not cancel that job itself.
     */
    private val appScope = GlobalState.getInstance().applicationScope
    internal val ioDispatcher = Dispatchers.IO
    private val globalState = GlobalState.getInstance()

    internal val db = DBAdapter()
    private val currentForm = globalState.currentForm
    private val containingSection = currentForm.getSectionBySectionGuid(containingSectionGuid)
    /**
     * Read once at construction; when null, paging, record adding and sync all do nothing or
     * report false.
     */
    val tableDefinition: DataTable? = getDataTableDefinition(field.lookupListId)

    /**
     * Evaluated once, so later connectivity changes are not reflected here or in
     * syncToRemoteEnabled.
     */
    val isOnline = !globalState.isWorkOffline && Utilities.isNetworkAvailable()
    var syncToRemoteEnabled = isOnline
    val searchQuery = mutableStateOf("")
    val showProgress = mutableStateOf(false)

    /**
     * Starts empty so collectors have a value before the first page arrives; each reloadList run
     * replaces it.
     */
    internal val _dataSourceDisplayList = MutableStateFlow<PagingData<DataTableDataSource>>(
        value = PagingData.empty()
    )
    val dataSourceDisplayList = _dataSourceDisplayList.asStateFlow()
    private var reloadJob: Job? = null

    /**
     * Kotlin runs initializers in declaration order, so this runs before isMultiSelect and
     * selectedFieldListValues exist; reloadList must only use properties declared above this
     * block.
     */
    init {
        reloadList()
    }

    val isMultiSelect = field.allowMultiSelect
    /**
     * A non-null field value is treated as a List<DataSource>, and each entry is rebuilt as a
     * DataTableDataSource tagged with the value column (or the name column) so the existing
     * selection shows up.
     */
    @Suppress("UNCHECKED_CAST")
    val selectedFieldListValues: SnapshotStateList<DataTableDataSource> = if (field.value != null) {
        (field.value as List<DataSource>).map { item ->
            DataTableDataSource(
                item.id,
                item.remoteId,
                field.valueColumn ?: field.nameColumn,
                false,
                false,
                item.name,
                item.value,
                item.filterValue,
                item.numberValue
            )
        }.toMutableStateList()
    } else {
        mutableStateListOf()
    }

    private fun getDataTableDefinition(tableId: String): DataTable? {
        return db.dataTableGetDefinition(tableId)
    }

    /**
     * The source captures the current search text, so a new source is built on every reload; it is
     * null when there is no table definition.
     */
    private fun getDataTableListPagingSource(): DataTableListPagingSource? {
        val tableDefinition = tableDefinition ?: return null
        val displayColumns = LibraryUtils.dataTablesGetFieldSpecifiedColumns(field)
        return DataTableListPagingSource(db, tableDefinition, displayColumns, filterValue, searchQuery.value)
    }

    fun reloadList() {
        // Cancelling the previous job keeps a single collector writing to the StateFlow;
        // cachedIn(this) ties the page cache to that job, so the cache is dropped with it.
        reloadJob?.cancel()
        reloadJob = viewModelScope.launch {
            val dtSource = getDataTableListPagingSource() ?: return@launch

            // Pages hold 50 rows, the next page loads within 50 rows of the edge, and at most 200
            // rows (four pages) stay in memory.
            Pager(
                config = PagingConfig(pageSize = 50, prefetchDistance = 50, enablePlaceholders = true, maxSize = 200),
                pagingSourceFactory = { dtSource }
            ).flow.cachedIn(this).collect { rows ->
                _dataSourceDisplayList.value = rows
            }
        }
    }

    fun isAddRecordAllowed() : Boolean {
        return tableDefinition?.config?.allowDevicesToContribute ?: false
    }

    fun onSearchQueryChange(queryText: String) {
        searchQuery.value = queryText
        reloadList()
    }

    /**
     * Multi-select matches by id: selecting an id already present or deselecting an absent one
     * changes nothing. Single-select clears first, so the list holds at most one item and
     * deselecting leaves it empty.
     */
    fun changeItemSelected(item: DataTableDataSource, selected: Boolean) {
        if (field.allowMultiSelect) {
            val idx = selectedFieldListValues.indexOfFirst { it.id == item.id }
            if (selected) {
                if (idx == -1) selectedFieldListValues.add(item)
            } else {
                if (idx > -1) selectedFieldListValues.removeAt(idx)
            }
        } else {
            selectedFieldListValues.clear()
            if (selected) selectedFieldListValues.add(item)
        }
    }

    fun getSelectedItemsAsDataSource() : List<DataSource> {
        return selectedFieldListValues.map { item ->
            DataSource(
                item.id,
                item.remoteId,
                item.name,
                item.value,
                item.filterValue,
                item.numberValue,
                field.valueColumn ?: field.nameColumn
            )
        }
    }

    /**
     * An empty selection stores an empty list here, whereas clearAllListSelections stores null.
     */
    fun saveSelectedItemsToField() {
        val dataSourceList = getSelectedItemsAsDataSource()
        field.value = dataSourceList
        DataTableUtils.populateDataTableMetaData(
            dataSourceList,
            tableDefinition,
            field,
            containingSection
        )
    }

    fun clearAllListSelections() {
        selectedFieldListValues.clear()
        field.value = null
    }

    /**
     * Does nothing without a table definition; the flags are set before launching so the UI can
     * block repeated syncs.
     */
    fun syncListToPortal() {
        // sync data pull from server, then reloadList() call
        if (tableDefinition != null) {
            Log.i(getTAG(this), "=== syncListToPortal - Start...")
            showProgress.value = true
            syncToRemoteEnabled = false

            viewModelScope.launch {
                // Runs in order: push local updates, pull server deltas, then refetch the
                // definition and update metadata and schema.
                val appScopeJob = appScope.launch {
                    // Force push of any local offline updates for the current data table
                    DataTableSync().pushLocalRecordUpdateToRemote(tableDefinition, isOfflineRecord = false, isOnlineSingleRecordSave = false,
                        ioDispatcher
                    )
                        // Get most recent delta from the server and update the data table locally
                    DataTableSync().syncLocalRecordsToDeltas(PortalRepository(portalNetworkService),
                            db, tableDefinition, null
                        )
                        // Fully replace the metadata if required/requested
                    val tableDef =
                        PortalRepository(portalNetworkService).getDataTableDefinition(tableDefinition.id)
                    // The schema check is skipped when the server returns no definition.
                    if (tableDef != null) {
                        DataTableSync().checkAndUpdateMetaDataAndSchema(db, tableDef)
                    }
                    Log.i(
                        getTAG(this),
                        "=== syncListToPortal - done syncing and checking for structure updates. calling reloadList()"
                    )
                }
                appScopeJob.join()
                // Runs after join so the new paging source reads the synced table; reloadList only
                // launches the reload, so progress is hidden before new pages arrive.
                reloadList()

                syncToRemoteEnabled = isOnline
                showProgress.value = false
                Log.i(getTAG(this), "=== syncListToPortal - reloadList() call complete")
            }
        }
    }

    fun targetTableExists(): Boolean {
        return db.tableExists(tableDefinition?.id)
    }

}

/*
 * Lets the user edit one row of a local data table referenced by a form field. At construction it
 * loads the row, or starts a blank one that needs an insert, then loads the table definition and
 * its field configuration and builds a list of editable column items from them. The UI changes
 * that list through the update methods, each of which replaces one item found by column key.
 * persistRecord turns the items back into a row map, saves it locally, links new rows to the form
 * submission and flags the table as locally updated. It then pushes the change to the remote in
 * viewModelScope and reports SUCCESS, ERROR or CONFLICT through notifyPersistResult.
 */
package com.sydadex.fastfield.viewmodels

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sydadex.fastfield.data.DBAdapter
import com.sydadex.fastfield.enums.DataTableFieldType
import com.sydadex.fastfield.fieldmodels.FastFieldLocation
import com.sydadex.fastfield.fieldmodels.Field
import com.sydadex.fastfield.gatekeeper.DataTablePortalException
import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableColumnEditItem
import com.sydadex.fastfield.model.DataTableConfig
import com.sydadex.fastfield.model.DataTableField
import com.sydadex.fastfield.model.DataTablePersistResult
import com.sydadex.fastfield.model.DataTableRecord
import com.sydadex.fastfield.model.DataTableRecordSubmission
import com.sydadex.fastfield.model.ValidationState
import com.sydadex.fastfield.utility.DataTableSync
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.getTAG

import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.owasp.encoder.Encode

/**
 * dataTableRecordId null or blank means a new record. formSubmissionId is only read when a new
 * record is inserted, to link that record to its originating submission.
 */
class DataTablesRecordEditViewModel (
    private val ioDispatcher: CoroutineDispatcher,
    val field: Field,
    private val dataTableRecordId: String?,
    private val formSubmissionId: String?
) : ViewModel() {

    /**
     * Set to true while the columns are built if any configured field is a LOCATION field, and
     * never reset to false.
     */
    var hasLocationField: Boolean = false

    /**
     * Receives one result per persistRecord call on every path, including every failure path, so
     * observers can always close the save flow.
     */
    private val _notifyPersistResult = MutableLiveData<DataTablePersistResult>()
    val notifyPersistResult: LiveData<DataTablePersistResult> get() = _notifyPersistResult

    // Must be initialized before the columns are built in init
    private val _dataTableRecord: MutableState<DataTableRecord?> = initDataTableRecord()

    // Alerts Support
    private val _showRecordSaveDuplicateRecordAlert: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Each alert flag is raised by its display method near the end of the class and lowered by the
     * matching confirm method.
     */
    val showRecordSaveDuplicateRecordAlert = _showRecordSaveDuplicateRecordAlert.asStateFlow()
    private val _showRecordSaveAlert: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showRecordSaveAlert = _showRecordSaveAlert.asStateFlow()
    private val _showLocationCaptureAlert: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val showLocationCaptureAlert = _showLocationCaptureAlert.asStateFlow()
    fun confirmRecordSaveDuplicateRecordAlert() {
        _showRecordSaveDuplicateRecordAlert.value = false
    }
    fun confirmRecordSaveAlert() {
        _showRecordSaveAlert.value = false
    }
    fun confirmLocationCaptureAlert() {
        _showLocationCaptureAlert.value = false
    }

    /**
     * Assigned once in init. If the table is not found these stay null and columnsForEdit starts
     * empty.
     */
    private val tableDefinition: DataTable?
    private val tableConfig: DataTableConfig?
    private val fieldDefinitions: List<DataTableField>?

    // Editable column items of the current record
    val columnsForEdit: MutableStateFlow<SnapshotStateList<DataTableColumnEditItem>>

    init {
        tableDefinition = getDataTableDefinition(field.lookupListId)
        tableConfig = tableDefinition?.config
        fieldDefinitions = tableConfig?.fields

        columnsForEdit = getRecordColumnsForEdit()
    }

    /**
     * A blank id gives a fresh record with empty data and needsInsert = true. Otherwise the stored
     * record is loaded, which may be null, and then no columns are built.
     */
    private fun initDataTableRecord(): MutableState<DataTableRecord?> {
        if (dataTableRecordId.isNullOrBlank()) {
            val data = emptyMap<String, Any>()
            return mutableStateOf(DataTableRecord(remoteId = null, deleted = false, data = data, needsInsert = true))
        } else {
            return mutableStateOf(getDataTableRecord(field.lookupListId, dataTableRecordId))
        }
    }

    private val _validationState = MutableStateFlow(ValidationState())
    val validationState: StateFlow<ValidationState> = _validationState.asStateFlow()

    /**
     * Copies the current state, so other ValidationState fields are kept.
     */
    fun toggleIsValidating(isValidating: Boolean) {
        val newState: ValidationState = _validationState.value.copy(isValidating = isValidating)
        _validationState.value = newState
    }

    /**
     * True only while the remote push launched by persistRecord is running.
     */
    val isLoading: MutableState<Boolean> = mutableStateOf(false)

    /**
     * A required column fails only when both its boolean selection is null and its text is null or
     * empty. A required BOOL column set to false passes. A required STRING column holding ""
     * fails, but "  " passes because whitespace is not checked here.
     */
    fun isRecordValid(): Boolean {
        for (column in columnsForEdit.value) {
            if (column.isRequired) {
                if (column.isBooleanFieldSelected == null && column.fieldTextValue.isNullOrEmpty()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Only fields whose key maps to a database column get an item, in the order of the table
     * config. Any exception, such as valueOf on an unknown type name or a null record id, is
     * logged and only that field is skipped.
     */
    private fun getRecordColumnsForEdit(): MutableStateFlow<SnapshotStateList<DataTableColumnEditItem>> {
        val outputColumns = mutableStateListOf<DataTableColumnEditItem>()

        fieldDefinitions?.forEach { field ->
            try {
                if (_dataTableRecord.value != null) {
                    val dbColumn = tableDefinition?.dbColumnNameFromColumnName(field.key)
                    if (dbColumn != null) {
                        // Locale.ROOT keeps the uppercase type name the same on every device
                        // locale, so it matches the enum constant names.
                        val fieldType =
                            DataTableFieldType.valueOf(field.type.uppercase(Locale.ROOT))
                        val rawFieldValue = _dataTableRecord.value?.data?.get(field.key)
                        val recordId = _dataTableRecord.value?.id!!

                        // A BOOL item gets null text and a selection that is true only when the
                        // stored value equals Boolean true: stored true gives true, stored 1 gives
                        // false and a missing key gives null. NUMERIC values are formatted by
                        // Utilities.formatNumericToString, and other values use toString. Allowed
                        // values are sorted.
                        val columnEditItem = DataTableColumnEditItem(
                            fieldType,
                            field.key,
                            recordId,
                            field.displayName ?: "",
                            field.isRequired,
                            field.allowsInsert == true,
                            field.allowsUpdate == true,
                            if (fieldType == DataTableFieldType.BOOL) null else
                                if (fieldType == DataTableFieldType.NUMERIC) Utilities.formatNumericToString(
                                    rawFieldValue
                                ) else rawFieldValue?.toString(),
                            if (fieldType == DataTableFieldType.BOOL) _dataTableRecord.value?.data?.get(
                                field.key
                            )?.equals(true) else null,
                            field.allowCaptureTime,
                            field.allowedValues?.map { it.value }?.sorted()
                        )

                        if (fieldType == DataTableFieldType.LOCATION) hasLocationField = true

                        outputColumns.add(columnEditItem)
                    }
                }
            } catch (e: Exception) {
                Utilities.logError(getTAG(this), "getRecordColumnsForEdit error: " + e.message)
                Utilities.logException(e, "getRecordColumnsForEdit")
            }
        }
        // The flow holds the same SnapshotStateList instance that the update methods mutate in
        // place.
        return MutableStateFlow(outputColumns)
    }

    /**
     * The item is found by columnKey rather than by identity, so a stale copy of an item still
     * updates the current entry. An unknown key is ignored.
     */
    fun updateItemFieldText(item: DataTableColumnEditItem, fieldText: String?) {

        val itemIndex = columnsForEdit.value.indexOfFirst { it.columnKey == item.columnKey }
        if (itemIndex < 0) return

        val updatedItem = columnsForEdit.value[itemIndex].copy(fieldTextValue = fieldText)
        // The list is mutated in place and the same instance is set back, so the StateFlow sees an
        // equal value and does not emit. Compose picks up the change from the SnapshotStateList
        // write itself.
        columnsForEdit.update { currentList ->
            // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
            currentList.apply {
                this[itemIndex] = updatedItem
            }
        }
    }

    /**
     * Numeric text is stored exactly as typed. Trimming happens only in persistRecord.
     */
    fun updateItemFieldNumeric(item: DataTableColumnEditItem, fieldText: String?) {
        val itemIndex = columnsForEdit.value.indexOfFirst { it.columnKey == item.columnKey }
        if (itemIndex < 0) return

        val updatedItem = columnsForEdit.value[itemIndex].copy(fieldTextValue = fieldText)
        columnsForEdit.update { currentList ->
            // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
            currentList.apply {
                this[itemIndex] = updatedItem
            }
        }
    }

    fun updateItemBoolValue(item: DataTableColumnEditItem, booleanValue: Boolean?) {

        val itemIndex = columnsForEdit.value.indexOfFirst { it.columnKey == item.columnKey }
        if (itemIndex < 0) return

        val updatedItem = columnsForEdit.value[itemIndex].copy(isBooleanFieldSelected = booleanValue)
        columnsForEdit.update { currentList ->
            // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
            currentList.apply {
                this[itemIndex] = updatedItem
            }
        }
    }

    /**
     * The branch is chosen from the passed item's fieldType. BOOL clears the selection, and every
     * other type clears the text.
     */
    fun clearItemValue(item: DataTableColumnEditItem) {
        val itemIndex = columnsForEdit.value.indexOfFirst { it.columnKey == item.columnKey }
        if (itemIndex < 0) return

        when (item.fieldType) {
            DataTableFieldType.BOOL -> {
                val updatedItem = columnsForEdit.value[itemIndex].copy(isBooleanFieldSelected = null)
                columnsForEdit.update { currentList ->
                    // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
                    currentList.apply {
                        this[itemIndex] = updatedItem
                    }
                }
            }
            else -> {
                val updatedItem = columnsForEdit.value[itemIndex].copy(fieldTextValue = null)
                columnsForEdit.update { currentList ->
                    // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
                    currentList.apply {
                        this[itemIndex] = updatedItem
                    }
                }
            }
        }
    }

    /**
     * The row map is rebuilt from columnItems. NUMERIC and text-like values are trimmed, so "  "
     * is saved as "". A BOOL selection of true is saved as 1, false as 0 and no selection as null.
     */
    fun persistRecord(columnItems: List<DataTableColumnEditItem>) {
        Log.i(getTAG(this), "Persisting row ${_dataTableRecord.value?.id} to local table ${tableDefinition?.id}")

        val adapter = DBAdapter()
        val updatedRowData = mutableMapOf<String, Any?>()

        columnItems.forEach { item ->
            when(item.fieldType) {
                DataTableFieldType.NUMERIC -> {
                    updatedRowData[item.columnKey] = item.fieldTextValue?.trim()
                }
                DataTableFieldType.BOOL -> {
                    if (item.isBooleanFieldSelected != null) {
                        val boolFieldValue = if (item.isBooleanFieldSelected == true) 1 else 0
                        updatedRowData[item.columnKey] = boolFieldValue
                    }
                    else updatedRowData[item.columnKey] = null
                }
                DataTableFieldType.DATETIME, DataTableFieldType.STRING,
                    DataTableFieldType.LOCATION, DataTableFieldType.LIST -> {
                    updatedRowData[item.columnKey] = item.fieldTextValue?.trim()
                }
            }
        }

        // The saved record is flagged as changed locally, so the push sends it. A new record (still
        // needing an insert) takes the insert-or-update call, an existing one the update. data is
        // replaced outright, so keys missing from columnItems are dropped.
        _dataTableRecord.value = _dataTableRecord.value?.copy(isLocalOnly = true, data = updatedRowData)

        val record = _dataTableRecord.value
        // needsInsert is true only for a record created by initDataTableRecord with a blank id, so
        // it selects the insert-or-update path.
        val insertSpecialTableRecord = (record != null && record.needsInsert)

        val success = if (insertSpecialTableRecord) adapter.dataTablesInsertOrUpdateRecord(tableDefinition, _dataTableRecord.value) else
            adapter.dataTablesUpdateRecordIncludingLocalStatus(tableDefinition, _dataTableRecord.value)

        if (insertSpecialTableRecord) {
            // The submission link is written only when the local save succeeded and the table id,
            // the record id and formSubmissionId are all non-empty.
            val validRecordSubmission = success && !tableDefinition?.id.isNullOrEmpty() && !_dataTableRecord.value?.id.isNullOrEmpty() &&
                    !formSubmissionId.isNullOrEmpty()
            if (validRecordSubmission) {
                // Insert record submission for the new record if we have valid data to do so.
                val recordSubmission = DataTableRecordSubmission(
                    dataTableId = tableDefinition?.id!!,
                    recordId = _dataTableRecord.value?.id!!,
                    originSubmissionId = formSubmissionId!!
                )
                adapter.dataTableRecordSubmissionInsert(recordSubmission)
            } else {
                // Not fatal: the failure is only logged.
                val errorMessage = Encode.forJava("persistRecord - Invalid input for dataTableRecordSubmissionInsert, won't attempt insert - dataTableId: " +
                        "${tableDefinition?.id}, recordId: ${_dataTableRecord.value?.id}, submissionId: $formSubmissionId")
                Log.e(getTAG(this), errorMessage)
                Utilities.logError(getTAG(this), errorMessage)
            }
        }

        // If the local save fails, nothing is flagged or pushed, and ERROR is posted at the end.
        if (success) {
            // Set hasLocalUpdates to true in the DB for the table
            val savedTable = tableDefinition?.copy(hasLocalUpdates = true)
            // The table must be flagged with hasLocalUpdates so the push in the coroutine below
            // has local changes to pick up.
            val setHasLocalUpdatesStatusSuccess = adapter.dataTablesUpdateDefinition(savedTable, true)

            if (!setHasLocalUpdatesStatusSuccess) {
                val errorMessage = "persistRecord succeeded but set hasLocalUpdates failed - " +
                        "table: ${tableDefinition?.id}; record: ${_dataTableRecord.value?.id}"
                Log.e(getTAG(this), errorMessage)
                Utilities.logError(getTAG(this), errorMessage)
            }

            if (savedTable != null) {
                // The coroutine is cancelled when the view model is cleared. The push is handed
                // ioDispatcher for its background work, and results are posted from the scope's
                // own dispatcher.
                viewModelScope.launch {
                    try {
                        isLoading.value = true

                        Log.i(getTAG(this), "=== persistRecord - check/send record ${_dataTableRecord.value?.id} (table ${savedTable.id}) update to remote...")
                        val dataTableSync = DataTableSync()
                        dataTableSync.pushLocalRecordUpdateToRemote(savedTable, false, true, ioDispatcher)

                        isLoading.value = false

                        // A successful push still reports ERROR if flagging the table as locally
                        // updated failed earlier.
                        if (setHasLocalUpdatesStatusSuccess) {
                            _notifyPersistResult.value = DataTablePersistResult(
                                status = DataTablePersistResult.Status.SUCCESS,
                                internalRecordId = _dataTableRecord.value?.id ?: ""
                            )
                        } else {
                            _notifyPersistResult.value = DataTablePersistResult(
                                status = DataTablePersistResult.Status.ERROR,
                                internalRecordId = _dataTableRecord.value?.id ?: ""
                            )
                        }
                    } catch (e: DataTablePortalException) {
                        isLoading.value = false

                        // An HTTP 409 from the portal is reported as CONFLICT, and any other
                        // status code is reported as ERROR.
                        if (e.statusCode != 409) {
                            _notifyPersistResult.value = DataTablePersistResult(
                                status = DataTablePersistResult.Status.ERROR,
                                internalRecordId = _dataTableRecord.value?.id ?: ""
                            )
                        } else {
                            _notifyPersistResult.value = DataTablePersistResult(
                                status = DataTablePersistResult.Status.CONFLICT,
                                internalRecordId = _dataTableRecord.value?.id ?: ""
                            )
                        }
                    } catch (e: Exception) {
                        isLoading.value = false

                        _notifyPersistResult.value = DataTablePersistResult(
                            status = DataTablePersistResult.Status.ERROR,
                            internalRecordId = _dataTableRecord.value?.id ?: ""
                        )
                    }
                }
            } else {
                // Without a table definition there is nothing to push, so ERROR is reported even
                // though the row write succeeded.
                isLoading.value = false
                _notifyPersistResult.value = DataTablePersistResult(
                    status = DataTablePersistResult.Status.ERROR,
                    internalRecordId = _dataTableRecord.value?.id ?: ""
                )
            }
        } else {
            isLoading.value = false
            _notifyPersistResult.value = DataTablePersistResult(
                status = DataTablePersistResult.Status.ERROR,
                internalRecordId = _dataTableRecord.value?.id ?: ""
            )
        }
    }

    /**
     * Each lookup creates its own DBAdapter. This one is used in init before the columns are
     * built.
     */
    private fun getDataTableDefinition(tableId: String): DataTable? {
        val dbAdapter = DBAdapter()
        return dbAdapter.dataTableGetDefinition(tableId)
    }

    private fun getDataTableRecord(tableId: String, recordId: String?): DataTableRecord? {
        val dbAdapter = DBAdapter()
        return dbAdapter.dataTablesGetListRecord(tableId, recordId)
    }

    fun displayRecordSaveDuplicateRecordAlert() {
        _showRecordSaveDuplicateRecordAlert.value = true
    }

    fun displayRecordSaveAlert() {
        _showRecordSaveAlert.value = true
    }

    fun displayLocationCaptureAlert() {
        _showLocationCaptureAlert.value = true
    }

    /**
     * Stores the location as "latitude,longitude" text: latitude 12.5 and longitude -3.25 give
     * "12.5,-3.25", which persistRecord saves like any string.
     */
    fun setSelectedLocation(location: FastFieldLocation, columnKey: String) {
        val itemIndex = columnsForEdit.value.indexOfFirst { it.columnKey == columnKey }
        if (itemIndex < 0) return

        val updatedItem = columnsForEdit.value[itemIndex].copy(fieldTextValue = "${location.latitude}" + "," + "${location.longitude}")
        columnsForEdit.update { currentList ->
            // "update" requires SnapshotStateList so we use mutableStateListOf and not toMutableList
            currentList.apply {
                this[itemIndex] = updatedItem
            }
        }
    }

    /**
     * Replaces the whole list. Later index-based updates work on the new list, and the flow emits
     * because the instance differs.
     */
    fun updateColumnsForEdit(updatedColumnsForEdit: SnapshotStateList<DataTableColumnEditItem>) {
        columnsForEdit.value = updatedColumnsForEdit
    }

}

package com.sydadex.fastfield.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.sydadex.fastfield.enums.DataTableFieldType
import com.sydadex.fastfield.model.DataTableColumnEditItem
import com.sydadex.fastfield.model.ValidationState

import kotlinx.coroutines.flow.StateFlow

/**
 * Renders the edit row for items[i], choosing the field composable by the record's field type.
 */
internal class DataTableRecordEditItemContent(
    private val items: List<DataTableColumnEditItem>,
    private val isNewRecord: Boolean,
    private val validationStateFlow: StateFlow<ValidationState>,
    private val onFieldTextChanged: (DataTableColumnEditItem, String) -> Unit,
    private val onClearClicked: (DataTableColumnEditItem) -> Unit,
    private val onFieldNumericChanged: (DataTableColumnEditItem, String?) -> Unit,
    private val onBoolFalseClicked: (DataTableColumnEditItem) -> Unit,
    private val onBoolTrueClicked: (DataTableColumnEditItem) -> Unit,
    private val doMapSearch: (DataTableColumnEditItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must index this same items list. i == 0 is passed only to string, numeric and list
        // fields, marking the first row.
        val record = items[i]
        // On a new record, every type skips columns that disallow insert, and the row emits
        // nothing. If row 0 is skipped, no rendered field gets the first-row flag.
        when (record.fieldType) {
            DataTableFieldType.STRING -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableStringField(
                record,
                validationStateFlow,
                i == 0,
                onFieldTextChanged,
                onClearClicked,
            )

            DataTableFieldType.NUMERIC -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableNumericField(
                record,
                validationStateFlow,
                i == 0,
                onFieldNumericChanged,
                onClearClicked,
            )

            DataTableFieldType.BOOL -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableBoolField(
                record,
                validationStateFlow,
                onBoolFalseClicked,
                onBoolTrueClicked,
                onClearClicked,
            )

            DataTableFieldType.LOCATION -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableLocationField(
                record,
                validationStateFlow,
                doMapSearch,
                onFieldTextChanged,
                onClearClicked,
            )

            DataTableFieldType.LIST -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableListField(
                record,
                validationStateFlow,
                i == 0,
                onFieldTextChanged,
                onClearClicked,
            )

            DataTableFieldType.DATETIME -> if (!record.allowsInsert && isNewRecord) {
                // Skip fields where insert is not allowed on new records
            } else DataTableDateTimeField(
                record,
                validationStateFlow,
                onFieldTextChanged,
                onClearClicked,
            )
        }
    }
}

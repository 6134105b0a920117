/*
 * Carries one editable data-table cell between Android components as a Parcelable: its type, keys,
 * label, edit permissions and current value, with null, false or empty defaults.
 */
package com.sydadex.fastfield.model

import android.os.Parcelable
import com.sydadex.fastfield.enums.DataTableFieldType
import kotlinx.parcelize.Parcelize

@Parcelize
data class DataTableColumnEditItem(
    val fieldType: DataTableFieldType,
    val columnKey: String,
    val rowId: String,
    val label: String,
    val isRequired: Boolean,
    val allowsInsert: Boolean,
    val allowsUpdate: Boolean,
    val fieldTextValue: String? = null,
    val isBooleanFieldSelected: Boolean? = null,
    val showTimeOption: Boolean? = false,
    val listFieldOptions: List<String>? = emptyList()
) : Parcelable

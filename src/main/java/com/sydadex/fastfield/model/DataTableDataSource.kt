/*
 * Holds one data-table entry's ids, display, filter and numeric values, and its selection state;
 * isEditing defaults to false.
 */
package com.sydadex.fastfield.model

data class DataTableDataSource(
    val id: String,
    val remoteId: String?,
    val valueColumnId: String,
    val isEditing: Boolean = false,
    val isSelected: Boolean,
    val name: String?,
    val value: String?,
    val filterValue: String?,
    val numberValue: Double?
) {

}

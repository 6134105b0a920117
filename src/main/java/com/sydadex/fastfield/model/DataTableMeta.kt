/*
 * Holds a table id, optional name and value column ids, and selected items, serialized by Moshi.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableMeta(val id: String, val nameColumnId: String?, val valueColumnId: String?,
                         val selectedItems: List<DataTableSelectedItemsMeta>)

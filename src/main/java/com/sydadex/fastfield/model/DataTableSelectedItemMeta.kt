package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

/**
 * The chosen item's name and value, its score column value (if any) and its filter value, as
 * stored in the field's data table metadata.
 */
@JsonClass(generateAdapter = true)
data class DataTableSelectedItemMeta(
    val name: String,
    val value: Any,
    val score: Any?,
    val filterValue: String?
)

/*
 * Pairs a required selection with item and device ids that may be null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableSelectedItemsMeta(
    val itemId: String?,
    val selection: DataTableSelectedItemMeta,
    val deviceItemId: String?
)

/*
 * Pairs a record id with its values keyed by string name.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableSeedRecord(
    val id: String,
    val data: Map<String, Any>
)

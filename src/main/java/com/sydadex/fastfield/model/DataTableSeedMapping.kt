/*
 * Pairs a source field name with a destination field name.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableSeedMapping(
    val sourceField: String,
    val destinationField: String
)

/*
 * Pairs an identifier with an item count; both values are required and non-null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableSeedItem(val id: String, val itemCount: Int)

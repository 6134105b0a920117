/*
 * Holds one result entry; every property is nullable and defaults to null.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ResultItem
(
    val id: EventId? = null,
    val status: String? = null,
    val statusCode: Int? = null,
    val errors: List<ApiError>? = null)

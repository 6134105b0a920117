/*
 * Asset tracker API error body; each property defaults to null when absent.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiError(
    val field: String? = null,
    val code: String? = null,
    val message: String? = null
)

/*
 * Holds an asset tracker API reply; statusCode is required, and every other field may be null.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PortalApiAssetTrackerResponse(
    val summary: Summary? = null,
    val results: List<ResultItem>? = null,
    val errorMessage: String? = null,
    val statusCode: Int,
    val errors: List<ApiError>? = null
)

/*
 * Holds the decoded photo insights reply: a status code, a list of findings and an error message,
 * each null by default.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiPhotoInsightsResponse(
    @Json(name = "statusCode")   val statusCode: Int? = null,
    @Json(name = "data")         val data: List<AiPhotoFinding>? = null,
    @Json(name = "errorMessage") val errorMessage: String? = null,
)

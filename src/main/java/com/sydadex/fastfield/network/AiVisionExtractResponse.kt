/*
 * Response envelope whose status code, list of extraction results and error message are all
 * optional and default to null.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiVisionExtractResponse(
    @Json(name = "statusCode")   val statusCode: Int? = null,
    @Json(name = "data")         val data: List<AiVisionExtractResult>? = null,
    @Json(name = "errorMessage") val errorMessage: String? = null,
)

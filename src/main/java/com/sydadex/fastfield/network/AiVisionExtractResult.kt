/*
 * One extracted field result: its value, field key, display name and confidence score, each
 * optional and null when absent.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiVisionExtractResult(
    @Json(name = "value")        val value: String? = null,
    @Json(name = "fieldKey")     val fieldKey: String? = null,
    @Json(name = "displayName")  val displayName: String? = null,
    @Json(name = "confidence")   val confidence: Double? = null,
)

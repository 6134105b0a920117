package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A single form field, as described to the AI Vision service.
 */
@JsonClass(generateAdapter = true)
data class AiVisionFieldInput(
    @Json(name = "fieldKey") val fieldKey: String,
    @Json(name = "fieldName") val fieldName: String,
    @Json(name = "hintText") val hintText: String? = null,
    @Json(name = "sectionName") val sectionName: String? = null,
)

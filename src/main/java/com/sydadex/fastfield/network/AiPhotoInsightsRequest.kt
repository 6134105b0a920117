/*
 * Request body for AI photo insights: Base64 image data, its media type defaulting to JPEG, an AI
 * type and a prompt.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiPhotoInsightsRequest(
    @Json(name = "imageBase64")    val imageBase64: String,
    @Json(name = "imageMediaType") val imageMediaType: String = "image/jpeg",
    @Json(name = "aiType")         val aiType: String,
    @Json(name = "aiPrompt")       val aiPrompt: String
)

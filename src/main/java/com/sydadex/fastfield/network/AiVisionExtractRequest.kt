/*
 * Request body carrying a base64-encoded image, its media type (JPEG unless given), and the list
 * of fields to extract.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AiVisionExtractRequest(
    @Json(name = "imageBase64")     val imageBase64: String,
    @Json(name = "imageMediaType")  val imageMediaType: String = "image/jpeg",
    @Json(name = "fields")          val fields: List<AiVisionFieldInput>,
)

/*
 * Moshi-serialized result whose fields all have defaults, so any subset of success, route and
 * error can build it.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateTeamInfoResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "route") val route: String? = null,
    @Json(name = "error") val error: String? = null,
)

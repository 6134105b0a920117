/*
 * Moshi-serialized payload in which only companyName must be given; commandName defaults to
 * "Trial.UpdateTeamInfo" and estimatedNumberOfUsers to null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateTeamInfoRequest(
    @Json(name = "companyName") val companyName: String,
    @Json(name = "estimatedNumberOfUsers") val estimatedNumberOfUsers: String? = null,
    @Json(name = "commandName") val commandName: String = "Trial.UpdateTeamInfo",
)

/*
 * Holds the signup reply; any key missing from the JSON falls back to false for the two flags and
 * to null for orgId, token and error.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SignupResponse(
    @Json(name = "trialCreateFailed")   val trialCreateFailed: Boolean = false,
    @Json(name = "orgId")               val orgId: String? = null,
    @Json(name = "token")               val token: String? = null,
    @Json(name = "error")               val error: String? = null,
    @Json(name = "goToLogin")           val goToLogin: Boolean = false,
)

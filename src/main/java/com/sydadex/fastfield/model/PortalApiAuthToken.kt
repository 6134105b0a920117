/*
 * Holds an access token response; Json annotations map the snake_case keys access_token,
 * token_type and expires_in.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PortalApiAuthToken(
    @Json(name = "access_token")
    val accessToken: String,
    @Json(name = "token_type")
    val tokenType: String,
    @Json(name = "expires_in")
    val expireSeconds: Long
)

/*
 * Describes a social-signup request body: two required tokens, an optional time zone id, and a
 * command name and platform that fall back to fixed strings when omitted.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SocialSignupRequest(
  @Json(name = "idToken") public val idToken: String,
  @Json(name = "recaptchaToken") public val recaptchaToken: String,
  @Json(name = "timeZoneId") public val timeZoneId: String? = null,
  @Json(name = "commandName") public val commandName: String = "Trial.SignupWithSocial",
  @Json(name = "platform") public val platform: String = "android",
)

/*
 * Holds an environment name, a prefix, an API base URL and a direct-signup flag. Any absent field
 * leaves its string null and allowDirectSignup false.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class TrialEnvironment(
  @Json(name = "environment") public val environment: String? = null,
  @Json(name = "environmentPrefix") public val environmentPrefix: String? = null,
  @Json(name = "apiBaseUrl") public val apiBaseUrl: String? = null,
  @Json(name = "allowDirectSignup") public val allowDirectSignup: Boolean = false,
)

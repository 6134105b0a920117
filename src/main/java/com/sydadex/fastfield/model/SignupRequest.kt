/*
 * Carries the fields of an email trial signup that Moshi turns into JSON. Phone and time zone may
 * stay null, while commandName and platform fall back to fixed values when not given.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SignupRequest(
    @Json(name = "email")            val email: String,
    @Json(name = "name")             val name: String,
    @Json(name = "password")         val password: String,
    @Json(name = "phone")            val phone: String? = null,
    @Json(name = "recaptchaToken")   val recaptchaToken: String,
    @Json(name = "timeZoneId")       val timeZoneId: String? = null,
    @Json(name = "commandName")      val commandName: String = "Trial.SignupWithEmail",
    @Json(name = "platform")         val platform: String = "android"
)

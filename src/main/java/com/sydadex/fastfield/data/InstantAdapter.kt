/*
 * Moshi adapter that writes an Instant as its ISO-8601 string and parses it back.
 */
package com.sydadex.fastfield.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import java.time.Instant

object InstantAdapter {
    @ToJson
    fun toJson(instant: Instant): String = instant.toString()

    @FromJson
    fun fromJson(value: String): Instant = Instant.parse(value)
}

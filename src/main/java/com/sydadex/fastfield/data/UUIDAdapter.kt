/*
 * Moshi adapter that writes a UUID as its standard string and parses it back.
 */
package com.sydadex.fastfield.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import java.util.UUID

object UUIDAdapter {
    @ToJson
    fun toJson(uuid: UUID): String = uuid.toString()

    @FromJson
    fun fromJson(uuidString: String): UUID = UUID.fromString(uuidString)
}

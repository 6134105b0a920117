/*
 * Converts PortalApiAuthToken between Kotlin and a snake_case JSON object, mapping access_token,
 * token_type and expires_in to the camelCase properties. Every key is required and must be
 * non-null. fromJson collects values in any order and skips unknown keys. It then throws if any of
 * the three keys was never seen.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PortalApiAuthTokenJsonAdapter(moshi: Moshi) : JsonAdapter<PortalApiAuthToken>() {
  /**
   * Indexes 0 to 2 here pick the when branches in fromJson, so the key order and the branch
   * numbers must stay in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "token_type", "expires_in")

  /**
   * One string adapter serves both accessToken and tokenType.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "accessToken")

  private val longAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, emptySet(), "expireSeconds")

  override fun toString(): String = "GeneratedJsonAdapter(PortalApiAuthToken)"

  override fun fromJson(reader: JsonReader): PortalApiAuthToken {
    var accessToken: String? = null
    var tokenType: String? = null
    var expireSeconds: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          accessToken = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("accessToken", "access_token", reader)
        }
        1 -> {
          tokenType = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("tokenType", "token_type", reader)
        }
        // expires_in must be a whole number within Long range, or the reader throws; its value is
        // stored as is, so 3600 becomes expireSeconds = 3600.
        2 -> {
          expireSeconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expireSeconds",
              "expires_in", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PortalApiAuthToken(
        accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token",
            reader),
        tokenType = tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
        expireSeconds = expireSeconds ?: throw Util.missingProperty("expireSeconds",
            "expires_in", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: PortalApiAuthToken?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the JSON spelling from the Json annotations, so fromJson can read this
    // output back.
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("token_type")
    stringAdapter.toJson(writer, value_.tokenType)
    writer.name("expires_in")
    longAdapter.toJson(writer, value_.expireSeconds)
    writer.endObject()
  }
}

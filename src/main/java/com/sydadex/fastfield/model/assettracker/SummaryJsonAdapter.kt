/*
 * Converts Summary to and from JSON with Moshi. All four integer keys are required, so fromJson
 * collects them in nullable locals and builds Summary directly, with no bitmask or reflection. One
 * Int adapter serves every field.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class SummaryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Summary>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total", "succeeded", "failed",
      "retryable")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "total")

  /**
   * 29 is the exact result length: 21 + 7 + 1.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Summary").append(')') }

  override fun fromJson(reader: JsonReader): Summary {
    var total: Int? = null
    var succeeded: Int? = null
    var failed: Int? = null
    var retryable: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for any key throws at once, and a repeated key simply overwrites the earlier
        // value.
        0 -> total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total",
            reader)
        1 -> succeeded = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("succeeded",
            "succeeded", reader)
        2 -> failed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("failed", "failed",
            reader)
        3 -> retryable = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("retryable",
            "retryable", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Keys other than the four are skipped along with their values, including nested objects
          // or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys are checked in parameter order, so if both total and failed are missing, the
    // error names total.
    return Summary(
        total = total ?: throw Util.missingProperty("total", "total", reader),
        succeeded = succeeded ?: throw Util.missingProperty("succeeded", "succeeded", reader),
        failed = failed ?: throw Util.missingProperty("failed", "failed", reader),
        retryable = retryable ?: throw Util.missingProperty("retryable", "retryable", reader)
    )
  }

  /**
   * Null is rejected; otherwise all four counts are always written in a fixed order.
   */
  override fun toJson(writer: JsonWriter, value_: Summary?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    intAdapter.toJson(writer, value_.total)
    writer.name("succeeded")
    intAdapter.toJson(writer, value_.succeeded)
    writer.name("failed")
    intAdapter.toJson(writer, value_.failed)
    writer.name("retryable")
    intAdapter.toJson(writer, value_.retryable)
    writer.endObject()
  }
}

/*
 * Converts DataTableSelectedItemMeta to and from a JSON object with the keys name, value, score
 * and filterValue, using one Moshi adapter per field that is resolved once in the constructor.
 * fromJson walks the object's keys in whatever order they arrive and keeps the latest value for
 * each. It then checks that name and value were seen before it builds the instance. toJson writes
 * the four keys in a fixed order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DataTableSelectedItemMetaJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSelectedItemMeta>() {
  /**
   * selectName returns the index of a key in this list, so the order here must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "value", "score", "filterValue")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "name")

  /**
   * value goes through Moshi's untyped adapter, so it decodes to a Map, List, String, Double or
   * Boolean; a JSON null for it is rejected in fromJson.
   */
  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "value")

  private val nullableAnyAdapter: JsonAdapter<Any?> =
      moshi.adapter(Any::class.java, emptySet(), "score")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "filterValue")

  override fun toString(): String = "GeneratedJsonAdapter(DataTableSelectedItemMeta)"

  override fun fromJson(reader: JsonReader): DataTableSelectedItemMeta {
    var name: String? = null
    var value_: Any? = null
    var score: Any? = null
    var filterValue: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and a JSON null for score or filterValue just
      // leaves that field null.
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
              reader)
        }
        1 -> {
          value_ = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
              reader)
        }
        2 -> score = nullableAnyAdapter.fromJson(reader)
        3 -> filterValue = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DataTableSelectedItemMeta(
        name = name ?: throw Util.missingProperty("name", "name", reader),
        value = value_ ?: throw Util.missingProperty("value__", "value", reader),
        score = score,
        filterValue = filterValue
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableSelectedItemMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("value")
    anyAdapter.toJson(writer, value_.value)
    writer.name("score")
    nullableAnyAdapter.toJson(writer, value_.score)
    writer.name("filterValue")
    nullableStringAdapter.toJson(writer, value_.filterValue)
    writer.endObject()
  }
}

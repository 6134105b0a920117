/*
 * Converts DataTableSeedRecord to and from a JSON object holding an id string and a free-form data
 * object, using Moshi. Unknown keys are skipped on read, and both keys are required and must not
 * be null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class DataTableSeedRecordJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSeedRecord>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "id")

  /**
   * With Any as the value type, Moshi's object adapter reads nested values as maps, lists,
   * strings, booleans or Doubles, so a whole number such as 5 comes back as 5.0.
   */
  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "data")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("DataTableSeedRecord").append(')')
    }

  /**
   * Locals start null so a missing key is detected after the loop.
   */
  override fun fromJson(reader: JsonReader): DataTableSeedRecord {
    var id: String? = null
    var data_: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        // Error messages here use data_ as the property name and data as the JSON name.
        1 -> data_ = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
            "data", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DataTableSeedRecord(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        data = data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableSeedRecord?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("data")
    mapOfStringAnyAdapter.toJson(writer, value_.data)
    writer.endObject()
  }
}

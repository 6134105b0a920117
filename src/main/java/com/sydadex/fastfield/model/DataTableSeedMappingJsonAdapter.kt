/*
 * Converts DataTableSeedMapping to and from a two-key JSON object with Moshi, using a single
 * string adapter for both fields. Reading accepts the keys in any order and ignores extra ones;
 * both keys must be present and non-null or reading throws.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class DataTableSeedMappingJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSeedMapping>() {
  /**
   * Index 0 is sourceField and 1 is destinationField, matching the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sourceField", "destinationField")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "sourceField")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("DataTableSeedMapping").append(')')
    }

  override fun fromJson(reader: JsonReader): DataTableSeedMapping {
    var sourceField: String? = null
    var destinationField: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key occurs twice, the last value wins.
      when (reader.selectName(options)) {
        0 -> sourceField = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sourceField",
            "sourceField", reader)
        1 -> destinationField = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("destinationField", "destinationField", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, input {"sourceField":"a"} reads fine up to here, then throws for
    // destinationField.
    return DataTableSeedMapping(
        sourceField = sourceField ?: throw Util.missingProperty("sourceField", "sourceField",
            reader),
        destinationField = destinationField ?: throw Util.missingProperty("destinationField",
            "destinationField", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableSeedMapping?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes sourceField before destinationField every time, whatever order the input had.
    writer.beginObject()
    writer.name("sourceField")
    stringAdapter.toJson(writer, value_.sourceField)
    writer.name("destinationField")
    stringAdapter.toJson(writer, value_.destinationField)
    writer.endObject()
  }
}

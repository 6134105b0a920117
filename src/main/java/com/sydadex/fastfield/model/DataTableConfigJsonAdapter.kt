/*
 * Converts DataTableConfig to and from a JSON object with Moshi. fromJson accepts keys in any
 * order, matches them against options by index and holds each value in a nullable local. It builds
 * the config only after the object ends, so both keys must be present with non-null values. toJson
 * writes the two keys in a fixed order and hands each value to the boolean and list adapters,
 * which are obtained once from the Moshi instance.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DataTableConfigJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableConfig>() {
  /**
   * The index order here must match the when branches in fromJson: 0 is the flag and 1 is the
   * field list.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("allowDevicesToContribute",
      "fields")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "allowDevicesToContribute")

  private val listOfDataTableFieldAdapter: JsonAdapter<List<DataTableField>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DataTableField::class.java),
      emptySet(), "fields")

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DataTableConfig").append(')') }

  override fun fromJson(reader: JsonReader): DataTableConfig {
    var allowDevicesToContribute: Boolean? = null
    var fields: List<DataTableField>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails here at once with unexpectedNull, while an absent key is caught only
        // after the loop, by missingProperty.
        0 -> allowDevicesToContribute = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("allowDevicesToContribute", "allowDevicesToContribute", reader)
        1 -> fields = listOfDataTableFieldAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "fields", "fields", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skips the whole value, nested arrays or objects included, so an extra key such as
          // {"x":[1]} is ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"fields":[]} alone reaches this point with the flag still null and throws
    // missingProperty for allowDevicesToContribute.
    return DataTableConfig(
        allowDevicesToContribute = allowDevicesToContribute ?: throw
            Util.missingProperty("allowDevicesToContribute", "allowDevicesToContribute", reader),
        fields = fields ?: throw Util.missingProperty("fields", "fields", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableConfig?) {
    // A null config is rejected here; callers that need to write null must wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("allowDevicesToContribute")
    booleanAdapter.toJson(writer, value_.allowDevicesToContribute)
    writer.name("fields")
    listOfDataTableFieldAdapter.toJson(writer, value_.fields)
    writer.endObject()
  }
}

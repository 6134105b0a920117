/*
 * Reads and writes DataTableSelectedItemsMeta as a JSON object. The nested selection object goes
 * to the Moshi adapter for DataTableSelectedItemMeta, which is looked up once at construction.
 * fromJson accepts keys in any order and skips unknown ones. Only selection must be present and
 * non-null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DataTableSelectedItemsMetaJsonAdapter(moshi: Moshi) :
    JsonAdapter<DataTableSelectedItemsMeta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("itemId", "selection", "deviceItemId")

  /**
   * One nullable string adapter serves both itemId and deviceItemId.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "itemId")

  private val dataTableSelectedItemMetaAdapter:
      JsonAdapter<DataTableSelectedItemMeta> =
      moshi.adapter(DataTableSelectedItemMeta::class.java, emptySet(), "selection")

  override fun toString(): String = "GeneratedJsonAdapter(DataTableSelectedItemsMeta)"

  override fun fromJson(reader: JsonReader): DataTableSelectedItemsMeta {
    var itemId: String? = null
    var selection: DataTableSelectedItemMeta? = null
    var deviceItemId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> itemId = nullableStringAdapter.fromJson(reader)
        1 -> {
          // A JSON null for selection fails here, while a missing selection key fails later at the
          // constructor call; both throw Moshi's JsonDataException.
          selection = dataTableSelectedItemMetaAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("selection", "selection", reader)
        }
        2 -> deviceItemId = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DataTableSelectedItemsMeta(
        itemId = itemId,
        selection = selection ?: throw Util.missingProperty("selection", "selection", reader),
        deviceItemId = deviceItemId
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableSelectedItemsMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Both ids are always named, and whether a null id is written as null or dropped depends on
    // the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("itemId")
    nullableStringAdapter.toJson(writer, value_.itemId)
    writer.name("selection")
    dataTableSelectedItemMetaAdapter.toJson(writer, value_.selection)
    writer.name("deviceItemId")
    nullableStringAdapter.toJson(writer, value_.deviceItemId)
    writer.endObject()
  }
}

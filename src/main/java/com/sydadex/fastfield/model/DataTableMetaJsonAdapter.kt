/*
 * Converts DataTableMeta to and from a JSON object with Moshi. fromJson collects the four keys
 * into locals in any order and skips unknown keys. It then builds the object through the plain
 * constructor, since no parameter has a default. id and selectedItems must be present and
 * non-null, while a missing or null column id gives null. toJson writes the four keys back in the
 * same order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DataTableMetaJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableMeta>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "nameColumnId",
      "valueColumnId", "selectedItems")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "nameColumnId")

  /**
   * The list adapter is built from a parameterized List type, so each element is read and written
   * by the adapter Moshi supplies for DataTableSelectedItemsMeta.
   */
  private val listOfDataTableSelectedItemsMetaAdapter:
      JsonAdapter<List<DataTableSelectedItemsMeta>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      DataTableSelectedItemsMeta::class.java), emptySet(), "selectedItems")

  override fun toString(): String = "GeneratedJsonAdapter(DataTableMeta)"

  override fun fromJson(reader: JsonReader): DataTableMeta {
    var id: String? = null
    var nameColumnId: String? = null
    var valueColumnId: String? = null
    var selectedItemsMeta: List<DataTableSelectedItemsMeta>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> id = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("id", "id", reader)
        1 -> nameColumnId = nullableStringAdapter.fromJson(reader)
        2 -> valueColumnId = nullableStringAdapter.fromJson(reader)
        // An empty JSON array is accepted and gives an empty list; only null or a missing key
        // fails.
        3 -> selectedItemsMeta = listOfDataTableSelectedItemsMetaAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("selectedItems", "selectedItems", reader)
      }
    }
    reader.endObject()
    // Required values are checked only after endObject, so a missing id is reported once the whole
    // object has been consumed.
    return DataTableMeta(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        nameColumnId = nameColumnId,
        valueColumnId = valueColumnId,
        selectedItems = selectedItemsMeta ?: throw Util.missingProperty("selectedItems", "selectedItems", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("nameColumnId")
    nullableStringAdapter.toJson(writer, value_.nameColumnId)
    writer.name("valueColumnId")
    nullableStringAdapter.toJson(writer, value_.valueColumnId)
    writer.name("selectedItems")
    listOfDataTableSelectedItemsMetaAdapter.toJson(writer, value_.selectedItems)

    writer.endObject()
  }

}

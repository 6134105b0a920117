/*
 * Reads and writes DataTableSeedList as a JSON object with Moshi, using one shared adapter for the
 * three string fields, one for the item list and one for the count. fromJson collects each known
 * key into a nullable local, then builds the object once the whole object has been read, so keys
 * may come in any order. toJson writes the five keys in a fixed order and never emits nulls.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("unused")
class DataTableSeedListJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSeedList>() {
  /**
   * The position of each name here is the index selectName returns, so it must stay in step with
   * the when branches below: dataTableGuid is 0, totalItemCount is 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("dataTableGuid", "accountGuid", "seeds",
      "lastSync", "totalItemCount")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "dataTableGuid")

  /**
   * The element type is built at run time because a plain class token cannot express
   * List<DataTableSeedItem>.
   */
  private val listOfDataTableSeedItemAdapter: JsonAdapter<List<DataTableSeedItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DataTableSeedItem::class.java),
      emptySet(), "seeds")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "totalItemCount")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("DataTableSeedList").append(')')
    }

  override fun fromJson(reader: JsonReader): DataTableSeedList {
    var dataTableGuid: String? = null
    var accountGuid: String? = null
    var seeds: List<DataTableSeedItem>? = null
    var lastSync: String? = null
    var totalItemCount: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key simply overwrites the earlier value.
      when (reader.selectName(options)) {
        // An explicit JSON null for any field throws rather than leaving the local unset.
        0 -> dataTableGuid = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("dataTableGuid", "dataTableGuid", reader)
        1 -> accountGuid = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("accountGuid", "accountGuid", reader)
        2 -> seeds = listOfDataTableSeedItemAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("seeds", "seeds", reader)
        3 -> lastSync = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("lastSync", "lastSync", reader)
        4 -> totalItemCount = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("totalItemCount", "totalItemCount", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null and throws here, naming the field.
    return DataTableSeedList(
        dataTableGuid = dataTableGuid ?: throw Util.missingProperty("dataTableGuid",
            "dataTableGuid", reader),
        accountGuid = accountGuid ?: throw Util.missingProperty("accountGuid", "accountGuid",
            reader),
        seeds = seeds ?: throw Util.missingProperty("seeds", "seeds", reader),
        lastSync = lastSync ?: throw Util.missingProperty("lastSync", "lastSync", reader),
        totalItemCount = totalItemCount ?: throw Util.missingProperty("totalItemCount",
            "totalItemCount", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: DataTableSeedList?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("dataTableGuid")
    stringAdapter.toJson(writer, value_.dataTableGuid)
    writer.name("accountGuid")
    stringAdapter.toJson(writer, value_.accountGuid)
    writer.name("seeds")
    listOfDataTableSeedItemAdapter.toJson(writer, value_.seeds)
    writer.name("lastSync")
    stringAdapter.toJson(writer, value_.lastSync)
    writer.name("totalItemCount")
    longAdapter.toJson(writer, value_.totalItemCount)
    writer.endObject()
  }
}

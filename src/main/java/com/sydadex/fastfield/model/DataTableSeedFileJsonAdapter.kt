/*
 * Reads and writes DataTableSeedFile as JSON with Moshi. fromJson walks the object once, matching
 * each key against options and storing the value in a local. Once the object is closed, it builds
 * the data class and throws if a required field is absent. Required fields are dataTableGuid,
 * accountGuid and fieldMapping. toJson writes all six fields in a fixed order, including nulls
 * that the nested adapters emit.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DataTableSeedFileJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSeedFile>() {
    /**
     * Each name's position here is the index that selectName returns, so this order must match the
     * when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("dataTableGuid", "accountGuid",
        "items", "pageItemCount", "page", "fieldMapping")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "dataTableGuid")
    private val nullableListOfDataTableSeedRecordAdapter:
            JsonAdapter<List<DataTableSeedRecord>?>
            = moshi.adapter<List<DataTableSeedRecord>?>(Types.newParameterizedType(List::class.java,
            DataTableSeedRecord::class.java), emptySet(), "items")
    /**
     * The boxed Integer type lets an explicit JSON null come through as null for pageItemCount and
     * page.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
        emptySet(), "pageItemCount")
    /**
     * The adapter is typed nullable, but fromJson rejects a null fieldMapping, so only the
     * non-null result reaches the constructor.
     */
    private val listOfDataTableSeedMappingAdapter:
            JsonAdapter<List<DataTableSeedMapping>?>
            = moshi.adapter<List<DataTableSeedMapping>?>(Types.newParameterizedType(List::class.java,
            DataTableSeedMapping::class.java), emptySet(), "fieldMapping")

    override fun toString(): String = "GeneratedJsonAdapter(DataTableSeedFile)"

    override fun fromJson(reader: JsonReader): DataTableSeedFile {
        var dataTableGuid: String? = null
        var accountGuid: String? = null
        var items: List<DataTableSeedRecord>? = null
        // These start at 0, matching the constructor defaults. A missing key gives 0, while an
        // explicit null in the JSON overwrites it with null.
        var pageItemCount: Int? = 0
        var page: Int? = 0
        var fieldMapping: List<DataTableSeedMapping>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns 0–5 for a known name and -1 otherwise; an unknown name is left unread.
            when (reader.selectName(options)) {
                0 -> dataTableGuid = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("dataTableGuid", "dataTableGuid", reader)

                1 -> accountGuid = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("accountGuid", "accountGuid", reader)

                2 -> items = nullableListOfDataTableSeedRecordAdapter.fromJson(reader)

                3 -> pageItemCount = nullableIntAdapter.fromJson(reader)

                4 -> page = nullableIntAdapter.fromJson(reader)

                5 -> fieldMapping = listOfDataTableSeedMappingAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("fieldMapping", "fieldMapping", reader)

                -1 -> {
                    // After a -1 match, the name is still pending, so it must be skipped before
                    // its value can be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching this point with a null required local means the key never appeared, which is
        // reported as a missing property rather than an unexpected null.
        return DataTableSeedFile(
            dataTableGuid = dataTableGuid ?: throw
                    Util.missingProperty("dataTableGuid", "dataTableGuid", reader),
            accountGuid = accountGuid ?: throw
                    Util.missingProperty("accountGuid", "accountGuid", reader),
            items = items,
            pageItemCount = pageItemCount,
            page = page,
            fieldMapping = fieldMapping ?: throw
                    Util.missingProperty("fieldMapping", "fieldMapping", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableSeedFile?) {
        // Null values are refused here, and wrapping with nullSafe handles them before this method
        // runs.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dataTableGuid")
        stringAdapter.toJson(writer, value_.dataTableGuid)
        writer.name("accountGuid")
        stringAdapter.toJson(writer, value_.accountGuid)
        writer.name("items")
        nullableListOfDataTableSeedRecordAdapter.toJson(writer, value_.items)
        writer.name("pageItemCount")
        nullableIntAdapter.toJson(writer, value_.pageItemCount)
        writer.name("page")
        nullableIntAdapter.toJson(writer, value_.page)
        writer.name("fieldMapping")
        listOfDataTableSeedMappingAdapter.toJson(writer, value_.fieldMapping)
        writer.endObject()
    }
}

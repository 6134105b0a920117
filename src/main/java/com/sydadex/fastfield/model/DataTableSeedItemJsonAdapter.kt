/*
 * Converts DataTableSeedItem to and from JSON with Moshi. Both fields are required, and unknown
 * keys are skipped. A JSON null for either field fails at once, while a missing key fails only
 * after the object ends.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DataTableSeedItemJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableSeedItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "itemCount")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "id")
    /**
     * The primitive int type refuses JSON null, and the elvis on the read covers the nullable
     * return type.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!,
        emptySet(), "itemCount")

    override fun toString(): String = "GeneratedJsonAdapter(DataTableSeedItem)"

    override fun fromJson(reader: JsonReader): DataTableSeedItem {
        var id: String? = null
        // Null marks "not seen yet", so a missing key can be told apart after the loop.
        var itemCount: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("id", "id", reader)

                // For example, {"id":"a","itemCount":null} stops here with an unexpected-null
                // error naming itemCount.
                1 -> itemCount = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("itemCount", "itemCount", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"id":"a"} reaches this point with itemCount still null and throws a
        // missing-property error.
        return DataTableSeedItem(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            itemCount = itemCount ?: throw Util.missingProperty("itemCount", "itemCount", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableSeedItem?) {
        // Null values are refused here; nullSafe() must wrap this adapter to write them.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("itemCount")
        intAdapter.toJson(writer, value_.itemCount)
        writer.endObject()
    }
}

/*
 * Moshi adapter that reads and writes DataTableAllowedValue as a JSON object with a single string
 * "value" property. Reading matches property names against the prebuilt options, skips unknown
 * names, and throws if "value" is null or absent. Writing rejects a null object unless the adapter
 * is wrapped with nullSafe.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DataTableAllowedValueJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableAllowedValue>() {
    /**
     * selectName returns 0 for "value" and -1 for any name not in this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("value")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "value")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DataTableAllowedValue").append(')')
    }

    override fun fromJson(reader: JsonReader): DataTableAllowedValue {
        var value_: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for value fails here, before the rest of the object is read.
                0 -> value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "value" appears more than once, the last one read wins.
        return DataTableAllowedValue(
            value_ ?: throw Util.missingProperty("value__", "value", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableAllowedValue?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("value")
        stringAdapter.toJson(writer, value_.value)
        writer.endObject()
    }
}

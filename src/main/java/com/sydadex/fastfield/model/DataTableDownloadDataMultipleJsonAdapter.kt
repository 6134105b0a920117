/*
 * Converts DataTableDownloadDataMultiple to and from JSON with Moshi, handling only the "data"
 * key. The constructor takes the concrete type argument for T and builds a delegate adapter for
 * DataTableDownloadPage<T>, so the page and its records are read and written through that
 * delegate. fromJson rejects a null or absent "data", and it skips any other key.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Type

class DataTableDownloadDataMultipleJsonAdapter<T : DataTablePageableData>(
    moshi: Moshi,
    types: Array<out Type>
) : JsonAdapter<DataTableDownloadDataMultiple<T>>() {
    /**
     * selectName returns 0 for "data", which is the case matched in fromJson; any other name
     * yields -1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("data")

    init {
        // This check runs before the page adapter below is initialized, because Kotlin runs
        // initializers in declaration order. A wrong count therefore fails here with a clear
        // message, not at types[0]. For example, an empty array fails here with "received 0".
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], " +
                    "but received ${types.size}"
        }
    }

    /**
     * The page type is parameterized with types[0], so the records inside are read as the concrete
     * class the caller asked for.
     */
    private val dataTableDownloadPageOfTDataTablePageableDataAdapter:
            JsonAdapter<DataTableDownloadPage<T>> = moshi.adapter(
        Types.newParameterizedType(DataTableDownloadPage::class.java, types[0]),
        setOf(), "data")

    override fun toString(): String = buildString(51) {
        append("GeneratedJsonAdapter(").append("DataTableDownloadDataMultiple").append(')')
    }

    override fun fromJson(reader: JsonReader): DataTableDownloadDataMultiple<T> {
        // This stays null until a "data" key is read. If it is still null after the object ends,
        // missingProperty throws.
        var data_: DataTableDownloadPage<T>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> data_ =
                    this.dataTableDownloadPageOfTDataTablePageableDataAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("data_", "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DataTableDownloadDataMultiple<T>(
            data = data_ ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableDownloadDataMultiple<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        this.dataTableDownloadPageOfTDataTablePageableDataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}

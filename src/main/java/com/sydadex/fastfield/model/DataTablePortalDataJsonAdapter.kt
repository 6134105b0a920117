/*
 * Moshi adapter that reads and writes DataTablePortalData as a JSON object with a single "data"
 * key. The constructor receives the concrete type for T and builds a delegate adapter for it once.
 * Both fromJson and toJson pass the payload through that delegate, so T's adapter decides how the
 * payload itself is encoded.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class DataTablePortalDataJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>
) : JsonAdapter<DataTablePortalData<T>>() {

    init {
        // Moshi passes one Type per type parameter of the class; with only T declared, any other
        // count is rejected before the delegate is looked up.
        require(types.size == 1) { "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}" }
    }

    private val options : JsonReader.Options = JsonReader.Options.of("data")
    private val tNullableAnyAdapter : JsonAdapter<T> = moshi
        .adapter(types[0], emptySet(), "data")

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("DataTablePortalData").append(')')
    }

    override fun fromJson(reader: JsonReader): DataTablePortalData<T> = run {

        var data_ : T? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null under "data" throws at once rather than being stored, because data
                // is non-nullable; a repeated key overwrites, so the last value wins.
                0 -> data_ = tNullableAnyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("data_", "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "data" never appeared, data_ is still null here and missingProperty is thrown;
        // unknown keys have already been skipped without effect.
        DataTablePortalData<T>(
            data = data_ ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTablePortalData<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        tNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}

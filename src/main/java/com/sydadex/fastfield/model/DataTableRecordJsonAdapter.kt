/*
 * Moshi adapter converting DataTableRecord to and from a JSON object with the keys "id", "deleted"
 * and "data". Reading collects these three values into locals and only then calls the constructor,
 * so the fields excluded from JSON keep their constructor defaults. Because of this, each decode
 * produces a new random local id. Writing emits the three keys in a fixed order and never touches
 * the local-only fields.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DataTableRecordJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableRecord>() {

    /**
     * Indices 0, 1 and 2 of these names select the when branches below, so reordering the names
     * changes which branch handles which key.
     */
    private val options : JsonReader.Options = JsonReader.Options.of("id", "deleted", "data")
    private val nullableStringAdapter : JsonAdapter<String?> = moshi
        .adapter(String::class.java, emptySet(), "remoteId")
    private val nullableBooleanAdapter : JsonAdapter<Boolean?> = moshi
        .adapter(Boolean::class.javaObjectType, emptySet(), "deleted")
    /**
     * Values are read as Any, so nested JSON becomes generic maps, lists, strings, doubles and
     * booleans rather than typed objects.
     */
    private val mapOfStringNullableAnyAdapter = moshi
        .adapter<Map<String, Any?>>(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "data")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("DataTableRecord").append(')')
    }

    override fun fromJson(reader: JsonReader): DataTableRecord = run {

        var remoteId_ : String? = null
        var deleted_ : Boolean? = null
        var data_ : Map<String, Any?>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // "id" and "deleted" may be null or absent and then stay null; only "data" is
                // mandatory.
                0 -> remoteId_ = nullableStringAdapter.fromJson(reader)
                1 -> deleted_ = nullableBooleanAdapter.fromJson(reader)
                2 -> data_ = mapOfStringNullableAnyAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("data_", "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only the three JSON fields are passed; for example {"data":{}} yields remoteId null,
        // deleted null, isLocalOnly false, needsInsert false and a newly generated id.
        DataTableRecord(
            remoteId = remoteId_,
            deleted = deleted_,
            data = data_ ?: throw Util.missingProperty("data_", "data", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableRecord?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value_.remoteId)
        writer.name("deleted")
        nullableBooleanAdapter.toJson(writer, value_.deleted)
        writer.name("data")
        mapOfStringNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}

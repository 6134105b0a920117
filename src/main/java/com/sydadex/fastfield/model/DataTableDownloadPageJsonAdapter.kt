/*
 * Reads and writes DataTableDownloadPage JSON with Moshi. All four integer fields share one Int
 * adapter, continuationToken uses a nullable String adapter, and records go through a List<T>
 * adapter built from the single type argument passed in. fromJson gathers each known key into a
 * local and skips unknown keys. It builds the page only after the object closes, and throws if a
 * required field was null or never seen. toJson writes the same six keys in fixed order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Type

class DataTableDownloadPageJsonAdapter<T : DataTablePageableData>(
    moshi: Moshi,
    types: Array<out Type>
) : JsonAdapter<DataTableDownloadPage<T>>() {
    /**
     * selectName returns a key's position in this list, and that position is the number matched in
     * fromJson's when. For example, "totalPages" gives 3. Any reordering here must also be made
     * there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pageNumber", "pageSize",
        "totalCount", "totalPages", "continuationToken", "records")

    init {
        // Kotlin runs initializers in declaration order, so this check runs before types[0] is
        // read below. A wrong count then fails here with a clear message.
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], " +
                    "but received ${types.size}"
        }
    }

    /**
     * One adapter serves pageNumber, pageSize, totalCount and totalPages. fromJson turns a JSON
     * null read through it into an unexpectedNull error.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(), "pageNumber")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        setOf(), "continuationToken")

    /**
     * The element type comes from types[0], so the records are read as the concrete class the
     * caller asked for.
     */
    private val listOfTDataTablePageableDataAdapter: JsonAdapter<List<T>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, types[0]), setOf(),
            "records")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DataTableDownloadPage").append(')') }

    override fun fromJson(reader: JsonReader): DataTableDownloadPage<T> {
        // Each local starts as null, meaning the key has not been seen yet. A duplicate key simply
        // overwrites the earlier value.
        var pageNumber: Int? = null
        var pageSize: Int? = null
        var totalCount: Int? = null
        var totalPages: Int? = null
        var continuationToken: String? = null
        var records: List<T>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // For a required int, a JSON null throws at once and names the field, rather than
                // waiting for the end of the object.
                0 -> pageNumber = this.intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageNumber", "pageNumber", reader)
                1 -> pageSize = this.intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageSize", "pageSize", reader)
                2 -> totalCount = this.intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("totalCount", "totalCount", reader)
                3 -> totalPages = this.intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("totalPages", "totalPages", reader)
                // continuationToken is optional. A JSON null or an absent key leaves it null and
                // raises no error.
                4 -> continuationToken = this.nullableStringAdapter.fromJson(reader)
                5 -> records =
                    this.listOfTDataTablePageableDataAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("records", "records", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing required keys are checked in constructor argument order. If both pageSize and
        // records are absent, the error names pageSize.
        return DataTableDownloadPage<T>(
            pageNumber = pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber",
                reader),
            pageSize = pageSize ?: throw Util.missingProperty("pageSize", "pageSize", reader),
            totalCount = totalCount ?: throw Util.missingProperty("totalCount", "totalCount",
                reader),
            totalPages = totalPages ?: throw Util.missingProperty("totalPages", "totalPages",
                reader),
            continuationToken = continuationToken,
            records = records ?: throw Util.missingProperty("records", "records", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: DataTableDownloadPage<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table. fromJson does not rely on that
        // order, because it matches each key by name.
        writer.beginObject()
        writer.name("pageNumber")
        this.intAdapter.toJson(writer, value_.pageNumber)
        writer.name("pageSize")
        this.intAdapter.toJson(writer, value_.pageSize)
        writer.name("totalCount")
        this.intAdapter.toJson(writer, value_.totalCount)
        writer.name("totalPages")
        this.intAdapter.toJson(writer, value_.totalPages)
        writer.name("continuationToken")
        this.nullableStringAdapter.toJson(writer, value_.continuationToken)
        writer.name("records")
        this.listOfTDataTablePageableDataAdapter.toJson(writer, value_.records)
        writer.endObject()
    }
}

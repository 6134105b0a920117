/*
 * Reads and writes ApiError as a JSON object with the keys field, code and message through Moshi.
 * fromJson matches each key against the prepared options and reads its value with the shared
 * nullable String adapter. It also records in a bit mask which keys appeared. When all three
 * appeared it calls the primary constructor; otherwise it passes the mask to a reflective
 * constructor so absent properties take their defaults. toJson writes all three keys in a fixed
 * order.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class ApiErrorJsonAdapter(moshi: Moshi) : JsonAdapter<ApiError>() {

    /**
     * The order of these names sets the branch numbers 0, 1 and 2 in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("field", "code", "message")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "field")

    /**
     * The reflective constructor is looked up on first need and then reused; volatile makes the
     * stored reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<ApiError>? = null

    override fun toString(): String =
        buildString(30) { append("GeneratedJsonAdapter(").append("ApiError").append(')') }

    override fun fromJson(reader: JsonReader): ApiError? {
        reader.beginObject()
        var field: String? = null
        var code: String? = null
        var message: String? = null
        // Bit set while the property is absent; cleared once it was read
        var _mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    field = nullableStringAdapter.fromJson(reader)
                    _mask0 = _mask0 and 1.inv()
                }
                1 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    _mask0 = _mask0 and 2.inv()
                }
                2 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    _mask0 = _mask0 and 4.inv()
                }
                -1 -> {
                    // An unknown key gives -1, so both its name and its value are skipped and
                    // parsing goes on.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing bits 1, 2 and 4 from -1 leaves -8, so this branch runs only when every key was
        // present.
        return if (_mask0 == -8) {
            ApiError(field, code, message)
        } else {
            @Suppress("UNCHECKED_CAST")
            val localConstructor = constructorRef ?: ApiError::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // Example: if only code was present the mask is -3, so bits 1 and 4 stay set and field
            // and message fall back to their defaults; the trailing null fills the marker
            // parameter.
            localConstructor.newInstance(field, code, message, _mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ApiError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("field")
        nullableStringAdapter.toJson(writer, value_.field)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}

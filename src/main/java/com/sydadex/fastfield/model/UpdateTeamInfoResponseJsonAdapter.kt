/*
 * Converts UpdateTeamInfoResponse to and from JSON. fromJson clears one mask bit for each key it
 * reads. It then calls the constructor directly if all three keys appeared, or else a reflective
 * constructor that applies the class defaults to the missing ones. toJson writes success, route
 * and error in that order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateTeamInfoResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UpdateTeamInfoResponse>() {
    /**
     * selectName returns the position of a name in this list, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success", "route", "error")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "success")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "route")

    /**
     * Filled on the first parse that needs defaults and reused afterwards; volatile so other
     * threads see it.
     */
    @Volatile
    private var constructorRef: Constructor<UpdateTeamInfoResponse>? = null

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("UpdateTeamInfoResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): UpdateTeamInfoResponse {
        var success: Boolean = false
        var route: String? = null
        var error: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for success throws instead of becoming false.
                    success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success",
                        "success", reader)
                    mask = mask and 1.inv()
                }

                1 -> {
                    route = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }

                2 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }

                -1 -> {
                    // Unknown keys are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 has every bit set except the low three, so this means every key was read;
        // {"success":true} leaves mask at -2, and the else branch gives route and error null from
        // their defaults.
        if (mask == -8) {
            return UpdateTeamInfoResponse(
                success = success,
                route = route,
                error = error,
            )
        } else {
            val localConstructorRef = this.constructorRef
                ?: @Suppress("UNCHECKED_CAST")
                (UpdateTeamInfoResponse::class.java.getDeclaredConstructor(Boolean::class.java,
                    String::class.java, String::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
            // The mask decides which arguments the constructor replaces with defaults; the
            // trailing null fills its marker parameter.
            return localConstructorRef.newInstance(
                success,
                route,
                error,
                mask,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: UpdateTeamInfoResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.name("route")
        nullableStringAdapter.toJson(writer, value.route)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}

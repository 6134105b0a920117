/*
 * Converts UpdateTeamInfoRequest to and from JSON. fromJson records in a bit mask which defaulted
 * keys appeared and requires companyName in every case. It uses the plain constructor when nothing
 * needs a default and a cached reflective constructor that applies Kotlin defaults otherwise.
 * toJson writes all three keys in a fixed order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateTeamInfoRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UpdateTeamInfoRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("companyName",
        "estimatedNumberOfUsers", "commandName")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "companyName")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "estimatedNumberOfUsers")

    /**
     * Cached after the first parse that needs defaults; volatile so the stored reference is
     * visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<UpdateTeamInfoRequest>? = null

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("UpdateTeamInfoRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): UpdateTeamInfoRequest {
        var companyName: String? = null
        var estimatedNumberOfUsers: String? = null
        var commandName: String? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // No mask bit is cleared for companyName because it has no default; its
                    // presence is checked after the loop instead.
                    companyName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("companyName",
                        "companyName", reader)
                }

                1 -> {
                    estimatedNumberOfUsers = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }

                2 -> {
                    // A JSON null for commandName throws rather than falling back to its default.
                    commandName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commandName",
                        "commandName", reader)
                    mask = mask and (1 shl 2).inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff9 has bits 1 and 2 clear and bit 0 still set, so this means both optional keys
        // appeared; {"companyName":"A"} leaves mask at -1 and takes the else branch, which gives
        // commandName "Trial.UpdateTeamInfo".
        if (mask == 0xfffffff9.toInt()) {
            // The cast cannot fail here, because bit 2 is cleared only after commandName has been
            // given a non-null string.
            return UpdateTeamInfoRequest(
                companyName = companyName ?: throw Util.missingProperty("companyName",
                        "companyName", reader),
                estimatedNumberOfUsers = estimatedNumberOfUsers,
                commandName = commandName as String,
            )
        } else {
            val localConstructorRef = this.constructorRef
                ?: @Suppress("UNCHECKED_CAST")
                (UpdateTeamInfoRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
            // companyName is checked here too, so a missing companyName throws missingProperty on
            // either branch; the final null fills the marker parameter.
            return localConstructorRef.newInstance(
                companyName ?: throw Util.missingProperty("companyName", "companyName",
                        reader),
                estimatedNumberOfUsers,
                commandName,
                mask,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: UpdateTeamInfoRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("companyName")
        stringAdapter.toJson(writer, value.companyName)
        writer.name("estimatedNumberOfUsers")
        nullableStringAdapter.toJson(writer, value.estimatedNumberOfUsers)
        writer.name("commandName")
        stringAdapter.toJson(writer, value.commandName)
        writer.endObject()
    }
}

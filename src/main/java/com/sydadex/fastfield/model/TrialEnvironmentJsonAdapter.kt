/*
 * Converts TrialEnvironment to and from a JSON object with four keys. fromJson accepts the keys in
 * any order and clears one mask bit for each key it reads. When all four keys appeared it calls
 * the constructor directly; otherwise it uses a cached reflective constructor that applies Kotlin
 * defaults to the rest. toJson writes all four keys in a fixed order, using adapters taken from
 * the given Moshi.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialEnvironmentJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TrialEnvironment>() {
    /**
     * selectName returns a name's index in this list, so the when branches in fromJson depend on
     * this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("environment",
        "environmentPrefix", "apiBaseUrl", "allowDirectSignup")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "environment")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "allowDirectSignup")

    /**
     * Looked up on the first parse that needs defaults and reused after that; volatile so other
     * threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<TrialEnvironment>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("TrialEnvironment").append(')')
    }

    override fun fromJson(reader: JsonReader): TrialEnvironment {
        var environment: String? = null
        var environmentPrefix: String? = null
        var apiBaseUrl: String? = null
        var allowDirectSignup: Boolean = false
        // All bits start set and bit i is cleared once key i is read, so a bit that is still set
        // marks a parameter that should take its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    environment = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                1 -> {
                    environmentPrefix = nullableStringAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }

                2 -> {
                    apiBaseUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and (1 shl 2).inv()
                }

                3 -> {
                    // An explicit JSON null is rejected rather than becoming false.
                    allowDirectSignup = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowDirectSignup",
                        "allowDirectSignup", reader)
                    mask = mask and (1 shl 3).inv()
                }

                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields do not
                    // fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 has only the low four bits clear, meaning every key appeared;
        // {"environment":"x"} leaves mask at -2 and takes the else branch.
        if (mask == 0xfffffff0.toInt()) {
            return TrialEnvironment(
                environment = environment,
                environmentPrefix = environmentPrefix,
                apiBaseUrl = apiBaseUrl,
                allowDirectSignup = allowDirectSignup,
            )
        } else {
            val constructorRef = this.constructorRef
                ?: @Suppress("UNCHECKED_CAST")
                (TrialEnvironment::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Boolean::class.java,
                    Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    })
            // The mask tells this constructor which arguments to replace with defaults, so an
            // absent allowDirectSignup takes the class default, not the local false; the trailing
            // null fills the marker parameter.
            return constructorRef.newInstance(
                environment,
                environmentPrefix,
                apiBaseUrl,
                allowDirectSignup,
                mask,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: TrialEnvironment?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("environment")
        nullableStringAdapter.toJson(writer, value.environment)
        writer.name("environmentPrefix")
        nullableStringAdapter.toJson(writer, value.environmentPrefix)
        writer.name("apiBaseUrl")
        nullableStringAdapter.toJson(writer, value.apiBaseUrl)
        writer.name("allowDirectSignup")
        booleanAdapter.toJson(writer, value.allowDirectSignup)
        writer.endObject()
    }
}

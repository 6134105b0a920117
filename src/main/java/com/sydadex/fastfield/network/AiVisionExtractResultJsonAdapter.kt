/*
 * Converts AiVisionExtractResult to and from JSON with Moshi. fromJson reads the four known keys
 * in any order, skips all other keys, and records in a bit mask which keys it saw. If all four
 * appeared, it calls the plain constructor. Otherwise it calls Kotlin's default-argument
 * constructor, which is found once by reflection and kept in constructorRef, so absent keys take
 * the class's declared defaults. toJson writes the same four names back.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** Generated Moshi adapter for [AiVisionExtractResult]. */
public class AiVisionExtractResultJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AiVisionExtractResult>() {
    private val options: JsonReader.Options = JsonReader.Options.of("value", "fieldKey",
        "displayName", "confidence")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "value")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "confidence")

    @Volatile
    private var constructorRef: Constructor<AiVisionExtractResult>? = null

    /**
     * The capacity 43 is the exact length of the result: 21 characters of prefix, 21 of class name
     * and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("AiVisionExtractResult").append(')')
        }

    override fun fromJson(reader: JsonReader): AiVisionExtractResult {
        var value: String? = null
        var fieldKey: String? = null
        var displayName: String? = null
        var confidence: Double? = null
        // Starts with every bit set, and reading value, fieldKey, displayName and confidence
        // clears bits 0 to 3 in turn. A key that is present with a JSON null still clears its bit,
        // so null is passed rather than the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    value = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    fieldKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    confidence = nullableDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is true only when all four low bits are cleared. For {"value":"x","confidence":0.9}
        // the mask is 0xFFFFFFF6, so bits 1 and 2 stay set, and the else branch gives fieldKey and
        // displayName their defaults.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            return AiVisionExtractResult(
                value = value,
                fieldKey = fieldKey,
                displayName = displayName,
                confidence = confidence,
            )
        } else {
            @Suppress("UNCHECKED_CAST") var localConstructor = constructorRef
            // Reflection runs only while no constructor is stored; the volatile field lets later
            // calls on any thread reuse the stored one.
            if (localConstructor == null) {
                localConstructor = AiVisionExtractResult::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Double::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            }
            // mask0 fills the Int slot and null fills the marker slot; a set bit in the mask tells
            // this constructor to use that parameter's default.
            return localConstructor.newInstance(
                value,
                fieldKey,
                displayName,
                confidence,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AiVisionExtractResult?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All four names are written every time; whether a null value is emitted or dropped along
        // with its name depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("value")
        nullableStringAdapter.toJson(writer, value_.value)
        writer.name("fieldKey")
        nullableStringAdapter.toJson(writer, value_.fieldKey)
        writer.name("displayName")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.name("confidence")
        nullableDoubleAdapter.toJson(writer, value_.confidence)
        writer.endObject()
    }
}

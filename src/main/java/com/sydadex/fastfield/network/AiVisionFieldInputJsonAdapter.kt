/*
 * Converts AiVisionFieldInput to and from JSON with Moshi. fieldKey and fieldName are required: a
 * JSON null for either throws at once, and a missing key throws after the whole object is read.
 * hintText and sectionName are optional, and a bit mask records which of them were present. That
 * mask chooses between the plain constructor and Kotlin's default-argument constructor, which is
 * found once by reflection and kept in constructorRef.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/** Generated Moshi adapter for [AiVisionFieldInput]. */
public class AiVisionFieldInputJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AiVisionFieldInput>() {
    private val options: JsonReader.Options = JsonReader.Options.of("fieldKey", "fieldName",
        "hintText", "sectionName")

    /**
     * Used for the two required keys; it can still return null for a JSON null, and fromJson turns
     * that into an unexpected-null error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "fieldKey")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "hintText")

    @Volatile
    private var constructorRef: Constructor<AiVisionFieldInput>? = null

    /**
     * Capacity 40 fits the result exactly: 21 characters of prefix, 18 of class name and 1
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("AiVisionFieldInput").append(')')
        }

    override fun fromJson(reader: JsonReader): AiVisionFieldInput {
        var fieldKey: String? = null
        var fieldName: String? = null
        var hintText: String? = null
        var sectionName: String? = null
        // Only bits 2 and 3 are cleared, for hintText and sectionName. The required fields have no
        // defaults, so their bits 0 and 1 stay set and have no effect.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    fieldKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fieldKey",
                        "fieldKey", reader)
                }
                1 -> {
                    fieldName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fieldName",
                        "fieldName", reader)
                }
                2 -> {
                    hintText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    sectionName = nullableStringAdapter.fromJson(reader)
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
        // Matches only when both optional keys were present. For
        // {"fieldKey":"a","fieldName":"b","hintText":"h"} the mask is 0xFFFFFFFB, so bit 3 is
        // still set, and the else branch lets sectionName take its declared default of null.
        if (mask0 == 0xFFFFFFF3.toInt()) {
            return AiVisionFieldInput(
                fieldKey = fieldKey ?: throw Util.missingProperty("fieldKey", "fieldKey", reader),
                fieldName = fieldName ?: throw Util.missingProperty("fieldName", "fieldName", reader),
                hintText = hintText,
                sectionName = sectionName,
            )
        } else {
            @Suppress("UNCHECKED_CAST") var localConstructor = constructorRef
            if (localConstructor == null) {
                localConstructor = AiVisionFieldInput::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            }
            // Both branches check the required values the same way, so a missing fieldKey or
            // fieldName throws whichever constructor is chosen. mask0 fills the Int slot and null
            // fills the marker slot.
            return localConstructor.newInstance(
                fieldKey ?: throw Util.missingProperty("fieldKey", "fieldKey", reader),
                fieldName ?: throw Util.missingProperty("fieldName", "fieldName", reader),
                hintText,
                sectionName,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AiVisionFieldInput?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // As in fromJson, the required fields go through stringAdapter and the optional ones
        // through nullableStringAdapter, and the keys are written in the same order as options.
        writer.beginObject()
        writer.name("fieldKey")
        stringAdapter.toJson(writer, value_.fieldKey)
        writer.name("fieldName")
        stringAdapter.toJson(writer, value_.fieldName)
        writer.name("hintText")
        nullableStringAdapter.toJson(writer, value_.hintText)
        writer.name("sectionName")
        nullableStringAdapter.toJson(writer, value_.sectionName)
        writer.endObject()
    }
}

/*
 * Converts OCRFieldOptionFindReplace to and from a JSON object with the names mode, findText and
 * replaceText, and ignores any other names. fromJson records which of the three names it saw as
 * cleared bits in mask0. When all three were present it calls the constructor directly. Otherwise
 * it calls, through reflection, the constructor that takes the mask, so absent properties get
 * their declared defaults. That reflective constructor is cached in constructorRef after its first
 * lookup.
 */
package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OCRFieldOptionFindReplaceJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OCRFieldOptionFindReplace>() {
    /**
     * Index 0, 1 or 2 from selectName picks the branch and the mask bit below, so this order must
     * match them.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mode", "findText", "replaceText")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "mode")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "findText")

    @Volatile
    private var constructorRef: Constructor<OCRFieldOptionFindReplace>? = null

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("OCRFieldOptionFindReplace").append(')')
    }

    override fun fromJson(reader: JsonReader): OCRFieldOptionFindReplace {
        var mode: String? = null
        var findText: String? = null
        var replaceText: String? = null
        // Cleared bits mark properties that were read; set bits use the constructor defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for mode throws. Only an absent mode falls back to the default
                    // "all".
                    mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode",
                        "mode", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    findText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    replaceText = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 means bits 0, 1 and 2 are cleared, so all three names were present. For
        // example, {"findText":"a"} leaves mask0 at 0xfffffffd, so mode keeps its default and
        // replaceText keeps null through the reflective constructor.
        if (mask0 == 0xfffffff8.toInt()) {
            return OCRFieldOptionFindReplace(
                mode = mode as String,
                findText = findText,
                replaceText = replaceText
            )
        }
        // The constructor signature is the three strings followed by an int mask and the marker
        // type.
        val localConstructor: Constructor<OCRFieldOptionFindReplace> = this.constructorRef
            ?: OCRFieldOptionFindReplace::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // mode may be null here. The still-set bit 0 in mask0 makes the constructor use its
        // default instead.
        return localConstructor.newInstance(
            mode,
            findText,
            replaceText,
            mask0,
            null
        )
    }

    /**
     * Writes all three names in a fixed order, and a null instance is rejected rather than
     * written.
     */
    override fun toJson(writer: JsonWriter, value_: OCRFieldOptionFindReplace?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mode")
        stringAdapter.toJson(writer, value_.mode)
        writer.name("findText")
        nullableStringAdapter.toJson(writer, value_.findText)
        writer.name("replaceText")
        nullableStringAdapter.toJson(writer, value_.replaceText)
        writer.endObject()
    }
}

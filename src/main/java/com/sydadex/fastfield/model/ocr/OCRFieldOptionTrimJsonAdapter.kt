/*
 * Reads and writes OCRFieldOptionTrim as a JSON object with the optional integer keys trimFirst
 * and trimLast, sending both values through one shared nullable Int adapter. fromJson records in a
 * bit mask which keys appeared. When a key is missing, it calls the class's default-arguments
 * constructor, which it looks up by reflection once and then caches.
 */
package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OCRFieldOptionTrimJsonAdapter(moshi: Moshi) : JsonAdapter<OCRFieldOptionTrim>() {
    private val options = JsonReader.Options.of("trimFirst", "trimLast")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "trimFirst")
    @Volatile
    private var constructorRef: Constructor<OCRFieldOptionTrim>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("OCRFieldOptionTrim").append(')')
    }

    override fun fromJson(reader: JsonReader): OCRFieldOptionTrim? {
        var trimFirst: Int? = null
        var trimLast: Int? = null
        // Every bit starts set, and a bit is cleared once its key is read, even when the value is
        // JSON null. An explicit null is therefore kept rather than replaced by a default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { reader.skipName(); reader.skipValue() }
                0 -> { trimFirst = nullableIntAdapter.fromJson(reader); mask = mask and 0x01.inv() }
                1 -> { trimLast = nullableIntAdapter.fromJson(reader); mask = mask and 0x02.inv() }
            }
        }
        reader.endObject()
        // When both keys are seen, only the low two bits are clear. For example, if only trimFirst
        // is present, the mask is 0xFFFFFFFE, and the set bit 1 tells the synthetic constructor to
        // use trimLast's default.
        return if (mask == 0xFFFFFFFC.toInt()) {
            OCRFieldOptionTrim(trimFirst, trimLast)
        } else {
            val ctor = constructorRef
                ?: OCRFieldOptionTrim::class.java.getDeclaredConstructor(Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
            ctor.newInstance(trimFirst, trimLast, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: OCRFieldOptionTrim?) {
        // A null value is rejected here; writing null needs the nullSafe wrapper.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("trimFirst"); nullableIntAdapter.toJson(writer, value_.trimFirst)
        writer.name("trimLast"); nullableIntAdapter.toJson(writer, value_.trimLast)
        writer.endObject()
    }
}

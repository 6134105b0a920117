/*
 * Converts OCRFieldEditOptions to and from a JSON object with Moshi's streaming reader and writer.
 * Each property is handed to a nullable adapter that is fetched from the Moshi instance once, at
 * construction. fromJson walks the object's keys against a prebuilt name table. toJson always
 * writes both keys, even when a value is null.
 */
package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class OCRFieldEditOptionsJsonAdapter(moshi: Moshi)
    : JsonAdapter<OCRFieldEditOptions>() {

    /**
     * The order of the names fixes what selectName returns: 0 means trimOptions and 1 means
     * findAndReplaceOptions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("trimOptions", "findAndReplaceOptions")
    private val nullableOCRFieldOptionTrimAdapter = moshi.adapter<OCRFieldOptionTrim?>(OCRFieldOptionTrim::class.java, emptySet(), "trimOptions")
    private val nullableOCRFieldOptionFindReplaceAdapter = moshi.adapter<OCRFieldOptionFindReplace?>(OCRFieldOptionFindReplace::class.java, emptySet(), "findAndReplaceOptions")

    override fun toString(): String {
        return "GeneratedJsonAdapter(OCRFieldEditOptions)"
    }

    override fun fromJson(reader: JsonReader): OCRFieldEditOptions {
        var trimOptions: OCRFieldOptionTrim? = null
        var findAndReplaceOptions: OCRFieldOptionFindReplace? = null
        // Starts with all bits set, and each key that is read clears its own bit. For example,
        // reading both keys clears bits 0 and 1, which leaves -4.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    trimOptions = nullableOCRFieldOptionTrimAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    findAndReplaceOptions = nullableOCRFieldOptionFindReplaceAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    // A key that is not in the table is skipped together with its value, so
                    // unknown JSON fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 means both keys were read. In either branch, a key that was missing leaves its
        // property null, which matches the constructor defaults.
        if (mask0 == -4) {
            return OCRFieldEditOptions(
                trimOptions,
                findAndReplaceOptions
            )
        } else {
            return OCRFieldEditOptions(
                trimOptions,
                findAndReplaceOptions
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: OCRFieldEditOptions?) {
        if (value == null) {
            // A null top-level value is rejected here, so a caller that wants to write null must
            // wrap the adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("trimOptions")
        nullableOCRFieldOptionTrimAdapter.toJson(writer, value.trimOptions)
        writer.name("findAndReplaceOptions")
        nullableOCRFieldOptionFindReplaceAdapter.toJson(writer, value.findAndReplaceOptions)
        writer.endObject()
    }

}

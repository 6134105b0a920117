/*
 * Converts OCRScanMappings to and from a JSON object whose only key, scanMappings, holds a list
 * that is read and written by a Moshi list adapter for OCRScanMapping. fromJson records in a mask
 * whether the key appeared. If it did, the constructor is called directly; if not, the synthetic
 * default-argument constructor is invoked reflectively so that the list defaults to an empty
 * mutable list. That constructor is cached after its first lookup.
 */
package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * GeneratedJsonAdapter for [OCRScanMappings]
 * @param moshi The [Moshi] instance
 */
public class OCRScanMappingsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OCRScanMappings>() {
    private val options: JsonReader.Options = JsonReader.Options.of("scanMappings")

    private val nullableMutableListOfOCRScanMappingAdapter:
            JsonAdapter<MutableList<OCRScanMapping>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, OCRScanMapping::class.java),
            emptySet(), "scanMappings")

    @Volatile
    private var constructorRef: Constructor<OCRScanMappings>? = null

    override fun toString(): String = buildString(37) {
            append("GeneratedJsonAdapter(").append("OCRScanMappings").append(')') }

    override fun fromJson(reader: JsonReader): OCRScanMappings {
        var scanMappings: MutableList<OCRScanMapping>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // scanMappings
                    scanMappings = nullableMutableListOfOCRScanMappingAdapter.fromJson(reader)
                    // There is only one property, so assigning the value with bit 0 cleared gives
                    // the same result as masking it.
                    mask0 = 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A present key, even with a JSON null value, takes this branch and keeps scanMappings
        // null.
        if (mask0 == 0xfffffffe.toInt()) {
            return OCRScanMappings(
                scanMappings = scanMappings
            )
        } else {
            val localConstructorRef = constructorRef
            val constructor: Constructor<OCRScanMappings> = if (localConstructorRef == null) {
                // The parameters are the list, the Int mask and a marker parameter, in that order.
                val newConstructor = OCRScanMappings::class.java.getDeclaredConstructor(
                    MutableList::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = newConstructor
                newConstructor

            } else {
                localConstructorRef
            }
            // The mask is still -1 here, which sets bit 0, so the constructor ignores the null
            // passed for the list and uses the empty-list default.
            return constructor.newInstance(
                scanMappings, mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: OCRScanMappings?) {
        // A null value throws here; writing null requires wrapping the adapter with nullSafe(), as
        // the message says.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("scanMappings")
        nullableMutableListOfOCRScanMappingAdapter.toJson(writer, value_.scanMappings)

        writer.endObject()
    }
}

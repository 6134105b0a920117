/*
 * Reads and writes OCRScanMapping as a JSON object with the keys id, name and fieldMappings, and
 * hands each value to an adapter obtained from the Moshi instance. fromJson records in a bit mask
 * which keys were present. When all three appear it calls the primary constructor directly.
 * Otherwise it calls Kotlin's synthetic default-argument constructor through reflection, so that
 * absent properties receive their declared defaults. That constructor is looked up lazily and
 * cached in a volatile field shared across calls, and toJson always writes the three keys in the
 * same fixed order.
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
 * GeneratedJsonAdapter for [OCRScanMapping]
 *
 * @param moshi The [Moshi] instance to use for the adapter
 */
public class OCRScanMappingJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OCRScanMapping>() {
    /**
     * The index of each name here is the value selectName returns, and it picks the branch in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "fieldMappings")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "name")

    private val nullableMutableListOfOCRFieldMappingAdapter:
            JsonAdapter<MutableList<OCRFieldMapping>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, OCRFieldMapping::class.java),
            emptySet(), "fieldMappings")

    @Volatile
    private var constructorRef: Constructor<OCRScanMapping>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("OCRScanMapping").append(')') }

    override fun fromJson(reader: JsonReader): OCRScanMapping {
        var id: String? = null
        var name: String? = null
        var fieldMappings: MutableList<OCRFieldMapping>? = null
        // Each of the low three bits stays set while its property is absent: bit 0 is id, bit 1 is
        // name and bit 2 is fieldMappings.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // id uses id if there's a name conflict
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                            "id", reader)
                    // The bit is cleared only after a non-null id has been stored, so the id!! in
                    // the direct constructor call cannot fail; an explicit JSON null for id throws
                    // before reaching this point.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // An explicit JSON null still clears bit 2, so fieldMappings stays null
                    // instead of falling back to the empty-list default.
                    fieldMappings = nullableMutableListOfOCRFieldMappingAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 means bits 0 to 2 are all cleared. For example, JSON carrying only id and
        // name leaves mask0 at 0xfffffffc, which takes the reflective path.
        if (mask0 == 0xfffffff8.toInt()) {
            return OCRScanMapping(
                id = id!!,
                name = name,
                fieldMappings = fieldMappings
            )
        } else {
            val localConstructorRef = constructorRef
            val constructor: Constructor<OCRScanMapping> = if (localConstructorRef == null) {
                // The synthetic constructor takes the three properties, then the mask, then a
                // marker parameter.
                val newConstructor = OCRScanMapping::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    MutableList::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = newConstructor
                newConstructor

            } else {
                localConstructorRef
            }
            // The synthetic constructor replaces each argument whose mask bit is set with its
            // default: a fresh random UUID string for id, null for name and an empty mutable list
            // for fieldMappings.
            return constructor.newInstance(
                id, name, fieldMappings, mask0, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: OCRScanMapping?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)

        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)

        writer.name("fieldMappings")
        nullableMutableListOfOCRFieldMappingAdapter.toJson(writer, value_.fieldMappings)

        writer.endObject()
    }
}

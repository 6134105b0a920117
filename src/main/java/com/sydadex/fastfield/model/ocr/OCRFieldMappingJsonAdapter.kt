/*
 * Converts OCRFieldMapping to and from a JSON object with seven known names, and hands each value
 * to a Moshi adapter for its type. fromJson fills one local per property and clears one bit of
 * mask0 for each defaultable property it reads. If every defaultable property was read, it calls
 * the primary constructor directly. Otherwise it calls, through reflection, the constructor that
 * takes the mask plus a marker, so each property whose bit is still set gets its declared default.
 * That constructor is looked up once and cached in constructorRef, and toJson writes all seven
 * names in a fixed order.
 */
package com.sydadex.fastfield.model.ocr

import com.sydadex.fastfield.enums.FieldType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OCRFieldMappingJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OCRFieldMapping>() {
    /**
     * The position of each name here is the index that selectName returns in fromJson, so cases 0
     * to 6 and the mask bits depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "fieldKey",
        "fieldName", "fieldType", "sectionUniqueId", "boundingBox", "editOptions")

    /**
     * Moshi uses the trailing name argument in its error messages. Only id uses this non-null
     * adapter, while fieldKey, fieldName and sectionUniqueId share the nullable one below.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "fieldKey")

    private val nullableFieldTypeAdapter: JsonAdapter<FieldType?> =
        moshi.adapter(FieldType::class.java, emptySet(), "fieldType")

    private val listOfFloatAdapter: JsonAdapter<List<Float>> = moshi.adapter(Types.newParameterizedType(
        List::class.java, Float::class.javaObjectType), emptySet(), "boundingBox")

    private val nullableOCRFieldEditOptionsAdapter: JsonAdapter<OCRFieldEditOptions?> =
        moshi.adapter(OCRFieldEditOptions::class.java, emptySet(), "editOptions")

    @Volatile
    private var constructorRef: Constructor<OCRFieldMapping>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("OCRFieldMapping").append(')')
    }

    override fun fromJson(reader: JsonReader): OCRFieldMapping {
        var id: String? = null
        var fieldKey: String? = null
        var fieldName: String? = null
        var fieldType: FieldType? = null
        var sectionUniqueId: String? = null
        var boundingBox: List<Float>? = null
        var editOptions: OCRFieldEditOptions? = null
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
                    // An explicit JSON null for id throws instead of falling back to a default.
                    // Only an absent id leaves its bit set.
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    fieldKey = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    fieldName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    fieldType = nullableFieldTypeAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    sectionUniqueId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                // boundingBox has no mask bit and no default. A null value throws here, and an
                // absent one throws after endObject.
                5 -> boundingBox = listOfFloatAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("boundingBox", "boundingBox", reader)
                6 -> {
                    editOptions = nullableOCRFieldEditOptionsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffa0 is the value once bits 0 to 4 and bit 6 are cleared, which means all six
        // defaultable properties were present. For example, an object with only id and boundingBox
        // leaves mask0 at 0xfffffffe, so the reflective path runs with bits 1 to 4 and 6 still
        // set.
        if (mask0 == 0xffffffa0.toInt()) {
            return OCRFieldMapping(
                id = id as String,
                fieldKey = fieldKey,
                fieldName = fieldName,
                fieldType = fieldType,
                sectionUniqueId = sectionUniqueId,
                boundingBox = boundingBox ?: throw Util.missingProperty("boundingBox", "boundingBox",
                    reader),
                editOptions = editOptions
            )
        }
        // The lookup adds an int mask and the default-constructor marker type to the seven
        // property types.
        val localConstructor: Constructor<OCRFieldMapping> = this.constructorRef
            ?: OCRFieldMapping::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, FieldType::class.java, String::class.java,
                List::class.java, OCRFieldEditOptions::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // The trailing null fills the marker parameter, and mask0 tells the constructor which
        // arguments to replace with defaults.
        return localConstructor.newInstance(
            id,
            fieldKey,
            fieldName,
            fieldType,
            sectionUniqueId,
            boundingBox ?: throw Util.missingProperty("boundingBox", "boundingBox", reader),
            editOptions,
            mask0,
            null
        )
    }

    /**
     * Every name is written even when its value is null. Whether null values reach the output is
     * decided by the writer's settings.
     */
    override fun toJson(writer: JsonWriter, value_: OCRFieldMapping?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("fieldKey")
        nullableStringAdapter.toJson(writer, value_.fieldKey)
        writer.name("fieldName")
        nullableStringAdapter.toJson(writer, value_.fieldName)
        writer.name("fieldType")
        nullableFieldTypeAdapter.toJson(writer, value_.fieldType)
        writer.name("sectionUniqueId")
        nullableStringAdapter.toJson(writer, value_.sectionUniqueId)
        writer.name("boundingBox")
        listOfFloatAdapter.toJson(writer, value_.boundingBox)
        writer.name("editOptions")
        nullableOCRFieldEditOptionsAdapter.toJson(writer, value_.editOptions)
        writer.endObject()
    }
}

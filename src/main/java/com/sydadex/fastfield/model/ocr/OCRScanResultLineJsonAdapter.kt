/*
 * Converts OCRScanResultLine to and from JSON objects with the keys id, text, boundingBox,
 * confidence and language. Reading matches each key by its index in a prebuilt options table and
 * passes each value to a per-type adapter taken from the supplied Moshi. It then builds the object
 * through the primary constructor or, when id was absent, through the cached defaults constructor.
 * Writing emits all five keys in a fixed order.
 */
package com.sydadex.fastfield.model.ocr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OCRScanResultLineJsonAdapter(
    moshi: Moshi
) : JsonAdapter<OCRScanResultLine>() {
    /**
     * Key order here sets the indices used by the when branches in fromJson, so reordering keys
     * means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "text", "boundingBox", "confidence",
        "language")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * The boxed Float type is used because the elements of a generic list cannot be primitives.
     */
    private val listOfFloatAdapter: JsonAdapter<List<Float>> = moshi.adapter(Types.newParameterizedType(List::class.java,
        Float::class.javaObjectType), emptySet(), "boundingBox")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "confidence")

    /**
     * Volatile so a constructor stored by one thread is seen by others; two first calls may both
     * look it up, which gives an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<OCRScanResultLine>? = null

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("OCRScanResultLine").append(')')
    }

    /**
     * A null JSON value fails at once, while a missing required key fails only after the whole
     * object has been read. A repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): OCRScanResultLine {
        var id: String? = null
        var text: String? = null
        var boundingBox: List<Float>? = null
        var confidence: Float? = null
        var language: String? = null
        // All bits set means every defaulted parameter still needs its default; bit 0 stands for
        // id.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their values and ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                    // id has a default value; clear its bit so the default is not applied
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
                }
                2 -> {
                    boundingBox = listOfFloatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("boundingBox",
                        "boundingBox", reader)
                }
                3 -> {
                    confidence = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confidence",
                        "confidence", reader)
                }
                4 -> {
                    language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
                        "language", reader)
                }
            }
        }
        reader.endObject()
        // -2 is -1 with bit 0 cleared, so id was read and no default is needed.
        return if (mask0 == -2) {
            // id is non-null here because its bit is cleared only after a non-null read.
            return OCRScanResultLine(
                id = id!!,
                text = text ?: throw Util.missingProperty("text", "text", reader),
                boundingBox = boundingBox ?: throw Util.missingProperty("boundingBox", "boundingBox", reader),
                confidence = confidence ?: throw Util.missingProperty("confidence", "confidence", reader),
                language = language ?: throw Util.missingProperty("language", "language", reader)
            )
        } else {
            // Kotlin's synthetic defaults constructor takes the five fields, the mask and a
            // marker; it is looked up once and then reused.
            val localConstructor = this.constructorRef ?:
                OCRScanResultLine::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                    List::class.java, Float::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Example: {"text":"A","boundingBox":[0,0,1,1],"confidence":0.9,"language":"en"}
            // leaves mask0 at -1, so id is passed as null and the constructor fills it with a new
            // UUID.
            localConstructor.newInstance(
                id,
                text ?: throw Util.missingProperty("text", "text", reader),
                boundingBox ?: throw Util.missingProperty("boundingBox", "boundingBox", reader),
                confidence ?: throw Util.missingProperty("confidence", "confidence", reader),
                language ?: throw Util.missingProperty("language", "language", reader),
                mask0,
                null
            )
        }
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: OCRScanResultLine?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The generated id is always written too, so reading the output back keeps the same id.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("boundingBox")
        listOfFloatAdapter.toJson(writer, value_.boundingBox)
        writer.name("confidence")
        floatAdapter.toJson(writer, value_.confidence)
        writer.name("language")
        stringAdapter.toJson(writer, value_.language)
        writer.endObject()
    }
}

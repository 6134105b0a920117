/*
 * Reads and writes DataTableField as a JSON object keyed by its nine property names. fromJson maps
 * each name to an index through options, decodes it with one of five delegate adapters built in
 * the constructor, and records in mask0 which defaulted properties appeared. When all four
 * defaulted properties were present it calls the ordinary constructor; otherwise it uses Kotlin's
 * synthetic defaults constructor, found by reflection and cached in constructorRef. toJson writes
 * every property in declaration order through the same delegates.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DataTableFieldJsonAdapter(moshi: Moshi) : JsonAdapter<DataTableField>() {
    /**
     * The order here fixes the indices that selectName returns and that the when branches in
     * fromJson match, so reordering names without renumbering branches would put values into the
     * wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "key", "displayName", "type", "allowedValues", "isRequired",
        "isLookupKey", "allowCaptureTime", "allowsInsert", "allowsUpdate"
    )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "key")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "displayName")

    private val nullableListOfDataTableAllowedValueAdapter: JsonAdapter<List<DataTableAllowedValue>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, DataTableAllowedValue::class.java),
            emptySet(),
            "allowedValues"
        )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isRequired")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "allowCaptureTime")

    @Volatile
    private var constructorRef: Constructor<DataTableField>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("DataTableField").append(')')
    }

    /**
     * Every property starts null so an absent name can be told apart from a decoded value;
     * required ones are checked only after the whole object has been read.
     */
    override fun fromJson(reader: JsonReader): DataTableField {
        var key: String? = null
        var displayName: String? = null
        var type: String? = null
        var allowedValues: List<DataTableAllowedValue>? = null
        var isRequired: Boolean? = null
        var isLookupKey: Boolean? = null
        var allowCaptureTime: Boolean? = null
        var allowsInsert: Boolean? = null
        var allowsUpdate: Boolean? = null
        // Each cleared bit marks a defaulted parameter that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for key fails here at once, while a missing key fails
                // later through missingProperty.
                0 -> key = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("key", "key", reader)
                1 -> {
                    displayName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> type = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)
                3 -> {
                    allowedValues = nullableListOfDataTableAllowedValueAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> isRequired = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isRequired", "isRequired", reader)
                5 -> isLookupKey = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isLookupKey", "isLookupKey", reader)
                // allowCaptureTime has no default, so no mask bit is cleared; when absent it stays
                // null and null is passed to the constructor.
                6 -> allowCaptureTime = nullableBooleanAdapter.fromJson(reader)
                7 -> {
                    // The bit is cleared even when the JSON value is null, so an explicit
                    // "allowsInsert": null yields null, while an absent name leaves bit 7 set and
                    // the constructor supplies true.
                    allowsInsert = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    allowsUpdate = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its whole value are skipped, so unknown nested objects or
                    // arrays are consumed without being parsed.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All defaulted parameters were supplied, so the primary constructor can be used
        if (mask0 == -395) {
            // -395 is -1 with bits 1, 3, 7 and 8 cleared (2 + 8 + 128 + 256 = 394), meaning
            // displayName, allowedValues, allowsInsert and allowsUpdate all appeared.
            return DataTableField(
                key = key ?: throw Util.missingProperty("key", "key", reader),
                displayName = displayName,
                type = type ?: throw Util.missingProperty("type", "type", reader),
                allowedValues = allowedValues,
                isRequired = isRequired ?: throw Util.missingProperty("isRequired", "isRequired", reader),
                isLookupKey = isLookupKey ?: throw Util.missingProperty("isLookupKey", "isLookupKey", reader),
                allowCaptureTime = allowCaptureTime,
                allowsInsert = allowsInsert,
                allowsUpdate = allowsUpdate
            )
        } else {
            // The parameter types mirror the synthetic constructor: the nine properties in order,
            // then the Int mask and the marker; isRequired and isLookupKey are primitive because
            // those properties are non-null Boolean.
            val localConstructor: Constructor<DataTableField> = this.constructorRef
                ?: DataTableField::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Bits still set in mask0 make the constructor use defaults; for example, with only
            // allowsUpdate absent, mask0 is -1 with bits 1, 3 and 7 cleared, which is -139, so
            // allowsUpdate becomes true. The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                key ?: throw Util.missingProperty("key", "key", reader),
                displayName,
                type ?: throw Util.missingProperty("type", "type", reader),
                allowedValues,
                isRequired ?: throw Util.missingProperty("isRequired", "isRequired", reader),
                isLookupKey ?: throw Util.missingProperty("isLookupKey", "isLookupKey", reader),
                allowCaptureTime,
                allowsInsert,
                allowsUpdate,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: DataTableField?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every name is written, including those whose value is null; whether the null pairs reach
        // the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("displayName")
        nullableStringAdapter.toJson(writer, value_.displayName)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.name("allowedValues")
        nullableListOfDataTableAllowedValueAdapter.toJson(writer, value_.allowedValues)
        writer.name("isRequired")
        booleanAdapter.toJson(writer, value_.isRequired)
        writer.name("isLookupKey")
        booleanAdapter.toJson(writer, value_.isLookupKey)
        writer.name("allowCaptureTime")
        nullableBooleanAdapter.toJson(writer, value_.allowCaptureTime)
        writer.name("allowsInsert")
        nullableBooleanAdapter.toJson(writer, value_.allowsInsert)
        writer.name("allowsUpdate")
        nullableBooleanAdapter.toJson(writer, value_.allowsUpdate)
        writer.endObject()
    }
}

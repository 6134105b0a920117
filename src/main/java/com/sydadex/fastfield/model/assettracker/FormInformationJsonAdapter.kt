/*
 * Reads and writes FormInformation as a JSON object with Moshi. fromJson matches each name against
 * the options list, decodes its value with an adapter for that type, and holds it in a nullable
 * local. After the object ends it builds the data class and throws for any required property that
 * never appeared. formName, action, submissionId and version must be present and non-null, while
 * the other four may be null or absent. toJson writes all eight names in one fixed order.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.UUID

class FormInformationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FormInformation>() {
    /**
     * selectName returns the index of the name in this list, so the when branches 0 to 7 must keep
     * this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("formGuid", "formId", "formName",
            "action", "submissionId", "dispatchId", "displayMask", "version")

    private val nullableUUIDAdapter: JsonAdapter<UUID?> = moshi.adapter(UUID::class.java, emptySet(),
            "formGuid")

    /**
     * formId and dispatchId are both Int?, so they share this one adapter.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "formId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "formName")

    private val formActionTypeAdapter: JsonAdapter<FormActionType> =
            moshi.adapter(FormActionType::class.java, emptySet(), "action")

    private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
            "submissionId")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "displayMask")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!,
            emptySet(), "version")

    override fun toString(): String = "GeneratedJsonAdapter(FormInformation)"

    override fun fromJson(reader: JsonReader): FormInformation {
        var formGuid: UUID? = null
        var formId: Int? = null
        var formName: String? = null
        var action: FormActionType? = null
        var submissionId: UUID? = null
        var dispatchId: Int? = null
        var displayMask: String? = null
        var version: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name that is not in options; that name and its value
            // are skipped, so unknown fields are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    formGuid = nullableUUIDAdapter.fromJson(reader)

                }

                1 -> {
                    formId = nullableIntAdapter.fromJson(reader)

                }

                2 -> {
                    formName = stringAdapter.fromJson(reader)
                    // A JSON null for a required property fails at once with unexpectedNull, while
                    // a name that is absent fails only after the whole object has been read.
                    if (formName == null) {
                        throw Util.unexpectedNull("formName", "formName", reader)
                    }
                }

                3 -> {
                    action = formActionTypeAdapter.fromJson(reader)
                    if (action == null) {
                        throw Util.unexpectedNull("action", "action", reader)
                    }
                }

                4 -> {
                    submissionId = uUIDAdapter.fromJson(reader)
                    if (submissionId == null) {
                        throw Util.unexpectedNull("submissionId", "submissionId", reader)
                    }
                }

                5 -> {
                    dispatchId = nullableIntAdapter.fromJson(reader)

                }

                6 -> {
                    displayMask = nullableStringAdapter.fromJson(reader)

                }

                7 -> {
                    version = intAdapter.fromJson(reader)
                    if (version == null) {
                        throw Util.unexpectedNull("version", "version", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Each missing required value throws missingProperty here, checked in argument order; for
        // example, an object with only formName and action fails on submissionId.
        return FormInformation(
            formName =
                    formName ?: throw Util.missingProperty("formName", "formName", reader),
            action = action ?: throw Util.missingProperty("action", "action", reader),
            submissionId = submissionId ?: throw Util.missingProperty("submissionId", "submissionId", reader),
            version =
                    version ?: throw Util.missingProperty("version", "version", reader),
            formGuid = formGuid,
            formId =
                    formId,
            dispatchId = dispatchId,
            displayMask = displayMask,
        )

    }

    override fun toJson(writer: JsonWriter, value_: FormInformation?) {
        if (value_ == null) {
            // A null value throws; callers must wrap this adapter with nullSafe to write null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("formGuid")
        nullableUUIDAdapter.toJson(writer, value_.formGuid)
        writer.name("formId")
        nullableIntAdapter.toJson(writer, value_.formId)
        writer.name("formName")
        stringAdapter.toJson(writer, value_.formName)
        writer.name("action")
        formActionTypeAdapter.toJson(writer, value_.action)
        writer.name("submissionId")
        uUIDAdapter.toJson(writer, value_.submissionId)
        writer.name("dispatchId")
        nullableIntAdapter.toJson(writer, value_.dispatchId)
        writer.name("displayMask")
        nullableStringAdapter.toJson(writer, value_.displayMask)
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}

/*
 * Converts EventId to and from JSON with Moshi. fromJson reads only the eventGuid name through a
 * nullable string adapter and records in a bit mask whether that name appeared. toJson writes the
 * eventGuid name followed by its value, which may be null.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class EventIdJsonAdapter(
    moshi: Moshi
) : JsonAdapter<EventId>() {
    private val options: JsonReader.Options = JsonReader.Options.of("eventGuid")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "eventGuid")

    @Volatile
    private var constructorRef: Constructor<EventId>? = null

    override fun toString(): String = "GeneratedJsonAdapter(EventId)"

    override fun fromJson(reader: JsonReader): EventId {
        var eventGuid: String? = null
        // A cleared bit marks a property that was seen in the input; -1 starts with every bit set,
        // so every property counts as absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    eventGuid = nullableStringAdapter.fromJson(reader)
                    // Marks eventGuid as present so its default is not used.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // Bit 0 cleared means eventGuid appeared, even as JSON null, so the primary constructor
        // can be called directly.
        if (mask0 == 0xfffffffe.toInt()) {
            return EventId(
                eventGuid = eventGuid,
            )
        }
        // Absent properties fall back to their defaults through the synthetic constructor.
        val localConstructor: Constructor<EventId> = this.constructorRef
            ?: EventId::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The mask tells the constructor which parameters take their defaults; for example, `{}`
        // leaves the mask at -1, so eventGuid gets its default.
        return localConstructor.newInstance(eventGuid, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: EventId?) {
        // A null value throws here; callers must wrap this adapter with nullSafe to write null.
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("eventGuid")
        nullableStringAdapter.toJson(writer, value_.eventGuid)
        writer.endObject()
    }
}

/*
 * Converts AssetLocation to and from a JSON object with Moshi. Latitude and longitude are
 * required, and the other three numbers may be null or absent. fromJson reads each recognized key
 * into a local and builds the AssetLocation only after the whole object is consumed, so a missing
 * required key is caught at the end. toJson writes all five keys in a fixed order.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AssetLocationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AssetLocation>() {
    /**
     * selectName returns a key's index in this list, so this order must match the when branches 0
     * to 4 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("latitude", "longitude",
            "altitude", "horizontalAccuracy", "verticalAccuracy")

    /**
     * One adapter serves both latitude and longitude; a null result from it is rejected in
     * fromJson.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
            emptySet(), "latitude")

    /**
     * The boxed Double type lets a JSON null come back as null for altitude and both accuracy
     * fields.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "altitude")

    /**
     * Capacity 35 is the exact label length: 21 + 13 + 1 characters.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("AssetLocation").append(')') }

    override fun fromJson(reader: JsonReader): AssetLocation {
        var latitude: Double? = null
        var longitude: Double? = null
        var altitude: Double? = null
        var horizontalAccuracy: Double? = null
        var verticalAccuracy: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for a required key fails at once, and a repeated key overwrites
                // the earlier value.
                0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
                        "latitude", reader)
                1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
                        "longitude", reader)
                2 -> altitude = nullableDoubleAdapter.fromJson(reader)
                3 -> horizontalAccuracy = nullableDoubleAdapter.fromJson(reader)
                4 -> verticalAccuracy = nullableDoubleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value is skipped as well as the name so the reader lands on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AssetLocation(
                latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
                longitude = longitude ?: throw Util.missingProperty("longitude", "longitude",
                        reader),
                altitude = altitude,
                horizontalAccuracy = horizontalAccuracy,
                verticalAccuracy = verticalAccuracy
        )
    }

    /**
     * A null AssetLocation throws, so callers that need null output must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: AssetLocation?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, value.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value.longitude)
        writer.name("altitude")
        nullableDoubleAdapter.toJson(writer, value.altitude)
        writer.name("horizontalAccuracy")
        nullableDoubleAdapter.toJson(writer, value.horizontalAccuracy)
        writer.name("verticalAccuracy")
        nullableDoubleAdapter.toJson(writer, value.verticalAccuracy)
        writer.endObject()
    }
}

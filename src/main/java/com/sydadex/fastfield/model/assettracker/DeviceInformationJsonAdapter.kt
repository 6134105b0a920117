/*
 * Converts DeviceInformation to and from a JSON object with Moshi. fromJson collects each
 * recognized key into a nullable local, then checks after endObject that all seven required fields
 * arrived; only model may be null or absent. networkType goes through whatever adapter the Moshi
 * instance supplies for NetworkType. toJson writes all eight keys in a fixed order.
 */
package com.sydadex.fastfield.model.assettracker

import com.sydadex.fastfield.enums.NetworkType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceInformationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceInformation>() {
    /**
     * The indexes 0 to 7 that selectName returns follow this order and pick the when branches
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("platform", "osVersion", "appVersion", "appName", "manufacturer", "model", "networkType", "timezone")

    /**
     * Shared by all six required string fields; fromJson adds the null check for each of them.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "platform")

    /**
     * Same String lookup as above, so nullability for model comes only from fromJson storing the
     * result without a check.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "model")

    private val networkTypeAdapter: JsonAdapter<NetworkType> = moshi.adapter(NetworkType::class.java,
            emptySet(), "networkType")

    /**
     * 39 = 21 + 17 + 1 characters, so the builder never has to grow.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("DeviceInformation").append(')') }

    override fun fromJson(reader: JsonReader): DeviceInformation {
        var platform: String? = null
        var osVersion: String? = null
        var appVersion: String? = null
        var appName: String? = null
        var manufacturer: String? = null
        var model: String? = null
        var networkType: NetworkType? = null
        var timezone: String? = null
        // Example: {"platform":"Android","model":null,...} leaves model null, while an absent
        // timezone passes the loop and fails only in the constructor call below.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                        "platform", reader)
                1 -> osVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osVersion",
                        "osVersion", reader)
                2 -> appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
                        "appVersion", reader)
                3 -> appName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appName",
                        "appName", reader)
                4 -> manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturer",
                        "manufacturer", reader)
                // No null check here, so a null or missing model stays null.
                5 -> model = nullableStringAdapter.fromJson(reader)
                // A JSON null for networkType is rejected here even if the enum adapter itself
                // would return null.
                6 -> networkType = networkTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("networkType",
                        "networkType", reader)
                7 -> timezone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timezone",
                        "timezone", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Dropping both the unknown name and its value keeps the loop in step with the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked here rather than in the loop, because only after endObject
        // is it known that a key never appeared; the error names the first missing field in
        // parameter order.
        return DeviceInformation(
                platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
                osVersion = osVersion ?: throw Util.missingProperty("osVersion", "osVersion",
                        reader),
                appVersion = appVersion ?: throw Util.missingProperty("appVersion", "appVersion",
                        reader),
                appName = appName ?: throw Util.missingProperty("appName", "appName", reader),
                manufacturer = manufacturer ?: throw Util.missingProperty("manufacturer",
                        "manufacturer", reader),
                model = model,
                networkType = networkType ?: throw Util.missingProperty("networkType", "networkType",
                        reader),
                timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader)
        )
    }

    /**
     * The parameter is nullable to match the JsonAdapter signature, but a null value throws
     * instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: DeviceInformation?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("osVersion")
        stringAdapter.toJson(writer, value.osVersion)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("appName")
        stringAdapter.toJson(writer, value.appName)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, value.manufacturer)
        writer.name("model")
        // A null model is written as a JSON null, and whether the key is kept depends on the
        // writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.model)
        writer.name("networkType")
        networkTypeAdapter.toJson(writer, value.networkType)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.endObject()
    }
}

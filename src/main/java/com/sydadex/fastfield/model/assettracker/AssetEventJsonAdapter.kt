/*
 * Converts AssetEvent values to and from JSON objects with Moshi, handing each field to an adapter
 * obtained once from the supplied Moshi instance and reused for every call. fromJson reads the
 * object's keys in any order and matches each one by its index in options. It keeps decoded values
 * in local nullables and builds the AssetEvent only after the object closes, so an absent required
 * field is reported after the whole object has been read. toJson writes all ten keys in a fixed
 * order, including the two optional ones, using the same field adapters.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.time.Instant
import java.util.UUID

public class AssetEventJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AssetEvent>() {
  /**
   * The position of each name here is the number that selectName returns, so the branches in
   * fromJson must follow the same order; for example, "updatedAt" is at index 5 and is handled by
   * branch 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("eventGuid", "eventCorrelationId",
      "accountGuid", "eventType", "assetType", "updatedAt", "userGuid", "location",
      "deviceInformation", "formInformation")

  /**
   * One UUID adapter serves four fields: eventGuid, eventCorrelationId, accountGuid and userGuid.
   */
  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
      "eventGuid")

  private val assetEventTypeAdapter: JsonAdapter<AssetEventType> =
      moshi.adapter(AssetEventType::class.java, emptySet(), "eventType")

  private val assetTypeAdapter: JsonAdapter<AssetType> = moshi.adapter(AssetType::class.java,
      emptySet(), "assetType")

  private val instantAdapter: JsonAdapter<Instant> = moshi.adapter(Instant::class.java,
      emptySet(), "updatedAt")

  private val assetLocationAdapter: JsonAdapter<AssetLocation> =
      moshi.adapter(AssetLocation::class.java, emptySet(), "location")

  /**
   * The type is nullable because deviceInformation may be null or missing, and fromJson stores
   * whatever this adapter returns without checking it.
   */
  private val nullableDeviceInformationAdapter: JsonAdapter<DeviceInformation?> =
      moshi.adapter(DeviceInformation::class.java, emptySet(), "deviceInformation")

  private val nullableFormInformationAdapter: JsonAdapter<FormInformation?> =
      moshi.adapter(FormInformation::class.java, emptySet(), "formInformation")

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AssetEvent").append(')') }

  public override fun fromJson(reader: JsonReader): AssetEvent {
    var eventGuid: UUID? = null
    var eventCorrelationId: UUID? = null
    var accountGuid: UUID? = null
    var eventType: AssetEventType? = null
    var assetType: AssetType? = null
    var updatedAt: Instant? = null
    var userGuid: UUID? = null
    var location: AssetLocation? = null
    var deviceInformation: DeviceInformation? = null
    var formInformation: FormInformation? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For a required field, a JSON null throws at once instead of being stored. A key that
        // appears twice keeps its last value.
        0 -> eventGuid = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eventGuid",
            "eventGuid", reader)
        1 -> eventCorrelationId = uUIDAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("eventCorrelationId", "eventCorrelationId", reader)
        2 -> accountGuid = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accountGuid",
            "accountGuid", reader)
        3 -> eventType = assetEventTypeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("eventType", "eventType", reader)
        4 -> assetType = assetTypeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("assetType", "assetType", reader)
        5 -> updatedAt = instantAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
        6 -> userGuid = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userGuid",
            "userGuid", reader)
        7 -> location = assetLocationAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("location", "location", reader)
        // Optional fields accept JSON null and stay null when their key never appears.
        8 -> deviceInformation = nullableDeviceInformationAdapter.fromJson(reader)
        9 -> formInformation = nullableFormInformationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value moves the reader to the next key, so unknown keys
          // are ignored rather than rejected.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any required local that is still null here had no key in the object. The elvis checks run in
    // parameter order, so the first one missing is reported; for example, eventGuid is reported
    // before userGuid.
    return AssetEvent(
        eventGuid = eventGuid ?: throw Util.missingProperty("eventGuid", "eventGuid", reader),
        eventCorrelationId = eventCorrelationId ?: throw
            Util.missingProperty("eventCorrelationId", "eventCorrelationId", reader),
        accountGuid = accountGuid ?: throw Util.missingProperty("accountGuid", "accountGuid",
            reader),
        eventType = eventType ?: throw Util.missingProperty("eventType", "eventType", reader),
        assetType = assetType ?: throw Util.missingProperty("assetType", "assetType", reader),
        updatedAt = updatedAt ?: throw Util.missingProperty("updatedAt", "updatedAt", reader),
        userGuid = userGuid ?: throw Util.missingProperty("userGuid", "userGuid", reader),
        location = location ?: throw Util.missingProperty("location", "location", reader),
        deviceInformation = deviceInformation,
        formInformation = formInformation
    )
  }

  /**
   * Key order in the output is fixed and does not depend on the order the keys had when they were
   * read.
   */
  public override fun toJson(writer: JsonWriter, value_: AssetEvent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("eventGuid")
    uUIDAdapter.toJson(writer, value_.eventGuid)
    writer.name("eventCorrelationId")
    uUIDAdapter.toJson(writer, value_.eventCorrelationId)
    writer.name("accountGuid")
    uUIDAdapter.toJson(writer, value_.accountGuid)
    writer.name("eventType")
    assetEventTypeAdapter.toJson(writer, value_.eventType)
    writer.name("assetType")
    assetTypeAdapter.toJson(writer, value_.assetType)
    writer.name("updatedAt")
    instantAdapter.toJson(writer, value_.updatedAt)
    writer.name("userGuid")
    uUIDAdapter.toJson(writer, value_.userGuid)
    writer.name("location")
    assetLocationAdapter.toJson(writer, value_.location)
    writer.name("deviceInformation")
    nullableDeviceInformationAdapter.toJson(writer, value_.deviceInformation)
    writer.name("formInformation")
    nullableFormInformationAdapter.toJson(writer, value_.formInformation)
    writer.endObject()
  }
}

/*
 * Converts AssetEvents to and from a JSON object with a single key, "events". The array is handled
 * by a List<AssetEvent> adapter from Moshi, which turns each element into an AssetEvent. When
 * reading, unknown keys are skipped, and "events" must be present and not null.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class AssetEventsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AssetEvents>() {
  private val options: JsonReader.Options = JsonReader.Options.of("events")

  /**
   * Types.newParameterizedType keeps the element type, so Moshi can find the AssetEvent adapter
   * for each item; the raw List class alone would not carry that type.
   */
  private val listOfAssetEventAdapter: JsonAdapter<List<AssetEvent>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AssetEvent::class.java), emptySet(),
      "events")

  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("AssetEvents").append(')') }

  public override fun fromJson(reader: JsonReader): AssetEvents {
    var events: List<AssetEvent>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An empty array is accepted and gives an empty list. Only a JSON null here, or a missing
        // key, causes a failure.
        0 -> events = listOfAssetEventAdapter.fromJson(reader) ?: throw Util.unexpectedNull("events",
            "events", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-key check runs only after endObject, so it fires only when no "events" key
    // appeared anywhere in the object.
    return AssetEvents(events = events ?: throw Util.missingProperty("events", "events", reader))
  }

  public override fun toJson(writer: JsonWriter, value_: AssetEvents?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("events")
    listOfAssetEventAdapter.toJson(writer, value_.events)
    writer.endObject()
  }
}

/*
 * Converts AiPhotoFinding to and from a JSON object with Moshi, using one options table to match
 * the nine keys and shared adapters for the String and Double fields. Reading collects each field
 * into a local and records in a bitmask which keys appeared. It then calls either the normal
 * constructor or a defaults constructor that is found by reflection and cached. Writing emits
 * every field in a fixed order.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AiPhotoFindingJsonAdapter(moshi: Moshi) : JsonAdapter<AiPhotoFinding>() {

  /**
   * The key order here fixes the indexes that selectName returns below, so it must match the when
   * branches.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("id", "title", "description", "severity", "confidence",
          "correctiveAction", "category", "hazardType", "plainTextResult")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "confidence")

  /**
   * Caches the reflective lookup of the defaults constructor; volatile makes a value set on one
   * thread visible to others, and concurrent first calls may each look it up again.
   */
  @Volatile private var constructorRef: Constructor<AiPhotoFinding>? = null

  override fun fromJson(reader: JsonReader): AiPhotoFinding {
    var id: String? = null
    var title: String? = null
    var description: String? = null
    var severity: String? = null
    var confidence: Double? = null
    var correctiveAction: String? = null
    var category: String? = null
    var hazardType: String? = null
    var plainTextResult: String? = null
    // Starts with every bit set; reading a field clears its bit even when the JSON value is null,
    // and a repeated key just overwrites the local.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys map to -1, and their values are skipped.
      when (reader.selectName(options)) {
        0 -> { id = nullableStringAdapter.fromJson(reader); mask = mask and 0x1.inv() }
        1 -> { title = nullableStringAdapter.fromJson(reader); mask = mask and 0x2.inv() }
        2 -> { description = nullableStringAdapter.fromJson(reader); mask = mask and 0x4.inv() }
        3 -> { severity = nullableStringAdapter.fromJson(reader); mask = mask and 0x8.inv() }
        4 -> { confidence = nullableDoubleAdapter.fromJson(reader); mask = mask and 0x10.inv() }
        5 -> { correctiveAction = nullableStringAdapter.fromJson(reader); mask = mask and 0x20.inv() }
        6 -> { category = nullableStringAdapter.fromJson(reader); mask = mask and 0x40.inv() }
        7 -> { hazardType = nullableStringAdapter.fromJson(reader); mask = mask and 0x80.inv() }
        8 -> { plainTextResult = nullableStringAdapter.fromJson(reader); mask = mask and 0x100.inv() }
        -1 -> { reader.skipName(); reader.skipValue() }
      }
    }
    reader.endObject()
    // All nine fields were read; otherwise the defaults constructor fills the missing ones.
    if (mask == 0xfffffe00.toInt()) {
      return AiPhotoFinding(
          id = id,
          title = title,
          description = description,
          severity = severity,
          confidence = confidence,
          correctiveAction = correctiveAction,
          category = category,
          hazardType = hazardType,
          plainTextResult = plainTextResult,
      )
    } else {
      // A set bit means that parameter takes its default; for example, JSON with only title and
      // severity leaves mask 0xfffffff5, so the other seven fields take their defaults, which are
      // all null here.
      val localConstructor = this.constructorRef ?:
          AiPhotoFinding::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              String::class.java, String::class.java, Double::class.javaObjectType,
              String::class.java, String::class.java, String::class.java,
              String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
          .also { this.constructorRef = it }
      // The trailing null fills the marker parameter that distinguishes this constructor from the
      // public one.
      val result = localConstructor.newInstance(id, title, description, severity, confidence,
          correctiveAction, category, hazardType, plainTextResult, mask, null)
      return result
    }
  }

  override fun toJson(writer: JsonWriter, value_: AiPhotoFinding?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null fields are still named here; whether they appear as null or are dropped depends on the
    // writer's serializeNulls setting.
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("severity")
    nullableStringAdapter.toJson(writer, value_.severity)
    writer.name("confidence")
    nullableDoubleAdapter.toJson(writer, value_.confidence)
    writer.name("correctiveAction")
    nullableStringAdapter.toJson(writer, value_.correctiveAction)
    writer.name("category")
    nullableStringAdapter.toJson(writer, value_.category)
    writer.name("hazardType")
    nullableStringAdapter.toJson(writer, value_.hazardType)
    writer.name("plainTextResult")
    nullableStringAdapter.toJson(writer, value_.plainTextResult)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("AiPhotoFinding").append(')')
  }
}

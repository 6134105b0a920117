/*
 * Converts PortalApiAssetTrackerResponse to and from a JSON object with Moshi. fromJson reads keys
 * in any order and hands each value to the adapter for its type. It records in a bitmask which
 * defaultable fields were present, then builds the object either with the plain constructor or,
 * when some were absent, with a cached reflective constructor that lets Kotlin fill the defaults.
 * toJson writes all five keys in a fixed order, nulls included.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PortalApiAssetTrackerResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PortalApiAssetTrackerResponse>() {
  /**
   * The index order here fixes the when branches in fromJson: 0 is summary through 4 is errors.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("summary", "results", "errorMessage",
      "statusCode", "errors")

  private val nullableSummaryAdapter: JsonAdapter<Summary?> = moshi.adapter(Summary::class.java,
      emptySet(), "summary")

  private val nullableListOfResultItemAdapter: JsonAdapter<List<ResultItem>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ResultItem::class.java), emptySet(),
      "results")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "errorMessage")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "statusCode")

  private val nullableListOfApiErrorAdapter: JsonAdapter<List<ApiError>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiError::class.java), emptySet(),
      "errors")

  /**
   * Looked up on first use and then reused; if two threads race, both look it up and either result
   * may be kept.
   */
  @Volatile
  private var constructorRef: Constructor<PortalApiAssetTrackerResponse>? = null

  /**
   * Capacity 51 is the exact result length: 21 characters of prefix, 29 of class name and one
   * parenthesis.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("PortalApiAssetTrackerResponse").append(')') }

  override fun fromJson(reader: JsonReader): PortalApiAssetTrackerResponse {
    var summary: Summary? = null
    var results: List<ResultItem>? = null
    var errorMessage: String? = null
    var statusCode: Int? = null
    var errors: List<ApiError>? = null
    // All bits start set, and each defaultable key that is read clears its own bit (summary 0,
    // results 1, errorMessage 2, errors 4), so a set bit means use the default. An explicit JSON
    // null still clears the bit and passes null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          summary = nullableSummaryAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFE.toInt()
        }
        1 -> {
          results = nullableListOfResultItemAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
          errorMessage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          // statusCode has no default and no mask bit: a JSON null throws here, while an absent
          // key throws missingProperty after the loop.
          statusCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("statusCode",
              "statusCode", reader)
        }
        4 -> {
          errors = nullableListOfApiErrorAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFEF.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFE8 is -1 with bits 0, 1, 2 and 4 cleared, so this path runs only when all four
    // defaultable keys appeared. For example, JSON with only summary and statusCode leaves
    // 0xFFFFFFFE, so results, errorMessage and errors take their defaults in the else branch.
    if (mask0 == 0xFFFFFFE8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
	@Suppress("RemoveExplicitTypeArguments")
      return PortalApiAssetTrackerResponse(
          summary = summary,
          results = results,
          errorMessage = errorMessage,
          statusCode = statusCode ?: throw Util.missingProperty("statusCode", "statusCode", reader),
          errors = errors
      )
    } else {
      val localConstructor: Constructor<PortalApiAssetTrackerResponse> = this.constructorRef ?:
          PortalApiAssetTrackerResponse::class.java.getDeclaredConstructor(Summary::class.java,
          List::class.java, String::class.java, Int::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          summary,
          results,
          errorMessage,
          statusCode ?: throw Util.missingProperty("statusCode", "statusCode", reader),
          errors,
          mask0,
          null
      )
    }
  }

  /**
   * Null is rejected rather than written, and every key is then emitted even when its value is
   * null.
   */
  override fun toJson(writer: JsonWriter, value_: PortalApiAssetTrackerResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("summary")
    nullableSummaryAdapter.toJson(writer, value_.summary)
    writer.name("results")
    nullableListOfResultItemAdapter.toJson(writer, value_.results)
    writer.name("errorMessage")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.name("statusCode")
    intAdapter.toJson(writer, value_.statusCode)
    writer.name("errors")
    nullableListOfApiErrorAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}

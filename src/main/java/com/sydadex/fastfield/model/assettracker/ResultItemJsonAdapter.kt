/*
 * Converts ResultItem to and from JSON with Moshi, and every field is optional. fromJson clears
 * one mask bit for each key it sees. Unless all four keys appeared, it calls a reflectively found
 * constructor that receives the mask, so Kotlin applies the defaults for the missing keys. toJson
 * writes all four keys, nulls included.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ResultItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ResultItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "status", "statusCode",
      "errors")

  private val nullableEventIdAdapter: JsonAdapter<EventId?> = moshi.adapter(EventId::class.java,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  /**
   * Uses the boxed Int type, so a JSON null or a missing statusCode stays null instead of
   * throwing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "statusCode")

  private val nullableListOfApiErrorAdapter: JsonAdapter<List<ApiError>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiError::class.java), emptySet(),
      "errors")

  @Volatile
  private var constructorRef: Constructor<ResultItem>? = null

  /**
   * 32 is the exact result length: 21 for the prefix, 10 for the class name and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("ResultItem").append(')') }

  override fun fromJson(reader: JsonReader): ResultItem {
    var id: EventId? = null
    var status: String? = null
    var statusCode: Int? = null
    var errors: List<ApiError>? = null
    // Bits 0 to 3 map to id, status, statusCode and errors; a cleared bit means that key was read,
    // even if its value was null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = nullableEventIdAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFE.toInt()
        }
        1 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt()
        }
        2 -> {
          statusCode = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFB.toInt()
        }
        3 -> {
          errors = nullableListOfApiErrorAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFF0 means all four bits are cleared. For example, an empty object leaves the mask at
    // -1, so every property takes its default, while {"status":"ok"} leaves 0xFFFFFFFD.
    if (mask0 == 0xFFFFFFF0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
	@Suppress("RemoveExplicitTypeArguments")
      return ResultItem(
          id = id,
          status = status,
          statusCode = statusCode,
          errors = errors
      )
    } else {
      // The parameter types in this lookup must match the constructor exactly, including the boxed
      // Int for statusCode and the trailing int mask and marker; a mismatch fails with
      // NoSuchMethodException.
      val localConstructor: Constructor<ResultItem> = this.constructorRef ?:
          ResultItem::class.java.getDeclaredConstructor(EventId::class.java, String::class.java,
          Int::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          id,
          status,
          statusCode,
          errors,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ResultItem?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableEventIdAdapter.toJson(writer, value_.id)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)
    writer.name("statusCode")
    nullableIntAdapter.toJson(writer, value_.statusCode)
    writer.name("errors")
    nullableListOfApiErrorAdapter.toJson(writer, value_.errors)
    writer.endObject()
  }
}

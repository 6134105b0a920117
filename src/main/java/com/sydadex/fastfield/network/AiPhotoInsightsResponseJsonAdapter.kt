/*
 * Converts AiPhotoInsightsResponse to and from JSON, accepting null or absent values for all three
 * fields. Each key read clears its own bit in mask; if every key appeared, the primary constructor
 * is called, otherwise a cached synthetic defaults constructor lets the absent fields take their
 * declared defaults. toJson passes all three fields to the writer in a fixed order.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
public class AiPhotoInsightsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AiPhotoInsightsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("statusCode", "data",
      "errorMessage")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "statusCode")

  private val nullableListOfAiPhotoFindingAdapter: JsonAdapter<List<AiPhotoFinding>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AiPhotoFinding::class.java),
      emptySet(), "data")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "errorMessage")

  @Volatile
  private var constructorRef: Constructor<AiPhotoInsightsResponse>? = null

  /**
   * 45 is the exact length, one more than the request adapter's because this class name is one
   * character longer.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AiPhotoInsightsResponse").append(')') }

  override fun fromJson(reader: JsonReader): AiPhotoInsightsResponse {
    var statusCode: Int? = null
    var data: List<AiPhotoFinding>? = null
    var errorMessage: String? = null
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is stored and still clears the bit, so the field ends up null rather than
          // its default.
          statusCode = nullableIntAdapter.fromJson(reader)
          // Bits 0, 1 and 2 stand for statusCode, data and errorMessage, following the
          // constructor's parameter order.
          mask = mask and 0xfffffffe.toInt()
        }
        1 -> {
          data = nullableListOfAiPhotoFindingAdapter.fromJson(reader)
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          errorMessage = nullableStringAdapter.fromJson(reader)
          mask = mask and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -1 with the low three bits cleared, reached only when all three keys were
    // present.
    if (mask == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AiPhotoInsightsResponse(
        statusCode = statusCode,
        data = data,
        errorMessage = errorMessage
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AiPhotoInsightsResponse> = this.constructorRef ?:
          AiPhotoInsightsResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          List::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: {"statusCode":200} leaves mask at 0xfffffffe, so bits 1 and 2 make data and
      // errorMessage take their defaults.
      return localConstructor.newInstance(
          statusCode,
          data,
          errorMessage,
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AiPhotoInsightsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("statusCode")
    nullableIntAdapter.toJson(writer, value_.statusCode)
    writer.name("data")
    nullableListOfAiPhotoFindingAdapter.toJson(writer, value_.data)
    writer.name("errorMessage")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.endObject()
  }
}

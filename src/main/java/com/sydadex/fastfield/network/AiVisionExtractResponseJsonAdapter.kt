/*
 * Moshi adapter for AiVisionExtractResponse JSON. fromJson accepts explicit nulls for every key
 * and tracks in a bitmask which keys appeared. It calls the plain constructor only when all three
 * keys appeared. Otherwise a reflected default-argument constructor fills the absent ones with
 * their null defaults. toJson writes all three keys, nulls included.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [AiVisionExtractResponse].
 */
public class AiVisionExtractResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AiVisionExtractResponse>() {
  /**
   * Index order matters: 0 statusCode, 1 data, 2 errorMessage; selectName returns -1 for unknown
   * keys, which are skipped along with their values.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("statusCode", "data",
      "errorMessage")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "statusCode")

  private val nullableListOfAiVisionExtractResultAdapter:
      JsonAdapter<List<AiVisionExtractResult>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AiVisionExtractResult::class.java),
      emptySet(), "data")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "errorMessage")

  @Volatile
  private var constructorRef: Constructor<AiVisionExtractResponse>? = null

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AiVisionExtractResponse").append(')') }

  public override fun fromJson(reader: JsonReader): AiVisionExtractResponse {
    var statusCode1: Int? = null
    var data1: List<AiVisionExtractResult>? = null
    var errorMessage1: String? = null
    // Each key present clears its bit (1, 2, 4), even when its value is JSON null, so presence and
    // nullness are tracked separately.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            statusCode1 = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 1.inv()
        }
        1 -> {
            data1 = nullableListOfAiVisionExtractResultAdapter.fromJson(reader)
            mask0 = mask0 and 2.inv()
        }
        2 -> {
            errorMessage1 = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -8 means all three bits are cleared; for example, only statusCode and data present gives -1
    // and ~1 and ~2 = -4, so the else branch runs.
    if (mask0 == -8) {
      @Suppress("UNCHECKED_CAST")
      return AiVisionExtractResponse(
        statusCode = statusCode1,
        data = data1,
        errorMessage = errorMessage1
      )
    }
    else {
      // Found once by reflection, with the extra Int mask and marker parameters, and cached in the
      // volatile field for later calls.
      val localConstructor: Constructor<AiVisionExtractResponse> = this.constructorRef ?:
          AiVisionExtractResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType,
              List::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          statusCode1,
          data1,
          errorMessage1,
          mask0,
          null
      )
    }
  }

  /**
   * A null top-level value throws rather than being written as JSON null.
   */
  public override fun toJson(writer: JsonWriter, value_: AiVisionExtractResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("statusCode")
    nullableIntAdapter.toJson(writer, value_.statusCode)
    writer.name("data")
    nullableListOfAiVisionExtractResultAdapter.toJson(writer, value_.data)
    writer.name("errorMessage")
    nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.endObject()
  }
}

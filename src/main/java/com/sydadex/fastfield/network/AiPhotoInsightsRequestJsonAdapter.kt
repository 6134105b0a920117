/*
 * Converts AiPhotoInsightsRequest to and from a JSON object with four string keys. fromJson reads
 * the keys in any order through options and stringAdapter, rejects explicit nulls, and fails if
 * imageBase64, aiType or aiPrompt is absent. Only imageMediaType clears a bit in mask, so when it
 * is absent the object is built through the synthetic defaults constructor, which is looked up by
 * reflection once and kept in constructorRef. toJson writes all four keys in a fixed order.
 */
package com.sydadex.fastfield.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@OptIn(ExperimentalStdlibApi::class)
public class AiPhotoInsightsRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AiPhotoInsightsRequest>() {
  /**
   * The position of each name here is its branch number in fromJson's when; selectName returns -1
   * for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("imageBase64", "imageMediaType",
      "aiType", "aiPrompt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "imageBase64")

  /**
   * Volatile so a constructor found on one thread is seen by others; two threads racing only
   * repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AiPhotoInsightsRequest>? = null

  /**
   * Capacity 44 is the exact length: 21 characters of prefix, 22 of class name and one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AiPhotoInsightsRequest").append(')') }

  override fun fromJson(reader: JsonReader): AiPhotoInsightsRequest {
    var imageBase64: String? = null
    var imageMediaType: String? = null
    var aiType: String? = null
    var aiPrompt: String? = null
    var mask: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws unexpectedNull here, while an absent key is reported later by
          // missingProperty.
          imageBase64 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("imageBase64",
              "imageBase64", reader)
        }
        1 -> {
          // imageMediaType was annotated as NonNull, but the json was null.
          imageMediaType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("imageMediaType",
              "imageMediaType", reader)
          // Clears bit 1 of mask, turning -1 into 0xfffffffd, which records that imageMediaType
          // was given and needs no default.
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          // aiType was annotated as NonNull, but the json was null.
          aiType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("aiType", "aiType",
              reader)
        }
        3 -> {
          // aiPrompt was annotated as NonNull, but the json was null.
          aiPrompt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("aiPrompt",
              "aiPrompt", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its value are consumed, so extra keys are ignored without breaking
          // the read.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Equal only when imageMediaType was read; the cast below holds because that branch threw on
    // null.
    if (mask == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AiPhotoInsightsRequest(
        imageBase64 = imageBase64 ?: throw Util.missingProperty("imageBase64", "imageBase64",
            reader),
        imageMediaType = imageMediaType as String,
        aiType = aiType ?: throw Util.missingProperty("aiType", "aiType", reader),
        aiPrompt = aiPrompt ?: throw Util.missingProperty("aiPrompt", "aiPrompt", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AiPhotoInsightsRequest> = this.constructorRef ?:
          AiPhotoInsightsRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // For JSON without imageMediaType, mask stays -1, so bit 1 tells the constructor to use its
      // default in place of the null passed; the final null fills the marker parameter.
      return localConstructor.newInstance(
          imageBase64 ?: throw Util.missingProperty("imageBase64", "imageBase64", reader),
          imageMediaType,
          aiType ?: throw Util.missingProperty("aiType", "aiType", reader),
          aiPrompt ?: throw Util.missingProperty("aiPrompt", "aiPrompt", reader),
          mask,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AiPhotoInsightsRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("imageBase64")
    stringAdapter.toJson(writer, value_.imageBase64)
    writer.name("imageMediaType")
    stringAdapter.toJson(writer, value_.imageMediaType)
    writer.name("aiType")
    stringAdapter.toJson(writer, value_.aiType)
    writer.name("aiPrompt")
    stringAdapter.toJson(writer, value_.aiPrompt)
    writer.endObject()
  }
}

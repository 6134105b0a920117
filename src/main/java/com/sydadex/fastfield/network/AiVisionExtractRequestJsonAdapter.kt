/*
 * Moshi adapter that reads and writes AiVisionExtractRequest JSON objects. fromJson gathers the
 * three known keys into locals and skips unknown ones. It then builds the object through the plain
 * constructor, or, when imageMediaType was absent, through the reflected Kotlin default-argument
 * constructor so the class's own default applies. toJson always writes all three keys.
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
 * JsonAdapter for [AiVisionExtractRequest].
 */
public class AiVisionExtractRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AiVisionExtractRequest>() {
  /**
   * Key order here fixes the indexes selectName returns: 0 imageBase64, 1 imageMediaType, 2
   * fields, and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("imageBase64", "imageMediaType",
      "fields")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "imageBase64")

  private val listOfAiVisionFieldInputAdapter:
      JsonAdapter<List<AiVisionFieldInput>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AiVisionFieldInput::class.java),
      emptySet(), "fields")

  @Volatile
  private var constructorRef: Constructor<AiVisionExtractRequest>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AiVisionExtractRequest").append(')') }

  public override fun fromJson(reader: JsonReader): AiVisionExtractRequest {
    var imageBase640: String? = null
    var imageMediaType1: String? = null
    var fields1: List<AiVisionFieldInput>? = null
    // Starts with every bit set; clearing bit value 2 records that imageMediaType, the only
    // parameter with a default, was supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again and the later value replaces the earlier one.
      when (reader.selectName(options)) {
        0 -> {
            // imageBase64 was declared non-null but is null in the payload.
            imageBase640 = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("imageBase64", "imageBase64", reader)
        }
        1 -> {
            // imageMediaType was declared non-null but is null in the payload.
            imageMediaType1 = stringAdapter.fromJson(reader) ?:
                throw Util.unexpectedNull("imageMediaType", "imageMediaType", reader)
            mask0 = mask0 and -3
        }
        2 -> fields1 = listOfAiVisionFieldInputAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("fields", "fields", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A present media type gives -1 and -3 = -3 and this direct call; the cast cannot fail because
    // the bit is cleared only after a non-null read.
    if (mask0 == -3) {
      @Suppress("UNCHECKED_CAST")
      return AiVisionExtractRequest(
        imageBase64 = imageBase640 ?: throw Util.missingProperty("imageBase64", "imageBase64",
            reader),
        imageMediaType = imageMediaType1 as String,
        fields = fields1 ?: throw Util.missingProperty("fields", "fields", reader)
      )
    }
    else {
      val localConstructor: Constructor<AiVisionExtractRequest> = this.constructorRef ?:
          AiVisionExtractRequest::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A missing media type leaves mask0 at -1, so the default-argument constructor gets a null
      // placeholder and substitutes image/jpeg; a missing imageBase64 or fields still throws
      // before construction.
      return localConstructor.newInstance(
          imageBase640 ?: throw Util.missingProperty("imageBase64", "imageBase64", reader),
          imageMediaType1,
          fields1 ?: throw Util.missingProperty("fields", "fields", reader),
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: AiVisionExtractRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("imageBase64")
    stringAdapter.toJson(writer, value_.imageBase64)
    writer.name("imageMediaType")
    stringAdapter.toJson(writer, value_.imageMediaType)
    writer.name("fields")
    listOfAiVisionFieldInputAdapter.toJson(writer, value_.fields)
    writer.endObject()
  }
}

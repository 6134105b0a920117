/*
 * Converts SocialSignupRequest to and from a JSON object. idToken and recaptchaToken are required
 * and never touch mask0. The other three fields clear bits 2 to 4 when read, so any that are
 * absent fall back to the class defaults through a cached reflective constructor. A missing
 * required name ends parsing with a missing-property error, and an explicit null for a non-null
 * String field fails as unexpected null.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SocialSignupRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SocialSignupRequest>() {
  /**
   * The when branches below use these indexes, so reordering the names would send values to the
   * wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("idToken", "recaptchaToken",
      "timeZoneId", "commandName", "platform")

  /**
   * This adapter serves all three non-null String fields; nullableStringAdapter serves only
   * timeZoneId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "idToken")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "timeZoneId")

  @Volatile
  private var constructorRef: Constructor<SocialSignupRequest>? = null

  /**
   * The capacity of 41 matches the length of the built text.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SocialSignupRequest").append(')') }

  override fun fromJson(reader: JsonReader): SocialSignupRequest {
    var idToken: String? = null
    var recaptchaToken: String? = null
    var timeZoneId: String? = null
    var commandName: String? = null
    var platform: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Bit 0 is never cleared because idToken has no default; if the name repeats, the later
          // value wins.
          idToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idToken", "idToken", reader)
        }
        1 -> {
          recaptchaToken = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("recaptchaToken", "recaptchaToken", reader)
        }
        2 -> {
          timeZoneId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0004.inv()
        }
        3 -> {
          commandName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commandName",
              "commandName", reader)
          mask0 = mask0 and 0x0008.inv()
        }
        4 -> {
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
              "platform", reader)
          mask0 = mask0 and 0x0010.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe3 means bits 2, 3 and 4 are clear, so timeZoneId, commandName and platform were all
    // read; bits 0 and 1 stay set in every case.
    return if (mask0 == 0xffffffe3.toInt()) {
      SocialSignupRequest(
        idToken = idToken ?: throw Util.missingProperty("idToken", "idToken", reader),
        recaptchaToken = recaptchaToken ?: throw Util.missingProperty("recaptchaToken",
            "recaptchaToken", reader),
        timeZoneId = timeZoneId,
        commandName = commandName!!,
        platform = platform!!
      )
    } else {
      // For example, without "platform" mask0 ends as 0xfffffff3, and the set bit 4 makes the
      // constructor use "android" while commandName and timeZoneId keep their parsed values.
      val localConstructor: Constructor<SocialSignupRequest> = this.constructorRef ?:
          SocialSignupRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The required fields are checked again here, since this branch skips the primary
      // constructor call.
      localConstructor.newInstance(idToken ?: throw Util.missingProperty("idToken", "idToken", reader),
          recaptchaToken ?: throw Util.missingProperty("recaptchaToken", "recaptchaToken", reader),
          timeZoneId, commandName, platform, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, `value`: SocialSignupRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields are written in the same order as the options list.
    writer.beginObject()
    writer.name("idToken")
    stringAdapter.toJson(writer, value.idToken)
    writer.name("recaptchaToken")
    stringAdapter.toJson(writer, value.recaptchaToken)
    writer.name("timeZoneId")
    nullableStringAdapter.toJson(writer, value.timeZoneId)
    writer.name("commandName")
    stringAdapter.toJson(writer, value.commandName)
    writer.name("platform")
    stringAdapter.toJson(writer, value.platform)
    writer.endObject()
  }
}

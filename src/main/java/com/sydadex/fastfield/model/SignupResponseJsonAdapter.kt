/*
 * Reads and writes SignupResponse as a JSON object with five named fields. fromJson collects
 * values in locals and clears one bit of mask0 for each field it reads. If all five were read, it
 * calls the primary constructor; otherwise it calls a reflective defaults constructor, cached in
 * constructorRef. toJson writes all five names in a fixed order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SignupResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SignupResponse>() {
  /**
   * selectName returns indexes in this order, so the when branches in fromJson depend on the order
   * staying the same.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("trialCreateFailed", "orgId",
      "token", "error", "goToLogin")

  /**
   * Both Boolean fields share this adapter; a JSON null read through it yields null, which
   * fromJson turns into an unexpected-null error.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "trialCreateFailed")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "orgId")

  /**
   * This is looked up on first need. Concurrent first calls may each look it up and store it,
   * which only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<SignupResponse>? = null

  /**
   * The capacity of 36 is exactly the length of the built text.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SignupResponse").append(')') }

  override fun fromJson(reader: JsonReader): SignupResponse {
    var trialCreateFailed: Boolean? = false
    var orgId: String? = null
    var token: String? = null
    var error: String? = null
    var goToLogin: Boolean? = false
    // All bits start set, and bit n is cleared when the field at option index n is read, so a bit
    // still set marks a field left to its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a name repeats, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          trialCreateFailed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trialCreateFailed", "trialCreateFailed", reader)
          mask0 = mask0 and 0x0001.inv()
        }
        1 -> {
          orgId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0002.inv()
        }
        2 -> {
          token = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0004.inv()
        }
        3 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x0008.inv()
        }
        4 -> {
          goToLogin = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("goToLogin", "goToLogin", reader)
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
    // For example, JSON missing only "error" leaves mask0 at 0xffffffe8, so bit 3 is still set and
    // the else branch asks the defaults constructor to supply error.
    return if (mask0 == 0xffffffe0.toInt()) {
      SignupResponse(
        trialCreateFailed = trialCreateFailed!!,
        orgId = orgId,
        token = token,
        error = error,
        goToLogin = goToLogin!!
      )
    } else {
      // The extra Int parameter carries mask0, and the marker parameter, passed as null below,
      // tells this constructor apart from the primary one.
      val localConstructor: Constructor<SignupResponse> = this.constructorRef ?:
          SignupResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(trialCreateFailed, orgId, token, error, goToLogin, mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, `value`: SignupResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("trialCreateFailed")
    booleanAdapter.toJson(writer, value.trialCreateFailed)
    writer.name("orgId")
    nullableStringAdapter.toJson(writer, value.orgId)
    writer.name("token")
    nullableStringAdapter.toJson(writer, value.token)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.name("goToLogin")
    booleanAdapter.toJson(writer, value.goToLogin)
    writer.endObject()
  }
}

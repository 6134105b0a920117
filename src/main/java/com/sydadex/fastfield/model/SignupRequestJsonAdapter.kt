/*
 * Converts SignupRequest to and from JSON with Moshi. fromJson walks the object's keys, matches
 * each against options by index, and reads it with the plain or the nullable string adapter,
 * rejecting nulls for required fields. A bit mask records which parameters that have defaults were
 * present. If all four were, the data class constructor is called directly. Otherwise the Kotlin
 * synthetic default constructor is found by reflection, cached in constructorRef and given the
 * mask, so it fills in the missing defaults. toJson writes all eight keys in declaration order.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SignupRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SignupRequest>() {
    /**
     * Index order here is what selectName returns, so 0 is email through 7 is platform, matching
     * the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "name", "password", "phone",
        "recaptchaToken", "timeZoneId", "commandName", "platform")

    /**
     * Reads and writes the six non-null String fields; fromJson rejects a null from it after each
     * call.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    /**
     * Used for phone and timeZoneId, the two fields whose JSON null is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "phone")

    @Volatile
    private var constructorRef: Constructor<SignupRequest>? = null

    override fun toString(): String {
        // 35 is the exact length of GeneratedJsonAdapter(SignupRequest): 21 + 13 + 1.
        return (StringBuilder(35)
            .append("GeneratedJsonAdapter(")
            .append("SignupRequest")
            .append(')')
            .toString())
    }

    override fun fromJson(reader: JsonReader): SignupRequest {
        var email: String? = null
        var name: String? = null
        var password: String? = null
        var recaptchaToken: String? = null
        var commandName: String? = null
        var platform: String? = null
        var phone: String? = null
        var timeZoneId: String? = null
        // Starts with all bits set; bit n is parameter n in constructor order (phone 3, timeZoneId
        // 5, commandName 6, platform 7). A set bit tells the synthetic constructor to use that
        // parameter's default, so reading each defaulted key clears its bit.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys and their values are skipped, not rejected.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    email = stringAdapter?.fromJson(reader)
                    // A key present with JSON null fails here with unexpectedNull; a key that
                    // never appears fails later with missingProperty.
                    if (email == null) {
                        throw Util.unexpectedNull("email", "email", reader)
                    }

                }

                1 -> {
                    name = stringAdapter?.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }

                }

                2 -> {
                    password = stringAdapter?.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }

                }

                3 -> {
                    phone = nullableStringAdapter?.fromJson(reader)
                    // Clears bit 3 even for an explicit null, so the value read is passed as given
                    // rather than the default.
                    mask = mask and 0xfffffff7.toInt()
                }

                4 -> {
                    recaptchaToken = stringAdapter?.fromJson(reader)
                    if (recaptchaToken == null) {
                        throw Util.unexpectedNull("recaptchaToken", "recaptchaToken", reader)
                    }

                }

                5 -> {
                    timeZoneId = nullableStringAdapter?.fromJson(reader)
                    mask = mask and 0xffffffdf.toInt()
                }

                6 -> {
                    commandName = stringAdapter?.fromJson(reader)
                    if (commandName == null) {
                        throw Util.unexpectedNull("commandName", "commandName", reader)
                    }

                    // Cleared only after the null check, so a clear bit 6 means commandName is
                    // non-null.
                    mask = mask and 0xffffffbf.toInt()
                }
                7 -> {
                    platform = stringAdapter?.fromJson(reader)
                    if (platform == null) {
                        throw Util.unexpectedNull("platform", "platform", reader)
                    }

                    mask = mask and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()

        // 0xffffff17 is -1 with bits 3, 5, 6 and 7 cleared (0x08 + 0x20 + 0x40 + 0x80 = 0xE8),
        // meaning every defaulted parameter came from the JSON, so the casts of commandName and
        // platform hold.
        if (mask == 0xffffff17.toInt()) {

            // All parameters with defaults are set, invoke the constructor directly
            return  SignupRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                recaptchaToken = recaptchaToken ?: throw Util.missingProperty("recaptchaToken", "recaptchaToken", reader),
                commandName = commandName as String,
                platform = platform as String,
                phone = phone,
                timeZoneId = timeZoneId
            )
        }
        // Reflection fallback when some parameters with defaults are absent
        val localConstructor: Constructor<SignupRequest> = this.constructorRef
            ?: SignupRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Example: JSON with only the four required keys leaves mask at -1, so the constructor
        // keeps null for phone and timeZoneId and uses "Trial.SignupWithEmail" and "android",
        // ignoring the null commandName and platform passed in. The final null fills the
        // DefaultConstructorMarker slot.
        return localConstructor.newInstance(
            email ?: throw Util.missingProperty("email", "email", reader),
            name ?: throw Util.missingProperty("name", "name", reader),
            password ?: throw Util.missingProperty("password", "password", reader),
            phone,
            recaptchaToken ?: throw Util.missingProperty("recaptchaToken", "recaptchaToken", reader),
            timeZoneId,
            commandName,
            platform,
            mask,
            /* DefaultConstructorMarker */ null
        )
    }

    override fun toJson(writer: JsonWriter, value: SignupRequest?) {
        // A null SignupRequest is refused here; callers wanting to write null must wrap the
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable" +
                    " values.")
        }
        writer.beginObject()

        // Every key is written, in declaration order; phone and timeZoneId go through the nullable
        // adapter, so their null values are handed to the writer too.
        writer.name("email")
        stringAdapter.toJson(writer, value.email)

        writer.name("name")
        stringAdapter.toJson(writer, value.name)

        writer.name("password")
        stringAdapter.toJson(writer, value.password)

        writer.name("phone")
        nullableStringAdapter.toJson(writer, value.phone)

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

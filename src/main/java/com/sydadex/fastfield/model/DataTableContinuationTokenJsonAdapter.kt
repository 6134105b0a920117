/*
 * Converts DataTableContinuationToken to and from a JSON object with Moshi. fromJson records in a
 * bit mask whether continuationToken appeared. If it did, the primary constructor is called
 * directly. Otherwise the Kotlin defaults constructor is called through reflection, so the
 * declared default is applied. toJson hands the token to the nullable string adapter under the
 * continuationToken key.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DataTableContinuationTokenJsonAdapter(moshi: Moshi) :
    JsonAdapter<DataTableContinuationToken>() {
  private val options: JsonReader.Options = JsonReader.Options.of("continuationToken")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "continuationToken")

  @Volatile
  private var constructorRef: Constructor<DataTableContinuationToken>? = null

  override fun toString(): String = buildString(48) { append("GeneratedJsonAdapter(").append("DataTableContinuationToken").append(')') }

  override fun fromJson(reader: JsonReader): DataTableContinuationToken {
    var continuationToken: String? = null
    // Bit mask of properties still left at their default values.
    var mask0 = -1
    reader.beginObject()

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          continuationToken = nullableStringAdapter.fromJson(reader)
          // Clears bit 0 to mark continuationToken as supplied, even when the JSON value is null.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"continuationToken":"a"} leaves mask0 at 0xfffffffe and takes this branch; {}
    // leaves it at -1 and falls through to the else branch.
    if (mask0 == 0xfffffffe.toInt()) {
      return DataTableContinuationToken(
          continuationToken = continuationToken
      )
    } else {
      // Missing properties are filled in by the defaults constructor.
      val localConstructor: Constructor<DataTableContinuationToken> = this.constructorRef ?:
          DataTableContinuationToken::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // The mask with bit 0 still set tells the defaults constructor to use the declared default
      // for continuationToken; the trailing null fills the marker parameter.
      return localConstructor.newInstance(
          continuationToken,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DataTableContinuationToken?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("continuationToken")
    nullableStringAdapter.toJson(writer, value_.continuationToken)
    writer.endObject()
  }
}

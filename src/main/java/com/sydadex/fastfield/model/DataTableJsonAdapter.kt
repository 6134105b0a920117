/*
 * Converts DataTable objects to and from JSON objects with Moshi. Each JSON name in options maps
 * to one constructor parameter, and several use a different name: listId to id, updatedAt to
 * lastConfigUpdate, lastSyncAt to remoteTableDate, buttonAlias to hasButtonAlias, and alias to
 * buttonAlias. fromJson gathers each value into a local and tracks in a bit mask which defaulted
 * parameters were seen. It then builds the object either through the plain constructor or through
 * a cached synthetic defaults constructor. toJson writes the same names back in the same order, so
 * its output reads back through fromJson.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DataTableJsonAdapter(moshi: Moshi) : JsonAdapter<DataTable>() {
  /**
   * The order of names fixes the index that selectName returns, and the when in fromJson matches
   * on each index, so inserting or reordering a name here shifts every branch after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("listId",
      "name", "accountUniqueId", "schemaVersion", "updatedAt", "lastSyncAt", "buttonAlias",
      "alias", "columnNames", "dbColumnNames", "config", "lastSyncWithRemote", "pendingDataPage", "pendingDataType", "hasLocalUpdates")

  /**
   * This adapter serves every non-null String property, and the last argument only labels the
   * property for Moshi; a null read through it is rejected by the throw in fromJson.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Used for the five nullable String properties, where a JSON null is kept as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "accountUniqueId")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "schemaVersion")

  /**
   * Serves both Boolean properties, hasButtonAlias (JSON key buttonAlias) and hasLocalUpdates.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "hasButtonAlias")

  private val dataTableConfigAdapter: JsonAdapter<DataTableConfig> =
      moshi.adapter(DataTableConfig::class.java, emptySet(), "config")

  @Volatile
  private var constructorRef: Constructor<DataTable>? = null

  override fun toString(): String = "GeneratedJsonAdapter(DataTable)"

  /**
   * Properties may appear in any order, and a repeated name keeps its last value; required
   * properties must be present and non-null.
   */
  override fun fromJson(reader: JsonReader): DataTable {
    var id: String? = null
    var name: String? = null
    var accountUniqueId: String? = null
    var schemaVersion: Int? = null
    var lastConfigUpdate: String? = null
    var remoteTableDate: String? = null
    var hasButtonaliasI: Boolean? = null
    var buttonalias: String? = null
    var columnNamesI: String? = null
    var dbColumnNamesI: String? = null
    var configI: DataTableConfig? = null
    var lastSyncWithRemote: String? = null
    var pendingDataPage: String? = null
    var pendingDataType: String? = null
    // Holds false rather than null so it can fill the primitive slot of the synthetic constructor;
    // when the name is absent, its bit in mask0 stays set and the class default is used instead.
    var hasLocalUpdatesI = false
    // Bit n is cleared when the parameter n with a default value was read
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the position of the name in options, or -1 when the name is not listed.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for a required property fails at once, naming both the Kotlin property and
        // its JSON key.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "listId", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        2 -> {
          accountUniqueId = nullableStringAdapter.fromJson(reader)
          // Index 2 is a defaulted parameter, so its bit is cleared even when the value read is
          // null; only a missing key keeps the default.
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> schemaVersion = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemaVersion",
            "schemaVersion", reader)
        4 -> lastConfigUpdate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastConfigUpdate",
            "updatedAt", reader)
        5 -> remoteTableDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("remoteTableDate",
            "lastSyncAt", reader)
        // The JSON key buttonAlias carries the Boolean hasButtonAlias, while the key alias (index
        // 7) carries the String buttonAlias.
        6 -> hasButtonaliasI = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasButtonAlias",
            "buttonAlias", reader)
        7 -> {
          buttonalias = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
        8 -> columnNamesI = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("columnNames",
            "columnNames", reader)
        9 -> dbColumnNamesI = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dbColumnNames",
            "dbColumnNames", reader)
        10 -> configI = dataTableConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("config", "config", reader)
        11 -> {
          lastSyncWithRemote = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 11).inv()
        }
        12 -> {
          pendingDataPage = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 12).inv()
        }
        13 -> {
          pendingDataType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 13).inv()
        }
        14 -> {
          hasLocalUpdatesI = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hasLocalUpdates", "hasLocalUpdates", reader)
          mask0 = mask0 and (1 shl 14).inv()
        }
      }
    }
    reader.endObject()
    // -30853 is -1 with bits 2, 7, 11, 12, 13 and 14 cleared (4 + 128 + 2048 + 4096 + 8192 + 16384
    // = 30852), so it matches only when all six defaulted parameters were read; required
    // parameters are still checked for presence below.
    if (mask0 == -30853) {
      // All parameters with defaults are set, invoke the constructor directly
      return DataTable(
          id = id ?: throw Util.missingProperty("id", "listId", reader),
          name = name ?: throw Util.missingProperty("name", "name", reader),
          accountUniqueId = accountUniqueId,
          schemaVersion = schemaVersion ?: throw Util.missingProperty("schemaVersion", "schemaVersion",
              reader),
          lastConfigUpdate = lastConfigUpdate ?: throw Util.missingProperty("lastConfigUpdate", "updatedAt",
              reader),
          remoteTableDate = remoteTableDate ?: throw Util.missingProperty("remoteTableDate", "lastSyncAt",
              reader),
          hasButtonAlias = hasButtonaliasI ?: throw Util.missingProperty("hasButtonAlias", "buttonAlias",
              reader),
          buttonAlias = buttonalias,
          columnNames = columnNamesI ?: throw Util.missingProperty("columnNames", "columnNames", reader),
          dbColumnNames = dbColumnNamesI ?: throw Util.missingProperty("dbColumnNames", "dbColumnNames",
              reader),
          config = configI ?: throw Util.missingProperty("config", "config", reader),
          lastSyncWithRemote = lastSyncWithRemote,
          pendingDataPage = pendingDataPage,
          pendingDataType = pendingDataType,
          hasLocalUpdates = hasLocalUpdatesI
      )
    }
    // Some defaulted parameters are missing, invoke the synthetic defaults constructor
    val localConstructor: Constructor<DataTable> = this.constructorRef
        ?: DataTable::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
            DataTableConfig::class.java, String::class.java, String::class.java, String::class.java,
            Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // Passes mask0 so the synthetic constructor applies the class default for each parameter whose
    // bit is still set; for example, with only hasLocalUpdates absent, mask0 is -30853 + 16384 =
    // -14469, bit 14 stays set and the false placeholder is replaced by the default. The trailing
    // null fills the DefaultConstructorMarker slot.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "listId", reader),
        name ?: throw Util.missingProperty("name", "name", reader),
        accountUniqueId,
        schemaVersion ?: throw Util.missingProperty("schemaVersion", "schemaVersion", reader),
        lastConfigUpdate ?: throw Util.missingProperty("lastConfigUpdate", "updatedAt", reader),
        remoteTableDate ?: throw Util.missingProperty("remoteTableDate", "lastSyncAt", reader),
        hasButtonaliasI ?: throw Util.missingProperty("hasButtonAlias", "buttonAlias", reader),
        buttonalias,
        columnNamesI ?: throw Util.missingProperty("columnNames", "columnNames", reader),
        dbColumnNamesI ?: throw Util.missingProperty("dbColumnNames", "dbColumnNames", reader),
        configI ?: throw Util.missingProperty("config", "config", reader),
        lastSyncWithRemote,
        pendingDataPage,
        pendingDataType,
        hasLocalUpdatesI,
        mask0,
        null
    )
  }

  /**
   * Writes every property under its JSON key, in options order; a null nullable value goes to the
   * writer as null, which Moshi drops along with its name unless serializeNulls is enabled.
   */
  override fun toJson(writer: JsonWriter, value_: DataTable?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("listId")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("accountUniqueId")
    nullableStringAdapter.toJson(writer, value_.accountUniqueId)
    writer.name("schemaVersion")
    intAdapter.toJson(writer, value_.schemaVersion)
    writer.name("updatedAt")
    stringAdapter.toJson(writer, value_.lastConfigUpdate)
    writer.name("lastSyncAt")
    stringAdapter.toJson(writer, value_.remoteTableDate)
    writer.name("buttonAlias")
    // hasButtonAlias is written under buttonAlias, and buttonAlias is written under alias,
    // matching the names read in fromJson.
    booleanAdapter.toJson(writer, value_.hasButtonAlias)
    writer.name("alias")
    nullableStringAdapter.toJson(writer, value_.buttonAlias)
    writer.name("columnNames")
    stringAdapter.toJson(writer, value_.columnNames)
    writer.name("dbColumnNames")
    stringAdapter.toJson(writer, value_.dbColumnNames)
    writer.name("config")
    dataTableConfigAdapter.toJson(writer, value_.config)
    writer.name("lastSyncWithRemote")
    nullableStringAdapter.toJson(writer, value_.lastSyncWithRemote)
    writer.name("pendingDataPage")
    nullableStringAdapter.toJson(writer, value_.pendingDataPage)
    writer.name("pendingDataType")
    nullableStringAdapter.toJson(writer, value_.pendingDataType)
    writer.name("hasLocalUpdates")
    booleanAdapter.toJson(writer, value_.hasLocalUpdates)

    writer.endObject()
  }

}

/*
 * Data table description read from JSON by Moshi, with helpers that translate between display
 * column names and database column names and look up each field's type. Both name maps are built
 * at construction by splitting comma-separated strings and pairing entries by position, so the two
 * strings must list columns in the same order. Date strings are parsed as ISO 8601 only when asked
 * for, and a parse failure is logged and yields null instead of throwing.
 */
package com.sydadex.fastfield.model

import com.sydadex.fastfield.enums.DataTableFieldType
import com.sydadex.fastfield.utility.Utilities
import com.sydadex.fastfield.utility.TAG
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class DataTable(
	@param:Json(name = "listId") val id: String,
	val name: String,
	val accountUniqueId: String? = null,
	val schemaVersion: Int,
	@param:Json(name = "updatedAt") val lastConfigUpdate: String,
	@param:Json(name = "lastSyncAt") val remoteTableDate: String,
	@param:Json(name = "buttonAlias") val hasButtonAlias: Boolean,
	@param:Json(name = "alias") val buttonAlias: String? = null,
	val columnNames: String,
	val dbColumnNames: String,
	val config: DataTableConfig,
	val lastSyncWithRemote: String? = null,
	// Pagination properties
	val pendingDataPage: String? = null,
	val pendingDataType: String? = null,
	val hasLocalUpdates: Boolean = false,
): DataTablePageableData
{
	// Pairs entries by index, so "A,B" with "a,b" gives A to a and B to b. Zip drops extra entries
	// when the lists differ in length, and a repeated name keeps its last pairing.
	val columnNameToDbColumnNameMap: Map<String, String> = columnNamesAsList().zip(dbColumnNamesAsList()).toMap()
	val dbColumnNameToColumnNameMap: Map<String, String> = dbColumnNamesAsList().zip(columnNamesAsList()).toMap()
	// Throws if a field's type is not the name of a DataTableFieldType.
	val dataTypeByColumnKeyMap: Map<String, DataTableFieldType> = buildMap {
		for(field in config.fields)
		{
			val key = field.key
			// Uppercasing lets "string" or "String" match the constant STRING.
			val fieldTypeString = field.type.uppercase()
			val fieldType = DataTableFieldType.valueOf(fieldTypeString)
			put(key, fieldType)
		}
	}
	
	fun dbColumnNameFromColumnName(columnName: String): String?
	{
		return columnNameToDbColumnNameMap[columnName]
	}

	fun columnNameFromDbColumnName(dbColumnName: String?): String?
	{
		// A null name returns null without a map lookup.
		dbColumnName?.apply { return dbColumnNameToColumnNameMap[this] }
		return null
	}

	fun dataTypeByColumnKey(columnKey: String): DataTableFieldType?
	{
		return dataTypeByColumnKeyMap[columnKey]
	}

	fun lastSyncWithRemoteAsCalendar(): Calendar?
	{
		var ret: Calendar? = null
		try
		{
			// A null lastSyncWithRemote skips parsing and leaves ret null.
			this.lastSyncWithRemote?.apply { ret = Utilities.parse8601DateString(this) }
		}  catch (t: Throwable)
		{
			val emsg = "lastSyncWithRemoteAsCalendar parse error for string $lastSyncWithRemote: $t.message"
			Utilities.logError(this.TAG, emsg)
			Utilities.logException(t, emsg)
		}
		return ret // yes even if null
	}
	fun lastConfigUpdateAsCalendar(): Calendar?
	{
		var ret: Calendar? = null
		try
		{
			// Catching Throwable means any parse failure is logged and reported here, and the
			// caller only sees null.
			ret = Utilities.parse8601DateString(this.lastConfigUpdate)
		}  catch (t: Throwable)
		{
			val emsg = "lastConfigUpdateAsCalendar parse error for string $lastConfigUpdate: $t.message"
			Utilities.logError(this.TAG, emsg)
			Utilities.logException(t, emsg)
		}
		return ret // yes even if null
	}
	fun remoteTableDateAsCalendar(): Calendar?
	{
		var ret: Calendar? = null
		try
		{
			ret = Utilities.parse8601DateString(this.remoteTableDate)
		}  catch (t: Throwable)
		{
			val emsg = "remoteTableDateAtAsCalendar parse error for string $remoteTableDate: $t.message"
			Utilities.logError(this.TAG, emsg)
			Utilities.logException(t, emsg)
		}
		return ret // yes even if null
	}
	fun columnNamesAsList(): List<String> {
		// Splits on commas with no trimming, so "a, b" yields " b" with a leading space, and an
		// empty string yields one empty name.
		return columnNames.split(",")
	}
	fun dbColumnNamesAsList(): List<String> {
		return dbColumnNames.split(",")
	}
}

/*
 * Holds seed items for one data table and account, plus a sync timestamp kept as text and a total
 * item count, convertible to a Calendar.
 */
package com.sydadex.fastfield.model

import com.sydadex.fastfield.utility.TAG
import com.sydadex.fastfield.utility.Utilities
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class DataTableSeedList(
    val dataTableGuid: String,
    val accountGuid: String,
    val seeds: List<DataTableSeedItem>,
    val lastSync: String,
    val totalItemCount: Long
) {
    // Returns null when lastSync can't be parsed as an ISO 8601 date.
    fun lastSyncAsCalendar(): Calendar? {
        try {
            val result: Calendar? = Utilities.parse8601DateString(lastSync)
            return result
        } catch (t: Throwable) {
            val msg: String = "lastSyncAsCalendar parse error for string " + lastSync + ": " + t.message
            Utilities.logError(TAG, msg)
            Utilities.logException(t, msg)
        }
        return null
    }

}

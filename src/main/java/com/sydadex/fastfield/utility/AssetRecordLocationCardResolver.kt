/*
 * Builds location cards in field order, one for each field whose record value parses to a location
 * or is at least non-blank. Values are read by AssetRecordDisplayHelper and parsed by
 * AssetLocationDisplayHelper. shouldShowUnavailableFallback reports when location fields exist but
 * none of them produced a card.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTable
import com.sydadex.fastfield.model.DataTableField
import com.sydadex.fastfield.model.DataTableRecord

object AssetRecordLocationCardResolver {

    fun resolve(
        table: DataTable,
        record: DataTableRecord,
        locationFields: List<DataTableField>,
    ): List<AssetRecordLocationCard> =
        buildList {
            locationFields.forEach { field ->
                val rawValue = AssetRecordDisplayHelper.resolveRawFieldValue(table, record, field)
                val parsed = AssetLocationDisplayHelper.parse(rawValue)
                // A non-blank value that fails to parse, such as invalid JSON, still yields a card
                // with a null location.
                if (parsed != null || hasNonBlankLocationValue(rawValue)) {
                    add(AssetRecordLocationCard(field = field, location = parsed))
                }
            }
        }

    private fun hasNonBlankLocationValue(rawValue: Any?): Boolean {
        if (rawValue == null) return false
        if (rawValue is Map<*, *>) {
            // A map counts as non-blank when any of its values, checked recursively, is non-blank.
            return rawValue.values.any { hasNonBlankLocationValue(it) }
        }
        return rawValue.toString().trim().isNotEmpty()
    }

    fun shouldShowUnavailableFallback(
        locationFields: List<DataTableField>,
        locationCards: List<AssetRecordLocationCard>,
    ): Boolean = locationFields.isNotEmpty() && locationCards.isEmpty()
}

/*
 * Turns a record's raw field value into display text according to the field type, matched ignoring
 * case. Booleans use the caller's yes and no text, numbers go through Utilities, datetimes use
 * default-locale DateFormat styles, and locations show as coordinates or an address. Other types,
 * and conversions that fail, fall back to the raw text.
 */
package com.sydadex.fastfield.utility

import com.sydadex.fastfield.model.DataTableField
import java.text.DateFormat

object AssetRecordValueFormatter {

    fun formatValue(field: DataTableField, rawValue: Any?, yesText: String, noText: String): String {
        // Null shows as empty text for every field type.
        if (rawValue == null) return ""
        if (field.type.equals("bool", ignoreCase = true)) {
            return if (isTruthy(rawValue)) yesText else noText
        }
        if (field.type.equals("numeric", ignoreCase = true) || field.type.equals("int", ignoreCase = true)) {
            return Utilities.formatNumericToString(rawValue) ?: rawValue.toString()
        }
        if (field.type.equals("datetime", ignoreCase = true)) {
            return formatDateTime(rawValue.toString())
        }
        if (field.type.equals("location", ignoreCase = true)) {
            // Map values are converted to text first, so they take the text parsing path rather
            // than the key-alias Map path.
            return AssetLocationDisplayHelper.formatForDisplay(rawValue.toString())
        }
        return rawValue.toString()
    }

    /**
     * Numbers are truncated to Int, so 0.5 counts as false. Text counts as true only for "true" in
     * any case or exactly "1".
     */
    private fun isTruthy(rawValue: Any): Boolean = when (rawValue) {
        is Boolean -> rawValue
        is Number -> rawValue.toInt() != 0
        else -> rawValue.toString().equals("true", ignoreCase = true) || rawValue.toString() == "1"
    }

    private fun formatDateTime(rawValue: String): String {
        return try {
            // A date that cannot be parsed is returned as the raw text.
            val date = Utilities.parse8601DateString(rawValue)?.time ?: return rawValue
            // A "T" means the value has a time part, so it shows date and time; other values show
            // the date only.
            if (rawValue.contains("T")) {
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
            } else {
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
            }
        } catch (_: Exception) {
            rawValue
        }
    }
}

/*
 * Turns raw location values (maps, JSON text, "lat,lng" text or plain address text) into
 * AssetLocationDisplay and formats them for display. The public parse picks one of two private
 * overloads by the value's type. The JSON and map paths both end in buildLocation, which drops a
 * lone coordinate and returns null when neither coordinates nor an address remain. Coordinates
 * must be finite numbers. An address that is blank or the text "null" is ignored, and a formatted
 * address is preferred over a plain address.
 */
package com.sydadex.fastfield.utility

import org.json.JSONObject
import kotlin.math.abs

object AssetLocationDisplayHelper {

    /**
     * Null gives null, a Map takes the key-alias overload, and any other value is converted with
     * toString and parsed as text.
     */
    fun parse(rawValue: Any?): AssetLocationDisplay? = when (rawValue) {
        null -> null
        is Map<*, *> -> parse(rawValue)
        else -> parse(rawValue.toString())
    }

    /**
     * Prefers the first entry that has both coordinates, then falls back to the first entry; an
     * empty list gives null.
     */
    fun choosePrimary(locations: List<AssetLocationDisplay>): AssetLocationDisplay? =
        locations.firstOrNull { it.hasCoordinates } ?: locations.firstOrNull()

    fun formatForDisplay(rawValue: String): String {
        // Blank text, failed JSON and JSON holding neither coordinates nor an address all return
        // the raw text unchanged.
        val location = parse(rawValue) ?: return rawValue
        if (location.hasCoordinates) {
            // hasCoordinates has just confirmed that both values are non-null.
            return LocationCoordinateFormatter.formatCoordinates(location.latitude!!, location.longitude!!)
        }
        return location.address ?: rawValue
    }

    private fun parse(rawValue: String): AssetLocationDisplay? {
        val trimmed = rawValue.trim()
        if (trimmed.isBlank()) return null

        // Text starting with a brace goes only through JSON parsing; if that fails, the result is
        // null and the text is not kept as an address.
        if (trimmed.startsWith("{")) {
            return parseJson(trimmed)
        }

        // Exactly two numeric parts, e.g. "12.5, -3.25", become coordinates. Three parts, or any
        // non-numeric part, fall through and the whole text becomes the address.
        val parts = trimmed.split(",")
        if (parts.size == 2) {
            val latitude = parts[0].trim().toDoubleOrNull()
            val longitude = parts[1].trim().toDoubleOrNull()
            if (latitude != null && longitude != null) {
                return AssetLocationDisplay(latitude = latitude, longitude = longitude, address = null)
            }
        }

        return AssetLocationDisplay(latitude = null, longitude = null, address = trimmed)
    }

    private fun parseJson(rawValue: String): AssetLocationDisplay? {
        return try {
            val json = JSONObject(rawValue)
            buildLocation(
                latitude = optFiniteDouble(json, LATITUDE),
                longitude = optFiniteDouble(json, LONGITUDE),
                address = firstNotBlank(
                    json.optString(FORMATTED_ADDRESS),
                    json.optString(ADDRESS),
                ),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The first map entry in the map's own iteration order whose key matches any alias, ignoring
     * case, wins, so the order of the aliases sets no priority.
     */
    private fun parse(rawValue: Map<*, *>): AssetLocationDisplay? = buildLocation(
        latitude = firstFiniteDoubleForKeys(rawValue, LATITUDE, "lat"),
        longitude = firstFiniteDoubleForKeys(rawValue, LONGITUDE, "lng", "lon", "long"),
        address = firstNotBlank(
            firstStringForKeys(rawValue, FORMATTED_ADDRESS, "formattedAddress"),
            firstStringForKeys(rawValue, ADDRESS),
        ),
    )

    private fun buildLocation(
        latitude: Double?,
        longitude: Double?,
        address: String?,
    ): AssetLocationDisplay? {
        val hasCoordinates = latitude != null && longitude != null
        // With only a latitude, e.g. {"latitude": 1} and no address, there are no coordinates and
        // the result is null.
        if (!hasCoordinates && address == null) return null
        return AssetLocationDisplay(
            latitude = if (hasCoordinates) latitude else null,
            longitude = if (hasCoordinates) longitude else null,
            address = address,
        )
    }

    private fun firstNotBlank(vararg values: String?): String? =
        values.firstNotNullOfOrNull { value ->
            val trimmed = value?.trim()
            // Values that are empty after trimming, or equal "null" in any case, count as missing,
            // so the next value is tried.
            trimmed?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        }

    private fun optFiniteDouble(json: JSONObject, key: String): Double? {
        if (!json.has(key) || json.isNull(key)) return null
        // Missing, null or non-numeric values yield null or NaN. NaN and infinities then fail the
        // check, because their absolute value never compares as at most MAX_VALUE.
        val value = json.optDouble(key, Double.NaN)
        return value.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    private fun firstFiniteDoubleForKeys(map: Map<*, *>, vararg keys: String): Double? {
        val rawValue = firstValueForKeys(map, *keys) ?: return null
        // Numbers convert directly, while text such as " 4.2 " is trimmed and parsed; text that is
        // not a number gives null.
        val value = when (rawValue) {
            is Number -> rawValue.toDouble()
            else -> rawValue.toString().trim().toDoubleOrNull()
        }
        return value?.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    private fun firstStringForKeys(map: Map<*, *>, vararg keys: String): String? =
        firstValueForKeys(map, *keys)?.toString()

    private fun firstValueForKeys(map: Map<*, *>, vararg keys: String): Any? {
        return map.entries.firstOrNull { entry ->
            keys.any { entry.key?.toString().equals(it, ignoreCase = true) }
        }?.value
    }

    private const val LATITUDE = "latitude"
    private const val LONGITUDE = "longitude"
    private const val ADDRESS = "address"
    private const val FORMATTED_ADDRESS = "formatted_address"
}

/*
 * Holds one parsed location; coordinates count only when both latitude and longitude are present.
 */
package com.sydadex.fastfield.utility

data class AssetLocationDisplay(
    val latitude: Double?,
    val longitude: Double?,
    val address: String?,
) {
    val hasCoordinates: Boolean
        get() = latitude != null && longitude != null
}

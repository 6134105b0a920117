/*
 * Holds the position attached to an asset event and can build one from an Android Location.
 * Latitude and longitude are always copied. Altitude, horizontal accuracy and vertical accuracy
 * become null when the Location reports that it has no such value.
 */
package com.sydadex.fastfield.model.assettracker

import android.location.Location
import android.os.Build
import com.squareup.moshi.JsonClass
import kotlin.jvm.JvmStatic

@JsonClass(generateAdapter = true)
data class AssetLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val horizontalAccuracy: Double?,
    val verticalAccuracy: Double?,
) {
    companion object {
        @JvmStatic
        fun fromAndroidLocation(location: Location): AssetLocation {
            return AssetLocation(
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = if (location.hasAltitude()) {
                    // A missing altitude becomes null instead of 0.0, so 0.0 still means a real
                    // measured altitude.
                    location.altitude
                } else {
                    null
                },
                horizontalAccuracy = if (location.hasAccuracy()) {
                    // Location.accuracy is a Float in meters and is widened to Double; for
                    // example, 5.0f becomes 5.0.
                    location.accuracy.toDouble()
                } else {
                    null
                },
                verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    // Vertical accuracy is read only on API level 26 (O) or later, where
                    // hasVerticalAccuracy exists; on older devices this field is always null.
                    location.verticalAccuracyMeters.toDouble()
                } else {
                    null
                }

            )
        }
    }
}

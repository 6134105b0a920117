/*
 * Device and app details carried as JSON; DeviceInformationJsonAdapter reads and writes them and
 * requires every field except model, which may be null.
 */
package com.sydadex.fastfield.model.assettracker

import com.sydadex.fastfield.enums.NetworkType
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInformation(
    val platform: String,
    val osVersion: String,
    val appVersion: String,
    val appName: String,
    val manufacturer: String,
    val model: String?,
    val networkType: NetworkType,
    val timezone: String,
)

/*
 * Holds a list of asset events, stored as the JSON key "events".
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AssetEvents(
    val events: List<AssetEvent>
)

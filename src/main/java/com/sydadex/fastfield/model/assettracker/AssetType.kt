/*
 * Asset kinds; USER maps to "User" in JSON through @Json and also prints that way through
 * toString.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class AssetType(val typeString: String) {
    @Json(name = "User") USER("User");

    override fun toString(): String = typeString
}

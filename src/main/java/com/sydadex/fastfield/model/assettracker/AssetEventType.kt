/*
 * Lists the kinds of asset event. Each constant's @Json name matches its typeString, so the JSON
 * text and toString() give the same value.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class AssetEventType(val typeString: String) {
    @Json(name = "CheckIn")
    CHECK_IN("CheckIn"),

    @Json(name = "CheckOut")
    CHECK_OUT("CheckOut"),

    @Json(name = "LocationUpdate")
    LOCATION_UPDATE("LocationUpdate"),

    @Json(name = "FormAction")
    FORM_ACTION("FormAction"),

    @Json(name = "BreakStart")
    BREAK_START("BreakStart"),

    @Json(name = "BreakEnd")
    BREAK_END("BreakEnd");

    /**
     * Returns the JSON text, so CHECK_IN prints as "CheckIn".
     */
    override fun toString(): String = typeString
}

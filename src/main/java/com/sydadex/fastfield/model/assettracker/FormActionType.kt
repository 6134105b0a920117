/*
 * Lists four form actions; Moshi maps each constant by its @Json name, and toString returns that
 * same text.
 */
package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The action taken on a form
 */

@JsonClass(generateAdapter = false)
enum class FormActionType(val typeString: String) {

    @Json(name = "Started")
    STARTED("Started"),

    @Json(name = "Saved")
    SAVED("Saved"),

    @Json(name = "Submitted")
    SUBMITTED("Submitted"),

    @Json(name = "Deleted")
    DELETED("Deleted");

    override fun toString(): String {
        return typeString
    }
}

package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

/**
 * Represents an Event Id
 */
@JsonClass(generateAdapter = true)
data class EventId(
    val eventGuid: String? = null
)

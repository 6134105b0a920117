package com.sydadex.fastfield.model.assettracker

import com.squareup.moshi.JsonClass

import java.time.Instant
import java.util.UUID

/** A single asset tracker event. */
@JsonClass(generateAdapter = true)
data class AssetEvent(
    val eventGuid: UUID,
    val eventCorrelationId: UUID,
    val accountGuid: UUID,
    val eventType: AssetEventType,
    val assetType: AssetType,
    val updatedAt: Instant,
    val userGuid: UUID,
    val location: AssetLocation,
    // Optional
    val deviceInformation: DeviceInformation?,
    // Optional
    val formInformation: FormInformation?,
)

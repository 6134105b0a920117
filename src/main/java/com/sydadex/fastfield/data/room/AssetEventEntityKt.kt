@file:JvmName("AssetEventEntityKt")

package com.sydadex.fastfield.data.room

import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.utility.GlobalState
import com.squareup.moshi.JsonAdapter
import java.util.UUID

/**
 * Built on first use from GlobalState's Moshi instance, then shared by both conversions.
 */
private val assetEventAdapter: JsonAdapter<AssetEvent> by lazy {
    GlobalState.getInstance().moshi.adapter(AssetEvent::class.java)
}

fun AssetEvent.toEntity(synced: Boolean, syncedAt: Long?) = AssetEventEntity(
    eventGuid = eventGuid.toString(),
    userGuid = userGuid.toString(),
    assetType = assetType.typeString,
    eventType = eventType.typeString,
    eventDate = updatedAt.toEpochMilli(),
    eventJson = assetEventAdapter.toJson(this),
    eventCorrelationId = eventCorrelationId.toString(),
    synced = synced,
    unprocessable = false,
    syncedAt = syncedAt
)

fun AssetEventEntity.toDomain(): AssetEvent {
    // If fromJson yields null, the !! below throws NullPointerException.
    val event = assetEventAdapter.fromJson(eventJson)
    return AssetEvent(
        eventGuid = UUID.fromString(eventGuid),
        eventCorrelationId = UUID.fromString(eventCorrelationId),
        accountGuid = event!!.accountGuid,
        eventType = event.eventType,
        assetType = event.assetType,
        updatedAt = event.updatedAt,
        userGuid = UUID.fromString(userGuid),
        location = event.location,
        deviceInformation = event.deviceInformation,
        formInformation = event.formInformation
    )
}

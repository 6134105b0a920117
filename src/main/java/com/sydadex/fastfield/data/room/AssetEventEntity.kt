/*
 * Stores one asset event per row in the AssetEvent table, keyed by its event GUID string, with a
 * few fields copied into their own columns beside the full event as JSON.
 */
package com.sydadex.fastfield.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Synced and Unprocessable default to false, but SyncedAt has no default, so every caller must
 * pass it, even as null.
 */
@Entity(tableName = "AssetEvent")
data class AssetEventEntity(
    @PrimaryKey
    @ColumnInfo(name = "EventGuid")
    val eventGuid: String,
    @ColumnInfo(name = "UserGuid")
    val userGuid: String,
    @ColumnInfo(name = "AssetType")
    val assetType: String,
    @ColumnInfo(name = "EventType")
    val eventType: String,
    @ColumnInfo(name = "EventDate")
    val eventDate: Long, // epoch millis
    @ColumnInfo(name = "EventJson")
    val eventJson: String,
    @ColumnInfo(name = "EventCorrelationId")
    val eventCorrelationId: String,
    @ColumnInfo(name = "Synced")
    val synced: Boolean = false,
    @ColumnInfo(name = "Unprocessable")
    val unprocessable: Boolean = false,
    @ColumnInfo(name = "SyncedAt")
    val syncedAt: Long?
)

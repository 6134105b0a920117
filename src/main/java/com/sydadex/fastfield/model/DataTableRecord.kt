/*
 * Table row in which only remoteId (serialized as "id"), deleted and data take part in JSON. The
 * other fields are local state excluded from JSON, so a decoded record gets their defaults,
 * including a fresh random id.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class DataTableRecord(
    @Json(ignore = true) @Transient val id: String = UUID.randomUUID().toString(),
    @Json(name = "id") val remoteId: String?,
    @Json(ignore = true) @Transient val isLocalOnly: Boolean = false,
    @Json(ignore = true) @Transient val isEditing: Boolean = false,
    @Json(ignore = true) @Transient val needsInsert: Boolean = false,
    val deleted: Boolean?,
    @Json(ignore = true) @Transient val isOfflineRecord: Boolean? = null,
    val data: Map<String, Any?>
) : DataTablePageableData

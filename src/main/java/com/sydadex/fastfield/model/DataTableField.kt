/*
 * Holds one data table field's settings (key, type, optional allowed values, required and
 * lookup-key flags, capture-time, insert and update permissions) for Moshi JSON.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableField(
    val key: String,
    val displayName: String? = null,
    val type: String,
    val allowedValues: List<DataTableAllowedValue>? = null,
    val isRequired: Boolean,
    val isLookupKey: Boolean,
    val allowCaptureTime: Boolean?,
    val allowsInsert: Boolean? = true,
    val allowsUpdate: Boolean? = true,
)

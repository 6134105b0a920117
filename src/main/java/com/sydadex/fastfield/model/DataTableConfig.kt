/*
 * JSON model read and written through DataTableConfigJsonAdapter; both properties are required.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableConfig(
    val allowDevicesToContribute: Boolean,
    val fields: List<DataTableField>
)

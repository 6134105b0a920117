/*
 * Wraps a single DataTableDownloadPage of records under a JSON "data" key.
 */
package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DataTableDownloadDataMultiple<T: DataTablePageableData>(
    val data: DataTableDownloadPage<T>
)

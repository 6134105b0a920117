package com.sydadex.fastfield.model

import com.squareup.moshi.JsonClass

/**
 * Only continuationToken may be null or absent; other fields are required.
 */
@JsonClass(generateAdapter = true)
data class DataTableDownloadPage<T: DataTablePageableData>(
    val pageNumber: Int,
    val pageSize: Int,
    val totalCount: Int,
    val totalPages: Int,
    val continuationToken: String?,
    val records: List<T>
)

package com.sydadex.fastfield.data.room

/**
 * downloaded defaults to false, so a row built without it counts as not yet downloaded.
 */
data class DispatchMediaFileEntity(
    val dispatchId: Int,
    val fileName: String,
    val mediaKind: String,
    val storagePath: String,
    val downloaded: Boolean = false,
)

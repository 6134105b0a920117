/*
 * Room entity recording one stored media file of a dispatch, with its storage path and a
 * downloaded flag that starts false.
 */
package com.sydadex.fastfield.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The three-column key lets one file name recur within a dispatch under a different media kind.
 */
@Entity(tableName = "DispatchMediaFile", primaryKeys = ["DispatchId", "FileName", "MediaKind"])
data class DispatchMediaFileEntity(
    @ColumnInfo(name = "DispatchId")
    val dispatchId: Int,
    @ColumnInfo(name = "FileName")
    val fileName: String,
    @ColumnInfo(name = "MediaKind")
    val mediaKind: String,
    @ColumnInfo(name = "StoragePath")
    val storagePath: String,
    @ColumnInfo(name = "Downloaded")
    val downloaded: Boolean = false,
)

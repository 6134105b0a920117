package com.sydadex.fastfield.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Cached analysis of a specific photo.
 *
 * [findingsJson] holds the raw JSON string of the analysis findings.
 * [addedToNotesCount] counts how many times this photo's analysis was added to notes.
 */
@Entity(tableName = "PhotoInsight", primaryKeys = ["SubmissionId", "FieldKey", "PhotoFilename"])
data class PhotoInsightEntity(
    @ColumnInfo(name = "SubmissionId")
    val submissionId: String,

    @ColumnInfo(name = "FieldKey")
    val fieldKey: String,

    @ColumnInfo(name = "PhotoFilename")
    val photoFilename: String,

    @ColumnInfo(name = "FindingsJson")
    val findingsJson: String,

    @ColumnInfo(name = "AddedToNotesCount")
    val addedToNotesCount: Int = 0,

    @ColumnInfo(name = "AnalyzedAt")
    val analyzedAt: Long,
)

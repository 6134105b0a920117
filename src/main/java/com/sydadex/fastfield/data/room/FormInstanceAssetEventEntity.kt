/*
 * One FormInstanceAssetEvent row, keyed by its own string Id, linking an asset event GUID to an
 * optional form action and submission.
 */
package com.sydadex.fastfield.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "FormInstanceAssetEvent")
data class FormInstanceAssetEventEntity(
    @PrimaryKey
    @ColumnInfo(name = "Id")
    val id: String,
    @ColumnInfo(name = "EventGuid")
    val eventGuid: String,
    @ColumnInfo(name = "FormActionType")
    val formActionType: String?,
    @ColumnInfo(name = "SubmissionId")
    val submissionId: String?
)

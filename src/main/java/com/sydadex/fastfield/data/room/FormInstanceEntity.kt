package com.sydadex.fastfield.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for table form_instances; instanceId is the primary key and the only non-null column,
 * so every other field may hold null when stored or read.
 */
@Entity(tableName = "form_instances")
data class FormInstanceEntity(
    @PrimaryKey val instanceId: String,
    val refId: String?,
    val refName: String?,
    val userId: Int?,
    val formId: Int?,
    val formName: String?,
    val formDef: String?,
    val version: Int?,
    val formStatus: Int?,
    val dateCreated: String?,
    val dateUpdated: String?,
    val pdfReportAvail: Boolean?,
    val formThumbnailFileName: String?,
    val dispatchId: Int?,
    val accountId: Int?,
    val dueDate: String?,
    val formGuid: String?,
    val latitude: Double?,
    val longitude: Double?,
    val locationAddress: String?,
    val priority: String?,
    val project: String?,
    val displayMask: String?,
    val sequenceNumber: Int?
)

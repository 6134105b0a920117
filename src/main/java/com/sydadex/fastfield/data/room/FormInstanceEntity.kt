/*
 * Describes one stored form instance as a Room table row, with each column name set explicitly so
 * the Kotlin property names and the SQL columns can be changed separately. The two composite
 * indexes cover filters that start with FormStatus, then UserId and AccountId, and filters on
 * InstanceId with UserId; SQLite can only use each index from its leftmost column.
 */
package com.sydadex.fastfield.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room row for table FormInstance; instanceId is the primary key and the only non-null column,
 * so every other field may hold null when stored or read.
 */
@Entity(
    tableName = "FormInstance",
    indices = [
        Index(name = "FormInstance_FormStatus_UserId_AccountId_index", value = ["FormStatus", "UserId", "AccountId"]),
        Index(name = "FormInstance_InstanceId_UserId_index", value = ["InstanceId", "UserId"])
    ]
)
/**
 * Room fills these 24 constructor parameters from the matching columns. The date fields are plain
 * strings, so SQL comparisons on them use text order, and Room stores pdfReportAvail as an integer
 * 0 or 1. Data-class equality compares every column.
 */
data class FormInstanceEntity(
    @PrimaryKey @ColumnInfo(name = "InstanceId") val instanceId: String,
    @ColumnInfo(name = "RefId") val refId: String?,
    @ColumnInfo(name = "RefName") val refName: String?,
    @ColumnInfo(name = "UserId") val userId: Int?,
    @ColumnInfo(name = "FormId") val formId: Int?,
    @ColumnInfo(name = "FormName") val formName: String?,
    @ColumnInfo(name = "FormDef") val formDef: String?,
    @ColumnInfo(name = "Version") val version: Int?,
    @ColumnInfo(name = "FormStatus") val formStatus: Int?,
    @ColumnInfo(name = "DateCreated") val dateCreated: String?,
    @ColumnInfo(name = "DateUpdated") val dateUpdated: String?,
    @ColumnInfo(name = "PDFReportAvail") val pdfReportAvail: Boolean?,
    @ColumnInfo(name = "FormThumbnailFileName") val formThumbnailFileName: String?,
    @ColumnInfo(name = "DispatchId") val dispatchId: Int?,
    @ColumnInfo(name = "AccountId") val accountId: Int?,
    @ColumnInfo(name = "DueDate") val dueDate: String?,
    @ColumnInfo(name = "FormGuid") val formGuid: String?,
    @ColumnInfo(name = "Latitude") val latitude: Double?,
    @ColumnInfo(name = "Longitude") val longitude: Double?,
    @ColumnInfo(name = "LocationAddress") val locationAddress: String?,
    @ColumnInfo(name = "Priority") val priority: String?,
    @ColumnInfo(name = "Project") val project: String?,
    @ColumnInfo(name = "DisplayMask") val displayMask: String?,
    @ColumnInfo(name = "SequenceNumber") val sequenceNumber: Int?
)

/*
 * Immutable holder of three non-null string ids: table, record and origin submission.
 */
package com.sydadex.fastfield.model

data class DataTableRecordSubmission(val dataTableId: String, val recordId: String, val originSubmissionId: String)

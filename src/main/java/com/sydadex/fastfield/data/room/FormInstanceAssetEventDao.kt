/*
 * Room DAO that inserts or replaces a form-instance event link, and returns the EventGuid stored
 * for a submission whose action matches STARTED.
 */
package com.sydadex.fastfield.data.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sydadex.fastfield.model.assettracker.FormActionType

@Dao
interface FormInstanceAssetEventDao {
    @Upsert
    fun upsert(formInstanceEvent: FormInstanceAssetEventEntity)

    @Query("SELECT EventGuid FROM FormInstanceAssetEvent WHERE FormActionType = :started AND SubmissionId = :submissionGuid")
    fun getEventCorrelationIdForFormInstance(
        started: String = FormActionType.STARTED.toString(),
        submissionGuid: String
    ): String?
}

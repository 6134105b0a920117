/*
 * Declares the data access for cached photo insights, where each row is addressed by the
 * submission, field key and photo filename that together form the table's primary key.
 */
package com.sydadex.fastfield.data.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface PhotoInsightDao {
    @Upsert
    fun upsert(entity: PhotoInsightEntity)

    @Query("""
        SELECT * FROM PhotoInsight
        WHERE SubmissionId = :submissionId AND FieldKey = :fieldKey AND PhotoFilename = :photoFilename
        """)
    /**
     * Returns null when no row has that key.
     */
    fun get(submissionId: String, fieldKey: String, photoFilename: String): PhotoInsightEntity?

    @Query("""
        DELETE FROM PhotoInsight
        WHERE SubmissionId = :submissionId AND FieldKey = :fieldKey AND PhotoFilename = :photoFilename
        """)
    fun delete(submissionId: String, fieldKey: String, photoFilename: String)
}

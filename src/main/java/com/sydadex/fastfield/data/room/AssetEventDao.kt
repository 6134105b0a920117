/*
 * Holds the Room queries for the AssetEvent queue. Events are upserted and read back oldest first
 * while unsynced and processable, then flagged as synced with a timestamp or as unprocessable.
 * Cleanup removes only rows with Synced = 1 and Unprocessable = 0. It does this by event type for
 * check-in/out and break events, and for form actions by the correlation ids of events linked to a
 * FormInstance with the given status. The two most-recent lookups return the latest matching event
 * for a user, or null.
 */
package com.sydadex.fastfield.data.room

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.sydadex.fastfield.model.assettracker.AssetEventType

@Dao
interface AssetEventDao {

    /**
     * On a primary-key clash on EventGuid the existing row is updated in place rather than a
     * duplicate being added.
     */
    @Upsert
    fun upsert(event: AssetEventEntity)

    @Query("""
        SELECT * FROM AssetEvent
        WHERE Synced = 0 AND Unprocessable = 0
        ORDER BY EventDate ASC
    """)
    /**
     * Rows flagged by markAsUnprocessable drop out of this list and show up in
     * getUnprocessableEvents instead.
     */
    fun getUnsyncedEvents(): List<AssetEventEntity>

    @Query("""
        SELECT * FROM AssetEvent
        WHERE Unprocessable = 1
        ORDER BY EventDate ASC
    """)
    fun getUnprocessableEvents(): List<AssetEventEntity>

    /**
     * An EventGuid that matches no row updates nothing and raises no error.
     */
    @Query("UPDATE AssetEvent SET Synced = 1, SyncedAt = :timestamp WHERE EventGuid = :eventGuid")
    fun markAsSynced(eventGuid: String, timestamp: Long)

    @Query("UPDATE AssetEvent SET Unprocessable = 1 WHERE EventGuid = :eventGuid")
    fun markAsUnprocessable(eventGuid: String)

    /**
     * The inner joins skip events that have no link row, a null SubmissionId or no matching
     * FormInstance.
     */
    @Query("""
        SELECT EventCorrelationId
        FROM AssetEvent ae
        INNER JOIN FormInstanceAssetEvent fia ON fia.EventGuid = ae.EventGuid
        INNER JOIN FormInstance fi ON fi.InstanceId = fia.SubmissionId
        WHERE ae.EventType = :formAction
          AND ae.Synced = 1
          AND ae.Unprocessable = 0
          AND fi.FormStatus = :submittedStatus
    """)
    fun getFormActionCorrelationIdsToDelete(
        formAction: String = AssetEventType.FORM_ACTION.toString(),
        submittedStatus: Int = 4
    ): List<String>

    /**
     * Rows are matched on correlation id, and only synced, processable rows are removed. Their link
     * rows are removed with them through ON DELETE CASCADE.
     */
    @Query("DELETE FROM AssetEvent WHERE EventCorrelationId IN (:correlationIds) AND Synced = 1 AND Unprocessable = 0")
    fun deleteAssetEventsByCorrelationIds(correlationIds: List<String>): Int

    // Looks up the correlation ids first, then deletes every synced, processable event that shares one of them.
    @Transaction
    fun deleteOldSyncedFormActionEvents(
        formAction: String = AssetEventType.FORM_ACTION.toString(),
        submittedStatus: Int = 4
    ): Int {
        val correlationIds = getFormActionCorrelationIdsToDelete(
            formAction = formAction,
            submittedStatus = submittedStatus
        )

        // With no ids there is nothing to delete, so the DELETE with an empty IN list is never
        // run.
        if (correlationIds.isEmpty())
            return 0
        return deleteAssetEventsByCorrelationIds(correlationIds)
    }

    @Query("""
        DELETE FROM AssetEvent
        WHERE EventType IN (:checkIn, :checkOut, :breakStart, :breakEnd)
          AND Synced = 1
          AND Unprocessable = 0
    """)
    /**
     * Returns the number of rows deleted, and unsynced or unprocessable events of these types are
     * kept.
     */
    fun deleteOldSyncedCheckInOutAndBreakEvents(
        checkIn: String = AssetEventType.CHECK_IN.toString(),
        checkOut: String = AssetEventType.CHECK_OUT.toString(),
        breakStart: String = AssetEventType.BREAK_START.toString(),
        breakEnd: String = AssetEventType.BREAK_END.toString()
    ): Int

    @Query("""
        SELECT * 
        FROM AssetEvent a
        WHERE (a.EventType = :checkIn 
            OR a.EventType = :checkOut) AND a.UserGuid = :userGuid
        ORDER BY a.EventDate DESC
        LIMIT 1
    """)
    /**
     * Sorting by EventDate descending with LIMIT 1 picks the latest event whatever its sync flags;
     * when two events share that date, which one is returned is not fixed.
     */
    fun getMostRecentCheckInOutEvent(
        userGuid: String,
        checkIn: String = AssetEventType.CHECK_IN.toString(),
        checkOut: String = AssetEventType.CHECK_OUT.toString()
    ): AssetEventEntity?

    @Query("""
        SELECT * 
        FROM AssetEvent a
        WHERE (a.EventType = :breakStart
                OR a.EventType = :breakEnd) 
          AND a.UserGuid = :userGuid
        ORDER BY a.EventDate DESC
        LIMIT 1
    """)
    fun getMostRecentBreakEvent(
        userGuid: String,
        breakStart: String = AssetEventType.BREAK_START.toString(),
        breakEnd: String = AssetEventType.BREAK_END.toString()
    ): AssetEventEntity?

}

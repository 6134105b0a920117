package com.sydadex.fastfield.data

import android.content.Context
import com.sydadex.fastfield.data.room.AppDatabase
import com.sydadex.fastfield.data.room.AssetEventDao
import com.sydadex.fastfield.data.room.FormInstanceAssetEventDao
import com.sydadex.fastfield.data.room.FormInstanceAssetEventEntity
import com.sydadex.fastfield.data.room.toDomain
import com.sydadex.fastfield.data.room.toEntity
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.FormActionType
import com.sydadex.fastfield.utility.Utilities
import java.net.HttpURLConnection
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for asset tracking events with synchronization capabilities.
 *
 * Handles persistence of events locally and synchronizes them with the server.
 */
class AssetTrackingRepository private constructor(
    private val assetEventDao: AssetEventDao,
    private val formInstanceEventDao: FormInstanceAssetEventDao
) {
    companion object {
        private const val TAG = "AssetTrackingRepository"
        private const val HTTP_MULTI_STATUS = 207
        private const val HTTP_UNPROCESSABLE_CONTENT = 422

        @Volatile
        private var INSTANCE: AssetTrackingRepository? = null

        fun getInstance(context: Context): AssetTrackingRepository {
            // Double-checked locking. The fast path reads the @Volatile field without locking, so
            // other threads see a fully built instance.
            return INSTANCE ?: synchronized(this) {
                val database = AppDatabase.getDatabase(context)
                // Re-checked inside the lock so that two callers racing past the first check do
                // not build two repositories.
                val instance = INSTANCE ?: AssetTrackingRepository(
                    database.assetEventDao(),
                    database.formInstanceAssetEventDao()
                )
                INSTANCE = instance
                instance
            }
        }
    }

    /**
     * Saves or updates an event in the local database.
     *
     * @param event The event to save
     * @param synced Whether this event has been successfully synced
     * @param syncedAt Timestamp when the event was synced
     */
    suspend fun saveOrUpdateEvent(event: AssetEvent, synced: Boolean, syncedAt: Long?) {
        // Each DAO call is moved to Dispatchers.IO, so callers may invoke these methods from the
        // main thread.
        withContext(Dispatchers.IO) {
            assetEventDao.upsert(event.toEntity(synced, syncedAt))
        }
    }

    /**
     * Gets all unsynced events that need to be sent to the server.
     */
    suspend fun getUnsyncedEvents(): List<AssetEvent> {
        return withContext(Dispatchers.IO) {
            assetEventDao.getUnsyncedEvents().map { it.toDomain() }
        }
    }

    /**
     * Marks an event as successfully synced.
     */
    suspend fun markAsSynced(eventId: String, timestamp: Long) {
        withContext(Dispatchers.IO) {
            assetEventDao.markAsSynced(eventId, timestamp)
        }
    }

    /**
     * Marks an event as unprocessable (permanent error).
     */
    suspend fun markAsUnprocessable(eventId: String) {
        withContext(Dispatchers.IO) {
            assetEventDao.markAsUnprocessable(eventId)
        }
    }

    /**
     * Gets all events marked as unprocessable.
     */
    suspend fun getUnprocessableEvents(): List<AssetEvent> {
        return withContext(Dispatchers.IO) {
            assetEventDao.getUnprocessableEvents().map { it.toDomain() }
        }
    }

    /**
     * Retrieves the most recent check-in or check-out event for a user.
     *
     * @param userGuid The user's GUID to filter events
     * @return The most recent check-in/out AssetEvent, or null if none exists
     */
    suspend fun getMostRecentCheckInOutEvent(userGuid: String): AssetEvent? {
        return withContext(Dispatchers.IO) {
            assetEventDao.getMostRecentCheckInOutEvent(userGuid)?.toDomain()
        }
    }

    /**
     * Retrieves the most recent break event for a user.
     *
     * @param userGuid The user's GUID to filter events
     * @return The most recent break AssetEvent, or null if none exists
     */
    suspend fun getMostRecentBreakEvent(userGuid: String): AssetEvent? {
        return withContext(Dispatchers.IO) {
            assetEventDao.getMostRecentBreakEvent(userGuid)?.toDomain()
        }
    }

    /**
     * Gets the event correlation ID for a form instance submission.
     *
     * @param submissionId Submission ID of the form instance
     * @return Event correlation ID or null if not tracked
     */
    suspend fun getEventCorrelationIdForFormInstance(submissionId: String): String? {
        return withContext(Dispatchers.IO) {
            // The submission id is passed as the DAO's submission guid; the two are treated as the
            // same key.
            formInstanceEventDao.getEventCorrelationIdForFormInstance(submissionGuid = submissionId)
        }
    }

    /**
     * Inserts a new FormInstanceAssetEvent record to correlate an asset event with a form instance.
     *
     * @param eventGuid The correlation ID used to tag the asset event
     * @param formActionType The type of form action completed
     * @param submissionId The submission ID associated with the form instance
     */
    suspend fun insertFormInstanceAssetEvent(
        eventGuid: UUID,
        formActionType: FormActionType,
        submissionId: UUID
    ) {
        withContext(Dispatchers.IO) {
            // A new random id is generated on every call, and the correlation, action type and
            // submission ids are stored as strings.
            val formInstanceAssetEvent = FormInstanceAssetEventEntity(
                id = UUID.randomUUID().toString(),
                eventGuid = eventGuid.toString(),
                formActionType = formActionType.toString(),
                submissionId = submissionId.toString()
            )
            formInstanceEventDao.upsert(formInstanceAssetEvent)
        }
    }

    /**
     * Synchronizes all unsynced events with the server.
     *
     * Sends events as a batch to the server. Events the server accepts are marked synced, events it
     * refuses are marked unprocessable, and the rest remain in the database for future retry attempts.
     *
     * @param portalRepository Repository for API communication
     * @return Sync result with success/failure count
     */
    suspend fun syncUnsyncedEvents(portalRepository: PortalRepository): SyncResult {
        return withContext(Dispatchers.IO) {
            // This is a snapshot taken before sending. Events saved after this point are not in
            // the batch and stay unsynced until the next call.
            val unsyncedEvents = getUnsyncedEvents()

            // With nothing to send, no request is made and an all-zero result is returned.
            if (unsyncedEvents.isEmpty()) {
                return@withContext SyncResult(
                    totalEvents = 0,
                    syncedCount = 0,
                    failedEventIds = emptyList()
                )
            }

            try {
                // Send all events as a batch
                val response = portalRepository.sendAssetTrackingUserEventBatch(unsyncedEvents)

                // Only status 207 counts as success; a 200 or any other code takes the failure
                // branch. On 207 each event is marked by its own status in the multi-status body.
                if (response.code() == HTTP_MULTI_STATUS) {
                    // One timestamp is taken after the response arrives and shared by every event
                    // in the batch.
                    val syncedAt = Instant.now().toEpochMilli()
                    val statusCodes = response.body()?.results.orEmpty().associate { it.id?.eventGuid to it.statusCode }
                    val failedEventIds = mutableListOf<String>()

                    // Created or already held (409) is synced, refused (400, 422) is unprocessable,
                    // and any other status stays unsynced for the next sync.
                    unsyncedEvents.forEach { event ->
                        val eventId = event.eventGuid.toString()
                        when (statusCodes[eventId]) {
                            in 200..299, HttpURLConnection.HTTP_CONFLICT -> markAsSynced(eventId, syncedAt)
                            HttpURLConnection.HTTP_BAD_REQUEST, HTTP_UNPROCESSABLE_CONTENT -> { markAsUnprocessable(eventId); failedEventIds.add(eventId) }
                            else -> failedEventIds.add(eventId)
                        }
                    }

                    SyncResult(
                        totalEvents = unsyncedEvents.size,
                        syncedCount = unsyncedEvents.size - failedEventIds.size,
                        failedEventIds = failedEventIds
                    )
                } else {
                    // On a non-207 response no rows are changed, so every event stays unsynced and
                    // is picked up again by the next sync.
                    Utilities.logError(TAG, "syncUnsyncedEvents batch failed with code: ${response.code()}")
                    SyncResult(
                        totalEvents = unsyncedEvents.size,
                        syncedCount = 0,
                        failedEventIds = unsyncedEvents.map { it.eventGuid.toString() }
                    )
                }
            } catch (e: Exception) {
                Utilities.logError(TAG, "syncUnsyncedEvents exception: ${e.message}")
                SyncResult(
                    totalEvents = unsyncedEvents.size,
                    syncedCount = 0,
                    failedEventIds = unsyncedEvents.map { it.eventGuid.toString() }
                )
            }
        }
    }

    /**
     * Represents the result of a sync operation.
     */
    data class SyncResult(
        val totalEvents: Int,
        val syncedCount: Int,
        val failedEventIds: List<String>
    )

    /**
     * Cleans up old synced asset events from the database.
     *
     * @return CleanupResult with counts of deleted events
     */
    suspend fun cleanupOldSyncedEvents(): CleanupResult {
        return withContext(Dispatchers.IO) {
            try {
                // The two deletes run one after the other. If either one throws, the result is
                // reported as 0 and 0.
                val checkInOutAndBreakDeleted = assetEventDao.deleteOldSyncedCheckInOutAndBreakEvents()
                val formActionDeleted = assetEventDao.deleteOldSyncedFormActionEvents()
                val totalDeleted = checkInOutAndBreakDeleted + formActionDeleted

                // The info log is written only when at least one row was removed.
                if (totalDeleted > 0) {
                    Utilities.logInfo(TAG, "Cleaned up $totalDeleted old synced asset events (checkIn/out/break: $checkInOutAndBreakDeleted, formAction: $formActionDeleted)")
                }

                CleanupResult(
                    checkInOutBreakEventsDeleted = checkInOutAndBreakDeleted,
                    formActionEventsDeleted = formActionDeleted
                )
            } catch (e: Exception) {
                Utilities.logError(TAG, "cleanupOldSyncedEvents exception: ${e.message}")
                CleanupResult(0, 0)
            }
        }
    }

    /**
     * Represents the result of a cleanup operation.
     */
    data class CleanupResult(
        val checkInOutBreakEventsDeleted: Int,
        val formActionEventsDeleted: Int
    )
}

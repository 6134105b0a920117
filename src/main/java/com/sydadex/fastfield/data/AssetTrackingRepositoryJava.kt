/*
 * Exposes the suspend functions of AssetTrackingRepository to callers that cannot use coroutines.
 * Each call returns at once and reports its outcome later through a Callback. Every method
 * launches one coroutine on the shared Main-dispatcher scope and awaits the matching repository
 * function. It then hands the result to onSuccess, or any thrown Exception to onError. Because the
 * coroutines run on Dispatchers.Main, the callbacks are invoked on the main thread.
 */
package com.sydadex.fastfield.data

import com.sydadex.fastfield.model.assettracker.AssetEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Java-compatible wrapper for AssetTrackingRepository
 * Uses callbacks instead of coroutines for easier Java interoperability
 */
class AssetTrackingRepositoryJava(private val repository: AssetTrackingRepository) {

    /**
     * Receives the outcome of one wrapper call. onSuccess gets the repository's return value,
     * including null where the result type allows it, and onError gets whatever Exception the call
     * threw.
     */
    interface Callback<T> {
        fun onSuccess(result: T)
        fun onError(e: Exception)
    }

    /**
     * All methods share this scope. Binding it to Dispatchers.Main means a main dispatcher must be
     * available, and both callback methods run on that thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    // Save or update a single event
    fun saveOrUpdateEvent(
        event: AssetEvent,
        synced: Boolean,
        syncedAt: Long?,
        callback: Callback<Unit>?
    ) {
        // The callback is nullable here, so a caller may pass null to save without hearing of
        // success or failure.
        scope.launch {
            try {
                repository.saveOrUpdateEvent(event, synced, syncedAt)
                // This call sits inside the try, so an exception thrown by the callback's own
                // onSuccess is caught below and also reported through onError.
                callback?.onSuccess(Unit)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    // Get unsynced events
    fun getUnsyncedEvents(callback: Callback<List<AssetEvent>>) {
        // Query methods take a non-null callback, since the result passed to it is their only
        // output.
        scope.launch {
            try {
                val events = repository.getUnsyncedEvents()
                callback.onSuccess(events)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    // Mark event as synced
    fun markAsSynced(eventId: String, timestamp: Long, callback: Callback<Unit>?) {
        scope.launch {
            try {
                repository.markAsSynced(eventId, timestamp)
                callback?.onSuccess(Unit)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    // Mark event as unprocessable
    fun markAsUnprocessable(eventId: String, callback: Callback<Unit>?) {
        scope.launch {
            try {
                repository.markAsUnprocessable(eventId)
                callback?.onSuccess(Unit)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    // Get unprocessable events
    fun getUnprocessableEvents(callback: Callback<List<AssetEvent>>) {
        scope.launch {
            try {
                val events = repository.getUnprocessableEvents()
                callback.onSuccess(events)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    // Get most recent check-in/check-out event
    fun getMostRecentCheckInOutEvent(userGuid: String, callback: Callback<AssetEvent?>) {
        scope.launch {
            try {
                // A null event, meaning none was found, is passed to onSuccess unchanged rather
                // than treated as an error.
                val event = repository.getMostRecentCheckInOutEvent(userGuid)
                callback.onSuccess(event)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    // Get most recent break event
    fun getMostRecentBreakEvent(userGuid: String, callback: Callback<AssetEvent?>) {
        scope.launch {
            try {
                val event = repository.getMostRecentBreakEvent(userGuid)
                callback.onSuccess(event)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    // Get event correlation ID for form instance
    fun getEventCorrelationIdForFormInstance(submissionId: String, callback: Callback<String?>) {
        // A null correlation ID for the submission is delivered as a successful result, not
        // through onError.
        scope.launch {
            try {
                val eventCorrelationId = repository.getEventCorrelationIdForFormInstance(submissionId)
                callback.onSuccess(eventCorrelationId)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }
    }

    // Sync unsynced events to portal
    fun syncUnsyncedEvents(portalRepository: PortalRepository, callback: Callback<AssetTrackingRepository.SyncResult?>?) {
        scope.launch {
            try {
                // The caller supplies portalRepository and it is forwarded as is. The result type
                // is nullable, so onSuccess may receive null.
                val result = repository.syncUnsyncedEvents(portalRepository)
                callback?.onSuccess(result)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }

    // Cleanup old synced events
    fun cleanupOldSyncedEvents(callback: Callback<AssetTrackingRepository.CleanupResult>?) {
        // As in the other methods with a nullable callback, passing null runs the cleanup but
        // discards its CleanupResult and any error.
        scope.launch {
            try {
                val result = repository.cleanupOldSyncedEvents()
                callback?.onSuccess(result)
            } catch (e: Exception) {
                callback?.onError(e)
            }
        }
    }
}

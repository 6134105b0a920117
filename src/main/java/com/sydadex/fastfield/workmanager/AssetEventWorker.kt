/*
 * Delivers one asset-tracking event, passed as JSON in the work input data, to the portal from a
 * background WorkManager job, and keeps it locally when it cannot be delivered. When offline,
 * doWork saves the event unsynced. When online, it first flushes previously stored unsynced events
 * and prunes old synced ones, then posts the current event. processResponse turns the HTTP status
 * into a stored sync state and a work Result. After saving or posting, a form-instance link is
 * also recorded for started form actions, except when the portal rejects the event with 400 or
 * 422.
 */
package com.sydadex.fastfield.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sydadex.fastfield.data.AssetTrackingRepository
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.model.assettracker.AssetEvent
import com.sydadex.fastfield.model.assettracker.AssetEventType
import com.sydadex.fastfield.model.assettracker.FormActionType
import com.sydadex.fastfield.model.assettracker.PortalApiAssetTrackerResponse
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.Utilities
import java.net.HttpURLConnection
import java.time.Instant
import retrofit2.Response

class AssetEventWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val TAG = "AssetEventWorker"
        /**
         * HttpURLConnection has no constant for 422, so it is declared here and treated like 400
         * as a permanent rejection.
         */
        const val HTTP_UNPROCESSABLE_CONTENT = 422
    }

    /**
     * Parsed only on first access inside doWork, so any parse exception here reaches doWork's
     * outer catch and becomes Result.failure().
     */
    private val assetEvent: AssetEvent by lazy {
        val assetEventJson = workerParams.inputData.getString("assetEventJson") ?: ""
        val adapter = GlobalState.getInstance().moshi.adapter(AssetEvent::class.java)
        adapter.fromJson(assetEventJson) ?: throw IllegalArgumentException("Invalid AssetEvent JSON")
    }

    override suspend fun doWork(): Result {
        return try {
            val assetRepo = AssetTrackingRepository.getInstance(applicationContext)

            if (!Utilities.isNetworkAvailable()) {
                Utilities.logInfo(TAG,"Network not available or work-offline mode. Saving event locally for later sync: eventType: ${assetEvent.eventType} eventId: ${assetEvent.eventGuid}")
                assetRepo.saveOrUpdateEvent(assetEvent, false, null)
                insertFormInstanceAssetEventIfApplicable(assetRepo)
                // Returns success rather than retry because the event is already persisted; a
                // later online run sends it through syncUnsyncedEvents.
                return Result.success()
            }
            
            val portalRepo = PortalRepository(portalNetworkService)

            // Online again: events stored unsynced earlier are re-sent as a batch first, then
            // old synced events are pruned.
            try {
                assetRepo.syncUnsyncedEvents(portalRepo)
                assetRepo.cleanupOldSyncedEvents()
            } catch (e: Exception) {
                Utilities.logError(TAG, "Batch sync of stored events failed: ${e.message}")
            }
            
            when (assetEvent.eventType) {
                AssetEventType.CHECK_IN,
                AssetEventType.CHECK_OUT,
                AssetEventType.BREAK_START,
                AssetEventType.BREAK_END,
                AssetEventType.FORM_ACTION,
                AssetEventType.LOCATION_UPDATE -> {
                    // A thrown exception, such as a network error, is handled like the offline
                    // case: the event is stored unsynced and the work succeeds.
                    val response = try {
                        portalRepo.sendAssetTrackingUserEvent(assetEvent)
                    } catch (e: Exception) {
                        Utilities.logError(TAG, "Sending event failed: ${e.message}. Saving event locally for later sync: eventType: ${assetEvent.eventType} eventId: ${assetEvent.eventGuid}")
                        assetRepo.saveOrUpdateEvent(assetEvent, false, null)
                        insertFormInstanceAssetEventIfApplicable(assetRepo)
                        return Result.success()
                    }
                    processResponse(response, assetRepo)
                }
                else -> throw IllegalArgumentException("Unknown event type: ${assetEvent.eventType}")
            }
        } catch (e: Exception) {
            // Failure, not retry, is returned, so WorkManager does not run this input again, for
            // example after invalid JSON or an unknown event type.
            Utilities.logError(TAG, "Exception executing work: ${e.message}")
            Result.failure()
        }
    }

    private suspend fun processResponse(
        response: Response<PortalApiAssetTrackerResponse>,
        assetRepo: AssetTrackingRepository
    ): Result {
        val statusCode = response.code()
        // Only 201 counts as delivered; the event is stored as synced with the current epoch
        // milliseconds as its sync time.
        if (statusCode == HttpURLConnection.HTTP_CREATED) {
            assetRepo.saveOrUpdateEvent(assetEvent, true, Instant.now().toEpochMilli())
        } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HTTP_UNPROCESSABLE_CONTENT) {
            Utilities.logError(TAG,"Error posting event: eventType: ${assetEvent.eventType} eventId: ${assetEvent.eventGuid} response code: ${response.code()}")
            // A rejected event is neither stored nor linked to a form instance, so no later batch
            // resends it.
            return Result.failure()
        } else {
            Utilities.logError(TAG,"Unexpected response posting event: eventType: ${assetEvent.eventType} eventId: ${assetEvent.eventGuid} response code: ${response.code()}. Setting synced=false for later retry.")
            // Any other status, for example 200 or 500, keeps the event unsynced so the next
            // online run resends it, while this work still succeeds.
            assetRepo.saveOrUpdateEvent(assetEvent, false, null)
        }
        insertFormInstanceAssetEventIfApplicable(assetRepo)
        return Result.success()
    }

    private suspend fun insertFormInstanceAssetEventIfApplicable(assetRepo: AssetTrackingRepository) {
        val formInfo = assetEvent.formInformation
        // Only FORM_ACTION events whose form information is present and whose action is STARTED
        // create a link.
        if (assetEvent.eventType == AssetEventType.FORM_ACTION && formInfo != null && formInfo.action == FormActionType.STARTED) {
            try {
                assetRepo.insertFormInstanceAssetEvent(assetEvent.eventGuid, formInfo.action, formInfo.submissionId)
            } catch (e: Exception) {
                 // The error is swallowed so a failed link insert never changes the work Result.
                 Utilities.logError(TAG, "Failed to insert FormInstanceAssetEvent: ${e.message}")
            }
        }
    }
}

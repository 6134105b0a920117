package com.sydadex.fastfield.viewmodels

import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.sydadex.fastfield.R
import com.sydadex.fastfield.data.PortalRepository
import com.sydadex.fastfield.network.AiPhotoFinding
import com.sydadex.fastfield.network.AiPhotoInsightsRequest
import com.sydadex.fastfield.network.AiPhotoInsightsResponse
import com.sydadex.fastfield.network.portalNetworkService
import com.sydadex.fastfield.utility.AiImageEncoder
import com.sydadex.fastfield.utility.GlobalState
import com.sydadex.fastfield.utility.PendoManager
import com.sydadex.fastfield.utility.Utilities

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Manages AI photo insights analysis state and orchestration.
 *
 * States are stored keyed by (fieldKey, photoIndex) to handle
 * concurrent multi-photo analysis and photo reordering.
 */
object AiPhotoInsightsManager {

    // ─── State Model ─────────────────────────────────────────────────────────

    enum class PhotoStatus {
        PENDING,          // Queued, not yet analyzed
        ANALYZING,        // API call in progress
        INSIGHTS_READY,   // Analysis complete, insights available
        FAILED            // Analysis failed with error
    }

    /**
     * resetIfQuotaExceeded treats QUOTA_EXCEEDED differently from the other reasons.
     */
    enum class FailureReason {
        QUOTA_EXCEEDED,   // 403 — AI photo quota exhausted
        RATE_LIMITED,     // 429 — too many requests, retry in a moment
        AUTH_FAILED,      // 401 — token refresh failed
        NETWORK_ERROR,    // IOException — no connection or timeout
        UNKNOWN           // anything else
    }

    /**
     * In the states this object builds, findings are set only for INSIGHTS_READY, and errorMessage
     * and failureReason only for FAILED.
     */
    data class PhotoAnalysisState(
        val status: PhotoStatus,
        val findings: List<AiPhotoFinding> = emptyList(),
        val errorMessage: String? = null,
        val failureReason: FailureReason? = null,
        val addedToNotesCount: Int = 0
    )

    /**
     * The key is position-based, so deleting a photo means re-keying later entries with
     * onPhotoDeleted.
     */
    data class PhotoKey(val fieldKey: String, val photoIndex: Int)

    // ─── Configuration ───────────────────────────────────────────────────────

    private const val DELAY_BETWEEN_CALLS_MS = 500L

    // ─── Analytics Event Names ──────────────────────────────────────────────

    private const val EVENT_INSIGHTS_TRIGGERED = "ai_photo_insights_triggered"   // fires when analysis is requested for one or more photos
    private const val EVENT_INSIGHTS_COMPLETED = "ai_photo_insights_completed"   // fires when a photo's analysis completes
    private const val EVENT_INSIGHTS_NO_FINDINGS_DETECTED = "ai_photo_insights_no_findings_detected"  // fires when the API returned zero findings
    private const val EVENT_INSIGHTS_FAILED = "ai_photo_insights_failed"              // fires when a photo's analysis fails
    private const val TAG = "AiInsightsManager"

    /** Returns the correct completion event name based on whether any findings were returned. */
    internal fun pendoCompletionEventName(findingsCount: Int): String =
        if (findingsCount == 0) EVENT_INSIGHTS_NO_FINDINGS_DETECTED
        else EVENT_INSIGHTS_COMPLETED

    // ─── State ───────────────────────────────────────────────────────────────

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is compared against the id passed to clearIfNewForm to decide when to wipe states.
     */
    private var lastSubmissionId: String? = null  // tracks which form session the states belong to

    private val gs: GlobalState
        get() = GlobalState.getInstance()

    // Made on each use, so the calls follow the server-URL setting (the service is rebuilt when it
    // changes); this object lives as long as the process.
    private val repository: PortalRepository
        get() = PortalRepository(portalNetworkService)

    // Observable state map: (fieldKey, photoIndex) -> analysis state. Writes that copy the map hold
    // this object's lock, so a concurrent update from a run is not lost.
    private val _analysisStates = MutableStateFlow<Map<PhotoKey, PhotoAnalysisState>>(emptyMap())
    val analysisStates: StateFlow<Map<PhotoKey, PhotoAnalysisState>> = _analysisStates.asStateFlow()

    // Current photo indices of each running analysis (-1 once deleted); guarded by this object's lock.
    private val activeRuns = mutableListOf<Pair<String, IntArray>>()

    // ─── Public API ──────────────────────────────────────────────────────────

    /** Clear all stored analysis states so a fresh form never shows stale insights. */
    fun clearStates() {
        _analysisStates.value = emptyMap()
    }

    /**
     * Wipe all photo-analysis states whenever a different form submission is opened.
     * No-ops if the same submissionId is passed again (e.g. while navigating within one form).
     */
    fun clearIfNewForm(submissionId: String?) {
        // A null id neither clears states nor replaces the remembered id.
        if (submissionId != null && submissionId != lastSubmissionId) {
            clearStates()
            lastSubmissionId = submissionId
        }
    }

    /**
     * Record that [addedCount] findings were added to the text field for this photo.
     */
    @Synchronized
    fun markAddedToNotes(fieldKey: String, photoIndex: Int, addedCount: Int) {
        val key = PhotoKey(fieldKey, photoIndex)
        val current = _analysisStates.value
        // If the photo has no state, nothing is recorded. addedCount replaces the previous count;
        // it is not added to it.
        val existing = current[key] ?: return
        // A new map is assigned rather than mutated in place, because StateFlow emits only when
        // the new value is unequal to the old one.
        _analysisStates.value = current + (key to existing.copy(addedToNotesCount = addedCount))
    }

    /** Remove a single photo's analysis state (e.g. after photo deletion). */
    @Synchronized
    fun clearPhotoState(fieldKey: String, photoIndex: Int) {
        val key = PhotoKey(fieldKey, photoIndex)
        val current = _analysisStates.value
        if (current.containsKey(key)) {
            _analysisStates.value = current - key
        }
    }

    /**
     * If the photo previously failed because its quota was exceeded, clear its state.
     */
    fun resetIfQuotaExceeded(fieldKey: String, photoIndex: Int) {
        val key = PhotoKey(fieldKey, photoIndex)
        // Only a quota failure is cleared here; other failures keep their FAILED state.
        val existing = _analysisStates.value[key] ?: return
        if (existing.status == PhotoStatus.FAILED &&
            existing.failureReason == FailureReason.QUOTA_EXCEEDED
        ) {
            clearPhotoState(fieldKey, photoIndex)
        }
    }

    /** Clear all photo analysis states for a field; only publishes when something was removed. */
    @Synchronized
    fun clearFieldStates(fieldKey: String) {
        val current = _analysisStates.value
        val updated = current.filterKeys { it.fieldKey != fieldKey }
        if (updated.size != current.size) {
            _analysisStates.value = updated
        }
    }

    /**
     * Re-index state keys for photos after a photo is deleted at [deletedIndex].
     * Shifts all state entries at indices > deletedIndex down by 1.
     */
    @Synchronized
    fun onPhotoDeleted(fieldKey: String, deletedIndex: Int) {
        for ((runField, indices) in activeRuns) {
            if (runField != fieldKey) continue
            for (j in indices.indices) {
                if (indices[j] == deletedIndex) indices[j] = -1 else if (indices[j] > deletedIndex) indices[j]--
            }
        }
        // The result goes into a fresh map so shifted keys can't overwrite entries not yet
        // visited. Deleting index 1 from 0..3 keeps 0, drops 1, and moves 2→1 and 3→2.
        val current = _analysisStates.value.toMutableMap()
        val updated = mutableMapOf<PhotoKey, PhotoAnalysisState>()

        for ((key, state) in current) {
            if (key.fieldKey != fieldKey) {
                // Keep states for other fields as-is
                updated[key] = state
            } else if (key.photoIndex < deletedIndex) {
                // Photos before deleted index remain unchanged
                updated[key] = state
            } else if (key.photoIndex > deletedIndex) {
                // Photos after deleted index shift down by 1
                updated[PhotoKey(fieldKey, key.photoIndex - 1)] = state
            }
            // photoIndex == deletedIndex: dropped (photo was deleted)
        }

        // This publishes even when the field had no entries.
        _analysisStates.value = updated
    }

    /**
     * Analyze one or more photos. Each photo is processed sequentially
     * with a delay between calls to avoid rate limiting.
     *
     * @param fieldKey Unique field identifier
     * @param photoIndices Indices of photos to analyze
     * @param imagePaths File paths of photos to analyze (parallel list with photoIndices)
     * @param aiType Insight category; "Issues" is used when blank
     * @param aiPrompt Guidance text for the AI model; a default prompt is used when blank
     */
    @Synchronized
    fun analyzePhotos(
        fieldKey: String,
        photoIndices: List<Int>,
        imagePaths: List<String>,
        aiType: String,
        aiPrompt: String
    ) {
        // Mark all selected photos as PENDING
        val current = _analysisStates.value.toMutableMap()
        // Any earlier state for these photos is overwritten, including ready findings. A duplicate
        // index leaves one entry but is analyzed twice.
        for (index in photoIndices) {
            current[PhotoKey(fieldKey, index)] = PhotoAnalysisState(PhotoStatus.PENDING)
        }
        _analysisStates.value = current

        // Pendo: fires for every trigger
        PendoManager.trackEvent(EVENT_INSIGHTS_TRIGGERED, mapOf("photo_count" to photoIndices.size))
        val bundle = Bundle().apply { putInt("photo_count", photoIndices.size) }
        // This still fires with photo_count 0 for an empty list, and the loop then does nothing.
        logFirebaseEvent(EVENT_INSIGHTS_TRIGGERED, bundle)

        val run = fieldKey to photoIndices.toIntArray()
        activeRuns.add(run)

        // Process sequentially in a coroutine
        scope.launch {
            for (i in photoIndices.indices) {
                val photoIndex = photoIndices[i]
                // imagePaths must have at least as many entries as photoIndices. This lookup sits
                // outside the try, so a shorter list ends the loop instead of marking the photo
                // FAILED.
                val path = imagePaths[i]
                val key = PhotoKey(fieldKey, photoIndex)

                // Show spinner
                updateRunState(run, i, PhotoAnalysisState(PhotoStatus.ANALYZING))

                // Each photo has its own try, so one failure is recorded and the loop moves on to
                // the next photo.
                try {
                    val base64 = AiImageEncoder.encodeImageFileToBase64(path)

                    // A blank aiType falls back to "Issues", and a blank prompt falls back to the
                    // default instruction text.
                    val request = AiPhotoInsightsRequest(
                        imageBase64 = base64,
                        aiType = aiType.ifBlank { "Issues" },
                        aiPrompt = aiPrompt.ifBlank { "Analyze this photo and identify any notable findings." }
                    )

                    val findings = parseInsightsResponse(repository.analyzePhoto(request))

                    updateRunState(run, i, PhotoAnalysisState(
                        status = PhotoStatus.INSIGHTS_READY,
                        findings = findings
                    ))

                    // Pendo: fires when this photo's analysis succeeds.
                    PendoManager.trackEvent(pendoCompletionEventName(findings.size), mapOf("findings_count" to findings.size))
                    val bundle = Bundle().apply { putInt("findings_count", findings.size) }
                    // Firebase always receives the completed event here; only Pendo splits out the
                    // zero-findings case.
                    logFirebaseEvent(EVENT_INSIGHTS_COMPLETED, bundle)

                } catch (e: Exception) {
                    Log.e(TAG, "Analysis failed for photo $photoIndex: ${e.message}", e)

                    updateRunState(run, i, PhotoAnalysisState(
                        status = PhotoStatus.FAILED,
                        errorMessage = mapErrorMessage(e),
                        failureReason = mapFailureReason(e)
                    ))

                    // Pendo: fires when analysis fails for this photo
                    PendoManager.trackEvent(EVENT_INSIGHTS_FAILED, mapOf("error_type" to (e::class.java.simpleName)))
                    // error_type is the exception's simple class name, e.g. "IOException".
                    val bundle = Bundle().apply { putString("error_type", e::class.java.simpleName) }
                    logFirebaseEvent(EVENT_INSIGHTS_FAILED, bundle)
                }

                // Delay between calls (skip after last photo)
                if (i < photoIndices.size - 1) {
                    delay(DELAY_BETWEEN_CALLS_MS)
                }
            }
        }.invokeOnCompletion { synchronized(this) { activeRuns.remove(run) } }
    }

    /** Get the whole analysis state map as a read-only StateFlow. */
    fun getPhotoState(fieldKey: String, photoIndex: Int): StateFlow<Map<PhotoKey, PhotoAnalysisState>> {
        return _analysisStates.asStateFlow()
    }

    /** Check a photo's current state synchronously. */
    fun getPhotoStateSnapshot(fieldKey: String, photoIndex: Int): PhotoAnalysisState? {
        return _analysisStates.value[PhotoKey(fieldKey, photoIndex)]
    }

    /** Clear all states for a given field. */
    @Synchronized
    fun clearForField(fieldKey: String) {
        val current = _analysisStates.value.toMutableMap()
        // Removing from the keys view also removes the matching entries from the copied map.
        current.keys.removeAll { it.fieldKey == fieldKey }
        _analysisStates.value = current
    }

    /** Clear all states for this form session. */
    fun clearAll() {
        _analysisStates.value = emptyMap()
    }

    // ─── Private Helpers ─────────────────────────────────────────────────────

    private fun updateState(key: PhotoKey, state: PhotoAnalysisState) {
        _analysisStates.update { it + (key to state) }
    }

    @Synchronized
    private fun updateRunState(run: Pair<String, IntArray>, i: Int, state: PhotoAnalysisState) {
        val index = run.second[i]
        if (index >= 0) updateState(PhotoKey(run.first, index), state)
    }

    /**
     * Parses Portal's insights response. HTTP 401, 403 and 429 map to dedicated exceptions;
     * other failures, an empty body or a non-blank error message throw IllegalStateException.
     * A missing findings list yields an empty list.
     */
    private fun parseInsightsResponse(
        response: Response<AiPhotoInsightsResponse>
    ): List<AiPhotoFinding> {
        // The 401, 403 and 429 checks must stay ahead of the isSuccessful branch, because those
        // codes are also unsuccessful and would otherwise fall into the generic error. Every
        // branch except the last throws.
        return when {
            response.code() == 401 -> {
                Log.e(TAG, "AI Photo Insights API unauthorized after refresh retry.")
                // The message text is resolved from resources when the exception is thrown, and
                // mapErrorMessage passes it through unchanged.
                throw AuthFailedException(gs.res.getString(R.string.unable_to_authenticate))
            }
            response.code() == 403 -> {
                throw QuotaExceededException(gs.res.getString(R.string.ai_photo_quota_exceeded))
            }
            response.code() == 429 -> {
                throw RateLimitedException(gs.res.getString(R.string.too_many_requests))
            }
            !response.isSuccessful -> {
                // The error body is read once and cut to its first 200 characters for the log; the
                // user only sees the generic message.
                val errorBody = response.errorBody()?.string()?.take(200) ?: "No error body"
                Log.e(TAG, "AI Photo Insights API error: HTTP ${response.code()} - $errorBody")
                throw IllegalStateException(gs.res.getString(R.string.something_went_wrong))
            }
            else -> {
                val body = response.body()
                if (body == null) {
                    Log.e(TAG, "Empty response body from AI Photo Insights API (HTTP ${response.code()})")
                    throw IllegalStateException(gs.res.getString(R.string.something_went_wrong))
                }

                // A 2xx response that carries a non-blank errorMessage is still treated as a
                // failure, whatever data it holds.
                if (!body.errorMessage.isNullOrBlank()) {
                    Log.e(TAG, "AI Photo Insights API returned error: ${body.errorMessage}")
                    throw IllegalStateException(gs.res.getString(R.string.something_went_wrong))
                }

                // A null data list becomes empty, so the photo ends INSIGHTS_READY with zero
                // findings and Pendo gets the no-findings event.
                return body.data.orEmpty()
            }
        }
    }

    private class QuotaExceededException(message: String) : Exception(message)

    private class RateLimitedException(message: String) : Exception(message)

    private class AuthFailedException(message: String) : Exception(message)

    /**
     * Network errors always get the connection message, ignoring the exception's own text. The
     * three custom exceptions already carry their resource string.
     */
    private fun mapErrorMessage(e: Exception): String {
        return when (e) {
            is QuotaExceededException -> e.message ?: gs.res.getString(R.string.ai_photo_quota_exceeded)
            is RateLimitedException    -> e.message ?: gs.res.getString(R.string.too_many_requests)
            is AuthFailedException     -> e.message ?: gs.res.getString(R.string.unable_to_authenticate)
            is IOException             -> gs.res.getString(R.string.unable_to_connect)
            else                       -> e.message ?: gs.res.getString(R.string.something_went_wrong)
        }
    }

    /**
     * Parse failures raised as IllegalStateException land in UNKNOWN.
     */
    private fun mapFailureReason(e: Exception): FailureReason {
        return when (e) {
            is QuotaExceededException -> FailureReason.QUOTA_EXCEEDED
            is RateLimitedException   -> FailureReason.RATE_LIMITED
            is AuthFailedException    -> FailureReason.AUTH_FAILED
            is IOException            -> FailureReason.NETWORK_ERROR
            else                      -> FailureReason.UNKNOWN
        }
    }

    private fun logFirebaseEvent(eventName: String, params: Bundle? = null) {
        try {
            // Without an application context, the event is dropped silently.
            val context = gs.applicationContext ?: return
            // The caller's bundle is copied, not modified, and every event gets platform=Android.
            val enrichedParams = Bundle(params ?: Bundle()).apply { putString("platform", "Android") }
            FirebaseAnalytics.getInstance(context).logEvent(eventName, enrichedParams)
        } catch (exception: Exception) {
            Utilities.logException(exception, "Failed to log Firebase event: $eventName")
        }
    }
}

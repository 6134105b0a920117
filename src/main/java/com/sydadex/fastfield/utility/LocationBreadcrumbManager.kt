package com.sydadex.fastfield.utility

import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.sydadex.fastfield.model.assettracker.AssetTrackingRequest

/**
 * Manager for automatic location breadcrumb events
 *
 * This singleton sends LOCATION_UPDATE events at the configured interval.
 * Tracking pauses when the app goes to background and resumes when the app comes
 * to foreground without resetting the timer, so users get a breadcrumb immediately
 * on foregrounding if the interval has already elapsed.
 */
object LocationBreadcrumbManager : DefaultLifecycleObserver {

    private const val TAG = "LocationBreadcrumbMgr"

    /**
     * Lifecycle callbacks and the runnable both run on the main thread, and these fields are read
     * and written without locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var breadcrumbRunnable: Runnable? = null
    private var isTracking = false
    private var isInitialized = false
    /**
     * Zero means nothing has been sent since startup or the last stopTracking, and resuming from
     * zero sends immediately.
     */
    private var lastSendTimeMs: Long = 0

    /**
     * Initialize the manager as an observer of the ProcessLifecycleOwner.
     */
    @JvmStatic
    fun initialize() {
        // Repeat calls do nothing, so the observer is registered only once.
        if (isInitialized) return
        isInitialized = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Log.i(TAG, "initialize: Registered as ProcessLifecycleOwner observer")
    }

    // -------------------------------------------------------------------------
    // ProcessLifecycleOwner callbacks (main thread)
    // -------------------------------------------------------------------------

    override fun onStart(owner: LifecycleOwner) {
        Log.i(TAG, "onStart: App came to foreground")
        resumeTrackingIfEnabled()
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.i(TAG, "onStop: App went to background")
        pauseTracking()
    }
    
    /**
     * Start automatic location breadcrumb tracking
     *
     * The manager will send LOCATION_UPDATE events at the configured interval.
     */
    fun startTrackingIfEnabled() {
        val globalState = GlobalState.getInstance()

        if (!globalState.isTrackLocationBreadCrumbs) {
            Log.i(TAG, "startTrackingIfEnabled: Feature disabled, not starting")
            return
        }

        if (isTracking) {
            Log.i(TAG, "startTrackingIfEnabled: Already tracking")
            return
        }

        val intervalMinutes = globalState.trackLocationBreadCrumbsFrequency
        Log.i(TAG, "startTrackingIfEnabled: Starting with interval $intervalMinutes minutes")

        // The frequency is in minutes, e.g. 5 gives 300000 ms, and the first breadcrumb is sent
        // with no delay.
        scheduleRepeatingBreadcrumb(intervalMinutes * 60 * 1000L, 0)
    }

    private fun resumeTrackingIfEnabled() {
        val globalState = GlobalState.getInstance()
        if (!globalState.isTrackLocationBreadCrumbs) {
            Log.i(TAG, "resumeTrackingIfEnabled: Feature disabled, not starting")
            return
        }
        if (isTracking) {
            Log.i(TAG, "resumeTrackingIfEnabled: Already tracking")
            return
        }

        if (lastSendTimeMs == 0L) {
            // No breadcrumb sent yet
            startTrackingIfEnabled()
            return
        }

        val intervalMs = globalState.trackLocationBreadCrumbsFrequency * 60 * 1000L
        val elapsedMs = System.currentTimeMillis() - lastSendTimeMs
        // Example: with a 10-minute interval and 4 minutes since the last send, the next send
        // comes in 6 minutes.
        if (elapsedMs >= intervalMs) {
            // Interval already elapsed — send immediately and restart the timer
            Log.i(TAG, "resumeTrackingIfEnabled: ${elapsedMs / 1000}s elapsed (>= interval), sending immediately")
            scheduleRepeatingBreadcrumb(intervalMs, 0)
        } else {
            // Resume the remaining interval so the next breadcrumb lands at the right time
            val remainingMs = intervalMs - elapsedMs
            Log.i(TAG, "resumeTrackingIfEnabled: ${elapsedMs / 1000}s elapsed, resuming with ${remainingMs / 1000}s remaining")
            scheduleRepeatingBreadcrumb(intervalMs, remainingMs)
        }
    }

    private fun scheduleRepeatingBreadcrumb(intervalMs: Long, initialDelayMs: Long) {
        // Each run re-checks the setting, so disabling it ends the chain at the next tick and
        // resets the timer through stopTracking.
        breadcrumbRunnable = object : Runnable {
            override fun run() {
                val feature = GlobalState.getInstance()
                if (!feature.isTrackLocationBreadCrumbs) {
                    Log.i(TAG, "breadcrumbRunnable: Feature was disabled, stopping")
                    stopTracking()
                    return
                }
                sendLocationBreadcrumb()
                // The timestamp is taken after sending, and resumeTrackingIfEnabled measures
                // elapsed time from it.
                lastSendTimeMs = System.currentTimeMillis()
                // The runnable reposts itself, and only removeCallbacks with this same instance
                // ends the chain, which is why it is kept in breadcrumbRunnable.
                handler.postDelayed(this, intervalMs)
            }
        }
        handler.postDelayed(breadcrumbRunnable!!, initialDelayMs)
        // This is what makes the isTracking checks refuse to start a second chain.
        isTracking = true
    }

    /**
     * Unlike stopTracking, this keeps lastSendTimeMs so that returning to the foreground can
     * honour the remaining interval.
     */
    private fun pauseTracking() {
        breadcrumbRunnable?.let { handler.removeCallbacks(it) }
        breadcrumbRunnable = null
        isTracking = false
        Log.i(TAG, "pauseTracking: Paused location breadcrumb tracking")
    }

    /**
     * Stop automatic location breadcrumb tracking and reset the timer
     */
    fun stopTracking() {
        breadcrumbRunnable?.let {
            handler.removeCallbacks(it)
        }
        breadcrumbRunnable = null
        isTracking = false
        lastSendTimeMs = 0L
        Log.i(TAG, "stopTracking: Stopped location breadcrumb tracking")
    }
    
    /**
     * Send a LOCATION_UPDATE location breadcrumb event
     */
    private fun sendLocationBreadcrumb() {
        Log.i(TAG, "sendLocationBreadcrumb: Sending LOCATION_UPDATE event")
        AssetTrackingUtils.sendAssetTrackingEvent(AssetTrackingRequest.LocationUpdate, null, null)
    }
}

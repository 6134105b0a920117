/*
 * Wraps the Maps SDK's callback-based initialisation in a suspending call. It starts
 * initialisation with an optional preferred renderer and resumes with the renderer the SDK
 * reports. It fails with GooglePlayServicesNotAvailableException when the status returned by
 * initialize is anything other than SUCCESS.
 */
package com.google.maps.android

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspend until the maps SDK is initialised.
 *
 * @return [MapsInitializer.Renderer] resolved renderer.
 * @throws GooglePlayServicesNotAvailableException If the required version of
 * Google Play Services is not available.
 */
suspend fun Context.awaitMapsSdkInitialized(
    preferredRenderer: MapsInitializer.Renderer? = null,
): MapsInitializer.Renderer = suspendCancellableCoroutine { continuation ->
    MapsInitializer.initialize(this, preferredRenderer, object : OnMapsSdkInitializedCallback {
        override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
            // Resumes only while the coroutine is still waiting, so a cancelled call, or one that
            // already failed on a bad status, is left alone.
            if (continuation.isActive) continuation.resume(renderer)
        }
    }).let { status ->
        if (continuation.isActive && status != ConnectionResult.SUCCESS) {
            // The status comes back synchronously from initialize, and the exception carries that
            // status code.
            continuation.resumeWithException(
                GooglePlayServicesNotAvailableException(status),
            )
        }
    }
}

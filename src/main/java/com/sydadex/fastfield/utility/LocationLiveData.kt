package com.sydadex.fastfield.utility

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationLiveData(context: Context) : LiveData<Location>() {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * The application context is kept so that no Activity is held for the life of this object.
     */
    private val appContext = context.applicationContext

    // We build the request that says: "Give me accurate locations, but don't spam me."
    // Note: We use setWaitForAccurateLocation(false) so the first reading is fast (even if few meters off)
    private val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3000)
        .setWaitForAccurateLocation(false) // Returns an update quickly
        .setMinUpdateIntervalMillis(1000) // Allow updates as frequent as once per second
        .build()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let { location ->
                // Update the LiveData; this notifies the observers
                value = location
            }
        }
    }

    // Called when the UI starts listening
    @SuppressLint("MissingPermission")
    override fun onActive() {
        super.onActive()

        // Without permission no updates are requested and the LiveData keeps whatever value it
        // had, and the check runs again at the next activation.
        if (checkPermission()) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    // Called once permission is granted while the UI is already listening, since onActive only
    // requests updates when the permission was there at activation.
    @SuppressLint("MissingPermission")
    fun startUpdatesIfPermitted() {
        if (hasActiveObservers() && checkPermission()) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    // Called when the UI stops listening (background, destroy, etc.)
    override fun onInactive() {
        super.onInactive()

        // This is called even when updates were never requested because permission was missing.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun checkPermission(): Boolean {

        val fine = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)

        val coarse = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Either permission is enough, and with only coarse granted the locations are approximate.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }
}

/*
 * Tracks whether the device has a usable default network. On Android N and later, register()
 * subscribes a callback that sets isConnected as networks become available or are lost, and
 * unregister() removes it. On older versions, register() only takes a one-time snapshot, and
 * isConnected is not updated after that.
 */
package com.sydadex.fastfield.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Reads false until the first onAvailable callback arrives or the snapshot is taken.
     */
    @Volatile
    var isConnected: Boolean = false
        private set

    private var registered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isConnected = true
        }

        override fun onLost(network: Network) {
            isConnected = false
        }
    }

    fun register() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            registered = true
        } else {
            isConnected = connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }

    fun unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && registered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            registered = false
        }
    }
}

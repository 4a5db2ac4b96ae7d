/*
 * Reports whether the active network is connected or connecting; a null manager or no active
 * network gives false.
 */
package com.selmemex.ats.util

import android.annotation.SuppressLint
import android.net.ConnectivityManager

internal class NetworkHandler(private val connectivityManager: ConnectivityManager?) {
    @SuppressLint("MissingPermission")
    fun hasInternet() = connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true
}

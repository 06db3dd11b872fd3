/*
 * Turns connectivity broadcasts into a Boolean and publishes it through ObservableObject.
 */
package com.elradex.wallpapersbase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class InternetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing it reads as false, so the network is reported as available.
        val networkAvailable = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        ObservableObject.updateValue(networkAvailable)
    }

    companion object {
        val TAG = "InternetBroadcastRec"
    }
}

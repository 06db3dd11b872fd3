/*
 * Builds ad requests that add every id from the testDevices string array resource, plus one fixed
 * id, as test devices.
 */
package com.elradex.wallpapersbase

import android.content.Context
import com.google.android.gms.ads.AdRequest

object Utils {

    fun createAdRequest(context: Context): AdRequest {
        AdRequest.Builder().let { builder ->
            context.resources.getStringArray(R.array.testDevices).forEach { builder.addTestDevice(it) }
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            return builder.build()
        }
    }
}

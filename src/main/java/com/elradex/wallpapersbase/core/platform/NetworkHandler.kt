/*
 * Reports connectivity from the context's network info, and treats missing info as disconnected.
 */
package com.elradex.wallpapersbase.core.platform

import android.content.Context
import com.elradex.wallpapersbase.core.extensions.networkInfo

class NetworkHandler(private val context: Context) {
    val isConnected: Boolean
        get() {
            val networkInfo = context.networkInfo
            return networkInfo != null && networkInfo.isConnected
        }
}

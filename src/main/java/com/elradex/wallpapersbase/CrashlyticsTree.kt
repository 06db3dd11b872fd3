package com.elradex.wallpapersbase

import android.util.Log
import timber.log.Timber

/**
 * The app's Timber tree. No crash-reporting SDK is served here, so each line goes to Android's log.
 */
class CrashlyticsTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, tag ?: "Wallpapers", message)
    }
}

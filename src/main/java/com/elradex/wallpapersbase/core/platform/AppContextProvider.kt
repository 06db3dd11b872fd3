/*
 * Reads app facts on demand, and every getter queries again on each access: the app id from
 * resources, the country from the default locale and the device ANDROID_ID.
 */
package com.elradex.wallpapersbase.core.platform

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.elradex.wallpapersbase.R
import java.util.Locale

class AppContextProvider(private val context: Context) {

    val appId: String
        get() = context.resources.getString(R.string.id_app)
    val lang: String
        get() {
            val locale = Locale.getDefault()
            // This gives the country code, not the language, and is empty when the locale has no
            // country.
            return locale.country
        }

    @get:SuppressLint("HardwareIds")
    val androidId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

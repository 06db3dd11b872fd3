package com.elradex.wallpapersbase.core.platform

import android.content.Context
import com.chibatching.kotpref.KotprefModel

/**
 * Backed by shared preferences, so values persist across launches.
 */
class UserPreferences(context: Context) : KotprefModel(context) {

    /** How many times user have entered the app**/
    var enterCount by intPref(default = 1)
}

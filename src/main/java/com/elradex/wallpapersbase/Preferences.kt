/*
 * Persistent flags and counters backed by Kotpref, each stored under an explicit key with its
 * default.
 */
package com.elradex.wallpapersbase

import com.chibatching.kotpref.KotprefModel

object Preferences : KotprefModel() {
    var firstTime by booleanPref(true, "first_time")
    var firstTimeExit by booleanPref(true, "first_time_exit")
    var exitCount by intPref(1, "exitCount")
    var exitDialogCounter by intPref(1, "exit_dialog_counter")
}

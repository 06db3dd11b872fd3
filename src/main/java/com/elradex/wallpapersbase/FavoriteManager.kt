/*
 * Stores favorite wallpaper ids as keys in a private SharedPreferences file, each with an empty
 * string value, so a favorite is any present key.
 */
package com.elradex.wallpapersbase

import android.content.Context
import android.content.SharedPreferences

class FavoriteManager(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences(PREFS_FAVORITE, Context.MODE_PRIVATE)

    fun getAll(): Array<String> {
        return pref.all.keys.toTypedArray()
    }

    fun add(wallpaperId: String) {
        pref.edit().putString(wallpaperId, "").apply()
    }

    fun remove(wallpaperId: String) {
        pref.edit().remove(wallpaperId).apply()
    }

    /**
     * Any stored value, even the empty string, counts as a favorite. Only an absent key returns
     * null.
     */
    fun isFavorite(wallpaperId: String) = pref.getString(wallpaperId, null) != null

    companion object {
        private var PREFS_FAVORITE = "favoriteList"
    }
}

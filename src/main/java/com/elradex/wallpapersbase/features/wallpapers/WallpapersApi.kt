/*
 * Retrofit interface declaring a GET to the relative wallpapers path that returns strings.
 */
package com.elradex.wallpapersbase.features.wallpapers

import retrofit2.Call
import retrofit2.http.GET

interface WallpapersApi {

    @GET(WALLPAPERS)
    fun wallpapers(): Call<List<String>>

    companion object {
        private const val WALLPAPERS = "wallpapers"
    }
}

/*
 * Implements WallpapersApi by forwarding to a Retrofit-generated proxy, created lazily on the
 * first call and then reused.
 */
package com.elradex.wallpapersbase.features.wallpapers

import retrofit2.Call
import retrofit2.Retrofit

class WallpapersService(retrofit: Retrofit) : WallpapersApi {

    private val wallpapersApi by lazy { retrofit.create(WallpapersApi::class.java) }

    override fun wallpapers(): Call<List<String>> {
        return wallpapersApi.wallpapers()
    }
}

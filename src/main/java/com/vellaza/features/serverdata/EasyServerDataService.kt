/*
 * Binds ServerDataService to EasyServer by parsing the initial JSON with Gson into an
 * InitialResponse of EasyServer.
 */
package com.vellaza.features.serverdata

import com.vellaza.models.EasyServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.features.serverdata.ServerDataService
import com.elradex.wallpapersbase.models.InitialResponse
import retrofit2.Retrofit

class EasyServerDataService(retrofit: Retrofit, val gson: Gson, appContextProvider: AppContextProvider) : ServerDataService<EasyServer>(retrofit, appContextProvider) {
    override fun parseJson(json: String): InitialResponse<EasyServer> {
        // The anonymous TypeToken subclass keeps the generic argument, which erasure would
        // otherwise drop, so server entries deserialize as EasyServer.
        val t = object : TypeToken<InitialResponse<EasyServer>>() {}.type
        return gson.fromJson<InitialResponse<EasyServer>>(json, t)
    }
}

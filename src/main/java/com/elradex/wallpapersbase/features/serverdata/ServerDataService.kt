/*
 * Builds and runs blocking GET requests against the Retrofit base URL using its OkHttp call
 * factory directly, not a generated API interface. initialResponse sends screen size, density,
 * language and an entry count, then hands the body text to the subclass's parseJson.
 * registerDeviceToken sends a push token and returns the raw response. Both block the calling
 * thread, so they belong off the Android main thread.
 */
package com.elradex.wallpapersbase.features.serverdata

import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.models.InitialResponse
import com.elradex.wallpapersbase.models.Server

import java.io.IOException

import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit

import timber.log.Timber

abstract class ServerDataService<ServerModel : Server>(private val retrofit: Retrofit,
                                                       val appContextProvider: AppContextProvider)  {

    /**
     * Subclasses turn the raw JSON text into their concrete InitialResponse; anything it throws is
     * rewrapped as IOException by initialResponse.
     */
    abstract fun parseJson(json: String): InitialResponse<ServerModel>

    @Throws(IOException::class)
    fun initialResponse(appId: String, width: Int, height: Int, ppi: Int, lang: String, entries: Int): InitialResponse<ServerModel> {
        retrofit.run {
            // Path segments are appended after the base URL's path; for example, a 1080x1920
            // screen at 420 dpi adds width=1080, height=1920 and ppi=420.
            val url = baseUrl().newBuilder()
                    .addPathSegment("android")
                    .addPathSegment("serwery.php")
                    .addQueryParameter("app", appId)
                    .addQueryParameter("width", width.toString())
                    .addQueryParameter("height", height.toString())
                    .addQueryParameter("ppi", ppi.toString())
                    .addQueryParameter("lang", lang)
                    .addQueryParameter("entries", entries.toString())
                    .build()

            Timber.d("Request init response url: $url")
            val request = Request.Builder()
                    .get()
                    .url(url)
                    .build()
            // execute() blocks until the server answers and throws IOException on connection
            // failure, before the try below is reached.
            val response = callFactory().newCall(request).execute()
            // Any failure while reading or parsing the body is reported as an IOException with the HTTP message
            try {
                with(response) {
                    val string = body()!!.string()
                    Timber.d("response json:\n $string")
                    return parseJson(string)
                }
            } catch (e: Throwable) {
                throw IOException(response.message())
            }
        }
    }


    /**
     * Also sends the device's androidId from appContextProvider; the caller gets the unread
     * Response and is responsible for closing it.
     */
    @Throws(IOException::class)
    fun registerDeviceToken(applicationId: String, tokenFCM: String, language: String, time: String): Response {
        retrofit.run {
            val url = baseUrl().newBuilder()
                    .addPathSegment("android")
                    .addPathSegment("powiadomienia_push.php")
                    .addQueryParameter("application_id", applicationId)
                    .addQueryParameter("android_id", appContextProvider.androidId)
                    .addQueryParameter("token_fcm", tokenFCM)
                    .addQueryParameter("jezyk", language)
                    .addQueryParameter("godzina", time)
                    .addQueryParameter("opcja", "dodaj")
                    .build()
            Timber.d("registerDeviceToken: $url")
            val request = Request.Builder()
                    .get()
                    .url(url)
                    .build()
            return callFactory().newCall(request).execute()
        }
    }
}

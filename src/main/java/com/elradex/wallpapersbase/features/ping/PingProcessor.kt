/*
 * Measures a server's response time with a GET to its status URL, counting the call healthy only
 * if it succeeds and the body is exactly "ok". The connectivity check comes first, and a slow
 * reply is capped at 2000 ms.
 */
package com.elradex.wallpapersbase.features.ping

import com.elradex.wallpapersbase.core.exception.NetworkConnectionException
import com.elradex.wallpapersbase.core.exception.PingException
import com.elradex.wallpapersbase.core.platform.NetworkHandler
import com.elradex.wallpapersbase.models.Server
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class PingProcessor(private val networkHandler: NetworkHandler) {
    private val client = OkHttpClient()

    suspend fun pingServer(server: Server): Long {
        // This check sits outside the try, so it reaches callers as NetworkConnectionException
        // rather than being wrapped.
        if (!networkHandler.isConnected) {
            Timber.e("No internet connection")
            throw NetworkConnectionException()
        }

        var time = 2000L
        try {
            val serverStatusUrl = server.serverStatusUrl ?: throw Exception("serverStatusUrl is null")
            val pingTime = withTimeoutOrNull(2000) {// Give up after 2 seconds
                ping(serverStatusUrl)
            }
            // A timeout is not an error. It returns the 2000 ms cap, the same value as the initial
            // time.
            if (pingTime == null) {
                time = 2000
            } else {
                time = pingTime
            }
            Timber.d("${server.address} respond with ping: $time")
        } catch (t: Throwable) {
            Timber.e(t, "Ping failed with reason ${t.message}")
            // A null URL, HTTP failure or unhealthy body all surface as PingException carrying the
            // original message.
            throw PingException(t.message)
        }
        return time
    }

    private suspend fun ping(url: String): Long {
        val request = Request.Builder()
                .url(url)
                .build()
        Timber.d("Sending get method at ${request.url()}")
        val startTime = System.currentTimeMillis()
        val response = client.newCall(request).execute()
        response.use {
            if (it.isSuccessful) {
                val body = it.body() ?: throw PingException("body is null")
                if (body.string() != "ok") throw PingException("Server is not health")
            } else throw PingException("Failed to fetch status")
        }
        // The elapsed time includes reading the body, because the string check runs before this
        // subtraction.
        return System.currentTimeMillis() - startTime
    }
}

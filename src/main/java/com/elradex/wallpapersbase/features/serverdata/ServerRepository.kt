/*
 * Repository contract for the initial server data, with a network implementation that checks
 * connectivity first and then gathers request parameters from the display metrics, app context and
 * stored preferences. The service result is wrapped into Either, so callers receive a Failure
 * instead of an exception for the offline and IOException cases.
 */
package com.elradex.wallpapersbase.features.serverdata

import android.util.DisplayMetrics

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.exception.Failure.NetworkConnection
import com.elradex.wallpapersbase.core.exception.Failure.ServerError
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.core.platform.NetworkHandler
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.models.InitialResponse
import com.elradex.wallpapersbase.models.Server

import java.io.IOException

interface ServerRepository<ServerModel : Server> {

    suspend fun initialData(displayMetrics: DisplayMetrics): Either<Failure, InitialResponse<ServerModel>>

    @Suppress("UNCHECKED_CAST")
    class Network<ServerModel : Server>(private val networkHandler: NetworkHandler,
                                        private val appContextProvider: AppContextProvider,
                                        private val userPreferences: UserPreferences,
                                        private val service: ServerDataService<ServerModel>) : ServerRepository<ServerModel> {
        override suspend fun initialData(displayMetrics: DisplayMetrics): Either<Failure, InitialResponse<ServerModel>> {
            return when (networkHandler.isConnected) {
                true -> try {


                    // Screen size in pixels and densityDpi come from the metrics; entries is the
                    // stored enterCount from user preferences.
                    val initialResponse = service.initialResponse(appId = appContextProvider.appId,
                            width = displayMetrics.widthPixels,
                            height = displayMetrics.heightPixels,
                            ppi = displayMetrics.densityDpi,
                            lang = appContextProvider.lang,
                            entries = userPreferences.enterCount)
                    Either.Right(initialResponse)
                } catch (e: IOException) {
                    Either.Left(ServerError())
                }
                // Offline short-circuits to NetworkConnection without touching the service.
                false -> Either.Left(NetworkConnection())
            }
        }
    }
}

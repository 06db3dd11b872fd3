/*
 * Repository for the wallpaper list; its network implementation checks connectivity, then executes
 * the Retrofit call synchronously and maps every outcome into Either.
 */
package com.elradex.wallpapersbase.features.wallpapers

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.exception.Failure.NetworkConnection
import com.elradex.wallpapersbase.core.exception.Failure.ServerError
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.platform.NetworkHandler

import retrofit2.Call

interface WallpapersRepository {

    fun wallpapers(): Either<Failure, List<String>>

    class Network(private val networkHandler: NetworkHandler,
                  private val service: WallpapersService) : WallpapersRepository {

        // Not suspend: execute() blocks the caller's thread.
        override fun wallpapers(): Either<Failure, List<String>> {
            return when (networkHandler.isConnected) {
                true -> request(service.wallpapers(), { it }, emptyList())
                false -> Either.Left(NetworkConnection())
            }
        }

        // Generic helper: a successful response with a null body falls back to default before
        // transform, so a 200 with no body yields Right(emptyList()); a non-2xx status or any
        // thrown error, including a network IOException, becomes ServerError.
        private fun <T, R> request(call: Call<T>, transform: (T) -> R, default: T): Either<Failure, R> {
            return try {
                val response = call.execute()
                when (response.isSuccessful) {
                    true -> Either.Right(transform((response.body() ?: default)))
                    false -> Either.Left(ServerError())
                }
            } catch (exception: Throwable) {
                Either.Left(ServerError())
            }
        }
    }
}

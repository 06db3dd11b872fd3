/*
 * Fetches a JSON array of exit messages from the full URL passed as the parameter and parses it
 * with Gson. The request goes through the Retrofit instance's call factory, which uses that
 * client's configuration without any Retrofit service interface. A non-success status becomes a
 * ServerError failure and closes the response.
 */
package com.elradex.wallpapersbase.features.exitmessage

import com.google.gson.Gson
import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.interactor.UseCase
import com.elradex.wallpapersbase.models.ExitMessage

import okhttp3.Request

import retrofit2.Retrofit

class GetExitMessages(private val retrofit: Retrofit)
    : UseCase<Array<ExitMessage>, String>() {

    override suspend fun run(params: String): Either<Failure, Array<ExitMessage>> {
        val request = Request.Builder().get().url(params).build()
        val response = retrofit.callFactory().newCall(request).execute()
        return if (response.isSuccessful) {
            val jsonResponse = response.body()?.string()
            Either.Right(Gson().fromJson(jsonResponse, Array<ExitMessage>::class.java))
        } else Either.Left(Failure.ServerError()).also { response.close() }
    }
}

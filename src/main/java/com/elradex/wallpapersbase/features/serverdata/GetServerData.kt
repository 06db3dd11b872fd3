/*
 * Use case that fetches the server's initial response for given screen metrics. run delegates
 * straight to the repository, which already wraps the outcome as a Failure or the parsed response,
 * so nothing is mapped here.
 */
package com.elradex.wallpapersbase.features.serverdata

import android.util.DisplayMetrics

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.interactor.UseCase
import com.elradex.wallpapersbase.models.InitialResponse
import com.elradex.wallpapersbase.models.Server

class GetServerData<ServerModel : Server>(private val serverRepository: ServerRepository<ServerModel>)
    : UseCase<InitialResponse<ServerModel>, DisplayMetrics>() {
    override suspend fun run(params: DisplayMetrics): Either<Failure, InitialResponse<ServerModel>> =
            serverRepository.initialData(params)
}

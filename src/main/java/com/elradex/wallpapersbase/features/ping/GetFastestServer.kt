/*
 * Picks a server from the given list by pinging each in order, adding its pingBias, and keeping
 * the lowest adjusted time, stopping early once a server beats its own lessThan threshold. Servers
 * whose ping throws are logged and skipped. After the choice, a background job pings every server
 * again and stores the sorted results in config.
 */
package com.elradex.wallpapersbase.features.ping

import com.elradex.wallpapersbase.Config
import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.interactor.UseCase
import com.elradex.wallpapersbase.models.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class GetFastestServer<ServerModel : Server>(private val pingProcessor: PingProcessor, private val config: Config<ServerModel>) : UseCase<ServerModel, List<ServerModel>>() {

    override suspend fun run(params: List<ServerModel>): Either<Failure, ServerModel> {
        params.forEach { Timber.tag(GetFastestServer::class.simpleName).d("%s %s %d %d", it.address, it.serverStatusUrl, it.pingBias, it.lessThan) }
        var result: Pair<Long, ServerModel>? = null
        for (server in params) {
            try {
                // A timed-out ping counts as 2000 ms here, so the server is still a candidate.
                // Example: a 120 ms ping with bias 30 gives 150.
                val pingTime = pingProcessor.pingServer(server) + server.pingBias
                val candidate = pingTime to server
                // With lessThan 200 and an adjusted time of 150, this server wins at once and
                // later servers are never pinged.
                if (server.lessThan > candidate.first) {
                    // Good enough, stop pinging the remaining servers
                    println("skipped others")
                    result = candidate
                    break
                }
                // The comparison is strict, so on a tie the earlier server in the list stays
                // chosen.
                if (result == null || candidate.first < result.first) result = candidate
            } catch (t: Throwable) {
                Timber.d(t, "Could not ping server ${server.address}")
            }
        }

        // This job runs on its own scope and is not awaited, so the result below is returned
        // before the stats are stored.
        GlobalScope.launch(Dispatchers.IO) {
            config.setServerStats(params.mapNotNull {
                try {
                    // The first result is discarded; only the second ping is recorded
                    pingProcessor.pingServer(it)
                    it to (pingProcessor.pingServer(it) + it.pingBias)
                } catch (t: Throwable) {
                    Timber.d(t)
                    null
                }
            }.sortedBy { it.second }.toList())
        }

        // This is reached as Left only when every ping threw, including an empty list.
        return if (result == null) Either.Left(Failure.PingError("Could not ping any server"))
        else Either.Right(result.second)
    }
}

/*
 * Runs the fastest-server use case on a list of servers and exposes the outcome as LiveData: the
 * picked server goes to fastestServer and any error goes to failure. Being generic over
 * ServerModel lets observers receive the caller's own Server subtype.
 */
package com.elradex.wallpapersbase.features.ping

import androidx.lifecycle.MutableLiveData
import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.platform.CoroutineViewModel
import com.elradex.wallpapersbase.models.Server
import timber.log.Timber

class FastestServerViewModel<ServerModel : Server>(private val getFastestServer: GetFastestServer<ServerModel>) : CoroutineViewModel() {

    val fastestServer = MutableLiveData<ServerModel>()
    var failure = MutableLiveData<Failure>()

    fun findFastestServer(servers: List<ServerModel>) = getFastestServer.execute(this, servers, ::handleFastestServer, ::handleFastestServerFailure)

    private fun handleFastestServer(server: ServerModel) {
        Timber.d("Picked the fastest server ${server.address}")
        fastestServer.value = server
    }

    private fun handleFastestServerFailure(failure: Failure) {
        this.failure.value = failure
    }

    companion object {
        /**
         * The non-null assertion holds because a named top-level class always has a canonical
         * name.
         */
        val TAG = FastestServerViewModel::class.java.canonicalName!!

    }


}

/*
 * View model that triggers the initial server request and publishes its outcome in two LiveData
 * fields, one for the parsed response and one for the failure, for observers to react to.
 */
package com.elradex.wallpapersbase.features.serverdata

import android.util.DisplayMetrics

import androidx.lifecycle.MutableLiveData

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.platform.CoroutineViewModel
import com.elradex.wallpapersbase.models.InitialResponse
import com.elradex.wallpapersbase.models.Server

class ServerDataViewModel<ServerModel : Server>(private val getServerData: GetServerData<ServerModel>
) : CoroutineViewModel() {
    val initialResponse: MutableLiveData<InitialResponse<ServerModel>> = MutableLiveData()
    var failure: MutableLiveData<Failure> = MutableLiveData()


    fun initialRequest(displayMetrics: DisplayMetrics) {
        // Handlers are passed as method references; each only assigns its LiveData through value,
        // so it must be invoked on the main thread.
        getServerData.execute(this, displayMetrics, ::handleInitialResponse, ::handleInitialFailure)
    }

    private fun handleInitialResponse(initialResponse: InitialResponse<ServerModel>) {
        this.initialResponse.value = initialResponse
    }

    private fun handleInitialFailure(failure: Failure){
        this.failure.value = failure

    }


}

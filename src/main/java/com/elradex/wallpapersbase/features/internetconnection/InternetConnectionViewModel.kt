/*
 * Tracks network availability as LiveData by feeding two sources into update: broadcasts from the
 * shared ObservableObject and results of the CheckInternetConnection use case. Each Boolean moves
 * the state between Connected, Retrying with a countdown, and NoConnection. A drop from Connected
 * is not reported as NoConnection at once; instead it schedules delayed re-checks whose results
 * come back through update and lower the counter. The observer registered in init must be removed
 * in onCleared.
 */
package com.elradex.wallpapersbase.features.internetconnection

import androidx.lifecycle.MutableLiveData
import com.elradex.wallpapersbase.ObservableObject
import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.interactor.UseCase
import com.elradex.wallpapersbase.core.platform.CoroutineViewModel
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * This ViewModel checks if network is available
 */
class InternetConnectionViewModel(private val checkInternetConnection: CheckInternetConnection) : CoroutineViewModel(), Observer {

    var internetConnectionState = MutableLiveData<InternetConnectionState>()


    init {
        ObservableObject.addObserver(this)
    }


    override fun update(o: Observable?, arg: Any?) {
        val result = arg as Boolean
        Timber.d("Update received with result $result")
        // A true result while already Connected returns early, so observers get no repeated
        // Connected emission.
        if (result && didStateChanged(result).not()) return
        if (result) {
            internetConnectionState.value = InternetConnectionState.Connected
        } else {
            // A false result with no prior state or NoConnection goes straight to NoConnection.
            internetConnectionState.value = when (internetConnectionState.value) {
                is InternetConnectionState.Connected -> {
                    // Example with MAX_RETRYING 3: Connected then false gives Retrying(3); two
                    // further false results give Retrying(2) and then Retrying(1), and a fourth
                    // gives NoConnection, so three delayed re-checks run.
                    launch { retryConnectionCheck() }   // If previous state was connected we want to retry connection check couple of times
                    InternetConnectionState.Retrying(MAX_RETRYING)
                }
                is InternetConnectionState.Retrying -> {
                    val retrying = (internetConnectionState.value as InternetConnectionState.Retrying).retrying
                    if (retrying > 1) {
                        launch { retryConnectionCheck() }
                        InternetConnectionState.Retrying(retrying - 1)
                    } else {
                        InternetConnectionState.NoConnection
                    }
                }
                else -> InternetConnectionState.NoConnection
            }
        }
    }

    private fun didStateChanged(updatedState: Boolean): Boolean {
        return updatedState != isAlreadyConnected()
    }

    private fun isAlreadyConnected(): Boolean {
        return internetConnectionState.value == InternetConnectionState.Connected
    }

    /**
     * Waits 500 ms, then re-runs the check, whose result re-enters update and drives the
     * countdown.
     */
    private suspend fun retryConnectionCheck() {
        delay(500)
        Timber.d("Retrying connection check")
        checkInternetConnection()
    }


    fun checkInternetConnection(onFailure: (Failure) -> Unit = {}) {
        // Successful results take the same path as broadcasts, with a null Observable.
        checkInternetConnection.execute(this, UseCase.None(), { update(null, it) }, onFailure)
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering stops the shared ObservableObject from calling update on a cleared
        // ViewModel.
        ObservableObject.deleteObserver(this)
    }

    companion object {
        const val MAX_RETRYING = 3
    }


}

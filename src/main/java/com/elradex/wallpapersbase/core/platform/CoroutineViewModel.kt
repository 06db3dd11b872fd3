/*
 * Gives view models a main-dispatcher coroutine scope tied to one Job, so their coroutines end
 * when the view model is cleared.
 */
package com.elradex.wallpapersbase.core.platform

import androidx.lifecycle.ViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class CoroutineViewModel : ViewModel(), CoroutineScope {

    private val parentJob = Job()
    override val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        // Cancelling the parent job cancels every child started in this scope.
        parentJob.cancel()
    }
}

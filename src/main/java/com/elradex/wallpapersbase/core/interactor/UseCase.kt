/*
 * Runs a suspending operation that returns Either a Failure or a result on the IO dispatcher.
 * Then, inside the caller's scope, it hands the awaited result to the failure and success
 * callbacks through either.
 */
package com.elradex.wallpapersbase.core.interactor

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class UseCase<out Type, in Params> {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    fun execute(
        parentScope: CoroutineScope,
        params: Params,
        onSuccess: (Type) -> Unit,
        onFailure: (Failure) -> Unit = {}
    ) {
        val deferred = parentScope.async(Dispatchers.IO) { run(params) }
        // This runs on the parent scope's own dispatcher, so the callbacks do not run on IO.
        parentScope.launch { deferred.await().either(onFailure, onSuccess) }
    }

    class None
}

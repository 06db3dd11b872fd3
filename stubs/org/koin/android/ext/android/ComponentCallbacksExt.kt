// Stand-in for Koin 1.x's Android entry points (see org.koin.core.Koin).
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.Koin
import org.koin.dsl.module.Module
import org.koin.dsl.module.ModuleDefinition

/** Runs the modules' blocks in order, so a later module overrides an earlier one. */
fun startKoin(androidContext: Context, modules: List<Module>): Koin {
    val koin = Koin(androidContext)
    val definition = ModuleDefinition(koin)
    modules.forEach { it.declare(definition) }
    Koin.started = koin
    return koin
}

fun ComponentCallbacks.getKoin(): Koin = Koin.started

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { getKoin().get(T::class.java) }

// Stand-in for Koin 1.x's KoinComponent (see org.koin.core.Koin).
package org.koin.standalone

import org.koin.core.Koin

interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { Koin.started.get(T::class.java) }

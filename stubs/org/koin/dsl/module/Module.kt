// Stand-in for Koin 1.x's module DSL (see org.koin.core.Koin): a module's block runs only when
// startKoin starts the container.
package org.koin.dsl.module

import org.koin.core.Koin

class Module(val declare: ModuleDefinition.() -> Unit)

fun module(declare: ModuleDefinition.() -> Unit) = Module(declare)

class ModuleDefinition(val koin: Koin) {
    /** One instance, made on first use and shared. */
    inline fun <reified T : Any> single(noinline definition: () -> T) = koin.declare(T::class.java, definition, true)

    /** A new instance each time. */
    inline fun <reified T : Any> factory(noinline definition: () -> T) = koin.declare(T::class.java, definition, false)

    inline fun <reified T : Any> get(): T = koin.get(T::class.java)
}

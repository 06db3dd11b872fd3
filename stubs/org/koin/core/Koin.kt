// Stand-in for Koin 1.x (org.koin:koin-android), which no registry here serves: a small container
// with only the members this app calls. Definitions are found by their class; a later declaration
// of the same class replaces an earlier one.
package org.koin.core

import android.content.Context

class Koin(val androidContext: Context) {
    private class Definition(val create: () -> Any, val shared: Boolean) {
        var instance: Any? = null
    }

    private val definitions = HashMap<Class<*>, Definition>()

    fun declare(type: Class<*>, create: () -> Any, shared: Boolean) {
        definitions[type] = Definition(create, shared)
    }

    @Synchronized
    fun <T> get(type: Class<T>): T {
        val definition = definitions[type] ?: throw IllegalStateException("No definition found for ${type.name}")
        @Suppress("UNCHECKED_CAST")
        if (!definition.shared) return definition.create() as T
        if (definition.instance == null) definition.instance = definition.create()
        @Suppress("UNCHECKED_CAST")
        return definition.instance as T
    }

    inline fun <reified T> get(): T = get(T::class.java)

    companion object {
        /** The container that startKoin made last. */
        lateinit var started: Koin
    }
}

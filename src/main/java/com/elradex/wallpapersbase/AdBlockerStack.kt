package com.elradex.wallpapersbase

import java.util.LinkedList

object AdBlockerStack {
    var stack = LinkedList<Boolean>()

    fun shouldShow() = stack.peekFirst()

    fun consume(config: Config<*>): Boolean {
        // On an empty stack pollFirst returns null, which fails the non-null Boolean return.
        val show = stack.pollFirst()
        // Refills once the last turn is taken, so the pattern repeats in a cycle.
        if (stack.isEmpty())
            refresh(config.fullAdConfiguration)
        return show
    }

    // Each '1' in the configuration means the ad is shown on that turn
    fun refresh(configuration: String) {
        stack.clear()
        configuration.forEach {
            stack.addLast(it == '1')
        }
    }
}

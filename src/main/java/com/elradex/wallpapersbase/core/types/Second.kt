/*
 * Wraps a second count as an inline value.
 */
package com.elradex.wallpapersbase.core.types

inline class Second(val second: Long) {
    /**
     * Multiplies by 1000, so 2 s gives 2000 ms.
     */
    val millisecond get() = Millisecond(this.second * 1000)
}

/*
 * Wraps a millisecond count as an inline value.
 */
package com.elradex.wallpapersbase.core.types

inline class Millisecond(val millisecond: Long) {
    /**
     * Integer division truncates: 1999 ms gives 1 s.
     */
    val second get() = Second(this.millisecond / 1000)
}

/*
 * Callback contract for code that reports a new integer index.
 */
package com.elradex.wallpapersbase

interface IndexChangeListener {
    fun onIndexChanged(index: Int)
}

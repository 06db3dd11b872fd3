/*
 * Process-wide Observable that relays connectivity state to its observers.
 */
package com.elradex.wallpapersbase

import java.util.Observable

object ObservableObject : Observable() {

    fun updateValue(hasInternetConnection: Boolean) {
        synchronized(this) {
            // Must come first, or notifyObservers sends nothing.
            setChanged()
            notifyObservers(hasInternetConnection)
        }
    }
}

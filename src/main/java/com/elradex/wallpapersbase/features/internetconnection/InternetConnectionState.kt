/*
 * Represents connectivity status: no connection, connected, or retrying with a count held in
 * retrying.
 */
package com.elradex.wallpapersbase.features.internetconnection

sealed class InternetConnectionState {
    object NoConnection : InternetConnectionState()
    object Connected : InternetConnectionState()
    class Retrying(val retrying: Int) : InternetConnectionState()
}

/*
 * Formats a server and latency pair as the server's address followed by " - 42ms" for 42.
 */
package com.vellaza

import com.vellaza.models.EasyServer

internal object ServerStatLabel : (Pair<EasyServer, Long>) -> String {
    override fun invoke(it: Pair<EasyServer, Long>) = "${it.first.address} - ${it.second}ms"
}

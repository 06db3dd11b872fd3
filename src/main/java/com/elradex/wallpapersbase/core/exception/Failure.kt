package com.elradex.wallpapersbase.core.exception

/**
 * Why a use case could not give its result.
 */
sealed class Failure {
    class NetworkConnection : Failure()
    class ServerError : Failure()
    class PingError(val message: String) : Failure()
}

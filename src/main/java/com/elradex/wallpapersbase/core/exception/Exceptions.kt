package com.elradex.wallpapersbase.core.exception

class NetworkConnectionException : Exception("No internet connection")

class PingException(message: String?) : Exception(message)

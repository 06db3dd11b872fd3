/*
 * Tests connectivity by opening a TCP socket to a configured host and port with a 1500 ms timeout.
 * An IOException, such as a timeout or a refused connection, gives a normal false result, while
 * any other exception becomes a NetworkConnection failure.
 */
package com.elradex.wallpapersbase.features.internetconnection

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.interactor.UseCase

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class CheckInternetConnection()
    : UseCase<Boolean, UseCase.None>() {

    override suspend fun run(params: UseCase.None): Either<Failure, Boolean> {
        return try {
            val sock = Socket()
            // The target is read as "host:port"; a value without a colon throws here and ends as a
            // NetworkConnection failure.
            val (host, port) = System.getProperty("wallpapers.connectionCheck", "8.8.8.8:53").split(":")
            val socketAddress = InetSocketAddress(host, port.toInt())
            sock.connect(socketAddress, 1500)
            sock.close()
            Either.Right(true)
        } catch (e: IOException) {
            Either.Right(false)
        } catch (e: Exception) {
            Either.Left(Failure.NetworkConnection())
        }
    }
}

package com.elradex.wallpapersbase

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.util.DisplayMetrics
import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.exception.NetworkConnectionException
import com.elradex.wallpapersbase.core.exception.PingException
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.core.platform.NetworkHandler
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.features.internetconnection.CheckInternetConnection
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionState
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionViewModel
import com.elradex.wallpapersbase.features.ping.GetFastestServer
import com.elradex.wallpapersbase.features.ping.PingProcessor
import com.elradex.wallpapersbase.features.serverdata.ServerRepository
import com.elradex.wallpapersbase.features.wallpapers.WallpapersViewModel
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.vellaza.AppTest
import com.vellaza.EasyNotificationFirebaseMessagingService
import com.vellaza.features.serverdata.EasyServerDataService
import com.vellaza.models.EasyServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import java.io.IOException

/** The rules of the base library's parts that the app's features rest on. */
class FeatureRulesTest : AppTest() {
    private fun server(name: String, bias: Int = 0, lessThan: Int = 0, status: String? = "s/$name/status") = EasyServer().apply {
        address = name
        pingBias = bias
        this.lessThan = lessThan
        serverStatusUrl = status?.let { "http://127.0.0.1:8808/$it" }
    }

    private fun offline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    private fun fastest(vararg servers: EasyServer) = runBlocking { GetFastestServer(PingProcessor(NetworkHandler(app)), Config<EasyServer>()).run(servers.toList()) }

    @Test
    fun theFastestServerSkipsFailuresStopsAtAGoodEnoughOneAndFailsWhenNoneAnswers() {
        assertEquals("b", ((fastest(server("a", status = null), server("b"))) as Either.Right).b.address)
        assertEquals("a", ((fastest(server("a", lessThan = 100_000), server("b", bias = -100_000))) as Either.Right).b.address)
        assertEquals("b", ((fastest(server("a", bias = 100_000), server("b"))) as Either.Right).b.address)
        assertTrue((fastest(server("a", status = null)) as Either.Left).a is Failure.PingError)
    }

    @Test
    fun aPingNeedsTheBodyOkAndAConnection() {
        val ping = PingProcessor(NetworkHandler(app))
        assertEquals("Server is not health", runCatching { runBlocking { ping.pingServer(server("w", status = "wallpapers")) } }.exceptionOrNull()!!.message)
        assertTrue(runCatching { runBlocking { ping.pingServer(server("x", status = "nothing/here")) } }.exceptionOrNull() is PingException)
        offline()
        assertTrue(runCatching { runBlocking { ping.pingServer(server("a")) } }.exceptionOrNull() is NetworkConnectionException)
    }

    private fun service(baseUrl: String) = EasyServerDataService(Retrofit.Builder().baseUrl(baseUrl).build(), Gson(), AppContextProvider(app))

    private fun initialData(service: EasyServerDataService) = runBlocking {
        ServerRepository.Network(NetworkHandler(app), AppContextProvider(app), UserPreferences(app), service)
            .initialData(DisplayMetrics().apply { widthPixels = 720; heightPixels = 1280; densityDpi = 320 })
    }

    @Test
    fun theConfigurationRequestNamesTheScreenAndFailuresAreTold() {
        assertTrue(initialData(service("http://127.0.0.1:8808/")) is Either.Right)
        assertEquals("app=com.vellaza.lake&width=720&height=1280&ppi=320&lang=US&entries=1", backend.recorded("serwery.php").single())
        val notJson = runCatching { service("http://127.0.0.1:8808/s/main/").initialResponse("app", 1, 1, 1, "US", 1) }.exceptionOrNull()
        assertTrue(notJson is IOException && notJson.message == "Not Found")
        assertTrue((initialData(service("http://127.0.0.1:1/")) as Either.Left).a is Failure.ServerError)
        offline()
        assertTrue((initialData(service("http://127.0.0.1:8808/")) as Either.Left).a is Failure.NetworkConnection)
    }

    @Test
    fun withoutTheBackendOrAConnectionTheWallpaperListStaysUnset() {
        launch()
        val wallpapers = Koin.started.get(WallpapersViewModel::class.java)
        val load = {
            wallpapers.loadWallpapers()
            repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertNull(wallpapers.wallpapers.value)
        }
        backend.stop()
        try {
            load()
        } finally {
            backend.start()
        }
        offline()
        load()
    }

    @Test
    fun aLossWithNothingBeforeIsNoConnectionAndARepeatedConnectedIsDropped() {
        val model = InternetConnectionViewModel(CheckInternetConnection())
        val states = ArrayList<InternetConnectionState>()
        model.internetConnectionState.observeForever { states.add(it) }
        model.update(null, false)
        assertEquals(listOf(InternetConnectionState.NoConnection), states)
        model.update(null, true)
        model.update(null, true)
        assertEquals(listOf(InternetConnectionState.NoConnection, InternetConnectionState.Connected), states)
    }

    @Test
    fun aPushMessageWithoutDataPostsNothing() {
        Robolectric.setupService(EasyNotificationFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("backend", emptyMap()))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}

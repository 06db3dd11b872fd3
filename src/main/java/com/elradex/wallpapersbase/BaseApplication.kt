/*
 * Sets up process-wide services when the app starts: crash-reporting logging, image loading,
 * mobile ads, preferences and dependency injection. onCreate initializes the libraries, then
 * starts Koin with a shared module, the subclass's flavorModules and appModule. appModule wires
 * the HTTP client, Retrofit and the server repository into use cases and view models. The
 * ServerModel type parameter carries one concrete Server subtype through all of these.
 */
package com.elradex.wallpapersbase

import androidx.multidex.MultiDexApplication
import com.chibatching.kotpref.Kotpref
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.MobileAds
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.elradex.wallpapersbase.core.di.myModule
import com.elradex.wallpapersbase.core.platform.AppContextProvider
import com.elradex.wallpapersbase.core.platform.NetworkHandler
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.features.exitmessage.ExitMessageViewModel
import com.elradex.wallpapersbase.features.exitmessage.GetExitMessages
import com.elradex.wallpapersbase.features.internetconnection.CheckInternetConnection
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionViewModel
import com.elradex.wallpapersbase.features.ping.FastestServerViewModel
import com.elradex.wallpapersbase.features.ping.GetFastestServer
import com.elradex.wallpapersbase.features.ping.PingProcessor
import com.elradex.wallpapersbase.features.serverdata.GetServerData
import com.elradex.wallpapersbase.features.serverdata.ServerDataViewModel
import com.elradex.wallpapersbase.features.serverdata.ServerRepository
import com.elradex.wallpapersbase.models.Server
import okhttp3.OkHttpClient
import org.koin.android.ext.android.startKoin
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.Module
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

abstract class BaseApplication<ServerModel : Server> : MultiDexApplication() {
    /**
     * Each concrete application supplies its flavor-specific definitions here, and they are loaded
     * alongside myModule and appModule.
     */
    abstract val flavorModules: Module

    override fun onCreate() {
        super.onCreate()

        // Planted before the other initializations so that anything they log reaches this tree.
        Timber.plant(CrashlyticsTree())

        Fresco.initialize(this)
        MobileAds.initialize(this, getString(R.string.id_ad_app))
        Kotpref.init(this)

        // Runs last, after the libraries are ready. appModule is already built here because
        // property initializers run when the object is constructed, before onCreate.
        startKoin(
            this, listOf(
                myModule, flavorModules, appModule
            )
        )
    }


    private val appModule: Module = module {
        single { Config<ServerModel>() }

        single { OkHttpClient.Builder().build() }

        single { GsonBuilder().create() }

        single {
            // Uses the base URL from resources and the shared OkHttpClient; the coroutine adapter
            // lets service methods return Deferred results.
            Retrofit.Builder().baseUrl(getString(R.string.base_url)).client(get<OkHttpClient>())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory()).build()
        }

        // androidContext() works because startKoin was given this application as its context.
        single { Responder<ServerModel>(androidContext(), get(), get()) }

        single { NetworkHandler(androidContext()) }

        single { UserPreferences(androidContext()) }

        // A factory builds a new instance on every get(), while single definitions are shared for
        // the life of the process.
        factory { PingProcessor(get()) }

        single { AppContextProvider(androidContext()) }

        // Registered under the ServerRepository type so that GetServerData can resolve it
        single<ServerRepository<ServerModel>> { ServerRepository.Network<ServerModel>(get(), get(), get(), get()) }

        factory { GetServerData<ServerModel>(get()) }
        // Use cases and view models are factories, so each requester gets its own instance.
        factory { ServerDataViewModel<ServerModel>(get()) }

        factory { GetFastestServer<ServerModel>(get(), get()) }
        factory { FastestServerViewModel<ServerModel>(get()) }

        single { CheckInternetConnection() }
        factory { InternetConnectionViewModel(get()) }

        single { GetExitMessages(get()) }
        factory { ExitMessageViewModel(get(), get()) }

        factory { ShareViewModel(get()) }

    }

}

/*
 * Wires the wallpapers feature into Koin: Retrofit feeds WallpapersService, the network repository
 * is built from two injected singletons, GetWallpapers wraps that repository, and
 * WallpapersViewModel uses GetWallpapers.
 */
package com.elradex.wallpapersbase.core.di

import com.elradex.wallpapersbase.core.platform.NetworkHandler
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.features.wallpapers.GetWallpapers
import com.elradex.wallpapersbase.features.wallpapers.WallpapersRepository
import com.elradex.wallpapersbase.features.wallpapers.WallpapersService
import com.elradex.wallpapersbase.features.wallpapers.WallpapersViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module
import retrofit2.Retrofit

val myModule = module {
    // Started before appModule, whose Retrofit (base_url, Gson converter) overrides this one.
    single { Retrofit.Builder().baseUrl("").build() }

    single { WallpapersService(retrofit = get()) }
    single { NetworkHandler(context = androidContext()) }
    single { UserPreferences(context = androidContext()) }
    // Bound as the WallpapersRepository type, so consumers that ask for the interface get this
    // Network implementation.
    single<WallpapersRepository> { WallpapersRepository.Network(get(), get()) }
    single { GetWallpapers(wallpapersRepository = get()) }
    // Factory, unlike the singles above, creates a new view model on each request.
    factory { WallpapersViewModel(getWallpapers = get()) }
}

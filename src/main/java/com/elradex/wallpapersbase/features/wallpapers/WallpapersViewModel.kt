/*
 * View model that loads the wallpaper list through the use case and stores successes in wallpapers
 * and failures in failure.
 */
package com.elradex.wallpapersbase.features.wallpapers

import androidx.lifecycle.MutableLiveData

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.interactor.UseCase
import com.elradex.wallpapersbase.core.platform.CoroutineViewModel

class WallpapersViewModel(private val getWallpapers: GetWallpapers): CoroutineViewModel()  {

    var wallpapers: MutableLiveData<List<String>> = MutableLiveData()
    private var failure: MutableLiveData<Failure> = MutableLiveData()

    /**
     * Sends UseCase.None because GetWallpapers takes no input; both handlers assign value, which
     * must happen on the main thread.
     */
    fun loadWallpapers() { getWallpapers.execute(this, UseCase.None(), ::handleWallpapers, ::handleFailure) }

    private fun handleWallpapers(wallpapers: List<String>) { this.wallpapers.value = wallpapers }

    fun handleFailure(failure: Failure) { this.failure.value = failure }

}

/*
 * Use case with no input that returns the wallpaper list from the repository, whose Either already
 * carries either a Failure or the strings.
 */
package com.elradex.wallpapersbase.features.wallpapers

import com.elradex.wallpapersbase.core.exception.Failure
import com.elradex.wallpapersbase.core.functional.Either
import com.elradex.wallpapersbase.core.interactor.UseCase

class GetWallpapers(private val wallpapersRepository: WallpapersRepository) : UseCase<List<String>, UseCase.None>() {
    override suspend fun run(params: None): Either<Failure, List<String>> = wallpapersRepository.wallpapers()
}

/*
 * Shared marker strings and the folder where wallpapers are saved.
 */
package com.elradex.wallpapersbase

import android.os.Environment
import java.io.File

object Constants {
    val NONE = "brak"
    val PRE = "przed"
    val POST = "po"
    val WALLPAPER_DOWNLOADED_CHANNEL_ID = "wallpaperDownloadedChannel"
    /**
     * Created under the public Pictures directory when Constants is first used. If the folder
     * already exists, mkdirs changes nothing.
     */
    val SAVE_WALLPAPERS_DIRECTORY = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers").apply { mkdirs() }
}

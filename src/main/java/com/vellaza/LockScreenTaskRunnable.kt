/*
 * Sets a bitmap as the lock-screen wallpaper with a loading view shown, then plays the
 * wallpaper-set animation, after a full ad when configured. Resizing starts at once on a
 * background dispatcher, and the result is written with FLAG_LOCK only on API 24 and above. Below
 * that level nothing is written, but the animation still runs. When writing throws IOException,
 * the loading view is hidden and the animation is skipped. In both cases the responder's
 * setInstantWallpaper receives the current id.
 */
package com.vellaza

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.os.Build
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.elradex.wallpapersbase.Constants
import com.elradex.wallpapersbase.core.extensions.hide
import com.elradex.wallpapersbase.core.extensions.show
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LockScreenTaskRunnable(private val activity: MainActivity, private val bitmap: Bitmap) : Runnable {

    override fun run() {
        activity.findViewById<ConstraintLayout>(R.id.layoutLoadingView).show()
        activity.lifecycleScope.launch(Dispatchers.Main) {
            try {
                // The resize runs in parallel and is awaited only inside the write, so below API
                // 24 its result is never used.
                val resizedBitmap = async(Dispatchers.Default) { activity.resizeImageForImageView(bitmap) }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Lock screen
                    withContext(Dispatchers.Default) {
                        val wallpaperManager = WallpaperManager.getInstance(activity)
                        // The null crop hint uses the whole bitmap, true allows backup, and
                        // FLAG_LOCK changes only the lock screen, not the home screen.
                        wallpaperManager.setBitmap(resizedBitmap.await(), null, true, WallpaperManager.FLAG_LOCK)
                    }
                }
            } catch (e: IOException) {
                // If setting the lock screen fails, the ad and animation are skipped and the loading
                // view is hidden, but the responder is still told before leaving the coroutine.
                e.printStackTrace()
                activity.findViewById<ConstraintLayout>(R.id.layoutLoadingView).hide()
                activity.responder.setInstantWallpaper(activity.currentId)
                return@launch
            }
            try {
                // With POST configured, the animation is passed as the ad's callback so it plays
                // after the ad; otherwise it plays right away.
                if (activity.config.fullAdAfterSettingWallpaper.contains(Constants.POST)) {
                    activity.showAd(Runnable
                    {
                        activity.animateWallpaperSet()
                    }, true, activity.config.fullAdPreloadTimeOnAction)
                } else {
                    activity.animateWallpaperSet()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            activity.responder.setInstantWallpaper(activity.currentId)
        }
    }
}

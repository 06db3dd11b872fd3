/*
 * Sets a given bitmap as the device wallpaper from a MainActivity. run() shows the loading view,
 * then launches a coroutine in the activity's lifecycle scope. The resize and the WallpaperManager
 * call run on Dispatchers.Default, and the ad or the set-animation follows back on the main
 * thread. The responder is told of the current id whether setting succeeds or fails with an
 * IOException.
 */
package com.vellaza

import android.app.WallpaperManager
import android.graphics.Bitmap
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

class SetInstantWallpaperTask(private val activity: MainActivity, private val bitmap: Bitmap) : Runnable {

    public override fun run() {
        val loadingView = activity.findViewById<ConstraintLayout>(R.id.layoutLoadingView)
        loadingView.show()
        activity.lifecycleScope.launch(Dispatchers.Main) {
            try {
                // The resize starts as a separate job and is awaited inside the Default block
                // below, so setBitmap only ever receives the resized bitmap.
                val toSet = async(Dispatchers.Default) { activity.resizeImageForImageView(bitmap) }
                withContext(Dispatchers.Default) {
                    // From API 24 the four-argument setBitmap is used: no crop hint, backup
                    // allowed, and only the system wallpaper, not the lock screen, is changed.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        val wallpaperManager = WallpaperManager.getInstance(activity)
                        wallpaperManager.setBitmap(toSet.await(), null, true, WallpaperManager.FLAG_SYSTEM)
                    } else {
                        val wallpaperManager = WallpaperManager.getInstance(activity)
                        wallpaperManager.setBitmap(toSet.await())
                    }
                }
                // When the config asks for a full ad after setting, the animation is passed to
                // showAd to run afterwards; otherwise it runs at once.
                if (activity.config.fullAdAfterSettingWallpaper.contains(Constants.POST)) {
                    activity.showAd(Runnable { activity.animateWallpaperSet() }, true, activity.config.fullAdPreloadTimeOnAction)
                } else {
                    activity.animateWallpaperSet()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                loadingView.hide()
            }
            activity.responder.setInstantWallpaper(activity.currentId)
        }
    }

}

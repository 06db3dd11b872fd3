/*
 * Fades the wallpaper-downloaded indicator of the given MainActivity to transparent, then hides
 * it, as a Runnable that the activity can post or schedule.
 */
package com.vellaza

import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import com.elradex.wallpapersbase.core.extensions.hide

class AnimateIndicatorRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.findViewById<LinearLayout>(R.id.layoutActionIndicatorWallpaperDownloaded)
                .animate()
                .alpha(0f)
                .setDuration(1000)
                .setStartDelay(500)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction {
                    // Runs only after the 500 ms delay and the 1000 ms accelerating fade, about
                    // 1.5 s after start().
                    activity.findViewById<LinearLayout>(R.id.layoutActionIndicatorWallpaperDownloaded).hide()
                }
                .start()
    }

}

/*
 * Fades the wallpaper-set indicator on the activity to fully transparent and then hides it, as a
 * Runnable the activity can post.
 */
package com.vellaza

import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import com.elradex.wallpapersbase.core.extensions.hide

internal class AnimateWallpaperSetRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // The fade waits 500 ms and then runs 1000 ms, so the indicator is gone about 1.5 s after
        // run, and it is hidden only once the fade ends.
        activity.findViewById<LinearLayout>(R.id.layoutActionIndicatorWallpaperSet).animate().alpha(0.0f)
                .setDuration(1000)
                .setStartDelay(500)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { activity.findViewById<LinearLayout>(R.id.layoutActionIndicatorWallpaperSet).hide() }
                .start()
    }
}

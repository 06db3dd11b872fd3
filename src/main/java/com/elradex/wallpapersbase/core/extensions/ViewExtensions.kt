package com.elradex.wallpapersbase.core.extensions

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.setVisibility(visible: Boolean) = if (visible) show() else hide()

/**
 * Slides the view in from above (or out upwards) after delay milliseconds, so views called one
 * after another with growing delays come in one by one.
 */
fun View.animateViewVisibility(visibility: Int, delay: Int) {
    animate().cancel()
    if (visibility == View.VISIBLE) {
        this.visibility = View.VISIBLE
        alpha = 0f
        translationY = -height.toFloat()
        animate().alpha(1f).translationY(0f).setStartDelay(delay.toLong()).setDuration(200).start()
    } else {
        animate().alpha(0f).translationY(-height.toFloat()).setStartDelay(delay.toLong()).setDuration(200)
            .withEndAction { this.visibility = visibility }.start()
    }
}

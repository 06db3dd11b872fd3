/*
 * Starts a download of the activity's current wallpaper and drives the circular progress view from
 * it. The DownloadTask is stored on the activity before it runs. Its callbacks show the bar with
 * max 100, push each progress value, and finally hide and reset the bar, report the outcome to the
 * responder and show the confirmation.
 */
package com.vellaza

import android.widget.Toast
import com.github.lzyzsd.circleprogress.CircleProgress
import com.elradex.wallpapersbase.core.extensions.hide
import com.elradex.wallpapersbase.core.extensions.show
import com.elradex.wallpapersbase.features.download.DownloadTask
import timber.log.Timber

internal class DownloadClickRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Read once here, so postExecute reports the id that was requested even if currentId
        // changes while the download runs.
        val wallpaperId = activity.currentId
        // A missing server takes the error branch below instead of throwing.
        val imagesDownloadUrl = activity.config.server?.imagesDownload

        if (imagesDownloadUrl != null) {
            // Stored on the activity first, so the activity holds the task while it runs.
            activity.downloadTask = DownloadTask(imagesDownloadUrl,
                    wallpaperId,
                    preExecute = {
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).max = 100
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).show()
                    },
                    progressUpdate = { progress: Int -> activity.findViewById<CircleProgress>(R.id.circleProgressBar).progress = progress },
                    postExecute = { success ->
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).hide()
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).progress = 0
                        activity.responder.downloadComplete(activity, success, wallpaperId)
                        activity.showWallpaperDownloadConfirmation()
                    })
            activity.downloadTask!!.execute()
        } else {
            // No task is created here, so downloadTask keeps its previous value and the user only
            // sees the toast.
            Timber.e("config.server.imagesDownload is null")
            Toast.makeText(activity, "Could not download wallpaper", Toast.LENGTH_SHORT).show()
        }


    }
}

/*
 * Downloads the current wallpaper with a DownloadTask and then hands it to the responder's
 * set-wallpaper-as step. run() shows the loading view and builds the task from the configured
 * download URL and the current id. It stores the task on the activity and executes it. The task's
 * callbacks drive the circular progress bar, then hide the views and may show an ad.
 */
package com.vellaza

import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.lzyzsd.circleprogress.CircleProgress
import com.elradex.wallpapersbase.Constants
import com.elradex.wallpapersbase.core.extensions.hide
import com.elradex.wallpapersbase.core.extensions.show
import com.elradex.wallpapersbase.features.download.DownloadTask
import timber.log.Timber

class SetWallpaperAsRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val loadingView = activity.findViewById<ConstraintLayout>(R.id.layoutLoadingView)
        loadingView.show()
        // The id is read once, so postExecute passes on the image that was current when run()
        // started, even if currentId changes meanwhile.
        val id = activity.currentId
        // A missing server yields a null url and the error branch instead of a crash.
        val url = activity.config.server?.imagesDownload
        if (url != null) {
            // The task is kept in the activity's field; progressUpdate writes values on the 0 to
            // 100 scale that preExecute sets as max.
            activity.setWallpaperAsTask = DownloadTask(url, id,
                    preExecute = {
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).max = 100
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).show()
                    },
                    progressUpdate = { progress -> activity.findViewById<CircleProgress>(R.id.circleProgressBar).progress = progress },
                    postExecute = {
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).hide()
                        activity.findViewById<CircleProgress>(R.id.circleProgressBar).progress = 0
                        activity.responder.setWallpaperAs(activity, id)
                        activity.findViewById<ConstraintLayout>(R.id.layoutLoadingView).hide()
                        if (activity.config.fullAdAfterMore.contains(Constants.POST)) {
                            activity.showAd(true, activity.config.fullAdPreloadTimeOnAction)
                        }
                    })
            activity.setWallpaperAsTask!!.execute()
        } else {
            // Without a URL the user gets a short toast, and the loading view shown at the start
            // is hidden again.
            Timber.e("config.server.imagesDownload is null")
            Toast.makeText(activity,"Could not download wallpaper",Toast.LENGTH_SHORT).show()
            loadingView.hide()
        }
    }

}

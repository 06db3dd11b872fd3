/*
 * Downloads a wallpaper image as a bitmap through Glide, saves it as a JPEG in a new MediaStore
 * image entry, and opens a share chooser carrying that image and text built from the config. The
 * loading LiveData goes true when the Glide request starts and back to false on success, load
 * failure or stop, so observers can show progress. After the chooser opens, a full ad is shown
 * when fullAdAfterShare contains Constants.POST, which needs the activity to be a BackendActivity.
 */
package com.elradex.wallpapersbase

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.elradex.wallpapersbase.core.platform.CoroutineViewModel
import com.elradex.wallpapersbase.models.Server
import java.io.IOException
import java.io.OutputStream

class ShareViewModel(val config: Config<Server>) : CoroutineViewModel() {

    val loading = MutableLiveData<Boolean>()

    fun share(activity: AppCompatActivity, wallpaperId: String) {
        // The [ID] placeholder is swapped for the wallpaper id, e.g. ".../[ID].jpg" with "42"
        // gives ".../42.jpg"; if server or imageShare is null, url is null.
        val url = config.server?.imageShare?.replace("[ID]", wallpaperId)
        Glide.with(activity as FragmentActivity)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {

                override fun onStart() {
                    loading.value = true
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "image/jpeg"
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.TITLE, "title")
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // If insert returns null, the !! below throws inside the try, the catch prints
                    // it, and the intent is sent with a null stream Uri.
                    val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    var outstream: OutputStream? = null
                    try {
                        outstream = activity.contentResolver.openOutputStream(uri!!)
                        // Quality 100 is the highest JPEG quality compress accepts.
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, outstream)
                    } catch (e: Exception) {
                        System.err.println(e.toString())
                    } finally {
                        // Closing in finally releases the stream even when compress throws; a
                        // failing close is only printed.
                        outstream?.let {
                            try {
                                it.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    // E.g. shareText "Try [ID_APP], wallpaper [ID]" with id "42" puts the id_app
                    // string and "42" into those places.
                    val text = config.shareText
                        .replace("[ID_APP]", activity.resources.getString(R.string.id_app))
                        .replace("[ID]", wallpaperId)
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    // The request code is passed on to the activity's result handling.
                    activity.startActivityForResult(Intent.createChooser(intent, "Share Image"), BackendActivity.REQUEST_SHARE)
                    loading.value = false
                    // The cast throws ClassCastException when the activity is not a
                    // BackendActivity.
                    if (config.fullAdAfterShare.contains(Constants.POST)) {
                        (activity as BackendActivity<*>).showAd()
                    }
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    loading.value = false
                }

                override fun onStop() {
                    loading.value = false
                }

                // The bitmap is only used inside onResourceReady and never stored, so nothing is
                // held here to release.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })

    }

}

/*
 * Downloads one wallpaper image in the background and reports to the caller through the
 * constructor's lambdas: preExecute before the work starts, progressUpdate with a percentage for
 * each chunk read, and postExecute with whether the task succeeded. The task first opens a
 * connection only to read the content length. It skips the download when a saved file already has
 * that length, and otherwise streams the body into the save directory.
 */
package com.elradex.wallpapersbase.features.download

import android.os.AsyncTask
import android.util.Log

import com.elradex.wallpapersbase.Constants

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(private val imagesDownloadUrl: String,
                   private val wallpaperId: String,
                   private val preExecute: () -> Unit,
                   private val progressUpdate: (Int) -> Unit,
                   private val postExecute: (Boolean) -> Unit) : AsyncTask<Void, Int, Boolean>() {

    override fun onPreExecute() {
        super.onPreExecute()
        preExecute()
    }

    override fun doInBackground(vararg voids: Void): Boolean {
        var count: Int
        try {
            // The "[ID]" placeholder in the URL template is replaced by the wallpaper id, so a
            // template without it fetches the same URL for every id.
            val url = URL(imagesDownloadUrl.replace("[ID]", wallpaperId))
            val openConnection = url.openConnection()
            openConnection.setRequestProperty("Accept-Encoding", "identity")
            openConnection.connect()
            // This length serves both the skip check and the progress divisor; the connection is
            // closed right after, so the body is fetched by a second request.
            val lengthOfFile = openConnection.contentLength
            (openConnection as? HttpURLConnection)?.disconnect()
            val file = File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg")
            // Skip the download when a complete copy is already saved
            if (file.exists() && file.length() == lengthOfFile.toLong()) return true

            BufferedInputStream(url.openStream()).use { input ->
                FileOutputStream(file).use { output ->
                    val data = ByteArray(8192)
                    var total: Long = 0

                    count = input.read(data)
                    while (count != -1) {
                        total += count.toLong()
                        // Percentage of bytes received so far: for example, 16384 of 65536 bytes
                        // gives 25.
                        publishProgress((total * 100 / lengthOfFile).toInt())
                        output.write(data, 0, count)
                        count = input.read(data)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("Error: ", e.message)
            // Any failure, such as a malformed URL or a write error, is reported to postExecute as
            // false rather than thrown.
            return false
        }

        return true
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        progressUpdate(values[0]!!)
    }

    override fun onPostExecute(result: Boolean?) {
        postExecute(result!!)
    }
}

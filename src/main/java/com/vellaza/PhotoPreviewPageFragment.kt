/*
 * Fragment for one preview page that shows a wallpaper in a Fresco drawee view. onCreateView
 * inflates the view and calls setPreview, which builds the image URL from the server's imagesBig
 * template using this page's key. getBitmap then renders the view as currently drawn into a new
 * bitmap.
 */
package com.vellaza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vellaza.models.EasyServer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.elradex.wallpapersbase.Config
import com.elradex.wallpapersbase.PreviewPageFragment
import org.koin.android.ext.android.inject

class PhotoPreviewPageFragment : PreviewPageFragment() {
    private val config: Config<EasyServer> by inject()
    private var imgUri: String? = null

    private var draweeView: SimpleDraweeView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.wallpaper_page_fragment, container, false)

        // The layout's root must itself be a SimpleDraweeView, or this cast throws.
        draweeView = rootView as SimpleDraweeView
        setPreview()
        return rootView
    }

    /**
     * Call only after onCreateView and layout; before that, draweeView is null or its width and
     * height are zero, and createBitmap throws.
     */
    fun getBitmap(autoscale: Boolean): Bitmap {
        val width = draweeView!!.width
        val bitmap = Bitmap.createBitmap(width, draweeView!!.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draweeView!!.draw(canvas)
        return bitmap
    }

    private fun setPreview() {
        val server = config.server
        val imagesBig = server?.imagesBig
        // With no server or no template, no controller is set and the view stays empty.
        if (imagesBig != null) {
            // Case-sensitive, so "[id]" is left alone; "img/[ID].jpg" with key "42" gives
            // "img/42.jpg".
            imgUri = imagesBig.replace("[ID]", key, false)
            val controller = Fresco.newDraweeControllerBuilder()
                    .setUri(imgUri)
                    .setOldController(draweeView!!.controller)
                    .build()
            draweeView!!.controller = controller
        }
    }

}

// The start (README): builds nothing of its own; it starts the backend stand-in and the app in its
// host, Robolectric (MyApplication from the manifest, then MainActivity), waits for the first
// answer, then prints what the screen shows and writes it to target/screen.png.
package com.vellaza.host

import android.graphics.Bitmap
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.elradex.wallpapersbase.ImageSlideAdapter
import com.facebook.drawee.view.SimpleDraweeView
import com.vellaza.MainActivity
import com.vellaza.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Both set-ups come after the application is made and before the activity, so the activity
        // meets the reset backend, the storage, the providers and the JVM Fresco.
        Host.setUp(RuntimeEnvironment.getApplication())
        Host.useJvmFresco(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val counter = activity.findViewById<TextView>(R.id.tvPageCounter)
        Host.idleUntil { counter.text.isNotEmpty() }
        Host.idleUntil { activity.config.getServerStats().isNotEmpty() }
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // Every page child is cast to SimpleDraweeView; any other child type throws here.
        Host.idleUntil { (0 until pager.childCount).any { (pager.getChildAt(it) as SimpleDraweeView).hierarchy.hasImage() } }
        println("page: " + listOf(R.id.btnNews, R.id.btnTop, R.id.btnFavor)
            .map { activity.findViewById<TextView>(it) }.filter { (it as android.widget.Checkable).isChecked }.joinToString { it.text })
        println("counter: ${counter.text}")
        println("wallpaper: ${(pager.adapter as ImageSlideAdapter<*>).getId(pager.currentItem)} from ${activity.config.server?.imagesBig}")
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { println("dialog: ${it.javaClass.simpleName}") }
        // Drawing idles the looper one more second, after the lines above were printed.
        val screen = Host.drawScreen(activity)
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        println("backend recorded: ${Host.backend.records}")
    }
}

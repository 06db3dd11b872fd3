package com.vellaza

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.elradex.wallpapersbase.Constants
import com.elradex.wallpapersbase.ImageSlideAdapter
import com.elradex.wallpapersbase.Preferences
import com.vellaza.host.Host
import com.vellaza.host.HostRunner
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The app as a user starts it: MyApplication from the manifest, then MainActivity, on the host. */
@RunWith(HostRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val backend get() = Host.backend
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUpHost() {
        Preferences.clear()
        Host.setUp(app)
        // Constants is made once per JVM; the storage it names is emptied for each test
        Constants.SAVE_WALLPAPERS_DIRECTORY.mkdirs()
    }

    /** The app's view models outlive a test in ObservableObject unless its activity ends. */
    @After
    fun closeApp() {
        controller?.pause()?.stop()?.destroy()
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        Host.idleUntil { text(R.id.tvPageCounter).isNotEmpty() }
        return activity
    }

    /** Android ends the app in the background, then makes the activity again from its saved state. */
    fun restoreAfterTheProcessEnds() {
        val state = Bundle()
        controller!!.saveInstanceState(state).pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        activity = controller!!.get()
        Host.idleUntil { text(R.id.tvPageCounter).isNotEmpty() }
    }

    /** Frames, and so animations, come with the clock from here on: a short-lived view can be seen. */
    fun framesWithTheClock() = ShadowChoreographer.setPaused(true)

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(id: Int) = view<TextView>(id).text.toString()

    val pager get() = view<ViewPager>(R.id.viewPager)

    fun ids() = (pager.adapter as ImageSlideAdapter<*>).let { adapter -> (0 until adapter.count).map { adapter.getId(it) } }

    fun currentId() = (pager.adapter as ImageSlideAdapter<*>).getId(pager.currentItem)
}

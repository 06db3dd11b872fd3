// The app's host here, Robolectric, as the start (AppStart) and the tests use it: the backend
// stand-in from stubs/ on this machine, Fresco set up for the JVM, and waiting on the main looper.
package com.vellaza.host

import android.app.Activity
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import backend.Backend
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** Loads the backend stand-in outside Robolectric's sandboxes, so one server serves them all. */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Robolectric loads classes anew in each sandbox; leaving the backend package and
     * SharedBackend to the parent loader keeps one lazy server, where a second copy would try to
     * bind the same port again.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend.").doNotAcquireClass(SharedBackend::class.java).build()
}

object SharedBackend {
    /**
     * Started on first use; nothing here stops it.
     */
    val backend by lazy { Backend(File("stubs/backend/data")).start() }
}

object Host {
    val backend: Backend get() = SharedBackend.backend

    /**
     * The backend stand-in as its data folder has it, and what a device has that Robolectric's lacks:
     * an ANDROID_ID, one external storage, the app's content providers made at its start.
     */
    fun setUp(context: Context) {
        backend.reset()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b")
        File("target/external-storage").absoluteFile.run {
            deleteRecursively()
            ShadowEnvironment.setExternalStorageDirectory(toPath())
            ShadowEnvironment.setExternalStoragePublicDirectory(toPath())
        }
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /**
     * The app keeps Fresco.initialize(this), right on a device; the JVM has no native image
     * pipeline, so the host sets Fresco up again once the application has started.
     */
    fun useJvmFresco(context: Context) {
        // Drops the pipeline the application made, so the JVM one below takes its place.
        Fresco.shutDown()
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .apply { experiment().setNativeCodeDisabled(true) }
            .build())
    }

    /**
     * Draws the window as the screen would, a second after a first frame, since Robolectric draws no
     * frames of its own and Fresco fades an image in from its first frame.
     */
    fun drawScreen(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(screen))
        return screen
    }

    /** Runs the main looper, its clock included, until done() or ten seconds have passed. */
    fun idleUntil(done: () -> Boolean) {
        // A wall-clock limit, while each pass moves the looper clock 50 ms and sleeps at least 10
        // ms, so at most about 50 s of looper time pass within it; the sleep leaves the backend's
        // and Fresco's threads time to answer.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}

package com.vellaza

import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ToggleButton
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.elradex.wallpapersbase.FavoriteManager
import com.elradex.wallpapersbase.dialogs.LabelDialogFragment
import com.elradex.wallpapersbase.dialogs.RateAppDialog
import com.elradex.wallpapersbase.dialogs.RecommendationsExitDialog
import com.elradex.wallpapersbase.features.exitmessage.ExitMessageViewModel
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionState
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionViewModel
import com.elradex.wallpapersbase.features.wallpapers.WallpapersViewModel
import com.elradex.wallpapersbase.models.ExitMessage
import com.google.firebase.messaging.RemoteMessage
import com.vellaza.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWallpaperManager
import java.io.File
import java.io.IOException
import java.time.Duration

/** One test for each thing a user does with the app, started as the user starts it. */
class JobsTest : AppTest() {
    private val purple = 0xFF6A1B9A.toInt() // stubs/backend/data/wallpapers/5.jpg
    private val amber = 0xFFF9A825.toInt()  // 4.jpg

    @Test
    fun startRegistersTheTokenAndFillsNewFromTheBackend() {
        launch()
        assertEquals(listOf("5", "4", "3", "2", "1"), ids())
        assertEquals("1/5", text(R.id.tvPageCounter))
        val request = backend.recorded("serwery.php").single()
        listOf("app=com.vellaza.lake", "width=", "height=", "ppi=", "lang=", "entries=2").forEach { assertTrue(request, it in request) }
        Host.idleUntil { backend.recorded("token").isNotEmpty() }
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(app.getString(R.string.default_notification_channel_id)))
    }

    @Test
    fun theFastestServerIsChosenFromThePings() {
        launch()
        Host.idleUntil { activity.config.getServerStats().size == 2 }
        assertEquals(listOf("main", "mirror"), activity.config.getServerStats().map { it.first.address })
        assertEquals("main", activity.config.server?.address)
        assertTrue(backend.recorded("status").containsAll(listOf("main", "mirror")))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun browsingShowsEachWallpaperAndItsNumber() {
        Host.useJvmFresco(app)
        launch()
        Host.idleUntil { Host.drawScreen(activity).centre() == purple }
        assertEquals(77, view<ImageView>(R.id.btnLeft).drawable.alpha)
        click(R.id.btnRight)
        assertEquals("2/5", text(R.id.tvPageCounter))
        Host.idleUntil { Host.drawScreen(activity).centre() == amber }
        assertEquals(255, view<ImageView>(R.id.btnLeft).drawable.alpha)
        pager.currentItem = 4
        assertEquals("5/5", text(R.id.tvPageCounter))
        assertEquals(77, view<ImageView>(R.id.btnRight).drawable.alpha)
    }

    @Test
    fun thePageButtonsSwitchTheList() {
        launch()
        click(R.id.toggleMenu)
        click(R.id.btnTop)
        assertEquals(listOf("1", "2", "3", "4", "5"), ids())
        click(R.id.btnFavor)
        assertEquals(emptyList<String>(), ids())
        assertEquals(View.VISIBLE, view<View>(R.id.layoutNoFavorites).visibility)
        assertEquals(listOf(false, false, true), listOf(R.id.btnNews, R.id.btnTop, R.id.btnFavor).map { view<ToggleButton>(it).isChecked })
    }

    @Test
    fun aFavoriteIsKeptReportedAndListed() {
        launch()
        click(R.id.tglFavorite)
        assertTrue(FavoriteManager(app).isFavorite("5"))
        Host.idleUntil { backend.recorded("zglos_lubi") == listOf("5") }
        click(R.id.btnFavor)
        assertEquals(listOf("5"), ids())
        click(R.id.tglFavorite)
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun theToggleShowsTheRestoredWallpapersFavorite() {
        launch()
        click(R.id.btnRight)
        click(R.id.tglFavorite)
        restoreAfterTheProcessEnds()
        assertEquals("2/5", text(R.id.tvPageCounter))
        assertTrue(view<ToggleButton>(R.id.tglFavorite).isChecked)
    }

    @Test
    fun theCounterJumpsToTheNumberEntered() {
        launch()
        click(R.id.tvPageCounter)
        indexDialog().enter("3")
        assertEquals("3/5", text(R.id.tvPageCounter))
        assertEquals("3", currentId())
    }

    @Test
    fun aNumberBeingEnteredIsRestored() {
        launch()
        click(R.id.tvPageCounter)
        indexDialog().box().setText("4")
        restoreAfterTheProcessEnds()
        assertEquals("4", indexDialog().box().text.toString())
    }

    private fun indexDialog() = (activity.supportFragmentManager.findFragmentByTag("index_change_dialog") as LabelDialogFragment).dialog as AlertDialog

    @Test
    fun aDownloadIsSavedReportedAndShown() {
        grantStorage()
        launch()
        click(R.id.btnToggleActions)
        framesWithTheClock()
        click(R.id.btnDownload)
        Host.idleUntil { view<View>(R.id.layoutActionIndicatorWallpaperDownloaded).visibility == View.VISIBLE }
        Host.idleUntil { backend.recorded("zglos_pobierz") == listOf("5") }
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers/5.jpg")
        assertTrue(File("stubs/backend/data/wallpapers/5.jpg").readBytes().contentEquals(saved.readBytes()))
    }

    /** The intent inside the chooser that an action button opens. */
    private fun chooserOpenedBy(button: Int): Intent {
        grantStorage()
        launch()
        click(R.id.btnToggleActions)
        click(button)
        Host.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun shareOpensAChooserWithTheImageAndText() {
        val send = chooserOpenedBy(R.id.btnShare)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Wallpaper 5 - https://play.google.com/store/apps/details?id=com.vellaza.lake", send.getStringExtra(Intent.EXTRA_TEXT))
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun setAsHandsTheDownloadToAndroid() {
        val attach = chooserOpenedBy(R.id.btnMore)
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.action)
        assertEquals("image/jpeg", attach.type)
        assertEquals("content://com.vellaza.fileprovider/wallpapers/Pictures/Wallpapers/5.jpg", attach.data.toString())
        Host.idleUntil { backend.recorded("zglos_ustaw_na_pulpit") == listOf("5") }
    }

    @Test
    fun withoutAServerSetAsSaysSoAndFreesTheScreen() {
        grantStorage()
        launch()
        Host.idleUntil { activity.config.getServerStats().size == 2 }
        activity.config.server = null
        click(R.id.btnToggleActions)
        click(R.id.btnMore)
        assertEquals("Could not download wallpaper", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view<View>(R.id.layoutLoadingView).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHomeScreenGetsTheShownWallpaper() = setsTheShownWallpaper(R.id.btnSetInstantWallpaper, WallpaperManager.FLAG_SYSTEM)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theLockScreenGetsTheShownWallpaper() = setsTheShownWallpaper(R.id.btnInstantLockScreen, WallpaperManager.FLAG_LOCK)

    private fun setsTheShownWallpaper(button: Int, which: Int) {
        Host.useJvmFresco(app)
        launch()
        Host.idleUntil { Host.drawScreen(activity).centre() == purple }
        click(R.id.btnToggleActions)
        framesWithTheClock()
        click(button)
        val wallpapers = shadowOf(WallpaperManager.getInstance(app))
        Host.idleUntil { wallpapers.getBitmap(which) != null }
        assertEquals(purple, wallpapers.getBitmap(which)!!.centre())
        Host.idleUntil { view<View>(R.id.layoutActionIndicatorWallpaperSet).visibility == View.VISIBLE }
        Host.idleUntil { backend.recorded("zglos_ustaw_na_pulpit") == listOf("5") }
    }

    /** A device whose wallpaper store fails to write. */
    @Implements(WallpaperManager::class)
    class FullWallpaperStore : ShadowWallpaperManager() {
        @Implementation
        override fun setBitmap(image: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int = throw IOException("No space left on device")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [FullWallpaperStore::class])
    fun aWallpaperTheDeviceCannotStoreFreesTheScreenAndIsStillReported() {
        Host.useJvmFresco(app)
        launch()
        Host.idleUntil { Host.drawScreen(activity).centre() == purple }
        click(R.id.btnToggleActions)
        listOf(R.id.btnSetInstantWallpaper, R.id.btnInstantLockScreen).forEachIndexed { reports, button ->
            click(button)
            Host.idleUntil { backend.recorded("zglos_ustaw_na_pulpit").size == reports + 1 }
            assertEquals(View.GONE, view<View>(R.id.layoutLoadingView).visibility)
        }
    }

    @Test
    fun bannersLoadWhereTheConfigurationEnablesThem() {
        backend.setting("reklama_nad_guziki", false)
        launch()
        Host.idleUntil { view<View>(R.id.adViewWrapperBottom).visibility == View.VISIBLE }
        click(R.id.btnToggleActions)
        assertEquals(View.GONE, view<View>(R.id.adViewTop).visibility)
    }

    @Test
    fun backClosesActionsLeavesFavoritesThenOffersRatingAndRecommendations() {
        launch()
        click(R.id.btnToggleActions)
        activity.onBackPressed()
        assertEquals(R.id.btnToggleActions, view<ViewSwitcher>(R.id.viewSwitcherActions).currentView.id)
        click(R.id.btnFavor)
        activity.onBackPressed()
        assertTrue(view<ToggleButton>(R.id.btnNews).isChecked)
        val recommendations = backPastTheRating()
        Host.idleUntil { recommendations.view!!.findViewById<View>(R.id.ivRecommendedAppThree).getTag(R.id.ivRecommendedAppThree) != null }
        assertEquals("market://details?id=com.example.green", recommendations.view!!.findViewById<View>(R.id.ivRecommendedAppThree).getTag(R.id.ivRecommendedAppThree))
        recommendations.view!!.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun twoRecommendationsFillTwoOfTheThreePlaces() {
        launch()
        val recommendations = backPastTheRating { it.take(2).toTypedArray() }
        assertEquals("market://details?id=com.example.blue", recommendations.view!!.findViewById<View>(R.id.ivRecommendedAppTwo).getTag(R.id.ivRecommendedAppTwo))
        assertNull(recommendations.view!!.findViewById<View>(R.id.ivRecommendedAppThree).getTag(R.id.ivRecommendedAppThree))
    }

    /** Back offers the rating; once it is dismissed and the recommendations are in, back shows them. */
    private fun backPastTheRating(recommended: (Array<ExitMessage>) -> Array<ExitMessage> = { it }): RecommendationsExitDialog {
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (activity.supportFragmentManager.findFragmentByTag("rateAppDialog") as RateAppDialog).dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val messages = ViewModelProvider(activity).get(ExitMessageViewModel::class.java).getExitMessages()
        Host.idleUntil { messages.value != null }
        messages.value = recommended(messages.value!!)
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("exitDialog") as RecommendationsExitDialog
    }

    @Test
    fun aLostConnectionCountsDownToTheDialogAndReconnectingAsksAgain() {
        launch()
        val states = ArrayList<String>()
        ViewModelProvider(activity).get(InternetConnectionViewModel::class.java).internetConnectionState
            .observeForever { states.add(if (it is InternetConnectionState.Retrying) "Retrying(${it.retrying})" else it.javaClass.simpleName) }
        connectivity(true)
        Host.idleUntil { backend.recorded("serwery.php").size == 2 }
        System.setProperty("wallpapers.connectionCheck", "127.0.0.1:1")
        try {
            connectivity(false)
            Host.idleUntil { "NoConnection" in states }
        } finally {
            System.setProperty("wallpapers.connectionCheck", "127.0.0.1:8808")
        }
        assertEquals(listOf("Connected", "Retrying(3)", "Retrying(2)", "Retrying(1)", "NoConnection"), states)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        connectivity(true)
        Host.idleUntil { backend.recorded("serwery.php").size == 3 }
    }

    private fun connectivity(connected: Boolean) {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aPushMessageIsShownAndANewTokenRegistered() {
        val service = Robolectric.setupService(EasyNotificationFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage("backend", mapOf("Title" to "New wallpapers", "Message" to "Five new ones",
            "ImageUrl" to "http://127.0.0.1:8808/s/main/big/1.jpg", "IconImageUrl" to "http://127.0.0.1:8808/s/main/big/2.jpg")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        Host.idleUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("New wallpapers", notification.extras.getString("android.title"))
        assertEquals("Five new ones", notification.extras.getCharSequence("android.text").toString())
        assertNotNull(notification.extras.getParcelable<Bitmap>("android.picture"))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        service.onNewToken("new-token")
        Host.idleUntil { "new-token" in backend.recorded("token") }
    }

    @Test
    fun aBlockedAppOpensTheNamedOneAndCloses() {
        backend.setting("blokuj_i_przekieruj", "com.example.other")
        launch()
        assertEquals("market://details?id=com.example.other", shadowOf(activity).nextStartedActivity.data.toString())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tenTapsShowTheServerStats() {
        launch()
        Host.idleUntil { activity.config.getServerStats().size == 2 }
        repeat(10) { click(R.id.ivFavoritePrompter) }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(Regex("main - \\d+ms\nmirror - \\d+ms")))
    }

    @Test
    fun theBaseLibraryLoadsTheWallpaperList() {
        launch()
        val wallpapers = Koin.started.get(WallpapersViewModel::class.java)
        wallpapers.loadWallpapers()
        Host.idleUntil { wallpapers.wallpapers.value != null }
        assertEquals(listOf("1", "2", "3", "4", "5"), wallpapers.wallpapers.value)
    }
}

fun Bitmap.centre() = getPixel(width / 2, height / 2)

/** LabelDialogFragment's number box. */
fun AlertDialog.box(): EditText {
    fun View.box(): EditText? = this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).box() } }
    return window!!.decorView.box()!!
}

/** Types a number into LabelDialogFragment's box and presses Set. */
fun AlertDialog.enter(number: String) {
    box().setText(number)
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

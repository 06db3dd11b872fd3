package com.vellaza

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elradex.wallpapersbase.IndexChangeListener
import com.elradex.wallpapersbase.AdBlockerStack
import com.elradex.wallpapersbase.dialogs.LabelDialogFragment
import com.elradex.wallpapersbase.models.InitialResponse
import com.vellaza.host.Host
import com.vellaza.models.EasyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules MainActivity and BackendActivity rest on. */
class MainActivityRulesTest : AppTest() {

    @Test
    fun aConfigurationWithoutAdSettingsFallsBackAndListsKeepInnerEmptyIds() {
        launch()
        activity.config.setData(InitialResponse<EasyServer>().apply {
            listNew = "3,,1,,"
            listTop = ",,"
        })
        assertEquals("brak", activity.config.fullAdAfterSettingWallpaper)
        assertEquals("brak", activity.config.fullAdAfterShare)
        assertEquals("00", activity.config.fullAdConfiguration)
        assertEquals(listOf(false, false), AdBlockerStack.stack.toList())
        activity.setupViewPager()
        assertEquals(listOf("3", "", "1"), ids())
        click(R.id.btnTop)
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun thePageButtonsKeepExactlyOneChecked() {
        launch()
        val buttons = listOf(R.id.btnNews, R.id.btnTop, R.id.btnFavor).map { view<ToggleButton>(it) }
        buttons[0].isChecked = false
        assertEquals(listOf(true, false, false), buttons.map { it.isChecked })
        buttons[2].isChecked = true
        assertEquals(listOf(false, false, true), buttons.map { it.isChecked })
    }

    class IndexActivity : AppCompatActivity(), IndexChangeListener {
        var index: Int? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }

        override fun onIndexChanged(index: Int) {
            this.index = index
        }
    }

    @Test
    fun aNumberOutsideTheListIsClampedAndTextShowsAnError() {
        val host = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        fun enter(number: String): Int? {
            host.index = null
            LabelDialogFragment.newInstance(2, 5).show(host.supportFragmentManager, "index")
            shadowOf(Looper.getMainLooper()).idle()
            ((host.supportFragmentManager.findFragmentByTag("index") as LabelDialogFragment).dialog as AlertDialog).enter(number)
            return host.index
        }
        assertEquals(4, enter("99"))
        assertEquals(0, enter("0"))
        assertEquals(1, enter("two"))
        assertEquals(app.getString(R.string.error_message_wrong_number), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedStoragePermissionDownloadsNothing() {
        launch()
        click(R.id.btnDownload)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Can not download wallpaper without this permission", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.recorded("zglos_pobierz").isEmpty())
    }

    @Test
    fun aDownloadTheServerLacksIsToldAndAWholeSavedCopyIsKept() {
        grantStorage()
        launch()
        activity.config.setData(InitialResponse<EasyServer>().apply {
            defaultServer = activity.config.server
            listNew = "99,5"
            listTop = ""
        })
        activity.setupViewPager()
        click(R.id.btnDownload)
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "Could not download wallpaper" }
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers/5.jpg")
        saved.writeBytes(ByteArray(File("stubs/backend/data/wallpapers/5.jpg").length().toInt()))
        click(R.id.btnRight)
        click(R.id.btnDownload)
        Host.idleUntil { backend.recorded("zglos_pobierz") == listOf("5") }
        assertTrue(saved.readBytes().all { it == 0.toByte() })
    }

    @Test
    fun anActionRunsAtOnceWhenNoAdIsLoaded() {
        launch()
        var ran = false
        activity.showAd(Runnable { ran = true }, true)
        assertTrue(ran)
    }

    @Test
    fun anInstalledBlockingTargetIsOpenedItself() {
        val target = ComponentName("com.example.other", "com.example.other.Main")
        shadowOf(app.packageManager).run {
            addActivityIfNotPresent(target)
            addIntentFilterForActivity(target, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        backend.setting("blokuj_i_przekieruj", "com.example.other")
        launch()
        assertEquals(target, shadowOf(activity).nextStartedActivity.component)
    }
}

/*
 * Runs the main wallpaper-browsing screen. It pages through image ids in a ViewPager, drawing them
 * from one of three lists: new, top, or locally stored favorites. A sliding bar of action buttons
 * handles favorite, download, share, set-as, lock screen and instant wallpaper. Each storage
 * action checks the write permission first and, if the config asks for it, runs only after a
 * fullscreen ad. The iconSize, screenWidth and actionIcons fields are shared layout state. They
 * are filled in by setListeners in onCreate and must be set before the show and hide animations
 * run. The page, lastIndex and firstInit fields decide which list is loaded and which index opens
 * first.
 */
package com.vellaza

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.Toast
import android.widget.ToggleButton

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.vellaza.models.EasyServer
import com.elradex.wallpapersbase.BackendActivity
import com.elradex.wallpapersbase.Constants
import com.elradex.wallpapersbase.FavoriteManager
import com.elradex.wallpapersbase.ImageSlideAdapter
import com.elradex.wallpapersbase.Page
import com.elradex.wallpapersbase.Preferences
import com.elradex.wallpapersbase.core.extensions.animateViewVisibility
import com.elradex.wallpapersbase.core.extensions.hide
import com.elradex.wallpapersbase.core.extensions.setVisibility
import com.elradex.wallpapersbase.core.extensions.show
import com.elradex.wallpapersbase.dialogs.LabelDialogFragment
import com.elradex.wallpapersbase.dialogs.RateAppDialog
import com.elradex.wallpapersbase.dialogs.RecommendationsExitDialog
import com.elradex.wallpapersbase.features.download.DownloadTask

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_main.*

import timber.log.Timber

class MainActivity : BackendActivity<EasyServer>() {

    companion object {
        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate and
         * onRestoreInstanceState.
         */
        const val PAGE_ID = "page_id"
        const val PAGE_INDEX = "page_index"

        private val PERMISSIONS_STORAGE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Width of one action button, in pixels, with the screen treated as seven equal slots. For
     * example, a 1080 px wide screen gives ceil(1080 / 7.0) = ceil(154.29) = 155. Reading this
     * value also sets screenWidth as a side effect. So screenWidth stays 0 until iconSize has been
     * read once, and hideActions relies on it having been read first.
     */
    private val iconSize by lazy {
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        screenWidth = size.x
        ceil(size.x.toDouble().div(7.0)).toInt()
    }
    /**
     * Number of action buttons that are visible, from 3 to 6, as worked out by refreshActionIcons.
     * showActions uses it to decide how far left the bar slides.
     */
    private var actionIcons: Int = 0
    private var screenWidth: Int = 0
    /**
     * True only while updateFavoriteToggle sets tglFavorite from code. onFavoriteCheckChanged
     * checks it so that this change is not treated as a user tap.
     */
    private var isReconfiguration: Boolean = false

    /////// ADAPTERS ////////
    private var adapter: ImageSlideAdapter<PhotoPreviewPageFragment>? = null

    private var page = Page.NEW
    /**
     * Pager index restored from saved state. setupViewPager applies it only on its first run.
     */
    private var lastIndex: Int = 0

    private var favoriteManager: FavoriteManager? = null

    internal var downloadTask: DownloadTask? = null
    internal var setWallpaperAsTask: DownloadTask? = null
    private var toggleButtonList: MutableList<ToggleButton> = ArrayList()
    /**
     * Lets setupViewPager restore lastIndex on its first run only; later list changes start at
     * index 0.
     */
    private var firstInit = true
    /**
     * Counts page selections. tryToShowFullScreenAdWhileSwipingPages uses it to space out
     * fullscreen ads.
     */
    internal var previewCounter = 0
    /**
     * Makes btnNews, btnTop and btnFavor act as a radio group. Tapping the checked button again
     * re-checks it, so one always stays selected. Checking a button unchecks the first other
     * checked one.
     */
    private val toggleListener = object : CompoundButton.OnCheckedChangeListener {
        var avoidRecursions = false
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Setting isChecked below fires this same listener again. The flag makes those nested
            // calls return at once.
            if (avoidRecursions) return
            avoidRecursions = true
            if (!isChecked) {
                buttonView.isChecked = true
                avoidRecursions = false
                return
            }
            for (toggle in toggleButtonList) {
                if (buttonView != toggle && toggle.isChecked) {
                    toggle.isChecked = false
                    break
                }
            }
            avoidRecursions = false
        }
    }

    override fun hideAdFullscreenPreloadContainer() {
        findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).hide()
    }

    override fun showAdFullscreenPreloadContainer() {
        findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).show()
    }


    /**
     * Id of the image at the pager's current position, looked up in the adapter.
     */
    internal val currentId: String
        get() {
            val index = viewPager.currentItem
            return adapter!!.getId(index)
        }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        page = Page.getPageFromNumber(savedInstanceState.getInt(PAGE_ID, 0))
        lastIndex = savedInstanceState.getInt(PAGE_INDEX, 0)
    }

    /**
     * The call order matters here. setListeners reads iconSize, which sets screenWidth, and calls
     * refreshActionIcons, which sets actionIcons. resetActions then uses all three to place the
     * action bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The saved page is restored only on a non-first run with saved state; every other path
        // opens on the new list.
        if (Preferences.firstTime) {
            page = Page.NEW
            Preferences.firstTime = true
        } else if (savedInstanceState != null) {
            page = Page.getPageFromNumber(savedInstanceState.getInt(PAGE_ID, 0))
        } else {
            page = Page.NEW
        }

        setListeners() // Listeners for main activity!
        setBackground()
        setBottomMargin() // keep the content clear of the navigation bar area

        favoriteManager = FavoriteManager(this)
        adapter = ImageSlideAdapter(PhotoPreviewPageFragment::class.java, supportFragmentManager)

        viewPager.adapter = adapter
        setupListeners()
        resetActions()
        ivFavoritePrompter.setOnClickListener { onFavoritePrompterClick() }

    }

    /**
     * Places the action bar in its collapsed position with near-instant moves. showActions(false)
     * sets the positions directly, then hideActions(false) slides back over one millisecond.
     */
    private fun resetActions() {
        showActions(false)
        hideActions(false)
    }

    /**
     * After ten taps on ivFavoritePrompter, shows the server stats as a long toast, one line per
     * stat, then resets the count to ten.
     */
    var favoritePrompterClickCount = 10
    private fun onFavoritePrompterClick() {
        favoritePrompterClickCount--
        if (favoritePrompterClickCount <= 0) {
            Toast.makeText(this, config.getServerStats().joinToString("\n", transform = ServerStatLabel), Toast.LENGTH_LONG).show()
            favoritePrompterClickCount = 10
        }
    }


    private fun setListeners() {
        // Shows the loading overlay while the shared view model reports loading; null or false
        // hides it.
        shareViewModel.loading.observe(
            this, Observer<Boolean> { aBoolean ->
                if (aBoolean == true) {
                    layoutLoadingView.show()
                } else {
                    layoutLoadingView.hide()
                }
            }
        )


        tvPageCounter.setOnClickListener { view -> onPageCounterClick(view) }

        btnNews.setOnClickListener { _ -> onToggleMenu(0) }
        btnTop.setOnClickListener { _ -> onToggleMenu(1) }
        btnFavor.setOnClickListener { _ -> onToggleMenu(2) }

        //show drop down menu with buttons
        toggleMenu.setOnCheckedChangeListener({ _, checked ->
            if (checked) {
                showMenu()
            } else {
                hideMenu()
            }
        })

        toggleButtonList.add(btnNews)
        toggleButtonList.add(btnTop)
        toggleButtonList.add(btnFavor)

        for (b in toggleButtonList) {
            b.setOnCheckedChangeListener(toggleListener)
        }

        // The arrows first close the menu and collapse the actions, then step one page. They do
        // nothing at either end of the list.
        btnRight.setOnClickListener {
            hideMenu()
            toggleActions(false)
            if (viewPager.currentItem < adapter!!.count - 1) {
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        }
        btnLeft.setOnClickListener { _ ->
            hideMenu()
            toggleActions(false)
            if (viewPager.currentItem > 0) {
                viewPager.setCurrentItem(viewPager.currentItem - 1, true)
            }
        }

        btnToggleActions.setOnClickListener { _ -> toggleActions(true) }
        tglFavorite.setOnCheckedChangeListener({ _, checked -> onFavoriteCheckChanged(checked) })

        refreshActionIcons()

        btnDownload.setOnClickListener { _ -> onDownloadClick() }
        btnShare.setOnClickListener { _ -> onShareClick() }
        btnCancel.setOnClickListener { _ -> toggleActions(false) }
        btnMore.setOnClickListener { _ -> setWallpaperAs() }
        btnInstantLockScreen.setOnClickListener { view -> onLockScreenClick(view) }
        btnSetInstantWallpaper.setOnClickListener { view -> onSetInstantWallpaperClicked(view) }

        // Forces each listed button to an iconSize-by-iconSize square, so seven of them span the
        // screen width.
        val buttonList = arrayOf(
            btnToggleActions, tglFavorite, btnCancel, btnShare, btnDownload,
            btnMore, btnMore, btnInstantLockScreen, btnSetInstantWallpaper
        )
        for (button in buttonList) {
            button.layoutParams.width = iconSize
            button.layoutParams.height = iconSize
        }
    }

    /**
     * Tiles the background bitmap in both directions across the root view.
     */
    private fun setBackground() {
        val orig = BitmapFactory.decodeResource(resources, R.drawable.bgrepeat)
        val bmd = BitmapDrawable(resources, orig)
        bmd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        root.background = bmd
    }


    /**
     * Sets a bottom margin on middleContainer equal to the height of the display that getMetrics
     * leaves out, such as a navigation bar. For example, a real height of 2340 and a usable height
     * of 2214 give a 126 px margin. Below API 17 both reads use getMetrics, so the margin is 0.
     */
    private fun setBottomMargin() {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        val realHeight = metrics.heightPixels
        windowManager.defaultDisplay.getMetrics(metrics)
        // This getMetrics call overwrites the real metrics read above, so it must come after
        // realHeight has been taken.
        val usableHeight = metrics.heightPixels
        val params = middleContainer.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, realHeight - usableHeight)
        middleContainer.layoutParams = params
    }

    /**
     * Loads the id list for the current page, checks the matching list button, and refreshes the
     * counter, favorite toggle, empty state, footer and arrows.
     */
    override fun setupViewPager() {

        var items = arrayOf<String>()
        when (page) {
            Page.NEW -> {
                btnNews.isChecked = true
                // Splits the comma list and drops trailing empty entries but keeps inner ones. For
                // example, "a,b,," splits to [a, b, "", ""]; the last non-empty index is 1, so the
                // first 2 are kept. "," keeps nothing.
                if (config.listNew.isNotEmpty()) items = config.listNew.split(",".toRegex()).take(config.listNew.split(",".toRegex()).indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
            }
            Page.TOP -> {
                btnTop.isChecked = true
                if (config.listTop.isNotEmpty()) items = config.listTop.split(",".toRegex()).take(config.listTop.split(",".toRegex()).indexOfLast { it.isNotEmpty() } + 1).toTypedArray()
            }
            Page.FAVORITES -> {
                btnFavor.isChecked = true
                items = favoriteManager!!.getAll()
            }
        }
        adapter!!.changeList(items)
        viewPager.adapter = adapter
        // The first call restores the saved index; after that, switching lists or changing
        // favorites starts at page 0.
        if (firstInit) {
            viewPager.setCurrentItem(lastIndex)
            firstInit = false
        } else {
            viewPager.setCurrentItem(0)
        }

        updateCounter()
        updateFavoriteToggle(viewPager.currentItem)
        updateUiConfiguration()
        set_wallpaper_footer.setVisibility(items.isNotEmpty())
        updateArrows()

    }

    /**
     * Reloads ads and re-runs the action button setup.
     */
    override fun updateChanges() {
        setupAds()
        setupActionButtons()
    }

    /**
     * Syncs the heart toggle with whether the image at index is a favorite. isReconfiguration is
     * set around the change so onFavoriteCheckChanged ignores it.
     */
    fun updateFavoriteToggle(index: Int) {
        val id = adapter!!.getId(index)
        val isFavorite = favoriteManager!!.isFavorite(id)
        isReconfiguration = true
        tglFavorite.isChecked = isFavorite
        isReconfiguration = false
    }

    /**
     * The no-favorites message appears only on the favorites page when its list is empty.
     */
    private fun updateUiConfiguration() {
        if (page == Page.FAVORITES) {
            if (adapter!!.count == 0) {
                layoutNoFavorites.show()
            } else {
                layoutNoFavorites.hide()
            }
        } else {
            layoutNoFavorites.hide()
        }
    }

    /**
     * The bottom banner is loaded and its wrapper shown here. The top banner is only loaded here;
     * toggleActions makes it visible when the actions expand.
     */
    private fun setupAds() {
        if (config.enableAdsOnBottom) {
            adViewBottom.loadAd(Utils.createAdRequest(this))
            adViewWrapperBottom.setVisibility(config.enableAdsOnBottom)
        }
        if (config.enableAdsOnTopOfActions) adViewTop.loadAd(Utils.createAdRequest(this))
    }

    /**
     * Shows or hides the three optional buttons and counts the visible ones down from 6. Download
     * depends on config, lock screen needs API 24 and instant wallpaper needs API 21. For example,
     * API 23 with download enabled gives 5. The setup is logged through Timber.
     */
    private fun refreshActionIcons() {
        val sb = StringBuilder("Action Buttons setup\n")
        var buttonsTotal = 6
        if (config.enableDownloadButton) {
            btnDownload.visibility = View.VISIBLE
            sb.append("enableDownloadButton: enabled").appendln()
        } else {
            btnDownload.visibility = View.GONE
            sb.append("enableDownloadButton: disabled").appendln()
            buttonsTotal--
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            btnInstantLockScreen.visibility = View.VISIBLE
            sb.append("lockScreen: enabled").appendln()
        } else {
            btnInstantLockScreen.visibility = View.GONE
            sb.append("lockScreen: disabled").appendln()
            buttonsTotal--
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnSetInstantWallpaper.visibility = View.VISIBLE
            sb.append("instantWallpaper: enabled").appendln()
        } else {
            btnSetInstantWallpaper.visibility = View.GONE
            sb.append("instantWallpaper: disabled").appendln()
            buttonsTotal--
        }
        actionIcons = buttonsTotal
        sb.append("Total buttons: $actionIcons").appendln()
        Timber.d(sb.toString())

    }

    private fun setupActionButtons() {
        refreshActionIcons()
        updateFavoriteToggle(viewPager.currentItem)
    }

    /**
     * Maps the button index to a page (0, 1 or 2, per the listeners in setListeners), reloads the
     * pager and unchecks the menu toggle so the menu hides.
     */
    private fun onToggleMenu(index: Int) {
        page = Page.getPageFromNumber(index)
        replaceFragment()
        toggleMenu.isChecked = false
    }

    /**
     * The view switcher shows btnToggleActions while collapsed. A change happens only when the
     * requested state differs from the current one; that change swaps the view, resets the menu
     * toggle and may show a fullscreen ad. showActions still runs on every show request.
     */
    private fun toggleActions(show: Boolean) {
        if (show) {
            showActions()
        }
        if (show && viewSwitcherActions.currentView.id == R.id.btnToggleActions) {
            viewSwitcherActions.showNext()
            adViewTop.setVisibility(config.enableAdsOnTopOfActions)
            toggleMenu.isChecked = false
            if (config.enableFullscreenAdOnSet)
                showAd(true, config.fullAdPreloadTimeOnAction)

        } else if (!show && viewSwitcherActions.currentView.id != R.id.btnToggleActions) {
            viewSwitcherActions.showPrevious()
            hideActions()
            toggleMenu.isChecked = false
            if (config.enableFullscreenAdOnSet)
                showAd(true, config.fullAdPreloadTimeOnAction)
        }
    }

    /**
     * Slides the switcher to the last slot and the favorite toggle to the one before it. For
     * example, a 1080 px screen with 155 px icons gives x = 925 and x = 770. The arrows fade back
     * in. With animate false, the moves last 1 ms instead of 400 ms.
     */
    private fun hideActions(animate: Boolean = true) {
        var xActions = ceil((screenWidth - iconSize).toDouble()).toFloat()
        Timber.d("hide actions xActions %f", xActions)
        viewSwitcherActions.animate().x(xActions).apply {
            if (animate)
                duration = 400
            else {
                duration = 1
                interpolator = AccelerateDecelerateInterpolator()
            }
        }.start()

        var xFav = ceil((screenWidth - iconSize * 2).toDouble()).toFloat()
        Timber.d("hide actions xFav %f", xFav)
        tglFavorite.animate().x(xFav).apply {
            if (animate) duration = 400
            else {
                duration = 1
                interpolator = AccelerateDecelerateInterpolator()
            }
        }.start()
        btnLeft.animate().alpha(1f).withStartAction { btnLeft.show() }.setDuration(if (animate) 400 else 1).start()
        btnRight.animate().alpha(1f).withStartAction { btnRight.show() }.setDuration(if (animate) 400 else 1).start()
    }

    /**
     * Slides the switcher left so all visible icons fit to its right, and places the favorite
     * toggle one slot further left. For example, 6 icons of 155 px give x = (7 - 6) * 155 = 155
     * and a favorite at 0. With 4 icons, x = 465 and the favorite sits at 310. The arrows fade
     * out, or are made transparent at once when animate is false.
     */
    private fun showActions(animate: Boolean = true) {
        val translateAmount = ((7-this.actionIcons) * iconSize).toDouble()
        val xActions = ceil(translateAmount).toFloat()
        if (animate) {
            btnLeft.animate().alpha(0f).setDuration(400).withEndAction { btnLeft.hide() }.start()
            btnRight.animate().alpha(0f).setDuration(400).withEndAction { btnRight.hide() }.start()
        } else {
            btnRight.alpha = 0f
            btnLeft.alpha = 0f
        }

        if (animate) {
            viewSwitcherActions.animate().x(xActions).setDuration(400).setInterpolator(AccelerateDecelerateInterpolator()).start()
        } else {
            viewSwitcherActions.x = xActions
        }

        val tglFavoriteX = xActions - iconSize
        if (animate) {
            tglFavorite.animate().x(tglFavoriteX).setDuration(400).setInterpolator(AccelerateDecelerateInterpolator()).start()
        } else {
            tglFavorite.x = tglFavoriteX
        }
        Timber.d("actionIcons: $actionIcons showActions: iconSize: $iconSize xActions: $xActions tglFavoriteX: $tglFavoriteX")

    }

    /**
     * Without write permission, requests it and stops; onRequestPermissionsResult calls this again
     * on a grant. Otherwise the set-as task runs directly, or is handed to showAd when
     * fullAdAfterMore contains Constants.PRE.
     */
    private fun setWallpaperAs() {
        // Check for runtime permission
        val permission = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                PERMISSIONS_STORAGE,
                REQUEST_SET_WALLPAPER)
            return
        }
        val runnable = SetWallpaperAsRunnable(this@MainActivity)

        if (config.fullAdAfterMore.contains(Constants.PRE))
            showAd(runnable, true, config.fullAdPreloadTimeOnAction)
        else
            runnable.run()
    }

    /**
     * Same permission and ad handling as setWallpaperAs. The share itself reads the pager position
     * only when the runnable runs, not when the button is tapped.
     */
    private fun onShareClick() {
        // Check for runtime permission
        val permission = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                PERMISSIONS_STORAGE,
                REQUEST_WRITE_FILE_TO_SHARE)
            return
        }
        val runnable = Runnable {
            val index = viewPager.currentItem
            val id = adapter!!.getId(index)
            shareViewModel.share(this@MainActivity, id)
        }
        if (config.fullAdAfterShare.contains(Constants.PRE))
            showAd(runnable, true, config.fullAdPreloadTimeOnAction)
        else
            runnable.run()
    }

    /**
     * Same permission and ad handling as setWallpaperAs, with the download work in
     * DownloadClickRunnable and the ad gated by fullAdAfterDownload.
     */
    private fun onDownloadClick() {
        // Check for runtime permission
        val permission = ActivityCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                PERMISSIONS_STORAGE,
                REQUEST_DOWNLOAD_WALLPAPER)
            return
        }
        val runnable = DownloadClickRunnable(this)

        if (config.fullAdAfterDownload.contains(Constants.PRE))
            showAd(runnable, true, config.fullAdPreloadTimeOnAction)
        else
            runnable.run()
    }


    /**
     * Fades in the downloaded indicator after a 300 ms delay over 1000 ms. It becomes visible and
     * the loading overlay hides when the fade starts, and AnimateIndicatorRunnable runs when it
     * ends.
     */
    internal fun showWallpaperDownloadConfirmation() {
        layoutActionIndicatorWallpaperDownloaded.animate()
            .alpha(1f)
            .setStartDelay(300)
            .setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withStartAction {
                layoutActionIndicatorWallpaperDownloaded.show()
                layoutLoadingView.hide()
            }
            .withEndAction(AnimateIndicatorRunnable(this@MainActivity))
            .start()
    }


    /**
     * Plays a short tada on the tapped button, then needs the current page's bitmap; without one
     * it shows a toast and stops. Below API 24 it falls back to the set-as flow, though
     * refreshActionIcons hides this button there.
     */
    private fun onLockScreenClick(view: View) {
        YoYo.with(Techniques.Tada)
            .duration(200)
            .playOn(view)

        val bm = currentShowingBitmap()
        if (bm == null) {
            Toast.makeText(this@MainActivity, "Could not set wallpaper", Toast.LENGTH_LONG).show()
            return
        }

        // Only supported on N
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val afterShow = LockScreenTaskRunnable(this@MainActivity, bm)
            if (config.fullAdAfterSettingWallpaper.contains(Constants.PRE))
                showAd(afterShow, true, config.fullAdPreloadTimeOnAction)
            else {
                afterShow.run()
            }
        } else {
            setWallpaperAs()
        }
    }

    /**
     * Like onLockScreenClick but with no API check, running SetInstantWallpaperTask on the current
     * bitmap, through showAd when the config asks for it.
     */
    private fun onSetInstantWallpaperClicked(view: View) {
        YoYo.with(Techniques.Tada)
            .duration(200)
            .playOn(view)

        val bm = currentShowingBitmap()
        if (bm == null) {
            Toast.makeText(this@MainActivity, "Could not set wallpaper", Toast.LENGTH_LONG).show()
            return
        }

        val afterShow = SetInstantWallpaperTask(this@MainActivity, bm)
        if (config.fullAdAfterSettingWallpaper.contains(Constants.PRE))
            showAd(afterShow, true, config.fullAdPreloadTimeOnAction)
        else {
            afterShow.run()
        }

    }

    /**
     * Null when the adapter has no fragment for the current position, or when that fragment
     * returns no bitmap.
     */
    private fun currentShowingBitmap(): Bitmap? {
        val fragment = adapter!!.getFragment(viewPager.currentItem)
        return fragment?.getBitmap(false)
    }


    /**
     * Same fade-in as showWallpaperDownloadConfirmation, but for the wallpaper-set indicator,
     * ending with AnimateWallpaperSetRunnable.
     */
    internal fun animateWallpaperSet() {
        layoutActionIndicatorWallpaperSet.animate()
            .alpha(1f)
            .setStartDelay(300)
            .setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withStartAction {
                layoutActionIndicatorWallpaperSet.show()
                layoutLoadingView.hide()
            }
            .withEndAction(AnimateWallpaperSetRunnable(this@MainActivity))
            .start()
    }

    private fun setupListeners() {
        // Any touch-down on the pager collapses the actions and closes the menu. Returning false
        // leaves the event to the pager so swiping still works.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                toggleActions(false)
                toggleMenu.isChecked = false
            }
            false
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Every page selection counts toward the swipe ad and refreshes the arrows, the heart
            // and the counter for the new position.
            override fun onPageSelected(position: Int) {
                updateArrows()
                updateFavoriteToggle(position)
                previewCounter++
                tryToShowFullScreenAdWhileSwipingPages()
                updateCounter()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Dims an arrow to alpha round(255 * 0.3) = 77 at its end of the list. With an empty list,
     * count - 1 is -1, so only the left arrow is dimmed.
     */
    private fun updateArrows() {
        if (viewPager.currentItem == 0) {
            btnLeft.drawable.alpha = (255 * 0.3).roundToInt()
        } else {
            btnLeft.drawable.alpha = 255
        }

        if (viewPager.currentItem == adapter!!.count - 1) {
            btnRight.drawable.alpha = (255 * 0.3).roundToInt()
        } else {
            btnRight.drawable.alpha = 255
        }
    }

    /**
     * A frequency of 0 turns swipe ads off and also avoids a modulo by zero. With frequency 5, an
     * ad is tried on the 5th, 10th and later selections.
     */
    private fun tryToShowFullScreenAdWhileSwipingPages() {
        if (config.fullAdFrequency != 0 && previewCounter % config.fullAdFrequency == 0) {
            showAd(true, config.fullAdPreLoadTimeOnSwipe)
        }
    }

    /**
     * Moves the pager straight to the given index, without animation.
     */
    override fun onIndexChanged(index: Int) {
        viewPager.setCurrentItem(index)
    }

    /**
     * Back is handled in this order: collapse the actions, leave favorites for the new list, show
     * the rate dialog while its counter is below 2, then show the exit recommendations if any are
     * loaded. Only when none of these applies does the default back run.
     */
    override fun onBackPressed() {
        if (viewSwitcherActions.currentView.id != R.id.btnToggleActions) {
            toggleActions(false)
        } else if (page == Page.FAVORITES) {
            page = Page.NEW
            setupViewPager()
        } else if (shouldShowRateDialog()) {
            RateAppDialog().show(supportFragmentManager, "rateAppDialog")
            Preferences.exitDialogCounter++
        } else if (exitMessageViewModel.getExitMessages().value != null) {
            val foundMessages = exitMessageViewModel.getExitMessages().value
            if (foundMessages != null) {
                if (recommendationsExitDialog == null) {
                    recommendationsExitDialog = RecommendationsExitDialog()
                }
                recommendationsExitDialog!!.setExitMessages(foundMessages)
                recommendationsExitDialog!!.show(supportFragmentManager, "exitDialog")
                loadExitMessages()
            }
        } else {
            super.onBackPressed()
        }
    }


    private fun shouldShowRateDialog(): Boolean {
        return Preferences.exitDialogCounter < 2
    }

    /**
     * Scales a bitmap to the full physical screen height and keeps its aspect ratio. For example,
     * a 2000x1500 image on a 2340 px tall screen becomes about 3120x2340.
     */
    internal fun resizeImageForImageView(bitmap: Bitmap): Bitmap {
        val dm = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(dm)
        } else {
            windowManager.defaultDisplay.getMetrics(dm)
        }
        val screenHeight = dm.heightPixels

        val scaleRatio = bitmap.width / (bitmap.height.toDouble() / screenHeight.toDouble())

        return Bitmap.createScaledBitmap(bitmap, scaleRatio.toInt(), screenHeight, false)
    }

    /**
     * Ignored while updateFavoriteToggle is setting the toggle from code. On the favorites page
     * the list is rebuilt, so an unfavorited image drops out and the pager goes back to index 0.
     */
    private fun onFavoriteCheckChanged(value: Boolean) {
        if (isReconfiguration) return
        responder.onLikeClicked(currentId, value)
        if (value) favoriteManager!!.add(currentId) else favoriteManager!!.remove(currentId)
        if (page == Page.FAVORITES) setupViewPager()
    }

    /**
     * Collapses the actions first so they don't overlap the menu, then reveals the buttons at 0,
     * 100 and 200 ms.
     */
    private fun showMenu() {
        // Show option - slide in
        // Hide other
        toggleActions(false)
        var delay = 0
        for (button in toggleButtonList) {
            button.animateViewVisibility(View.VISIBLE, delay)
            delay += 100
        }

    }

    private fun hideMenu() {
        var delay = 0
        for (button in toggleButtonList) {
            button.animateViewVisibility(View.INVISIBLE, delay)
            delay += 100
        }

    }

    /**
     * Reloads the pager for the current page and refreshes the counter.
     */
    private fun replaceFragment() {
        setupViewPager()
        updateCounter()
    }

    /**
     * Shows the position as 1-based current over total, for example "3/12" at index 2. An empty
     * list leaves the counter blank.
     */
    private fun updateCounter() {
        if (adapter!!.count == 0) {
            tvPageCounter.text = ""
        } else {
            val label = String.format(Locale.getDefault(), "%d/%d",
                if (adapter!!.count == 0) 0 else viewPager.currentItem + 1,
                adapter!!.count)
            tvPageCounter.text = label
        }
    }

    /**
     * Runs pending transactions, then removes any earlier index dialog with the same tag before
     * showing a new one on the back stack. This keeps at most one copy open. The dialog gets the
     * 1-based position and the total count.
     */
    private fun onPageCounterClick(v: View) {
        val fm = supportFragmentManager
        fm.executePendingTransactions()
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("index_change_dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        LabelDialogFragment.newInstance(viewPager.currentItem + 1, adapter!!.count).show(ft, "index_change_dialog")
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // The request codes match those passed in setWallpaperAs, onDownloadClick and onShareClick.
        // On a grant the same action is run again.
        when (requestCode) {
            // An empty grantResults array counts as a denial.
            REQUEST_SET_WALLPAPER -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperAs()
            } else {
                Toast.makeText(this@MainActivity, "Can not download wallpaper without this permission", Toast.LENGTH_LONG).show()
            }
            REQUEST_DOWNLOAD_WALLPAPER -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onDownloadClick()
            } else {
                Toast.makeText(this@MainActivity, "Can not download wallpaper without this permission", Toast.LENGTH_LONG).show()
            }
            REQUEST_WRITE_FILE_TO_SHARE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onShareClick()
            } else {
                Toast.makeText(this@MainActivity, "Can not share wallpaper, without this permission", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Cancels any running download or set-as task when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (downloadTask != null) downloadTask!!.cancel(true)
        if (setWallpaperAsTask != null) setWallpaperAsTask!!.cancel(true)
    }

    override fun showMessage(message: String) {
        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
    }

    override fun showMessage(message: Int) {
        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
    }


    /**
     * Stores the page number and pager index under the companion keys; onCreate and
     * onRestoreInstanceState read them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(PAGE_ID, page.page)
        outState.putInt(PAGE_INDEX, viewPager.currentItem)
        super.onSaveInstanceState(outState)
    }

}

/*
 * Base activity that loads the app's initial server data, applies it to the shared config, picks
 * the fastest server and shows a no-internet dialog when loading fails. onCreate wires LiveData
 * observers and then calls initialRequest. A response sets up the view pager and, 100 ms later,
 * refreshes the UI, prepares the interstitial ad and requests exit messages. A failure or a lost
 * connection shows the dialog, and a restored connection repeats the request. Interstitial ads are
 * rate-limited by a time window and can run a one-shot callback when closed.
 */
package com.elradex.wallpapersbase

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.elradex.wallpapersbase.core.platform.UserPreferences
import com.elradex.wallpapersbase.core.types.Millisecond
import com.elradex.wallpapersbase.dialogs.RecommendationsExitDialog
import com.elradex.wallpapersbase.features.exitmessage.ExitMessageViewModel
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionState
import com.elradex.wallpapersbase.features.internetconnection.InternetConnectionViewModel
import com.elradex.wallpapersbase.features.ping.FastestServerViewModel
import com.elradex.wallpapersbase.features.serverdata.ServerDataViewModel
import com.elradex.wallpapersbase.models.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * ServerModel ties the view models, Config and Responder to one server type, so each Koin lookup
 * resolves the generic instance for that type.
 */
abstract class BackendActivity<ServerModel : Server> : AppCompatActivity(), IndexChangeListener {

    /**
     * Subclass hooks for the UI; updateChanges is called 100 ms after setupViewPager, once a
     * response has arrived.
     */
    protected abstract fun updateChanges()
    abstract fun setupViewPager()
    abstract fun showMessage(message: Int)
    abstract fun showMessage(message: String)
    abstract fun hideAdFullscreenPreloadContainer()
    abstract fun showAdFullscreenPreloadContainer()

    /**
     * Filled once in onCreate and passed to every initialRequest, including the retries from the
     * dialog and from the connection observer.
     */
    private val displayMetrics: DisplayMetrics by lazy {
        DisplayMetrics()
    }

    /**
     * Built once in onCreate and then shown or hidden, not rebuilt; it is dismissed in onDestroy.
     */
    private var noInternetConnectionAlertDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * The lazy delegate is kept so that the getter below creates the view model on first access.
     */
    private val serverDataViewModelLazy = viewModel<ServerDataViewModel<ServerModel>>()
    private val serverDataViewModel: ServerDataViewModel<ServerModel>
        get() = serverDataViewModelLazy.value
    private val fastestServerViewModelLazy = viewModel<FastestServerViewModel<ServerModel>>()
    private val fastestServerViewModel: FastestServerViewModel<ServerModel>
        get() = fastestServerViewModelLazy.value
    private val internetConnectionViewModelLazy = viewModel<InternetConnectionViewModel>()
    private val internetConnectionViewModel: InternetConnectionViewModel
        get() = internetConnectionViewModelLazy.value
    private val exitMessageViewModelLazy = viewModel<ExitMessageViewModel>()
    protected val exitMessageViewModel: ExitMessageViewModel
        get() = exitMessageViewModelLazy.value
    private val shareViewModelLazy = viewModel<ShareViewModel>()
    protected val shareViewModel: ShareViewModel
        get() = shareViewModelLazy.value
    protected var recommendationsExitDialog: RecommendationsExitDialog? = null
    /**
     * Shared config from Koin; setData fills it from the initial response and the fastest-server
     * observer sets its server.
     */
    val config: Config<ServerModel> by lazy { getKoin().get<Config<ServerModel>>() }
    private val userPreferences: UserPreferences by lazy { getKoin().get<UserPreferences>() }
    private var interstitialAd: InterstitialAd? = null
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while the activity is
     * in the foreground.
     */
    private val internetBroadcastReceiver = InternetBroadcastReceiver()

    /**
     * Run once when the next interstitial closes, then cleared.
     */
    internal var onAdClosedOneShot: Runnable? = null
    /**
     * Starts at 0, so the first isAdAllowedToShow check passes; it is set each time showAd
     * schedules an ad.
     */
    private var lastTimeFullAdShown: Long = 0
    val responder: Responder<ServerModel> by lazy {
        getKoin().get<Responder<ServerModel>>()
    }

    companion object {
        const val NOTIFICATION_ID = 100
        const val REQUEST_SHARE = 100
        const val REQUEST_WRITE_FILE_TO_SHARE = 101

        const val REQUEST_SAVE_WALLPAPER = 200
        const val REQUEST_DOWNLOAD_WALLPAPER = 200

        const val REQUEST_SET_WALLPAPER = 300

        /**
         * Matches the connectivity-change broadcast that internetBroadcastReceiver listens for.
         */
        internal val filter = IntentFilter().apply {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
        }

        /**
         * Runs when the companion is initialised, before vector resources load through AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("BackendActivity onCreate")
        // Counts every onCreate, so recreations such as rotation also add to the count.
        userPreferences.enterCount = userPreferences.enterCount + 1

        // Together with FLAG_LAYOUT_NO_LIMITS, the content is drawn behind the status and
        // navigation bars.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        createNoInternetAlertDialog()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        // getRealMetrics includes the system bar areas, which match the full-screen layout; older
        // versions only offer getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        // A null value is ignored, so only a real response reconfigures the app.
        serverDataViewModel.initialResponse.observe(this, Observer { initRes ->
            initRes?.let {
                Timber.d("initialResponse with new initRes")
                config.setData(it)
                hideNoInternetDialog()
                // A non-empty package name sends the user to that app or its store page and
                // finishes this activity.
                if (config.blockAndRedirectPackageName.isNotEmpty())
                    blockAndRedirectApp()
                setupViewPager()
                // Delaying by 100 ms runs these steps after the view pager setup has been queued.
                Handler().postDelayed({
                    updateChanges()
                    initFullScreenAd()
                    loadExitMessages()
                }, 100)

                // A null or empty server list skips the ping, and config.server keeps whatever
                // value it had.
                it.servers?.let { servers ->
                    if (servers.isNotEmpty()) {
                        fastestServerViewModel.findFastestServer(servers)
                    }
                }
            }
        })
        // The dialog is shown only if the connectivity check also fails; otherwise the failure is
        // just logged.
        serverDataViewModel.failure.observe(this, Observer { failure ->
            internetConnectionViewModel.checkInternetConnection(onFailure = {
                showNoInternetDialog()
            })
            Timber.e(failure.toString())
        })

        // loadExitMessages reads this server, so exit messages are only requested if the fastest
        // server is already known when it runs.
        fastestServerViewModel.fastestServer.observe(this, Observer { server: ServerModel? ->
            server?.let {
                config.server = it
            }
        })

        serverDataViewModel.initialRequest(displayMetrics)

        // Every Connected state repeats the initial request, so data reloads each time the
        // connection returns.
        internetConnectionViewModel.internetConnectionState.observe(this, Observer { connectionState: InternetConnectionState? ->
            when (connectionState) {
                InternetConnectionState.NoConnection -> {
                    showNoInternetDialog()
                }
                InternetConnectionState.Connected -> {
                    serverDataViewModel.initialRequest(displayMetrics)
                }
                else -> {}
            }
        })
    }

    /**
     * The isFinishing check keeps the dialog from being shown on an activity that is closing.
     */
    private fun showNoInternetDialog() {
        if (!isFinishing)
            noInternetConnectionAlertDialog?.show()
    }

    /**
     * hide keeps the dialog instance so it can be shown again later.
     */
    private fun hideNoInternetDialog() {
        if (!isFinishing)
            noInternetConnectionAlertDialog?.hide()
    }

    private fun createNoInternetAlertDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.no_internet_connection)
        // The dialog cannot be cancelled, so the user must open Wi-Fi settings or retry the
        // request.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.turn_on_wifi) { _, _ ->
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        builder.setNeutralButton(R.string.try_again) { _, _ ->
            serverDataViewModel.initialRequest(displayMetrics)
        }
        noInternetConnectionAlertDialog = builder.create()
    }


    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        registerReceiver(internetBroadcastReceiver, filter)
    }


    override fun onPause() {
        super.onPause()
        unregisterReceiver(internetBroadcastReceiver)
    }

    /**
     * The dialog is dismissed before super.onDestroy so it does not outlive the window.
     */
    override fun onDestroy() {
        noInternetConnectionAlertDialog?.dismiss()
        super.onDestroy()
    }


    /**
     * Needs a chosen server that has an exit message URL; without either, nothing is requested.
     */
    protected fun loadExitMessages() {
        config.server?.let { server: ServerModel ->
            server.exitMessageUrl?.let { exitMessageUrl: String ->
                val appId = resources.getString(R.string.id_app)
                val androidId: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                exitMessageViewModel.requestExitMessages(exitMessageUrl, appId, androidId)
            }
        }
    }

    private fun initFullScreenAd() {
        // A new ad object is made on each call, and its listener drives reloading and the closing
        // callback.
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.id_ad_fullscreen)
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Timber.tag("Ads").i("onAdLoaded")

                }

                // Reloads so the next showAd finds a loaded ad, then runs the pending callback
                // once and clears it.
                override fun onAdClosed() {
                    Timber.tag("Ads").i("onAdClosed")
                    loadAd()
                    onAdClosedOneShot?.let {
                        it.run()
                        onAdClosedOneShot = null
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Timber.tag("Ads").i("onAdFailedToLoad")
                }


                // The preload container stays visible for 500 ms after the ad opens and is then
                // hidden.
                override fun onAdOpened() {
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(500)
                        hideAdFullscreenPreloadContainer()
                    }
                    Timber.tag("Ads").i("onAdOpened")

                }

                override fun onAdLeftApplication() {
                    Timber.tag("Ads").i("onAdLeftApplication")

                }
            }
        }
        loadAd()
    }

    /**
     * interstitialAd must have been created by initFullScreenAd before this is called.
     */
    fun loadAd() = interstitialAd!!.loadAd(Utils.createAdRequest(this))

    fun showAd(onAdClosedOneShot: Runnable, requiresIntroduction: Boolean = false, introductionTime: Millisecond = Millisecond(0)) {
        // Without a loaded ad that may be shown, the callback runs right away
        if (!isAdAllowedToShow() || interstitialAd?.isLoaded != true) {
            onAdClosedOneShot.run()
            return
        }
        // Stored so that onAdClosed can run it after the ad is dismissed.
        this.onAdClosedOneShot = onAdClosedOneShot
        showAd(requiresIntroduction, introductionTime)
    }


    /**
     * Respects the global time limit but does not fall back when no ad is loaded; nothing is shown
     * then.
     */
    fun showAd(requiresIntroduction: Boolean = false, introductionTime: Millisecond = Millisecond(0)) {
        if (!isAdAllowedToShow()) {
            Timber.i("Could not show fullscreen ad because the previous one was shown less than %dsec ago", config.fullAdGlobalLimiter.second)
            return
        }
        interstitialAd?.let {
            if (it.isLoaded) {
                // With no introduction, or an introduction time of zero or less, the ad shows at
                // once.
                if (!requiresIntroduction || introductionTime.millisecond <= 0) {
                    it.show()
                } else {
                    // The coroutine waits out the introduction on the main thread, then shows the
                    // ad.
                    lifecycleScope.launch(Dispatchers.Main) {
                        introduceFullscreenAd(introductionTime = introductionTime)
                        it.show()
                    }
                }
                // Set when the ad is scheduled, so an ad delayed by its introduction already
                // counts toward the limit.
                lastTimeFullAdShown = System.currentTimeMillis()
            }
        }
    }


    /**
     * Shows the preload container for introductionTime, then returns so the ad can show. A
     * separate coroutine hides the container one second later, so the caller does not wait for
     * that.
     */
    private suspend fun introduceFullscreenAd(introductionTime: Millisecond) {
        showAdFullscreenPreloadContainer()
        delay(introductionTime.millisecond)
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            hideAdFullscreenPreloadContainer()
        }
    }


    /**
     * For example, with a limit of 30 seconds and an ad shown at time T, the next ad is allowed
     * only once more than 30,000 ms have passed.
     */
    private fun isAdAllowedToShow(): Boolean = System.currentTimeMillis() - lastTimeFullAdShown > config.fullAdGlobalLimiter.second * 1000

    /**
     * Opens the target app if it is installed; otherwise opens its store page through a market
     * URI. NEW_TASK starts it in its own task before this activity finishes.
     */
    private fun blockAndRedirectApp() {
        val packageToOpen = packageManager.getLaunchIntentForPackage(config.blockAndRedirectPackageName)
        val intent: Intent
        if (packageToOpen != null) {
            intent = packageToOpen
        } else {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + config.blockAndRedirectPackageName)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }


}

/*
 * Keeps the app's remote settings: ad placement flags, ad timing, share text, list ids and the
 * default server. setData copies each value from an InitialResponse and replaces null strings with
 * fallbacks. It then rebuilds AdBlockerStack's show/skip queue, so that queue follows the latest
 * response. Server stats change only through setServerStats. Before setData runs, the field
 * defaults apply, including the "10101" ad pattern.
 */
package com.elradex.wallpapersbase

import com.elradex.wallpapersbase.core.types.Millisecond
import com.elradex.wallpapersbase.core.types.Second
import com.elradex.wallpapersbase.models.InitialResponse
import com.elradex.wallpapersbase.models.Server

class Config<ServerModel : Server> {

    val DEBUG: Boolean = false

    var server: ServerModel? = null
    var enableFullscreenAdOnSet: Boolean = false
        private set
    var fullAdFrequency: Int = 5
        private set
    var enableAdsOnBottom: Boolean = false
        private set
    var enableAdsOnTopOfActions: Boolean = false
        private set
    var fullAdAfterSettingWallpaper: String = ""
        private set
    var fullAdAfterDownload: String = ""
        private set
    var fullAdAfterMore: String = ""
        private set
    var fullAdAfterShare: String = ""
        private set
    var blockAndRedirectPackageName: String = ""
        private set
    var shareText: String = ""
        private set
    var listNew: String = ""
        private set
    var listTop: String = ""
        private set
    var enableDownloadButton: Boolean = false
        private set
    var fullAdPreLoadTimeOnSwipe: Millisecond = Millisecond(2000L)
        private set
    var fullAdPreloadTimeOnAction: Millisecond = Millisecond(2000L)
        private set
    var fullAdGlobalLimiter: Second = Second(2L)
        private set
    var fullAdConfiguration: String = "10101"
        private set

    /**
     * Pairs of a server and a Long value. The list stays empty until setServerStats is called, and
     * the getter returns it as stored.
     */
    private var serverStats = emptyList<Pair<ServerModel, Long>>()


    fun getServerStats(): List<Pair<ServerModel, Long>> = serverStats
    fun setServerStats(serverStats: List<Pair<ServerModel, Long>>) {
        this.serverStats = serverStats
    }

    /**
     * Replaces every field from the response. Missing ad placement strings become Constants.NONE.
     */
    fun setData(data: InitialResponse<ServerModel>) {
        server = data.defaultServer
        shareText = data.shareText ?: ""
        enableFullscreenAdOnSet = data.enableFullscreenAdOnSet
        enableAdsOnBottom = data.enableAdsOnBottom
        enableAdsOnTopOfActions = data.enableAdsOnTopOfActions
        fullAdAfterSettingWallpaper = data.fullAdAfterSettingWallpaper ?: Constants.NONE
        fullAdAfterDownload = data.fullAdAfterDownload ?: Constants.NONE
        fullAdAfterMore = data.fullAdAfterMore ?: Constants.NONE
        fullAdAfterShare = data.fullAdAfterShare ?: Constants.NONE
        blockAndRedirectPackageName = data.blockAndRedirectPackageName ?: ""
        enableDownloadButton = data.enableDownloadButton
        listNew = data.listNew
        listTop = data.listTop
        // DEBUG is a constant false, so this block always runs. If it were true, the timing,
        // frequency and pattern defaults above would stay.
        if (!DEBUG) {
            fullAdPreloadTimeOnAction = Millisecond(data.fullAdPreloadTimeOnAction)
            fullAdGlobalLimiter = Second(data.fullAdGlobalLimiterSeconds)
            fullAdFrequency = data.fullAdFrequency
            fullAdPreLoadTimeOnSwipe = Millisecond(data.fullAdPreLoadTime)
            // With no pattern in the response, "00" gives two turns without a full-screen ad
            // before AdBlockerStack refills the queue.
            fullAdConfiguration = data.fullAdConfiguration ?: "00"
        }
        // Must follow the fullAdConfiguration assignment so the queue uses the new pattern. For
        // "10101", consume returns true, false, true, false, true and then refills.
        AdBlockerStack.refresh(fullAdConfiguration)
    }

}

/*
 * Holds one server's settings as mutable properties filled by Gson, each from the JSON key in its
 * SerializedName annotation rather than from the Kotlin property name. Because the class is
 * abstract, only subclasses can be instantiated.
 */
package com.elradex.wallpapersbase.models

import com.google.gson.annotations.SerializedName

abstract class Server {

    /**
     * The serialized name, not the property name, must match the JSON key, or the value stays
     * null.
     */
    @SerializedName("adres")
    var address: String? = null

    @SerializedName("ping_add")
    var pingBias: Int = 0

    @SerializedName("if_less_than")
    var lessThan: Int = 0

    @SerializedName("images_set_wallpapers")
    var imagesSetWallpaper: String? = null

    @SerializedName("img_share")
    var imageShare: String? = null

    @SerializedName("zglos_ustaw_na_pulpit")
    var reportWallpaperSet: String? = null

    @SerializedName("zglos_pobierz")
    var reportDownload: String? = null

    @SerializedName("images_pobierz")
    var imagesDownload: String? = null

    @SerializedName("zglos_lubi")
    var reportLike: String? = null

    @SerializedName("polecane_wyjdz")
    var exitMessageUrl: String? = null

    @SerializedName("images_big")
    var imagesBig: String? = null

    @SerializedName("server_status")
    var serverStatusUrl: String? = null


}

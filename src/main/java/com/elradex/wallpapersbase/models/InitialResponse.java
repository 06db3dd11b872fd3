/*
 * Holds a configuration reply read through Gson, whose SerializedName annotations map each JSON
 * key onto ad settings, share text, list sources and servers. The ServerModel parameter lets
 * callers choose which Server subtype fills both servers and defaultServer.
 */
package com.elradex.wallpapersbase.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class InitialResponse<ServerModel extends Server> {
    @SerializedName("reklama_full_opcja_pokaz")
    public String fullAdConfiguration;
    @SerializedName("reklama_full_opcja_przerwa_sekund")
    public long fullAdGlobalLimiterSeconds;
    @SerializedName("reklama_full_ilosc")
    public int fullAdFrequency;
    @SerializedName("reklama_full_loading_ms")
    public long fullAdPreloadTimeOnAction;
    @SerializedName("reklama_full_lista_loading_ms")
    public long fullAdPreLoadTime;
    @SerializedName("reklama_full_ustaw")
    public String fullAdAfterSettingWallpaper;
    @SerializedName("reklama_full_set_glowny")
    public boolean enableFullscreenAdOnSet = false;
    @SerializedName("reklama_full_wiecej")
    public String fullAdAfterMore;
    @SerializedName("reklama_full_pobierz")
    public String fullAdAfterDownload;
    @SerializedName("reklama_full_share")
    public String fullAdAfterShare;
    @SerializedName("reklama_dol")
    public boolean enableAdsOnBottom = false;
    @SerializedName("reklama_nad_guziki")
    public boolean enableAdsOnTopOfActions = false;
    @SerializedName("guzik_pobierz")
    public boolean enableDownloadButton = true;
    @SerializedName("udostepnij_tresc")
    public String shareText;
    @SerializedName("blokuj_i_przekieruj")
    public String blockAndRedirectPackageName;
    @SerializedName("new")
    public String listNew;
    @SerializedName("top")
    public String listTop;
    /**
     * Starts empty so a reply without this key gives an empty list rather than null, though an
     * explicit JSON null still replaces it.
     */
    @SerializedName("serwery")
    public List<ServerModel> servers = new ArrayList<>();
    /**
     * Gson can resolve ServerModel here only when the reply is parsed with the full generic type,
     * for example through a TypeToken.
     */
    @SerializedName("default_server")
    public ServerModel defaultServer;
}

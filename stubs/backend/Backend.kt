// Stand-in for the app's backend (base_url), which can't be had here: a small HTTP server on this
// machine that answers from its data folder (settings.json, recommendations.json, wallpapers/<id>.jpg)
// and records every report and registration it gets (printed, and kept in `records`).
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.Executors

class Backend(private val dataDir: File, val port: Int = 8808) {
    private val base = "http://127.0.0.1:$port/"
    private var settings = loadSettings()
    /** What was reported or registered, e.g. "zglos_lubi 3", "token abc", "status main". */
    val records: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var server: HttpServer? = null

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    /** Changes one of the settings the configuration is made from, until the next reset. */
    fun setting(name: String, value: Any) = when (value) {
        is Boolean -> settings.addProperty(name, value)
        is Number -> settings.addProperty(name, value)
        else -> settings.addProperty(name, value.toString())
    }

    /** Back to the data folder's settings, with nothing recorded. */
    fun reset() {
        settings = loadSettings()
        records.clear()
    }

    private fun loadSettings() = JsonParser.parseString(File(dataDir, "settings.json").readText()).asJsonObject

    fun stop() = server?.stop(0)

    fun recorded(kind: String) = synchronized(records) { records.filter { it.startsWith("$kind ") }.map { it.substringAfter(' ') } }

    private fun ids() = File(dataDir, "wallpapers").list().orEmpty().map { it.removeSuffix(".jpg") }.sortedBy { it.toInt() }

    private fun record(entry: String) {
        println("backend: $entry")
        records.add(entry)
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val path = exchange.requestURI.path.trim('/').split("/")
        when {
            path == listOf("android", "serwery.php") -> {
                record("serwery.php ${exchange.requestURI.rawQuery}")
                send(exchange, configuration())
            }
            path == listOf("android", "powiadomienia_push.php") -> {
                record("token ${query["token_fcm"]}")
                send(exchange, "ok")
            }
            path == listOf("wallpapers") -> send(exchange, Gson().toJson(ids()))
            path.size == 3 && path[0] == "s" && path[2] == "status" -> {
                record("status ${path[1]}")
                send(exchange, "ok")
            }
            path.size == 3 && path[0] == "s" && path[2] == "polecane_wyjdz" -> send(exchange, recommendations())
            path.size == 3 && path[0] == "s" && path[2].startsWith("zglos_") -> {
                record("${path[2]} ${query["id"]}")
                send(exchange, "ok")
            }
            path.size == 4 && path[0] == "s" -> {
                val image = File(dataDir, "wallpapers/${path[3]}")
                if (image.isFile) send(exchange, image.readBytes(), "image/jpeg") else send(exchange, "no such wallpaper", code = 404)
            }
            else -> send(exchange, "not found", code = 404)
        }
    }

    /** The settings, with the lists made from the wallpapers held and servers that point back here. */
    private fun configuration(): String {
        val answer = settings.deepCopy()
        val ids = ids()
        val likes = recorded("zglos_lubi")
        answer.addProperty("new", ids.reversed().joinToString(","))
        answer.addProperty("top", ids.sortedByDescending { id -> likes.count { it == id } }.joinToString(","))
        val servers = JsonArray()
        settings.getAsJsonArray("serwery").forEach { servers.add(server(it.asJsonObject.deepCopy())) }
        answer.add("serwery", servers)
        val default = settings.get("default_server").asString
        answer.add("default_server", servers.map { it.asJsonObject }.first { it.get("adres").asString == default })
        return answer.toString()
    }

    private fun server(entry: JsonObject) = entry.apply {
        val at = base + "s/" + get("adres").asString + "/"
        addProperty("server_status", at + "status")
        addProperty("images_big", at + "big/[ID].jpg")
        addProperty("images_pobierz", at + "download/[ID].jpg")
        addProperty("images_set_wallpapers", at + "set/[ID].jpg")
        addProperty("img_share", at + "share/[ID].jpg")
        addProperty("polecane_wyjdz", at + "polecane_wyjdz?app=[ID_APP]&lang=[LANG]&count=[LICZNIK]&gid=[GID]")
        addProperty("zglos_lubi", at + "zglos_lubi?id=[ID]")
        addProperty("zglos_pobierz", at + "zglos_pobierz?id=[ID]")
        addProperty("zglos_ustaw_na_pulpit", at + "zglos_ustaw_na_pulpit?id=[ID]")
    }

    private fun recommendations(): String {
        val apps = JsonParser.parseString(File(dataDir, "recommendations.json").readText()).asJsonArray
        apps.forEach { it.asJsonObject.addProperty("img", base + it.asJsonObject.get("img").asString) }
        return apps.toString()
    }

    private fun send(exchange: HttpExchange, body: String, code: Int = 200) = send(exchange, body.toByteArray(), "text/plain", code)

    private fun send(exchange: HttpExchange, body: ByteArray, type: String, code: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    Backend(File(args.getOrElse(0) { "stubs/backend/data" }), args.getOrElse(1) { "8808" }.toInt()).start()
    println("backend stand-in on http://127.0.0.1:${args.getOrElse(1) { "8808" }}/")
}

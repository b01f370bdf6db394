// Replacement for the app's admin API server (its backend, not to be had here): a small working
// server on 127.0.0.1 that answers the routes the app calls from the data file admin-api.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

class AdminApiServer(dataResource: String = "/stubs/admin-api.json") : AutoCloseable {

    /** The server's state, read from the data file; tests may change it. */
    val data: JsonObject = javaClass.getResourceAsStream(dataResource)!!.reader().use {
        JsonParser.parseReader(it).asJsonObject
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Requests seen, as "METHOD path", for tests that check what the app asked. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** The base URL the app's client takes (it ends in /public/ as the app's own URLs do). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/public/"

    internal class Reply(val status: Int, val body: JsonElement)

    private val accounts = AdminAccounts(this)

    private val routes: List<Pair<Regex, (HttpExchange, MatchResult) -> Reply>> = listOf(
        Regex("GET /public/api/settings/([^/]+)") to { _, m -> settings(m.groupValues[1]) },
        Regex("GET /public/api/params") to { _, _ -> Reply(200, data.getAsJsonObject("params")) },
        Regex("GET /public/api/CineMatecaTv/version") to { ex, _ -> version(ex.requestURI.query.orEmpty()) },
        // The house ad that plays before a video: the first of the data's ads.
        Regex("GET /public/api/CineMatecaTv/ads") to { _, _ -> data.getAsJsonArray("ads")?.firstOrNull()?.let { ok("data", it) } ?: error(404, "No ads") },
        Regex("POST /public/api/login") to { ex, _ -> accounts.login(form(ex)) },
        Regex("POST /public/api/register") to { ex, _ -> accounts.register(form(ex)) },
        Regex("POST /public/api/user/logout") to { ex, _ -> accounts.logout(ex) },
        Regex("GET /public/api/user") to { ex, _ -> accounts.profile(ex, wrapped = false) },
        Regex("GET /public/api/profile") to { ex, _ -> accounts.profile(ex, wrapped = true) },
        Regex("POST /public/api/password/email") to { ex, _ -> accounts.forgotPassword(form(ex)) },
        Regex("POST /public/api/password/reset") to { ex, _ -> accounts.resetPassword(form(ex)) },
        Regex("GET /public/api/CineMatecaTv/devices") to { ex, _ -> accounts.devices(ex) },
        Regex("POST /public/api/CineMatecaTv/devices/create") to { ex, _ -> accounts.createDevice(ex, body(ex)) },
        Regex("DELETE /public/api/CineMatecaTv/devices/(\\d+)") to { ex, m -> accounts.deleteDevice(ex, m.groupValues[1].toInt()) },
        Regex("POST /public/api/media/addrating") to { ex, _ -> accounts.rate(ex, form(ex)) },
        // The catalogue: lists newest first unless said otherwise; the routes the app pages take ?page=.
        catalogue("media/latestcontent") { _, p -> paged(newest(ofType("movie")), p) },
        catalogue("series/recentscontent") { _, p -> paged(newest(ofType("serie")), p) },
        catalogue("animes/recents") { _, p -> paged(newest(ofType("anime")), p) },
        catalogue("series/newEpisodescontent") { _, p ->
            paged(ofType("serie", "anime").sortedByDescending { s -> episodes(listOf(s)).maxOfOrNull { it.str("air_date") ?: "" } }, p)
        },
        catalogue("media/thisweekcontent") { _, _ -> list(newest(titles().filter { it.str("created_at")!! >= daysAgo(7) })) },
        catalogue("media/featuredcontent") { _, _ -> list(titles().filter { it.num("featured") == 1.0 }) },
        catalogue("media/popularcontent") { _, _ -> list(titles().sortedByDescending { it.num("views") }) },
        catalogue("media/previewscontent") { _, _ -> list(titles().filter { it.str("preview_path") != null }) },
        catalogue("media/trendingcontent") { _, _ ->
            list(titles().filter { it.str("created_at")!! >= daysAgo(30) }.sortedByDescending { it.num("views") })
        },
        catalogue("media/recommendedcontent") { _, _ -> list(titles().sortedByDescending { it.num("vote_average") }) },
        catalogue("livetv/latest") { _, _ -> list(newest(ofType("livetv"))) },
        catalogue("livetv/featured") { _, _ -> list(ofType("livetv").filter { it.num("featured") == 1.0 }) },
        catalogue("livetv/mostwatched") { _, _ -> list(ofType("livetv").sortedByDescending { it.num("views") }) },
        catalogue("genres/list") { _, _ -> ok("genres", catalogue.get("genres")) },
        catalogue("genres/media/show/([^/]+)") { id, p ->
            paged(newest(titles().filter { m -> m.getAsJsonArray("genres").any { it.asJsonObject.str("id") == id } }), p)
        },
        catalogue("media/detail/([^/]+)") { id, _ -> detail(ofType("movie"), id) },
        catalogue("series/show/([^/]+)") { id, _ -> detail(ofType("serie"), id) },
        catalogue("animes/show/([^/]+)") { id, _ -> detail(ofType("anime"), id) },
        catalogue("series/season/([^/]+)") { id, _ -> seasonEpisodes(ofType("serie"), id) },
        catalogue("animes/season/([^/]+)") { id, _ -> seasonEpisodes(ofType("anime"), id) },
        catalogue("media/videos/([^/]+)") { id, _ -> videos(ofType("movie"), id) },
        catalogue("series/episode/([^/]+)") { id, _ -> videos(episodes(ofType("serie")), id) },
        catalogue("animes/episode/([^/]+)") { id, _ -> videos(episodes(ofType("anime")), id) },
        catalogue("search/([^/]+)") { q, _ ->
            ok("search", summaries(titles().filter { m -> listOf("title", "name").any { m.str(it)?.contains(q, true) == true } }))
        },
    )

    init {
        server.createContext("/") {
            try {
                val key = "${it.requestMethod} ${it.requestURI.path}"
                requests.add(key)
                val download = data.getAsJsonObject("downloads")?.get(it.requestURI.path.substringAfter("/public/downloads/"))
                if (it.requestMethod == "GET" && download != null) {
                    val bytes = download.asString.toByteArray()
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                    return@createContext
                }
                val route = routes.firstNotNullOfOrNull { (regex, handler) -> regex.matchEntire(key)?.let { m -> handler to m } }
                val reply = route?.let { (handler, m) -> handler(it, m) } ?: error(404, "Not found")
                val bytes = reply.body.toString().toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(reply.status, bytes.size.toLong())
                it.responseBody.write(bytes)
            } finally {
                it.close()
            }
        }
    }

    fun start(): AdminApiServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun settings(code: String): Reply {
        val all = data.getAsJsonObject("settings")
        val decoded = URLDecoder.decode(code, "UTF-8")
        return if (all.has(decoded)) Reply(200, all.get(decoded)) else error(404, "Unknown settings code")
    }

    /** The app version route: the data's release, and whether it is newer than the caller's. */
    private fun version(query: String): Reply {
        val current = URLDecoder.decode(query.substringAfter("current_version=", "").substringBefore('&'), "UTF-8")
        val release = data.getAsJsonObject("version").deepCopy()
        fun parts(v: String) = v.split('.').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val latest = parts(release["latest_version"].asString)
        val mine = parts(current)
        val newer = (0 until maxOf(latest.size, mine.size)).map { latest.getOrElse(it) { 0 } - mine.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 }?.let { it > 0 } ?: false
        release.addProperty("status", 200)
        release.addProperty("current_version", current)
        release.addProperty("update_available", newer)
        return Reply(200, release)
    }

    internal fun error(status: Int, message: String) = Reply(status, JsonObject().apply { addProperty("message", message) })

    /** The settings in force: the one entry of the data file's settings. */
    fun activeSettings(): JsonObject = data.getAsJsonObject("settings").entrySet().first().value.asJsonObject

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun form(ex: HttpExchange): Map<String, String> = body(ex).split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
    private val catalogue: JsonObject get() = data.getAsJsonObject("catalogue")

    /** A catalogue route: [path] may hold one id group; the last segment is the admin code, which must be known. */
    private fun catalogue(path: String, answer: (id: String, page: Int) -> Reply): Pair<Regex, (HttpExchange, MatchResult) -> Reply> =
        Regex("GET /public/api/$path/([^/]+)") to { exchange, m ->
            val page = exchange.requestURI.query?.split("&")?.find { it.startsWith("page=") }?.substringAfter("=")?.toIntOrNull() ?: 1
            if (!data.getAsJsonObject("settings").has(m.groupValues.last())) error(404, "Unknown settings code")
            else answer(m.groupValues[1], page)
        }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.num(key: String): Double = get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0

    private fun ofType(vararg types: String) = catalogue.getAsJsonArray("media").map { it.asJsonObject }.filter { it.str("type") in types }

    private fun titles() = ofType("movie", "serie", "anime")

    private fun newest(items: List<JsonObject>) = items.sortedByDescending { it.str("created_at") }

    private fun daysAgo(days: Long) = LocalDate.parse(catalogue.str("today")).minusDays(days).toString()

    private fun seasons(shows: List<JsonObject>) = shows.flatMap { it.getAsJsonArray("seasons")?.map { s -> s.asJsonObject }.orEmpty() }

    private fun episodes(shows: List<JsonObject>) = seasons(shows).flatMap { it.getAsJsonArray("episodes").map { e -> e.asJsonObject } }

    /** A copy without the server's own keys (streams, and in lists the seasons). */
    private fun JsonElement.without(keys: Set<String>): JsonElement = when {
        isJsonObject -> JsonObject().also { o -> asJsonObject.entrySet().forEach { (k, v) -> if (k !in keys) o.add(k, v.without(keys)) } }
        isJsonArray -> JsonArray().also { a -> asJsonArray.forEach { a.add(it.without(keys)) } }
        else -> this
    }

    private fun summaries(items: List<JsonObject>) = JsonArray().also { a -> items.forEach { a.add(it.without(setOf("videos", "seasons"))) } }

    private fun ok(key: String, value: JsonElement) = Reply(200, JsonObject().apply { addProperty("status", 200); add(key, value) })

    private fun list(items: List<JsonObject>) = ok("data", summaries(items))

    private fun paged(items: List<JsonObject>, page: Int): Reply {
        val size = catalogue.get("per_page").asInt
        return list(items.drop((page - 1).coerceAtLeast(0) * size).take(size))
    }

    private fun detail(items: List<JsonObject>, id: String): Reply =
        items.find { it.str("id") == id }?.let { ok("data", it.without(setOf("videos"))) } ?: error(404, "Not found")

    private fun seasonEpisodes(shows: List<JsonObject>, id: String): Reply =
        seasons(shows).find { it.str("id") == id }?.let { ok("episodes", it.get("episodes").without(setOf("videos"))) } ?: error(404, "Not found")

    private fun videos(items: List<JsonObject>, id: String): Reply =
        items.find { it.str("id") == id }?.let { ok("videos", it.get("videos")) } ?: error(404, "Not found")

}

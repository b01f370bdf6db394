// Replacement for the app's admin API server (its backend, not to be had here): a small working
// server on 127.0.0.1 that answers the routes the app calls from the data file admin-api.json.
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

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
    )

    init {
        server.createContext("/") {
            try {
                val key = "${it.requestMethod} ${it.requestURI.path}"
                requests.add(key)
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

    internal fun error(status: Int, message: String) = Reply(status, JsonObject().apply { addProperty("message", message) })

    /** The settings in force: the one entry of the data file's settings. */
    fun activeSettings(): JsonObject = data.getAsJsonObject("settings").entrySet().first().value.asJsonObject

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun form(ex: HttpExchange): Map<String, String> = body(ex).split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}

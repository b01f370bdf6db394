// Replacement for Google Drive's files API v3 (an outside service, not to be had here): a small working server on
// 127.0.0.1 for what the Drive client library sends for the app's backups: a list by name in a space, a create
// and an update with a resumable media upload, and a media download. Each bearer token has its own files.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream

class DriveServer : AutoCloseable {

    private class DriveFile(val id: String, val name: String, val space: String, var content: ByteArray = ByteArray(0))

    private val files = mutableMapOf<String, MutableList<DriveFile>>()
    /** Resumable uploads begun: the upload id and what its content completes. */
    private val uploads = mutableMapOf<String, (ByteArray) -> DriveFile>()
    private var nextId = 1

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The root URL the Drive client takes (the library's own is Google's). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): DriveServer = apply { server.start() }

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        // Any Authorization value is accepted here and only keys its own set of files, unlike
        // Drive, which checks the OAuth token and refuses a bad one with 401.
        val token = ex.requestHeaders.getFirst("Authorization") ?: return reply(ex, 401, error(401, "Login Required"))
        val own = files.getOrPut(token) { mutableListOf() }
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = ex.requestBody.let { if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        val path = ex.requestURI.path
        val file = Regex("(/upload)?/drive/v3/files/([^/]+)").matchEntire(path)?.groupValues?.get(2)?.let { id -> own.find { it.id == id } }
        when {
            // Content-Range is ignored, so the first PUT completes the upload; Drive also takes
            // the content in chunks and answers 308 until the last one.
            query["upload_id"] != null && method == "PUT" ->
                uploads.remove(query["upload_id"])?.let { reply(ex, 200, metadata(it(body))) } ?: reply(ex, 404, error(404, "Upload not found"))
            path == "/drive/v3/files" && method == "GET" -> {
                val name = Regex("name = '(.*)'").find(query["q"].orEmpty())?.groupValues?.get(1)
                val found = own.filter { it.space == (query["spaces"] ?: "drive") && (name == null || it.name == name) }
                reply(ex, 200, JsonObject().apply { add("files", JsonArray().apply { found.forEach { add(metadata(it)) } }) })
            }
            path == "/upload/drive/v3/files" && method == "POST" -> {
                val meta = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
                val space = if (meta.getAsJsonArray("parents")?.any { it.asString == "appDataFolder" } == true) "appDataFolder" else "drive"
                beginUpload(ex) { content -> DriveFile("file${nextId++}", meta["name"].asString, space, content).also { own += it } }
            }
            file != null && path.startsWith("/upload/") && method == "PATCH" -> beginUpload(ex) { content -> file.apply { this.content = content } }
            file != null && method == "GET" && query["alt"] == "media" -> reply(ex, 200, file.content, "application/octet-stream")
            else -> reply(ex, 404, error(404, "File not found"))
        }
    }

    private fun beginUpload(ex: HttpExchange, complete: (ByteArray) -> DriveFile) {
        val id = "upload${nextId++}"
        uploads[id] = complete
        ex.responseHeaders.add("Location", "${url}upload/drive/v3/files?uploadType=resumable&upload_id=$id")
        reply(ex, 200, ByteArray(0), "application/json")
    }

    /**
     * The fields parameter is ignored, so every reply holds just kind, id and name, whereas Drive
     * returns the fields asked for.
     */
    private fun metadata(file: DriveFile) = JsonObject().apply {
        addProperty("kind", "drive#file")
        addProperty("id", file.id)
        addProperty("name", file.name)
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
    }

    private fun reply(ex: HttpExchange, status: Int, json: JsonObject) = reply(ex, status, json.toString().toByteArray(), "application/json; charset=UTF-8")

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}

// Replacement for the TMDb v3 web API (an outside service, not to be had here): a small working
// server on 127.0.0.1 that answers the routes the app's TMDb3 client calls from the data file
// tmdb.json. Lists, search, discover filters, sorting and paging are computed from that data.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

class TmdbServer(dataResource: String = "/stubs/tmdb.json") : AutoCloseable {

    /** The catalogue, read from the data file; tests may change it. */
    val data: JsonObject = javaClass.getResourceAsStream(dataResource)!!.reader().use {
        JsonParser.parseReader(it).asJsonObject
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL the app's client takes, as TMDb's own ends in /3/. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/3/"

    private class Reply(val status: Int, val body: JsonElement)

    private fun list(key: String) = data.getAsJsonArray(key).map { it.asJsonObject }
    private val movies get() = list("movies")
    private val shows get() = list("tv")

    /**
     * Trending day and week give the same list here, all movies and shows by popularity with no
     * people; TMDb ranks over the chosen window and includes people.
     */
    private val routes: List<Pair<Regex, (Map<String, String>, List<String>) -> Reply>> = listOf(
        Regex("/3/movie/(top_rated|popular|now_playing|upcoming)") to { q, m -> page(movieList(m[1], today(q)), q) },
        Regex("/3/tv/(top_rated|popular|airing_today|on_the_air)") to { q, m -> page(tvList(m[1], today(q)), q) },
        Regex("/3/trending/all/(day|week)") to { q, _ -> page(sorted(movies + shows, "popularity.desc"), q) },
        Regex("/3/search/multi") to { q, _ -> page(search(q["query"].orEmpty()), q) },
        Regex("/3/genre/(movie|tv)/list") to { _, m -> Reply(200, JsonObject().apply { add("genres", genres(m[1])) }) },
        Regex("/3/discover/movie") to { q, _ -> page(discover(movies, q), q) },
        Regex("/3/discover/tv") to { q, _ -> page(discover(shows, q), q) },
        Regex("/3/movie/(\\d+)") to { q, m -> details(movies, "movie", m[1], q) },
        Regex("/3/tv/(\\d+)") to { q, m -> details(shows, "tv", m[1], q) },
        Regex("/3/tv/(\\d+)/season/(\\d+)") to { _, m -> season(m[1], m[2]) },
        Regex("/3/person/(\\d+)") to { q, m -> person(m[1], q) },
    )

    init {
        server.createContext("/") {
            try {
                val query = it.requestURI.rawQuery.orEmpty().split('&').filter { p -> '=' in p }.associate { p ->
                    URLDecoder.decode(p.substringBefore('='), "UTF-8") to URLDecoder.decode(p.substringAfter('='), "UTF-8")
                }
                // No api_key or bearer token is checked, so any request is answered; TMDb refuses
                // one without a valid key with 401 and status_code 7.
                val reply = if (it.requestMethod != "GET") null else routes.firstNotNullOfOrNull { (regex, handler) ->
                    regex.matchEntire(it.requestURI.path)?.let { m -> handler(query, m.groupValues) }
                }
                val body = (reply ?: notFound()).let { r -> r.status to r.body.toString().toByteArray() }
                it.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
                it.sendResponseHeaders(body.first, body.second.size.toLong())
                it.responseBody.write(body.second)
            } finally {
                it.close()
            }
        }
    }

    fun start(): TmdbServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun notFound() = Reply(404, JsonObject().apply {
        addProperty("status_code", 34)
        addProperty("status_message", "The resource you requested could not be found.")
    })

    private fun today(q: Map<String, String>): LocalDate = LocalDate.now(q["timezone"]?.let(ZoneId::of) ?: ZoneOffset.UTC)

    /** Movies in theatres are the released ones, newest first; upcoming ones are not out yet. */
    private fun movieList(list: String, today: LocalDate) = when (list) {
        "top_rated" -> sorted(movies, "vote_average.desc")
        "popular" -> sorted(movies, "popularity.desc")
        "now_playing" -> sorted(movies.filter { it.str("release_date") <= "$today" }, "release_date.desc")
        else -> sorted(movies.filter { it.str("release_date") > "$today" }, "release_date.asc")
    }

    /** Shows on the air have an episode in the next week; airing today, an episode today. */
    private fun tvList(list: String, today: LocalDate) = when (list) {
        "top_rated" -> sorted(shows, "vote_average.desc")
        "popular" -> sorted(shows, "popularity.desc")
        else -> {
            val last = if (list == "airing_today") today else today.plusDays(6)
            shows.filter { show ->
                episodes(show).any { it.str("air_date") in "$today".."$last" }
            }
        }
    }

    private fun search(query: String): List<JsonObject> {
        val words = fold(query)
        if (words.isBlank()) return emptyList()
        return sorted((movies + shows + list("people")).filter { item ->
            listOf("title", "name").any { fold(item.str(it)).contains(words) }
        }, "popularity.desc")
    }

    /** with_genres: comma means all of them, pipe any of them; *.gte / *.lte bound a field. */
    private fun discover(items: List<JsonObject>, q: Map<String, String>): List<JsonObject> {
        var found = items
        q["with_genres"]?.let { w ->
            val ids = w.split(',', '|').map { it.trim().toInt() }
            found = found.filter { if ('|' in w) ids.any(genreIds(it)::contains) else genreIds(it).containsAll(ids) }
        }
        q["without_genres"]?.let { w ->
            val ids = w.split(',', '|').map { it.trim().toInt() }
            found = found.filter { genreIds(it).none(ids::contains) }
        }
        q.forEach { (key, value) ->
            val bound = Regex("(.+)\\.(gte|lte)").matchEntire(key) ?: return@forEach
            val field = bound.groupValues[1].removePrefix("primary_")
            found = found.filter { it.has(field) && compare(it[field], value).let { c -> if (bound.groupValues[2] == "gte") c >= 0 else c <= 0 } }
        }
        return sorted(found, q["sort_by"] ?: "popularity.desc")
    }

    private fun details(items: List<JsonObject>, kind: String, id: String, q: Map<String, String>): Reply {
        val item = items.firstOrNull { it.str("id") == id } ?: return notFound()
        val append = q["append_to_response"].orEmpty().split(',')
        val out = summary(item)
        out.add("runtime", item["runtime"])
        out.add("genres", JsonArray().apply { genres(kind).filter { it.asJsonObject["id"].asInt in genreIds(item) }.forEach(::add) })
        if (kind == "tv") out.add("seasons", JsonArray().apply {
            item.getAsJsonArray("seasons").forEach { s ->
                add(s.asJsonObject.deepCopy().apply { addProperty("episode_count", remove("episodes").asJsonArray.size()) })
            }
        })
        // Credits hold only a cast, gathered from the people's credits; TMDb also gives the crew
        // and the title's id.
        if ("credits" in append) out.add("credits", JsonObject().apply { add("cast", cast(kind, id)) })
        if ("recommendations" in append) {
            val similar = items.filter { it !== item && genreIds(it).any(genreIds(item)::contains) }
            // Recommendations are the titles sharing a genre, as one page of all of them with no
            // total_pages or total_results; TMDb computes its own and pages them.
            out.add("recommendations", pageOf(sorted(similar, "popularity.desc").map(::summary), 1))
        }
        if ("videos" in append) {
            // Language narrows only the videos here, and include_video_language is ignored; TMDb
            // also translates titles, overviews and genre names, which this stub returns as
            // stored.
            val language = (q["language"] ?: "en").substringBefore('-')
            val videos = item.getAsJsonArray("videos")?.filter { it.asJsonObject.str("iso_639_1") == language }.orEmpty()
            out.add("videos", JsonObject().apply { add("results", JsonArray().apply { videos.forEach(::add) }) })
        }
        // Only imdb_id is given; TMDb's external_ids also carry the title's id and other outside
        // ids.
        if ("external_ids" in append) out.add("external_ids", JsonObject().apply { add("imdb_id", item["imdb_id"]) })
        return Reply(200, out)
    }

    private fun season(showId: String, number: String): Reply {
        val show = shows.firstOrNull { it.str("id") == showId } ?: return notFound()
        val season = show.getAsJsonArray("seasons").map { it.asJsonObject }.firstOrNull { it.str("season_number") == number }
        return season?.let { Reply(200, it) } ?: notFound()
    }

    private fun person(id: String, q: Map<String, String>): Reply {
        val person = list("people").firstOrNull { it.str("id") == id } ?: return notFound()
        val out = person.deepCopy().apply { remove("credits") }
        if ("combined_credits" in q["append_to_response"].orEmpty().split(',')) {
            val cast = person.getAsJsonArray("credits").mapNotNull { credit ->
                val c = credit.asJsonObject
                (if (c.str("media_type") == "movie") movies else shows).firstOrNull { it.str("id") == c.str("id") }
                    ?.let { summary(it).apply { addProperty("character", c.str("character")) } }
            }
            // Combined credits hold only a cast; TMDb adds the crew.
            out.add("combined_credits", JsonObject().apply { add("cast", JsonArray().apply { cast.forEach(::add) }) })
        }
        return Reply(200, out)
    }

    /** The people whose credits name this title, as a credits cast. */
    private fun cast(kind: String, id: String) = JsonArray().apply {
        list("people").forEach { p ->
            p.getAsJsonArray("credits").map { it.asJsonObject }
                .firstOrNull { it.str("media_type") == kind && it.str("id") == id }
                ?.let { c ->
                    add(JsonObject().apply {
                        listOf("id", "name", "profile_path").forEach { k -> add(k, p[k]) }
                        addProperty("character", c.str("character"))
                    })
                }
        }
    }

    /** A title or person as lists show it, with its kind. */
    private fun summary(item: JsonObject) = item.deepCopy().apply {
        addProperty("media_type", if (has("seasons")) "tv" else if (has("title")) "movie" else "person")
        listOf("videos", "seasons", "imdb_id", "runtime", "credits").forEach { remove(it) }
    }

    private fun page(items: List<JsonObject>, q: Map<String, String>): Reply {
        val page = q["page"]?.toIntOrNull() ?: 1
        if (page !in 1..500) return Reply(400, JsonObject().apply { addProperty("status_message", "Invalid page.") })
        // Pages carry no dates block, which TMDb adds to the now_playing and upcoming lists.
        val out = pageOf(items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map(::summary), page)
        out.addProperty("total_results", items.size)
        out.addProperty("total_pages", (items.size + PAGE_SIZE - 1) / PAGE_SIZE)
        return Reply(200, out)
    }

    private fun pageOf(items: List<JsonObject>, page: Int) = JsonObject().apply {
        addProperty("page", page)
        add("results", JsonArray().apply { items.forEach(::add) })
    }

    /** sortBy is "field.asc" or "field.desc"; primary_release_date is the data's release_date. */
    private fun sorted(items: List<JsonObject>, sortBy: String): List<JsonObject> {
        val field = sortBy.substringBeforeLast('.').removePrefix("primary_")
        val ascending = items.sortedWith { a, b -> compare(a[field], b.str(field)) }
        return if (sortBy.endsWith(".desc")) ascending.reversed() else ascending
    }

    /** Numbers compare as numbers, anything else as text; a missing value sorts first. */
    private fun compare(value: JsonElement?, other: String): Int {
        if (value == null || value.isJsonNull) return -1
        val a = value.asString
        val x = a.toDoubleOrNull()
        val y = other.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(other)
    }

    private fun genres(kind: String) = data.getAsJsonObject("genres").getAsJsonArray(kind)

    private fun genreIds(item: JsonObject) = item.getAsJsonArray("genre_ids").map { it.asInt }

    private fun episodes(show: JsonObject) =
        show.getAsJsonArray("seasons").flatMap { it.asJsonObject.getAsJsonArray("episodes").map { e -> e.asJsonObject } }

    private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun fold(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()

    private companion object {
        const val PAGE_SIZE = 20
    }
}

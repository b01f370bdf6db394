/*
 * Scrapes an anime site's HTML pages into the app's catalog models: home categories, search
 * results, paged movie and show directories, genre listings, detail pages with a generated
 * single-season episode list, and candidate video servers. Every request goes through one
 * Jsoup-converting Retrofit service built when the object is first used. Listing methods first
 * parse cards with parseAnimeCard, then scan heading links, and the directory and genre methods
 * finally read an inline script array through parseAnimesJson. getEpisodesBySeason re-fetches the
 * show through getTvShow, so season ids must keep the "<showId>/season/1" form that getTvShow
 * produces, and getVideo hands a server's URL to Extractor.
 */
package com.privobex.tv.providers

import android.net.Uri
import android.util.Base64
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.extractors.Extractor
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.Season
import com.privobex.tv.models.Show
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.ProviderHtmlHeaders
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

object JKAnimeProvider : Provider {

    override val name = "JKAnime"

    override val baseUrl = "https://jkanime.bz"

    override val logo: String
        get() = "https://www.google.com/s2/favicons?domain=jkanime.bz&sz=128"

    override val language = ""

    private interface JKAnimeService {
        @GET
        suspend fun getDocument(@Url url: String): Document

        companion object {
            fun build(): JKAnimeService {
                // Starts from a builder prepared by ProviderHtmlHeaders for this site's base URL,
                // so every page request carries those header settings.
                val clientBuilder = ProviderHtmlHeaders.withHtmlProviderHeaders(OkHttpClient.Builder(), baseUrl)

                val client = clientBuilder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build()

                // Retrofit rejects a base URL without a trailing slash, hence the appended "/";
                // the real request targets always come from the @Url argument.
                return Retrofit.Builder().baseUrl("$baseUrl/").client(client).addConverterFactory(JsoupConverterFactory.create()).build().create(JKAnimeService::class.java)
            }
        }
    }

    /**
     * Created once, at first access of the object, and shared by every method below.
     */
    private val service = JKAnimeService.build()

    override suspend fun getHome(): List<Category> {
        val categories = mutableListOf<Category>()
        // A network or parse failure yields an empty category list instead of an exception, so the
        // home screen simply shows nothing.
        val doc = try {
            service.getDocument(baseUrl)
        } catch (e: Throwable) {
            null
        } ?: return categories

        // Recently updated anime
        val homeAnimes = doc.select(".anime__item, .animes_recientes .anime_card, .list-recent article, .listupd article, .card").mapNotNull { parseAnimeCard(it) }
        // Categories are added only when their selector matched at least one parsable card, so
        // neither appears empty.
        if (homeAnimes.isNotEmpty()) {
            categories.add(Category("Animes Recientes", homeAnimes))
        }

        val topAnimes = doc.select(".ranking-list .item, .top-anime .item").mapNotNull { parseAnimeCard(it) }
        if (topAnimes.isNotEmpty()) {
            categories.add(Category("Top Anime", topAnimes))
        }

        // Runs only when both selector sets produced nothing. It scans heading links, keeps
        // absolute links on the base URL, and takes the poster from the nearest ancestor holding a
        // data-setbg element or an img, preferring data-setbg, then img src, then data-src.
        if (categories.isEmpty()) {
            val fallback = mutableListOf<AppAdapter.Item>()
            for (a in doc.select("h5 a[href], h4 a[href]")) {
                val href = a.attr("href").takeIf { it.isNotEmpty() && it.startsWith(baseUrl) } ?: continue
                val title = a.text().trim().takeIf { it.isNotEmpty() } ?: continue
                if (href.matches(Regex(""))) continue

                val container = a.parents().firstOrNull { it.selectFirst("[data-setbg]") != null || it.selectFirst("img") != null }
                val bg = container?.selectFirst("[data-setbg]")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }
                    ?: container?.selectFirst("img")?.let { it.attr("src").takeIf { url -> url.isNotEmpty() } ?: it.attr("data-src") }

                // Deduplicates by href with a linear scan, so a show linked twice on the page
                // appears once.
                if (fallback.any { (it as? TvShow)?.id == href }) continue
                fallback.add(TvShow(id = href, title = title, poster = bg))
            }
            // Duplicates are skipped before the cap, so this keeps up to 30 distinct shows.
            if (fallback.isNotEmpty()) categories.add(Category("Animes", fallback.take(30)))
        }

        return categories
    }

    /**
     * A blank query returns a fixed list of genre shortcuts and ignores page; any other query
     * fetches one results page, and page is ignored there as well.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isBlank()) {
            return listOf(
                Genre(id = "$baseUrl/genero/accion/", name = "Acción"),
                Genre(id = "$baseUrl/genero/aventura/", name = "Aventura"),
                Genre(id = "$baseUrl/genero/comedia/", name = "Comedia"),
                Genre(id = "$baseUrl/genero/drama/", name = "Drama"),
                Genre(id = "$baseUrl/genero/fantasia/", name = "Fantasía"),
                Genre(id = "$baseUrl/genero/magia/", name = "Magia"),
                Genre(id = "$baseUrl/genero/misterio/", name = "Misterio"),
                Genre(id = "$baseUrl/genero/romance/", name = "Romance"),
                Genre(id = "$baseUrl/genero/shounen/", name = "Shounen"),
                Genre(id = "$baseUrl/genero/sobrenatural/", name = "Sobrenatural")
            )
        }

        // The query is URL-encoded into the path, e.g. "one piece" becomes "/buscar/one%20piece/".
        val url = "$baseUrl/buscar/${Uri.encode(query)}/"
        // Unlike getHome, a fetch failure here is not caught and propagates to the caller.
        val doc = service.getDocument(url)
        val items = doc.select(".anime__item, .col-lg-3, article, .listanime, .list-search-item").mapNotNull { parseAnimeCard(it) }

        // The link fallback runs only when no card parsed; it does not deduplicate, and it
        // classifies by the container's text instead of the URL.
        return items.ifEmpty {
            val fallback = mutableListOf<AppAdapter.Item>()
            for (a in doc.select(".anime__item__text h5 a[href], h5 a[href]")) {
                val href = a.attr("href").takeIf { it.isNotEmpty() && it.startsWith(baseUrl) } ?: continue
                val title = a.text().trim().takeIf { it.isNotEmpty() } ?: continue
                if (href.matches(Regex(""))) continue
                val container = a.parents().firstOrNull { it.selectFirst("[data-setbg]") != null || it.selectFirst("img") != null }
                val bg = container?.selectFirst("[data-setbg]")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }
                    ?: container?.selectFirst("img")?.let { it.attr("src").takeIf { url -> url.isNotEmpty() } ?: it.attr("data-src") }

                // Cards mentioning "Pelicula" are movies; everything else is a show.
                val isMovie = container != null && container.text().contains("Pelicula", ignoreCase = true)
                if (isMovie) {
                    fallback.add(Movie(id = href, title = title, poster = bg))
                } else {
                    fallback.add(TvShow(id = href, title = title, poster = bg))
                }
            }
            fallback
        }
    }

    override suspend fun getMovies(page: Int): List<Movie> {
        // Page 1 or less uses the bare directory URL; page 3 becomes "...tipo=peliculas&p=3".
        val url = if (page <= 1) "$baseUrl/directorio/?tipo=peliculas" else "$baseUrl/directorio/?tipo=peliculas&p=$page"
        val doc = try {
            service.getDocument(url)
        } catch (e: Throwable) {
            null
        } ?: return emptyList()
        // parseAnimeCard returns only Movie or TvShow, so every non-null card ends up as a Movie;
        // a TvShow is rebuilt keeping only id, title and poster.
        val items = doc.select("article, .anime__item, .listanime, .anime_card, .list li").mapNotNull { parseAnimeCard(it).let { item -> item as? Movie ?: (item as? TvShow)?.let { tv -> Movie(id = tv.id, title = tv.title, poster = tv.poster) } } }
        if (items.isNotEmpty()) return items

        val fallback = mutableListOf<Movie>()
        for (a in doc.select("h5 a[href], h4 a[href], .list li a[href]")) {
            val href = a.attr("href").takeIf { it.isNotEmpty() && it.startsWith(baseUrl) } ?: continue
            val title = a.text().trim().takeIf { it.isNotEmpty() } ?: continue
            if (href.matches(Regex(""))) continue
            // This fallback takes the poster only from an img src, ignoring data-setbg and
            // data-src.
            val cont = a.parents().firstOrNull { it.selectFirst("img") != null }
            val bg = cont?.selectFirst("img")?.attr("src")
            fallback.add(Movie(id = href, title = title, poster = bg))
        }
        if (fallback.isNotEmpty()) return fallback

        // Last resort: the script-embedded list, coerced to Movie the same way as the cards.
        return parseAnimesJson(doc).mapNotNull { it as? Movie ?: (it as? TvShow)?.let { tv -> Movie(id = tv.id, title = tv.title, poster = tv.poster) } }
    }

    override suspend fun getTvShows(page: Int): List<TvShow> {
        // Mirrors getMovies for shows: page 2 becomes "/directorio/?p=2", and any Movie card is
        // rebuilt as a TvShow.
        val url = if (page <= 1) "$baseUrl/directorio/" else "$baseUrl/directorio/?p=$page"
        val doc = try {
            service.getDocument(url)
        } catch (e: Throwable) {
            null
        } ?: return emptyList()
        val items = doc.select("article, .anime__item, .listanime, .anime_card, .list li").mapNotNull { parseAnimeCard(it).let { item -> item as? TvShow ?: (item as? Movie)?.let { m -> TvShow(id = m.id, title = m.title, poster = m.poster) } } }
        if (items.isNotEmpty()) return items

        val fallback = mutableListOf<TvShow>()
        for (a in doc.select("h5 a[href], h4 a[href], .list li a[href]")) {
            val href = a.attr("href").takeIf { it.isNotEmpty() && it.startsWith(baseUrl) } ?: continue
            val title = a.text().trim().takeIf { it.isNotEmpty() } ?: continue
            if (href.matches(Regex(""))) continue
            val cont = a.parents().firstOrNull { it.selectFirst("img") != null }
            val bg = cont?.selectFirst("img")?.attr("src")
            fallback.add(TvShow(id = href, title = title, poster = bg))
        }
        if (fallback.isNotEmpty()) return fallback

        return parseAnimesJson(doc).mapNotNull { it as? TvShow ?: (it as? Movie)?.let { m -> TvShow(id = m.id, title = m.title, poster = m.poster) } }
    }

    override suspend fun getMovie(id: String): Movie {
        // Fetch failures propagate; a missing title or synopsis becomes an empty string instead of
        // failing.
        val doc = service.getDocument(id)
        val title = doc.selectFirst("h1, h3.anime__details__title, .anime-title")?.text().orEmpty()
        val poster = findPoster(doc)
        val synopsis = doc.selectFirst(".sinopsis, .anime__details__text p, .description p")?.text().orEmpty()
        // Genres come from every link on the page whose href contains "/genero/", with the href as
        // id and link text as name.
        val genres = doc.select("a[href*='/genero/']").map { Genre(it.attr("href"), it.text()) }

        return Movie(
            id = id,
            title = title,
            overview = synopsis,
            poster = poster,
            genres = genres
        )
    }

    override suspend fun getTvShow(id: String): TvShow {
        val doc = service.getDocument(id)
        val title = doc.selectFirst("h1, h3.anime__details__title, .anime-title")?.text().orEmpty()
        val poster = findPoster(doc)
        val synopsis = doc.selectFirst(".sinopsis, .anime__details__text p, .description p")?.text().orEmpty()
        val genres = doc.select("a[href*='/genero/']").map { Genre(it.attr("href"), it.text()) }

        // The slug is the text after the last "/" of id, and it drives both the link matching and
        // the generated episode URLs.
        val currentSlug = id.trimEnd(*charArrayOf()).substringAfterLast("/")
        val episodes = mutableListOf<Episode>()

        // Episode pages live under $baseUrl/<slug>/<number>/, so the episode list is built as a range.
        doc.selectFirst("a[href*='/$currentSlug/'][href$='/']:not([href='$id'])")

        // Highest episode number among the links to this anime
        val epLinks = doc.select("a[href*='/$currentSlug/']")
        // Extracts the number right after the slug, e.g. an href ".../naruto/12/" yields 12; links
        // without digits there are dropped.
        val numbers = epLinks.mapNotNull {
            val href = it.attr("href")
            val match = Regex("/$currentSlug/(\\d+)").find(href)
            match?.groupValues?.get(1)?.toIntOrNull()
        }

        // Zero when no numbered episode link was found.
        val maxEp = numbers.maxOrNull() ?: 0

        // Also check for a "Episodios: XX" count in the text
        val infoText = doc.select("li, span, .info-item").find { it.text().contains("Episodios:", ignoreCase = true) }?.text()
        // Strips every non-digit from that element's text, e.g. "Episodios: 24" gives "24".
        val episodesCountStr = infoText?.replace(Regex("[^0-9]"), "")
        // A positive stated count wins over the highest linked number; an absent, unparsable or
        // zero count falls back to maxEp.
        val episodesCount = episodesCountStr?.toIntOrNull()?.takeIf { it > 0 } ?: maxEp

        // Builds episodes 1 through N at "$baseUrl/<slug>/<n>/", all reusing the show poster; with
        // a count of 0 the show gets no seasons at all.
        if (episodesCount > 0) {
            for (i in 1..episodesCount) {
                val epUrl = "$baseUrl/$currentSlug/$i/"
                episodes.add(
                    Episode(
                        id = epUrl,
                        number = i,
                        title = "Episodio $i",
                        poster = poster
                    )
                )
            }
        }

        // The season id appends "/season/1" to the show id, which getEpisodesBySeason splits off
        // to recover the show URL.
        return TvShow(
            id = id,
            title = title,
            overview = synopsis,
            poster = poster,
            genres = genres,
            seasons = if (episodes.isNotEmpty()) listOf(
                Season(
                    id = "$id/season/1",
                    number = 1,
                    title = "Temporada 1",
                    episodes = episodes
                )
            ) else emptyList()
        )
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // Everything from "/season/" on is removed, and the whole show page is fetched and parsed
        // again just to read its episode list.
        val tvId = seasonId.substringBefore("/season/")
        // The show has a single season, built by getTvShow
        val tvShow = getTvShow(tvId)
        return tvShow.seasons.firstOrNull()?.episodes ?: emptyList()
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // id can be like "/genero/accion/" or full url
        val genreUrl = if (id.startsWith("http")) id else if (id.startsWith("/")) "$baseUrl$id" else "$baseUrl/$id"

        val baseUrlStr = genreUrl.trimEnd(*charArrayOf())
        // Pages after the first append the number directly, e.g. ".../genero/accion/" with page 2
        // becomes ".../genero/accion/2".
        val url = if (page <= 1) {
            baseUrlStr
        } else {
            "$baseUrlStr$page"
        }

        // On failure the genre comes back with its id, a placeholder name and no shows.
        val doc = try {
            service.getDocument(url)
        } catch (e: Throwable) {
            null
        } ?: return Genre(id, "Género")

        // Cards are cast to Show, and any that are not a Show are dropped from the list.
        val animes = doc.select(".anime__item, .col-lg-3, article, .listanime, .anime_card, .list li, .card").mapNotNull { parseAnimeCard(it) as? Show }
        val finalAnimes = animes.ifEmpty {
            val fallback = mutableListOf<Show>()
            for (a in doc.select("h5 a[href], .anime__item__text a[href], .list li a[href]")) {
                val href = a.attr("href").takeIf { it.isNotEmpty() } ?: continue
                // Relative hrefs are made absolute against baseUrl, unlike the other link
                // fallbacks, which drop them.
                val absHref = if (href.startsWith("/")) "$baseUrl$href" else if (!href.startsWith("http")) "$baseUrl/$href" else href
                val title = a.text().trim().takeIf { it.isNotEmpty() } ?: continue
                if (absHref.matches(Regex(""))) continue

                val container = a.parents().firstOrNull { it.selectFirst("[data-setbg]") != null || it.selectFirst("img") != null }
                val bg = container?.selectFirst("[data-setbg]")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }
                    ?: container?.selectFirst("img")?.let { it.attr("data-src").takeIf { url -> url.isNotEmpty() } ?: it.attr("src") }

                fallback.add(TvShow(id = absHref, title = title, poster = bg))
            }
            fallback
        }.ifEmpty {
            // Only reached when both the cards and the link scan came up empty.
            parseAnimesJson(doc).filterIsInstance<Show>()
        }

        // The first heading supplies the title; without one it is derived from id, e.g.
        // "genero/artes-marciales" gives "Artes marciales".
        val title = doc.selectFirst("h1, h2, h3, h4.section-title, .title")?.text()?.trim() ?: id.trim(*charArrayOf()).substringAfterLast("/").replace("-", " ").capitalize()

        return Genre(id, title, finalAnimes)
    }

    override suspend fun getPeople(id: String, page: Int): People {
        // No request is made; the person comes back with its id and an empty name.
        return People(id, "")
    }

    /**
     * Collects servers from an inline "var servers" array, then from server buttons, then, only if
     * still empty, from iframes. A failed page fetch returns an empty list.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val servers = mutableListOf<Video.Server>()
        val doc = try {
            service.getDocument(id)
        } catch (e: Exception) {
            e.printStackTrace()
            return servers
        }

        try {
            // Buscar servidores en var servers = [...]
            val serverScriptRegex = Regex("var\\s+servers\\s*=\\s*(\\[.*?\\]);", RegexOption.DOT_MATCHES_ALL)
            val match = serverScriptRegex.find(doc.outerHtml())
            if (match != null) {
                val jsonServers = match.groupValues[1]
                try {
                    val arr = JSONArray(jsonServers)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // Entries without a "server" field are named by position, e.g. the third
                        // becomes "Servidor 3".
                        val name = obj.optString("server", "Servidor ${i + 1}")
                        val remoteBase64 = obj.optString("remote", "")
                        if (remoteBase64.isNotEmpty()) {
                            // The "remote" field holds the player URL in Base64; it is decoded as
                            // UTF-8, trimmed, and deduplicated by URL.
                            val decodedBytes = Base64.decode(remoteBase64, Base64.DEFAULT)
                            val decodedUrl = String(decodedBytes, Charsets.UTF_8).trim()
                            if (decodedUrl.isNotEmpty() && !servers.any { it.id == decodedUrl }) {
                                servers.add(Video.Server(decodedUrl, name))
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Buscar en botones de servidores
            for (element in doc.select("a.servers, a.btn-show")) {
                val name = element.text() ?: "Servidor"
                val urlParam = element.attr("")
                if (urlParam.isNotEmpty()) {
                    val remoteUrl = "$baseUrl/jkplayer/c1?u=$urlParam${name.lowercase()}"
                    if (!servers.any { it.name == name }) {
                        servers.add(Video.Server(remoteUrl, name))
                    }
                }
            }

            // Si no hay nada, buscar iframes directos
            if (servers.isEmpty()) {
                for (element in doc.select("iframe[src]")) {
                    var src = element.attr("src")
                    if (src.startsWith("//")) src = "https:$src"
                    if (src.isNotEmpty() && !src.contains("googletagmanager")) {
                        if (!servers.any { it.id == src }) {
                            servers.add(Video.Server(src, "Servidor ${servers.size + 1}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return servers
    }

    override suspend fun getVideo(server: Video.Server): Video {
        // The server id is the player URL itself, so extraction depends entirely on what
        // getServers stored there.
        return Extractor.extract(server.id)
    }

    /**
     * Turns one listing card into a Movie or TvShow, or null when it lacks a link or a title. The
     * first link's href is used unchanged as the id, while the poster is made absolute.
     */
    private fun parseAnimeCard(element: Element): AppAdapter.Item? {
        val a = element.selectFirst("a[href]") ?: return null
        val href = a.attr("href")
        if (href.isEmpty() || href.matches(Regex(""))) return null

        // The title comes from the first heading-like element, falling back to the link's title
        // attribute; an empty result rejects the card.
        val title = element.selectFirst("h5, h3, h4, .title, .anime__item__text h5")?.text()?.trim()
            ?: a.attr("title").trim()
        if (title.isEmpty()) return null

        // Poster priority: a data-setbg element, then the first img's data-setbg, data-src,
        // data-lazy-src, src and data-image, skipping empty values.
        val poster = element.selectFirst(".anime__item__pic[data-setbg], .set-bg[data-setbg], [data-setbg]")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }
            ?: element.selectFirst("img")?.let { img ->
                img.attr("data-setbg").takeIf { it.isNotEmpty() }
                    ?: img.attr("data-src").takeIf { it.isNotEmpty() }
                    ?: img.attr("data-lazy-src").takeIf { it.isNotEmpty() }
                    ?: img.attr("src").takeIf { it.isNotEmpty() }
                    ?: img.attr("data-image").takeIf { it.isNotEmpty() }
            }
        val absPoster = poster?.let {
            if (it.startsWith("http")) it
            else if (it.startsWith("//")) "https:$it"
            else if (it.startsWith("/")) "$baseUrl$it"
            else "$baseUrl/$it"
        }
        val itemText = element.text()

        // Detectar tipo basado en URL o etiquetas
        if (href.contains("/pelicula/") || itemText.contains("Pelicula", ignoreCase = true)) {
            return Movie(id = href, title = title, poster = absPoster)
        } else {
            return TvShow(id = href, title = title, poster = absPoster)
        }
    }

    /**
     * Reads the catalog list that some pages embed in a script, taking the first script containing
     * "var animes =" and assuming the assignment sits on a single line.
     */
    private fun parseAnimesJson(doc: Document): List<AppAdapter.Item> {
        val scriptTag = doc.select("script").firstOrNull { it.data().contains("var animes =") } ?: return emptyList()
        val scriptData = scriptTag.data()

        // Line of the form: var animes = {"data":[...]};
        val animesJsonLine = scriptData.lines().find { it.contains("var animes =") } ?: return emptyList()
        // Keeps only the text after the assignment, minus a trailing semicolon, so the JSON can be
        // parsed directly.
        val jsonString = animesJsonLine.substringAfter("var animes =").trim().removeSuffix(";").trim()

        val items = mutableListOf<AppAdapter.Item>()
        try {
            // Accepts either an object holding a "data" array or a bare array; an object without
            // "data" makes the array parse throw, which the catch turns into an empty result.
            val obj = if (jsonString.startsWith("[")) null else JSONObject(jsonString)
            val dataArr = obj?.optJSONArray("data") ?: JSONArray(jsonString)
            for (i in 0 until dataArr.length()) {
                val item = dataArr.optJSONObject(i) ?: continue
                var url = item.optString("url", "")
                val slug = item.optString("slug", "")
                // Entries lacking a url but carrying a slug get "$baseUrl/<slug>/".
                if (url.isEmpty() && slug.isNotEmpty()) url = "$baseUrl/$slug/"
                val title = item.optString("title", "")
                val image = item.optString("image", "")
                val tipo = item.optString("tipo", "")

                // Entries without a url and title are skipped; a "tipo" of "Pelicula", ignoring
                // case, makes a Movie, anything else a TvShow.
                if (url.isNotEmpty() && title.isNotEmpty()) {
                    if (tipo.equals("Pelicula", ignoreCase = true)) {
                        items.add(Movie(id = url, title = title, poster = image))
                    } else {
                        items.add(TvShow(id = url, title = title, poster = image))
                    }
                }
            }
        } catch (e: Exception) {
            // A parse error mid-array keeps the items collected up to that point.
            e.printStackTrace()
        }
        return items
    }

    /**
     * Tries the details-panel data-setbg, then any .set-bg data-setbg, then a poster img, and
     * finally the og:image meta tag.
     */
    private fun findPoster(doc: Document): String? {
        // Poster lookup, most specific source first
        doc.selectFirst(".anime__details__pic[data-setbg]")?.attr("data-setbg")?.let { if (it.isNotEmpty()) return it }
        doc.selectFirst(".anime__details__pic")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }?.let { return it }
        doc.selectFirst(".set-bg[data-setbg]")?.attr("data-setbg")?.takeIf { it.isNotEmpty() }?.let { return it }
        // The img branch returns src, else data-src even when empty; null results only when
        // neither a matching img nor the meta tag exists.
        return doc.selectFirst(".anime__details__pic img, .thumb img, .poster img")?.let { img ->
            img.attr("src").takeIf { it.isNotEmpty() } ?: img.attr("data-src")
        } ?: doc.selectFirst("meta[property='og:image']")?.attr("content")
    }
}

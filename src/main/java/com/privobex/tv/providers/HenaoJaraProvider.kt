/*
 * Scrapes an anime streaming site into the app's category, show, episode and server models. Each
 * public Provider method builds a listing or detail URL from baseUrl and fetches it through the
 * one shared Retrofit service using helpers that return null on failure. The results are then
 * parsed with Jsoup selectors, or with regexes run on the raw HTML text. Episode ids come out as
 * /ver/ page URLs, and getServers turns such a page into hex-decoded server URLs that getVideo
 * hands to Extractor. Network and parse failures become empty lists or placeholder titles instead
 * of exceptions; only coroutine cancellation is rethrown.
 */
package com.privobex.tv.providers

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
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.Regex
import kotlin.text.RegexOption
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

object HenaoJaraProvider : Provider {

    override val name: String = "HenaoJara"
    override val baseUrl: String = "https://ww1.henaojara.net"
    override val logo: String = "$baseUrl/favicon.ico"
    override val language: String = ""

    /**
     * Built once when the object is first used, so every request shares the same OkHttp client,
     * timeouts and base URL.
     */
    private val service = HenaoJaraService.build()

    // ─── Home ───────────────────────────────────────────────
    override suspend fun getHome(): List<Category> {
        val categories = arrayListOf<Category>()
        // If the home page can't be fetched, this returns an empty category list rather than
        // throwing.
        val doc = fetchDocument(baseUrl) ?: return categories

        val episodes = doc.select("").mapNotNull { element ->
            val href = element.attr("href").takeIf { it.contains("") && !it.contains("/ver/anime/") } ?: return@mapNotNull null
            val epUrl = href.normalizeUrl()
            val name = element.titleOf() ?: return@mapNotNull null
            val poster = element.selectFirst("img")?.findImgSrc()
            // Episode links on the home page are mapped to their show page by dropping the
            // trailing episode number, so tapping an item opens the whole show. For example, a
            // last segment of foo-12 gives baseUrl/anime/foo.
            val animeSlug = epUrl.extractAnimeSlugFromEpisodeUrl()
            val animeUrl = "$baseUrl/anime/$animeSlug"
            TvShow(
                id = animeUrl,
                title = name,
                poster = poster,
            )
        }.distinctBy { it.id }.take(20)

        if (episodes.isNotEmpty()) {
            categories.add(Category(name = "Últimos Episodios", list = episodes))
        }

        val latest = doc.select("a[href*='/anime/']").mapNotNull { element ->
            val href = element.attr("href").takeIf { it.contains("/anime/") } ?: return@mapNotNull null
            // Links into the filtered /animes? listing pages also match /anime/, so they are
            // dropped here.
            if (href.contains("/animes?")) return@mapNotNull null
            val showUrl = href.normalizeUrl()
            val name = element.titleOf() ?: return@mapNotNull null
            val poster = element.selectFirst("img")?.findImgSrc()
            TvShow(id = showUrl, title = name, poster = poster)
        }.distinctBy { it.id }.take(20)
        if (latest.isNotEmpty()) {
            categories.add(Category(name = "Últimos Animes", list = latest))
        }

        return categories
    }

    // ─── Search ─────────────────────────────────────────────
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        // A blank query returns a fixed list of browsable filter URLs instead of running a search;
        // getGenre later opens each id as a listing.
        if (query.isBlank()) {
            return listOf(
                Genre(id = "$baseUrl/animes?genero=accion", name = "Acción"),
                Genre(id = "$baseUrl/animes?genero=aventuras", name = "Aventuras"),
                Genre(id = "$baseUrl/animes?genero=comedia", name = "Comedia"),
                Genre(id = "$baseUrl/animes?genero=drama", name = "Drama"),
                Genre(id = "$baseUrl/animes?genero=fantasia", name = "Fantasía"),
                Genre(id = "$baseUrl/animes?genero=escolares", name = "Escolares"),
                Genre(id = "$baseUrl/animes?genero=misterio", name = "Misterio"),
                Genre(id = "$baseUrl/animes?genero=romance", name = "Romance"),
                Genre(id = "$baseUrl/animes?genero=shounen", name = "Shounen"),
                Genre(id = "$baseUrl/animes?genero=seinen", name = "Seinen"),
                Genre(id = "$baseUrl/animes?genero=sobrenatural", name = "Sobrenatural"),
                Genre(id = "$baseUrl/animes?genero=ciencia-ficcion", name = "Ciencia Ficción"),
                Genre(id = "$baseUrl/animes?genero=superpoderes", name = "Superpoderes"),
                Genre(id = "$baseUrl/animes?genero=ecchi", name = "Ecchi"),
                Genre(id = "$baseUrl/animes?genero=historico", name = "Histórico"),
                Genre(id = "$baseUrl/animes?tipo=pelicula", name = "Películas"),
                Genre(id = "$baseUrl/animes?estado=en-emision", name = "En Emisión"),
            )
        }
        // URLEncoder uses form encoding, so spaces become +, which a query string accepts. Page 1
        // omits the page parameter.
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val url = if (page > 1) "$baseUrl/animes?buscar=$encoded&page=$page"
        else "$baseUrl/animes?buscar=$encoded"
        val doc = fetchDocument(url) ?: return emptyList()
        return parseAnimeList(doc)
    }

    // ─── Movies ─────────────────────────────────────────────
    override suspend fun getMovies(page: Int): List<Movie> {
        val url = if (page > 1) "$baseUrl/animes?tipo=pelicula&page=$page"
        else "$baseUrl/animes?tipo=pelicula"
        val doc = fetchDocument(url) ?: return emptyList()
        // Listing entries are labelled by a nearby type text that may be missing, so shows are
        // converted to movies rather than dropped. The reverse happens in getTvShows.
        return parseAnimeList(doc).mapNotNull { item ->
            when (item) {
                is Movie -> item
                is TvShow -> Movie(id = item.id, title = item.title, poster = item.poster)
                else -> null
            }
        }
    }

    // ─── TV Shows ───────────────────────────────────────────
    override suspend fun getTvShows(page: Int): List<TvShow> {
        val url = if (page > 1) "$baseUrl/animes?tipo=anime&page=$page"
        else "$baseUrl/animes?tipo=anime"
        val doc = fetchDocument(url) ?: return emptyList()
        return parseAnimeList(doc).mapNotNull { item ->
            when (item) {
                is TvShow -> item
                is Movie -> TvShow(id = item.id, title = item.title, poster = item.poster)
                else -> null
            }
        }
    }

    // ─── Movie Detail ───────────────────────────────────────
    override suspend fun getMovie(id: String): Movie {
        // A failed fetch yields a placeholder movie titled "Error al cargar" instead of an
        // exception, so the detail screen still has something to show.
        val doc = fetchDocument(id) ?: run {
            return Movie(id = id, title = "Error al cargar")
        }
        val title = doc.selectFirst("")?.text()?.trim() ?: ""
        val poster = doc.selectFirst("meta[property='og:image']")?.attr("content")
            ?: doc.selectFirst(".poster img, .anime-image img, img.poster")?.findImgSrc()
        // The selectors are tried as one group, and the bare p means the first paragraph on the
        // page is used when no synopsis class exists.
        val overview = doc.selectFirst(".sinopsis, .synopsis, .description, p")?.text() ?: ""
        val genres = doc.select("a[href*='genero=']").map {
            Genre(id = it.attr("href").normalizeUrl(), name = it.text().trim())
        }
        return Movie(id = id, title = title, overview = overview, poster = poster, genres = genres)
    }

    // ─── TV Show Detail ─────────────────────────────────────
    override suspend fun getTvShow(id: String): TvShow {
        // Raw text is fetched instead of a Document because the episode parser runs regexes over
        // the HTML source. The same string is then parsed with id as base URI for the
        // selector-based fields.
        val rawHtml = fetchRawHtml(id) ?: run {
            return TvShow(id = id, title = "Error al cargar")
        }
        val doc = Jsoup.parse(rawHtml, id)
        val slug = id.trimEnd(*charArrayOf()).substringAfterLast("/")

        val title = doc.selectFirst("")?.text()?.trim() ?: ""
        val poster = doc.selectFirst("meta[property='og:image']")?.attr("content")
            ?: ("$baseUrl/cdn/img/anime/$slug" + "")
        val overview = doc.selectFirst("meta[property='og:description']")?.attr("content")
            ?: doc.selectFirst(".sinopsis, .synopsis, .description")?.text()
            ?: ""
        val genres = doc.select("a[href*='genero=']").map {
            Genre(id = it.attr("href").normalizeUrl(), name = it.text().trim())
        }.distinctBy { it.id }

        val episodes = parseEpisodesFromRawHtml(rawHtml, slug)
        // All episodes go into a single season 1 whose id is the show URL, so getEpisodesBySeason
        // refetches and reparses this same page.
        val season = if (episodes.isNotEmpty()) listOf(
            Season(id = id, number = 1, title = "Temporada 1", episodes = episodes)
        ) else emptyList()

        return TvShow(id = id, title = title, overview = overview, poster = poster, seasons = season, genres = genres)
    }

    // ─── Episodes ───────────────────────────────────────────
    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        val rawHtml = fetchRawHtml(seasonId) ?: return emptyList()
        val slug = seasonId.trimEnd(*charArrayOf()).substringAfterLast("/")
        return parseEpisodesFromRawHtml(rawHtml, slug)
    }

    // ─── Genre Detail ───────────────────────────────────────
    override suspend fun getGenre(id: String, page: Int): Genre {
        // Genre ids from search are absolute, but relative ids are accepted and prefixed with
        // baseUrl.
        val url = if (id.startsWith("http")) id else "${baseUrl}${id}"
        // The page parameter is joined with & or ? depending on whether the URL already has a
        // query. For example, /animes?genero=drama on page 2 becomes
        // baseUrl/animes?genero=drama&page=2.
        val pageUrl = if (page > 1) "$url${if (url.contains("?")) "&page=" else "?page="}$page" else url
        val doc = fetchDocument(pageUrl) ?: return Genre(id = id, name = "Género")
        val shows = parseAnimeList(doc).filterIsInstance<Show>()
        // The name falls back to the id only when no heading is found. For example,
        // ...genero=ciencia-ficcion becomes "Ciencia ficcion".
        val name = doc.selectFirst("h1, h2, .title")?.text()?.trim() ?: id.substringAfter("genero=").replace("-", " ")
            .replaceFirstChar { it.uppercase() }
        return Genre(id = id, name = name, shows = shows)
    }

    // ─── People ─────────────────────────────────────────────
    override suspend fun getPeople(id: String, page: Int): People {
        // Nothing is fetched; the site has no person pages here, so an empty-named People is
        // returned.
        return People(id = id, name = "")
    }

    // ─── Videos ─────────────────────────────────────────────
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val servers = arrayListOf<Video.Server>()

        // Cuando videoType es Movie y el id apunta a un anime→ buscar episodio 1
        val actualId = when {
            videoType is Video.Type.Movie && id.contains("/anime/") -> {
                // replace swaps every /anime/ for /ver/, and the -1 suffix targets the first
                // episode. For example, baseUrl/anime/foo becomes baseUrl/ver/foo-1.
                val slug = id.replace("/anime/", "/ver/")
                "$slug-1"
            }
            else -> id
        }

        val rawHtml = fetchRawHtml(actualId) ?: return servers
        val doc = Jsoup.parse(rawHtml, actualId)

        // 1. Buscar data-encrypt para cargar servidores vía AJAX
        val encryptMatch = """data-encrypt=["']([0-9a-fA-F\-]+)["']""".toRegex(
            RegexOption.IGNORE_CASE
        ).find(rawHtml)

        // When the page has a data-encrypt id, the server list is loaded by a separate POST. If
        // that request fails, the page's own HTML is parsed instead.
        val serversHtml = if (encryptMatch != null) {
            val encryptId = encryptMatch.groupValues[1]
            fetchServersHtml(encryptId, actualId) ?: rawHtml
        } else rawHtml

        // 2. Procesar bloques con la URL del servidor en hex
        parseJsBlocks(serversHtml, servers)

        // 3. Procesar <li encrypt="hex"> de la página
        if (servers.isEmpty()) {
            // Only runs when the block parser found nothing. Each encrypt attribute is
            // hex-decoded, and only results containing // count as URLs.
            doc.select("li[encrypt]").forEach { li ->
                val hexValue = li.attr("encrypt")
                if (hexValue.isNotBlank()) {
                    val url = hexDecode(hexValue)
                    if (url.isNotBlank() && url.contains("//")) {
                        val name = li.selectFirst("div")?.text()?.trim() ?: "Servidor ${servers.size + 1}"
                        // Protocol-relative URLs get https: so the extractors receive an absolute
                        // URL. Duplicates by final URL are skipped.
                        val finalUrl = if (url.startsWith("//")) "https:$url" else url
                        if (servers.none { it.id == finalUrl }) {
                            servers.add(Video.Server(id = finalUrl, name = name))
                        }
                    }
                }
            }
        }

        // 4. Fallback: iframes
        if (servers.isEmpty()) {
            // Last resort when no encoded server was found: external iframe sources in the
            // original page, with common non-video frames filtered out.
            Regex("""<iframe[^>]+src=["']((?:https?:)?//[^"']+)["']""",
                RegexOption.IGNORE_CASE)
                .findAll(rawHtml)
                .forEach { m ->
                    val iframeUrl = m.groupValues[1]
                    if (!iframeUrl.contains("about:blank") && !iframeUrl.contains("googletagmanager")
                        && !iframeUrl.contains("") && !iframeUrl.contains("google.com")) {
                        val fullUrl = if (iframeUrl.startsWith("//")) "https:$iframeUrl" else iframeUrl
                        if (servers.none { it.id == fullUrl }) {
                            servers.add(Video.Server(id = fullUrl, name = "Servidor ${servers.size + 1}"))
                        }
                    }
                }
        }

        return servers
    }

    /**
     * Appends to the caller's list instead of returning a new one, so server names numbered
     * "Servidor N" continue from entries already present.
     */
    private fun parseJsBlocks(html: String, servers: ArrayList<Video.Server>) {
        // Grupo 1: URL en hex; grupo 2: bloque con el nombre del servidor
        val regex = Regex(
            "",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        regex.findAll(html).forEach { match ->
            val hexUrl = match.groupValues[1]
            val block = match.groupValues[2]
            val decoded = hexDecode(hexUrl)
            if (decoded.isNotBlank() && decoded.contains("//")) {
                // The first span text in the block becomes the server name only if it is non-blank
                // and under 30 characters. Otherwise the name is "Servidor N", where N is the
                // current list size plus one.
                val name = Regex("<span[^>]*>([^<]+)</span>", RegexOption.IGNORE_CASE).find(block)
                    ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotBlank() && it.length < 30 }
                    ?: "Servidor ${servers.size + 1}"
                val finalUrl = if (decoded.startsWith("//")) "https:$decoded" else decoded
                if (servers.none { it.id == finalUrl }) {
                    servers.add(Video.Server(id = finalUrl, name = name))
                }
            }
        }
    }

    override suspend fun getVideo(server: Video.Server): Video {
        // The server id is the decoded player URL, and Extractor chooses how to resolve it into a
        // playable Video.
        return Extractor.extract(server.id, server)
    }

    // ─── Internal: Service ──────────────────────────────────
    interface HenaoJaraService {
        @GET
        suspend fun getDocument(@Url url: String): Document

        /**
         * Returns the unparsed body so callers can read the text with string(), which consumes the
         * body.
         */
        @GET
        suspend fun getRawHtml(@Url url: String): ResponseBody

        /**
         * The relative path hj resolves against the base URL. The Referer and X-Requested-With
         * headers make the POST look like the page's own AJAX request.
         */
        @FormUrlEncoded
        @POST("hj")
        suspend fun getServersHtml(
            @Field("acc") acc: String,
            @Field("i") encryptId: String,
            @Header("Referer") referer: String,
            @Header("X-Requested-With") xRequestedWith: String = "XMLHttpRequest",
        ): ResponseBody

        companion object {
            fun build(): HenaoJaraService {
                val client = OkHttpClient.Builder()
                    .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build()

                val retrofit = Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .client(client)
                    .addConverterFactory(JsoupConverterFactory.create())
                    .build()

                return retrofit.create(HenaoJaraService::class.java)
            }
        }
    }

    // ─── Helpers ────────────────────────────────────────────
    private suspend fun fetchDocument(url: String): Document? = try {
        service.getDocument(url)
    } catch (e: CancellationException) {
        // Cancellation must propagate so a cancelled coroutine stops; swallowing it here would
        // turn cancellation into an ordinary null result.
        throw e
    } catch (_: Throwable) {
        // Every other failure, including HTTP errors and parse errors, becomes null, and callers
        // map that to empty results or placeholders.
        null
    }

    private suspend fun fetchRawHtml(url: String): String? = try {
        service.getRawHtml(url).string()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

    private suspend fun fetchServersHtml(encryptId: String, referer: String): String? = try {
        // Sends the form fields acc=opt and i=<encrypt id>, using the episode page URL as Referer.
        val resp = service.getServersHtml(acc = "opt", encryptId = encryptId, referer = referer)
        resp.string()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

    private fun hexDecode(hex: String): String {
        return try {
            // Each pair of hex digits becomes one character; for example, 2f2f decodes to //. A
            // non-hex pair throws and yields an empty string, which callers reject because it
            // lacks //.
            hex.chunked(2).map { it.toInt(16).toChar() }.joinToString("")
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Prefers a heading or title-class child, then the title attribute, then the link's own text.
     * An empty but present heading returns an empty string without trying the fallbacks.
     */
    private fun Element.titleOf(): String? {
        val h3 = selectFirst("h3, h2, .title, .nombre")?.text()?.trim()
        if (h3 != null) return h3
        val attrTitle = attr("title").trim()
        if (attrTitle.isNotBlank()) return attrTitle
        val text = text().trim()
        // Link texts of three characters or fewer, such as "Ver", are treated as labels rather
        // than titles, and the link is skipped.
        if (text.isBlank() || text.length <= 3) return null
        return text
    }

    private fun parseAnimeList(doc: Document): List<AppAdapter.Item> {
        val items = arrayListOf<AppAdapter.Item>()
        doc.select("a[href*='/anime/']").forEach { element ->
            val href = element.attr("href").takeIf { it.contains("/anime/") } ?: return@forEach
            if (href.contains("/animes?") || href.contains("/anime/animes")) return@forEach
            val url = href.normalizeUrl()
            val name = element.titleOf() ?: return@forEach
            val poster = element.selectFirst("img")?.findImgSrc()
            // The media type is guessed from the first span, .tipo or .type element under the
            // link's parent; with no such text the item is treated as a show.
            val type = element.parent()?.selectFirst("span, .tipo, .type")?.text()?.lowercase() ?: ""
            if (type.contains("pelicula") || type.contains("película") || type.contains("movie")) {
                // Deduplication is per type, so the same URL can appear once as a Movie and once
                // as a TvShow if the labels differ.
                if (items.none { it is Movie && it.id == url }) {
                    items.add(Movie(id = url, title = name, poster = poster))
                }
            } else {
                if (items.none { it is TvShow && it.id == url }) {
                    items.add(TvShow(id = url, title = name, poster = poster))
                }
            }
        }
        return items
    }

    /** Parse episodes from the raw HTML of an anime page */
    private fun parseEpisodesFromRawHtml(rawHtml: String, slug: String): List<Episode> {
        val episodes = arrayListOf<Episode>()

        // 1. Bloque de episodios de la página
        val selEpsMatch = Regex("",
            RegexOption.DOT_MATCHES_ALL).find(rawHtml)
        // First strategy: find the page's episode block and read an episode number from each link
        // inside it. The URL is built from the slug, so slug foo and number 3 give a URL ending in
        // foo-3.
        if (selEpsMatch != null) {
            val linkRegex = Regex("")
            linkRegex.findAll(selEpsMatch.groupValues[1]).forEach { m ->
                val ep = m.groupValues[1].toIntOrNull() ?: return@forEach
                val url = baseUrl + "" + "$slug-$ep"
                // Duplicate numbers are skipped, and the first URL seen for a number wins.
                if (episodes.none { it.number == ep }) {
                    episodes.add(Episode(id = url, number = ep, title = "Episodio $ep"))
                }
            }
        }

        // 2. Fallback: buscar los links /ver/ del slug en el HTML
        if (episodes.isEmpty()) {
            // Fallback: the slug is placed into the pattern, so only /ver/ links of this show
            // match. Group 1 is the link and group 2 the episode number.
            val regex = Regex("""href=["']((?:https?://[^"']*)?/ver/""" + slug + "",
                RegexOption.IGNORE_CASE)
            regex.findAll(rawHtml).forEach { m ->
                val epUrl = m.groupValues[1]
                val epNum = m.groupValues[2].toIntOrNull() ?: return@forEach
                val url = epUrl.normalizeUrl()
                if (episodes.none { it.number == epNum }) {
                    episodes.add(Episode(id = url, number = epNum, title = "Episodio $epNum"))
                }
            }
        }

        // Sorting makes the episode order independent of the order the links appear in the page.
        return episodes.sortedBy { it.number }
    }

    /**
     * Reads the text after the last dash of the final path segment as the number. For example,
     * foo-12 gives 12; a segment with no dash, or a non-numeric tail, gives null.
     */
    private fun String.extractEpisodeNumberFromUrl(): Int? {
        val lastSegment = trimEnd(*charArrayOf()).substringAfterLast("/")
        val lastDash = lastSegment.lastIndexOf('-')
        if (lastDash >= 0) return lastSegment.substring(lastDash + 1).toIntOrNull()
        return null
    }

    private fun String.extractAnimeSlugFromEpisodeUrl(): String {
        val lastSegment = trimEnd(*charArrayOf()).substringAfterLast("/")
        // Strip only a trailing -N (episode number)
        val lastDash = lastSegment.lastIndexOf('-')
        // Only a numeric tail is removed, so a title like foo-bar keeps its dash: foo-bar-7 gives
        // foo-bar, and foo-bar stays foo-bar.
        if (lastDash >= 0) {
            val afterDash = lastSegment.substring(lastDash + 1)
            if (afterDash.toIntOrNull() != null) {
                return lastSegment.substring(0, lastDash)
            }
        }
        return lastSegment
    }

    private fun Element.findImgSrc(): String? {
        // data-src is checked first because lazily loaded images keep the real URL there. Inline
        // data:image values are placeholders and are rejected in both attributes.
        var src = attr("data-src")
        if (src.isBlank() || src.contains("data:image")) {
            src = attr("src")
            if (src.isBlank() || src.contains("data:image")) return null
        }
        return src
    }

    private fun String.normalizeUrl(): String = when {
        startsWith("http") -> this
        startsWith("//") -> "https:$this"
        startsWith("/") -> "$baseUrl$this"
        else -> "$baseUrl/$this"
    }
}

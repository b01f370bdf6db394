/*
 * Scrapes a live-TV channel listing site and exposes its channels as shows through the app's
 * provider interface. getHome, search and getTvShows each fetch the home page through one Retrofit
 * service and pass it to parseChannels, which keeps only links accepted by isValidChannel.
 * getTvShow turns one channel page into a show with one season and one episode whose ids are the
 * page URL. Playback then goes from getServers to getVideo, which follows nested iframes, sending
 * the previous page as Referer, until a regex, an unpacked script or a base64 payload yields an
 * http stream URL. All requests share one OkHttp client whose in-memory, per-host cookie store
 * carries cookies between those calls.
 */
package com.privobex.tv.providers

import android.util.Base64
import android.util.Log

import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.JsUnpacker
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

object TvLibrefutbolProvider: IptvProvider {
    private const val TAG = "TvLibrefutbol"
    override val name = "Tv Libre Futbol"
    override val baseUrl = "https://www.librefutbol2.com"
    override val logo = "https://i.ibb.co/q3v6R9qQ/librefutbol.jpg"
    override val language = ""

    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Safari/537.36"

    /**
     * Every request gets 30-second connect and read timeouts, and the interceptor overwrites
     * User-Agent, so the value getVideo returns in its headers matches the one the pages were
     * fetched with.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            // Cookies live only in memory, keyed by exact host name, so they are lost when the
            // object is recreated; the concurrent map lets overlapping requests save and load
            // without extra locking.
            private val store = ConcurrentHashMap<String, List<Cookie>>()
            override fun saveFromResponse(u: HttpUrl, cookies: List<Cookie>) {
                // New cookies replace stored ones with the same name and the rest are kept, e.g.
                // stored [a=1, b=2] plus response [b=3] gives [a=1, b=3].
                store.merge(u.host, cookies) { old, new -> old.filter { o -> new.none { it.name == o.name } } + new }
            }
            // Lookup is by exact host, so cookies saved for one subdomain are not sent to another.
            override fun loadForRequest(u: HttpUrl): List<Cookie> = store[u.host] ?: emptyList()
        })
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .build())
        }
        .build()

    private val service = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(JsoupConverterFactory.create())
        .client(client)
        .build()
        .create(Service::class.java)

    /**
     * Referer defaults to the site root with a trailing slash; getVideo overrides it on each
     * iframe hop.
     */
    interface Service {
        @GET
        suspend fun getPage(
            @Url url: String,
            @Header("Referer") referer: String = "$baseUrl/"
        ): Document
    }

    /**
     * Uses two strategies: first it looks for HTML embedded in inline scripts, and only if that
     * finds nothing does it scan image links in the page itself; results are de-duplicated by URL.
     */
    private fun parseChannels(doc: Document): List<TvShow> {
        val channels = mutableListOf<TvShow>()

        doc.select("script").forEach { script ->
            val content = script.data()
            if (content.contains("homeChannels") || content.contains("const channels")) {
                try {
                    // Takes everything between the first and last backtick; if the script has no
                    // backtick both calls return the whole script text, which is then parsed as
                    // HTML.
                    val start = content.substringAfter("`")
                    val jsHtml = start.substringBeforeLast("`")
                    // Short literals of 100 characters or fewer are skipped as too small to hold a
                    // channel list.
                    if (jsHtml.length > 100) {
                        val evalDoc = Jsoup.parse(jsHtml)
                        evalDoc.select("").forEach { a ->
                            var url = a.attr("href")
                            val rawTitle = a.text().trim().ifEmpty { a.selectFirst("img")?.attr("")  ?: "" }
                            
                            val img = a.select("img").find { 
                                val s = it.attr("src").lowercase()
                                !s.contains("paypal") && !s.contains("pago") && !s.contains("donar") && 
                                !s.contains("pay.png") && !s.contains("cafecito") && !s.contains("") && s.length > 0
                            } ?: a.selectFirst("img")
                            var poster = img?.attr("src") ?: ""
                            
                            // A relative poster gets the base URL prefixed, e.g. "/img/a.png"
                            // becomes baseUrl + "/img/a.png"; an empty poster becomes the base URL
                            // plus a slash.
                            if (!poster.startsWith("http")) poster = "$baseUrl/${poster.removePrefix("/")}"

                            if (isValidChannel(url, rawTitle)) {
                                // The link is made absolute only after validation, because
                                // isValidChannel accepts relative links.
                                if (!url.startsWith("http")) url = "$baseUrl/${url.removePrefix("/")}"
                                channels.add(TvShow(
                                    id = url, title = rawTitle, poster = poster, banner = poster, provider = name
                                ))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure in one script is logged and the loop moves to the next script;
                    // channels already collected are kept.
                    Log.e(TAG, "Error procesando script de canales: ${e.message}")
                }
            }
        }

        // The fallback runs only when the script pass produced no channel at all, and it resolves
        // links with abs:href.
        if (channels.isEmpty()) {
            doc.select("a:has(img)").forEach { a ->
                val url = a.attr("abs:href").ifEmpty { a.attr("href") }
                val img = a.select("img").find { 
                    val s = it.attr("src").lowercase()
                    !s.contains("paypal") && !s.contains("donar") && !s.contains("pago") && !s.contains("") && s.length > 0
                } ?: a.selectFirst("img")
                
                val title = img?.attr("")?.trim() ?: a.text().trim()
                val poster = img?.attr("abs:src") ?: img?.attr("src") ?: ""

                if (isValidChannel(url, title)) {
                    channels.add(TvShow(id = url, title = title, poster = poster, banner = poster, provider = name))
                }
            }
        }

        // distinctBy keeps the first channel seen for each URL.
        val result = channels.distinctBy { it.id }
        Log.d(TAG, "âœ… Canales rescatados: ${result.size}")
        return result
    }

    private fun isValidChannel(url: String, title: String): Boolean {
        val cleanUrl = url.trim().removeSuffix("/")
        val baseCleanUrl = baseUrl.removeSuffix("/")
        
        return url.isNotEmpty() && 
               title.isNotEmpty() && 
               (url.startsWith(baseUrl) || !url.startsWith("http")) &&
               cleanUrl != baseCleanUrl &&
               !url.contains("linktre.online") && 
               !url.contains("paypal.com") && 
               !url.contains("/category/") && 
               !url.contains("/tag/") &&
               !title.contains("Telegram", true) && 
               !title.contains("Soporte", true)
    }

    /**
     * Keyword categories filter titles without regard to case, so a channel can land in several.
     * The async blocks run in the caller's scope, awaitAll keeps their listed order, and any
     * exception leaves only the support category.
     */
    override suspend fun getHome(): List<Category> = coroutineScope {
        val categories = mutableListOf<Category>()
        try {
            val doc = service.getPage(baseUrl)
            val allChannels = parseChannels(doc)
            
            if (allChannels.isNotEmpty()) {
                val definitions = listOf(
                    async { Category("Todos los Canales", allChannels) },
                    async { Category("Deportes", allChannels.filter { tv -> listOf("sport", "espn", "", "", "direct").any { tv.title.contains(it, true) } }) },
                    async { Category("Noticias", allChannels.filter { tv -> listOf("news", "noticia", "", "").any { tv.title.contains(it, true) } }) },
                    async { Category("Cine y Series", allChannels.filter { tv ->
                        listOf("", "max", "cine", "warner", "star", "", "film", "movie").any { tv.title.contains(it, true) }
                    }) }
                )
                // Categories whose filter matched nothing are dropped; the support category below
                // is always appended.
                categories.addAll(definitions.awaitAll().filter { it.list.isNotEmpty() })
            }
            
            categories.add(Category("Soporte y Ayuda", listOf(
                getInfoItem("creador-info"),
                getInfoItem("apoyo-info")
            )))
            
            categories
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
            listOf(Category("Soporte y Ayuda", listOf(getInfoItem("creador-info"), getInfoItem("apoyo-info"))))
        }
    }

    /**
     * Every call re-downloads and re-parses the home page, and page is ignored, so each page
     * returns the same list; an empty query matches every channel.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> = try {
        val doc = service.getPage(baseUrl)
        val all = parseChannels(doc)
        all.filter { it.title.contains(query, true) }
    } catch (e: Exception) { emptyList() }

    override suspend fun getMovies(page: Int) = emptyList<Movie>()
    /**
     * page is ignored, so every page returns the full channel list.
     */
    override suspend fun getTvShows(page: Int) = try {
        val doc = service.getPage(baseUrl)
        parseChannels(doc)
    } catch (e: Exception) { emptyList() }

    override suspend fun getMovie(id: String): Movie = throw Exception("Not supported")
    
    /**
     * The two info ids are answered locally without a network request.
     */
    override suspend fun getTvShow(id: String) = if (id == "creador-info" || id == "apoyo-info") {
        getInfoItem(id)
    } else {
        try {
            val doc = service.getPage(id)
            val title = doc.selectFirst("h1, h2, .title, .entry-title")?.text() ?: "Canal en Vivo"
            
            val badWords = listOf("paypal", "pago", "donar", "pay.png", "", "cafecito", "mercado", "donate", "buy",
                "telegram", "whatsapp", "facebook", "twitter", "instagram", "share", "", "banner", "pixel", "button", "btn", "favicon")

            // The logo is chosen in three tiers: featured-image classes, then content images whose
            // alt or src contains a title word, then any content image with a non-empty src; every
            // tier rejects a src containing a blocked word.
            var logoEl = doc.select("img.wp-post-image, img.attachment-post-thumbnail").find { el ->
                val src = el.attr("src").lowercase()
                badWords.none { src.contains(it) }
            }

            if (logoEl == null) {
                // Splits the lowercased title on single spaces and keeps words longer than three
                // letters, e.g. "Canal Fox Sports HD" gives "canal" and "sports".
                val titleParts = title.lowercase().split(" ").filter { it.length > 3 }
                logoEl = doc.select(".entry-content img, .post-content img, article img").find { el ->
                    val alt = el.attr("").lowercase()
                    val src = el.attr("src").lowercase()
                    val matchesTitle = titleParts.any { word -> alt.contains(word) || src.contains(word) }
                    matchesTitle && badWords.none { src.contains(it) }
                }
            }

            if (logoEl == null) {
                logoEl = doc.select(".entry-content img, .card-body img").find { el ->
                    val src = el.attr("src").lowercase()
                    badWords.none { src.contains(it) } && src.isNotEmpty()
                }
            }

            var logo = logoEl?.let { it.attr("abs:src").ifEmpty { it.attr("src") } } ?: ""
            
            if (!logo.startsWith("http") && logo.isNotEmpty()) logo = "$baseUrl/${logo.removePrefix("/")}"
            
            val description = doc.selectFirst(".entry-content p, .card-body p, p")?.text() ?: "Canal de TV por Internet en vivo."
            
            // Season and episode both reuse the page URL as id, so getServers later receives the
            // channel page URL.
            val season = Season(
                id = id, number = 1, title = "En Vivo",
                episodes = listOf(Episode(id = id, number = 1, title = "Directo", poster = logo))
            )
            
            TvShow(
                id = id, title = title, overview = description, poster = logo, banner = logo,
                seasons = listOf(season), provider = name
            )
        } catch (e: Exception) { TvShow(id = id, title = "Error al cargar seÃ±al", provider = name) }
    }
    
    /**
     * Always returns one episode whose id is the season id, which is the channel page URL.
     */
    override suspend fun getEpisodesBySeason(seasonId: String) = listOf(Episode(id = seasonId, number = 1, title = "SeÃ±al en Directo"))
    override suspend fun getGenre(id: String, page: Int): Genre = throw Exception("Not supported")
    override suspend fun getPeople(id: String, page: Int): People = throw Exception("Not supported")

    /**
     * Fetches the channel page and collects server links by their text; any error returns an empty
     * list.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        return try {
            val doc = service.getPage(id)
            val servers = mutableListOf<Video.Server>()

            doc.select("").forEach { a ->
                val name = a.text().trim()
                val url = a.attr("abs:href").ifEmpty { a.attr("href") }

                if (url.isNotEmpty() && 
                    (name.contains("", true) || name.contains("Servidor", true) || name.contains("", true))) {
                    // Relative server links get the base URL prefixed.
                    val finalUrl = if (!url.startsWith("http")) "$baseUrl/${url.removePrefix("/")}" else url
                    servers.add(Video.Server(id = finalUrl, name = name))
                }
            }

            // With no server links, a page that still has an iframe becomes its own server, so
            // getVideo starts at the page and follows the iframe.
            if (servers.isEmpty()) {
                if (doc.select("iframe").isNotEmpty()) {
                    servers.add(Video.Server(id = id, name = "Reproductor AutomÃ¡tico"))
                }
            }
            servers.distinctBy { it.id }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Each page is tried in order: the regexes on the raw HTML, then packed scripts after
     * unpacking, then base64 payloads; otherwise the first iframe is followed. The first http
     * result wins, and its Referer header is the page where it was found.
     */
    override suspend fun getVideo(server: Video.Server): Video {
        var currentUrl = server.id
        var referer = baseUrl
        var attempt = 0
        // attempt runs from 0 to 5, so at most six pages are fetched.
        val maxAttempts = 6
        
        val patterns = listOf(
            Regex("[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']"),
            Regex("source\\s*:\\s*[\"']([^\"']+)[\"']"),
            Regex("file\\s*:\\s*[\"']([^\"']+)[\"']"),
            Regex("var\\s+src\\s*=\\s*[\"']([^\"']+)[\"']"),
            Regex("[\"'](https?://[^\"']+\\.mp4[^\"']*)[\"']"),
            Regex("src\\s*:\\s*[\"']([^\"']+)[\"']")
        )

        try {
            while (attempt < maxAttempts) {
                val doc = service.getPage(currentUrl, referer = referer)
                val html = doc.html()

                // Patterns are tried in list order, and find returns only the first match of each;
                // if that match is not an http URL, later matches of the same pattern are not
                // examined.
                for (pattern in patterns) {
                    val match = pattern.find(html)
                    if (match != null) {
                        val streamUrl = match.groupValues[1].replace("\\/", "/")
                        if (streamUrl.startsWith("http")) {
                            return Video(source = streamUrl, headers = mapOf("Referer" to currentUrl, "User-Agent" to USER_AGENT))
                        }
                    }
                }

                doc.select("script").forEach { script ->
                    val data = script.data()
                    if (data.contains("eval(function")) {
                        // A script that fails to unpack contributes an empty string, so no pattern
                        // matches it.
                        val unpacked = JsUnpacker(data).unpack() ?: ""
                        patterns.forEach { p ->
                            val match = p.find(unpacked)
                            if (match != null) {
                                val streamUrl = match.groupValues[1].replace("\\/", "/")
                                if (streamUrl.startsWith("http")) return Video(source = streamUrl, headers = mapOf("Referer" to currentUrl, "User-Agent" to USER_AGENT))
                            }
                        }
                    }
                }

                if (html.contains("const decodedURL") || html.contains("atob(")) {
                    doc.select("script").forEach { script ->
                        val data = script.data()
                        if (data.contains("atob(")) {
                            // Takes the text between the first atob(" and the following ");
                            // single-quoted literals are not handled, and if the marker is missing
                            // the whole script is passed to the decoder, whose failure is
                            // swallowed below.
                            val b64 = data.substringAfter("atob(\"").substringBefore("\")")
                            try {
                                var result = String(Base64.decode(b64, Base64.DEFAULT))
                                // Unwrap up to two more layers of nested atob() or plain base64
                                repeat(2) {
                                    // Each of the two passes either extracts a nested atob literal
                                    // or, if the text is not yet a URL, tries plain base64; for
                                    // example a literal that decodes to base64 text of an http URL
                                    // resolves on the first pass.
                                    if (result.contains("atob(")) result = String(Base64.decode(result.substringAfter("atob(\"").substringBefore("\")"), Base64.DEFAULT))
                                    else if (!result.startsWith("http")) try { result = String(Base64.decode(result, Base64.DEFAULT)) } catch (e: Exception) {}
                                }
                                if (result.startsWith("http")) return Video(source = result, headers = mapOf("Referer" to currentUrl, "User-Agent" to USER_AGENT))
                            } catch (e: Exception) {}
                        }
                    }
                }

                // The first iframe with a non-empty src is preferred; data-src is used only when
                // no iframe has src.
                val nextIframe = doc.select("iframe").find { it.attr("src").isNotEmpty() }?.attr("src")
                                 ?: doc.select("iframe").find { it.attr("data-src").isNotEmpty() }?.attr("data-src")

                // Stops when there is no iframe, or when the raw attribute equals the current URL,
                // which guards against a page that frames itself.
                if (nextIframe.isNullOrEmpty() || nextIframe == currentUrl) break
                
                referer = currentUrl
                // Relative iframe paths resolve against the current page; a URL that cannot be
                // resolved ends the loop.
                currentUrl = currentUrl.toHttpUrl().resolve(nextIframe)?.toString() ?: break
                attempt++
            }
        } catch (e: Exception) {}

        // An empty source means no stream was found on any page or an exception ended the search.
        return Video(source = "", subtitles = emptyList())
    }

    /**
     * Only "creador-info" selects the support variant; any other id, not only "apoyo-info", gets
     * the other variant.
     */
    private fun getInfoItem(id: String): TvShow {
        val isSupport = id == "creador-info"
        val title = if (isSupport) "Reportar problemas" else ""
        val logo = if (isSupport) "" else "https://i.ibb.co/B5gKLkqS/nuevo-formato-2-K-202604112205.jpg"
        val msg = if (isSupport) "@usuario_demo" else "Apoya el proyecto."
        return TvShow(id = id, title = title, poster = logo, banner = logo, overview = msg, provider = name)
    }
}

/*
 * Scrapes a Spanish-language series site into the app's models: each public method fetches an HTML
 * page through a Retrofit service that returns Jsoup Documents, then CSS selectors pick out
 * titles, posters, seasons, episodes and player links. Ids are page URLs, so data flows from
 * listing pages (getHome, search, getTvShows, getGenre) to getTvShow, whose season URLs feed
 * getEpisodesBySeason, whose episode URLs feed getServers and then getVideo. Movies and people are
 * not supported and return placeholders. When a page offers no image, a poster URL is guessed from
 * the page slug.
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
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.ProviderHtmlHeaders
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

object VerOnlineProvider : Provider {

    override val name = "VerOnline"
    override val baseUrl = "https://www.veronline.tax"
    override val logo = "https://img.icons8.com/color/96/drama--v1.png"
    override val language = "es"

    /**
     * Used only by resolveImensPoort, whose separately built client does not get the shared
     * provider headers.
     */
    private const val MOBILE_UA =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    private interface VerOnlineService {

        @retrofit2.http.GET
        suspend fun getDocument(@retrofit2.http.Url url: String): Document

        companion object {
            fun build(): VerOnlineService {
                // The OkHttp builder is passed through ProviderHtmlHeaders with baseUrl before it
                // is built, so every request made by this service goes through that setup.
                val client = ProviderHtmlHeaders
                    .withHtmlProviderHeaders(
                        OkHttpClient.Builder(),
                        baseUrl
                    )
                    .build()

                // Retrofit rejects a base URL without a trailing slash, hence the appended "/".
                return retrofit2.Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .client(client)
                    .addConverterFactory(JsoupConverterFactory.create())
                    .build()
                    .create(VerOnlineService::class.java)
            }
        }
    }

    /**
     * Built once when the object is first initialized and shared by every method below.
     */
    private val service = VerOnlineService.build()

    /**
     * Home is just the first listing page; an empty page yields no category rather than an empty
     * one, and fetch errors from getTvShows propagate.
     */
    override suspend fun getHome(): List<Category> {
        val items = getTvShows(1)
        return if (items.isNotEmpty()) listOf(Category("Series Online", items)) else emptyList()
    }

    /**
     * A blank query returns a fixed genre menu instead of searching; the absolute genre URLs are
     * used as-is by getGenre.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isBlank()) {
            return listOf(
                Genre("${baseUrl}/series-online/drama", "Drama"),
                Genre("${baseUrl}/series-online/comedia", "Comedia"),
                Genre("${baseUrl}/series-online/crimen", "Crimen"),
                Genre("${baseUrl}/series-online/sci-fi-et-fantasy", "Sci-Fi & Fantasy"),
                Genre("${baseUrl}/series-online/action-et-adventure", "Acción & Aventura"),
                Genre("${baseUrl}/series-online/animacion", "Animación"),
                Genre("${baseUrl}/series-online/misterio", "Misterio"),
                Genre("${baseUrl}/series-online/documental", "Documental"),
                Genre("${baseUrl}/series-online/familia", "Familia"),
                Genre("${baseUrl}/series-online/reality", "Reality"),
                Genre("${baseUrl}/series-online/kids", "Kids"),
                Genre("${baseUrl}/series-online/war-et-politics", "Guerra & Política")
            )
        }

        // The query is form-encoded: spaces become "+", other reserved characters are escaped.
        val url = "${baseUrl}/search.html?q=${URLEncoder.encode(query, "UTF-8")}"
        // Network and parse failures both end in an empty result here, unlike getTvShows, which
        // lets exceptions propagate.
        val doc = try {
            service.getDocument(url)
        } catch (_: Exception) {
            return emptyList()
        }
        return try {
            parseSeriesFromDoc(doc)
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun getMovies(page: Int): List<Movie> = emptyList()

    override suspend fun getTvShows(page: Int): List<TvShow> {
        // Page 1 and anything below it map to the unnumbered listing; page 3 gives
        // "/series-online/page-3.html".
        val url = if (page <= 1) {
            "${baseUrl}/series-online.html"
        } else {
            "${baseUrl}/series-online/page-$page.html"
        }
        val doc = service.getDocument(url)
        return parseSeriesFromDoc(doc)
    }

    override suspend fun getMovie(id: String): Movie = Movie(id = id, title = "")

    /**
     * The id is the show page URL. The poster falls back from og:image to the first image in known
     * containers (lazy-load data-src first) and finally to a guessed URL.
     */
    override suspend fun getTvShow(id: String): TvShow {
        val doc = service.getDocument(id)

        val title = doc.selectFirst("h1, h2.titulo, .entry-title")?.text()?.trim() ?: ""
        val poster = doc.selectFirst("meta[property=og:image]")?.attr("content")
            ?: doc.selectFirst(".serie-poster img, .poster img, .img-poster img, .entry-content img")?.let {
                it.attr("data-src").ifEmpty { it.attr("src") }
            }
            ?: predictPoster(id)
        val description = doc.selectFirst(".sinopsis p, .synopsis p, p.desc, .description")?.text()
            ?: doc.selectFirst("meta[name=description], meta[property=og:description]")?.attr("content")

        // The broad "/series-online/" selector also catches show links; the regex keeps only hrefs
        // ending in a known genre slug, then duplicates by href are dropped.
        val genreLinks = doc.select(".generos a, .genres a, a[href*=/series-online/]")
        val genres = genreLinks.filter { el ->
            val href = el.attr("href")
            href.matches(Regex(".*/(drama|comedia|crimen|misterio|animacion|familia|reality|documental|kids|sci-fi-et-fantasy|action-et-adventure|war-et-politics)$"))
        }.map { el -> Genre(el.attr("href"), el.text()) }.distinctBy { it.id }

        // Season links contain "-temporada-", end in ".html" and are not episode links; repeated
        // hrefs are kept once.
        val seasonLinks = doc.select("a[href*=-temporada-]").filter { el ->
            val href = el.attr("href")
            !href.contains("-capitulo-") && href.endsWith(".html")
        }.distinctBy { it.attr("href") }

        val seasons = if (seasonLinks.isNotEmpty()) {
            seasonLinks.mapIndexedNotNull { index, el ->
                val seasonUrl = el.attr("href")
                if (seasonUrl.isEmpty()) return@mapIndexedNotNull null
                // The number comes from the URL, else from list position; "...-temporada-2.html"
                // gives 2. Episodes stay empty and are loaded later by getEpisodesBySeason with
                // the season URL.
                val seasonNumber = extractSeasonNumber(seasonUrl) ?: (index + 1)
                val seasonName = el.text().trim().ifEmpty { "Temporada $seasonNumber" }
                Season(
                    id = seasonUrl,
                    number = seasonNumber,
                    title = seasonName,
                    episodes = emptyList()
                )
            }.sortedBy { it.number }
        } else {
            // No season links: the page itself lists the episodes
            val embeddedEpisodes = parseEpisodesFromDoc(doc, poster)
            // A single season whose id is the show URL, so getEpisodesBySeason on it re-parses
            // this same page.
            listOf(
                Season(
                    id = id,
                    number = 1,
                    title = "Temporada 1",
                    episodes = embeddedEpisodes
                )
            )
        }

        return TvShow(
            id = id,
            title = title,
            overview = description,
            poster = poster,
            seasons = seasons,
            genres = genres
        )
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // seasonId is a season page URL; its og:image, if present, becomes the fallback thumbnail
        // for episodes.
        val doc = service.getDocument(seasonId)
        val poster = doc.selectFirst("meta[property=og:image]")?.attr("content")
            ?: predictPoster(seasonId)
        return parseEpisodesFromDoc(doc, poster)
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // A relative id is prefixed with baseUrl; the name is the last segment, e.g.
        // "/series-online/sci-fi-et-fantasy" gives "sci fi et fantasy"; page 2 adds "/page-2.html".
        val url = (if (id.startsWith("http")) id else "${baseUrl}${id}") + if (page > 1) "/page-$page.html" else ""
        val doc = service.getDocument(url)
        return Genre(id, id.substringAfterLast("/").replace("-", " "), parseSeriesFromDoc(doc))
    }

    override suspend fun getPeople(id: String, page: Int): People = People(id, "")

    /**
     * The id is an episode page URL. Three tiers are tried in order, each only if the earlier ones
     * found nothing: player elements, gateway links, then generic off-site embed links.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val doc = service.getDocument(id)
        val servers = mutableListOf<Video.Server>()

        doc.select(".player[data-url], .player[data-link]").forEach { btn ->
            val rawUrl = btn.attr("data-url").ifEmpty { btn.attr("data-link") }
            if (rawUrl.isEmpty()) return@forEach

            // Streamer URLs are decoded here, so the server id is normally already the target;
            // getVideo decodes again only if "/streamer/" remains.
            val serverUrl = when {
                rawUrl.contains("/streamer/") -> decodeStreamer(rawUrl)
                else -> rawUrl
            }

            // Numbering uses the count of accepted servers, so the third kept unnamed player
            // becomes "Servidor 3"; skipped duplicates do not advance it.
            val name = btn.text().trim().ifEmpty { "Servidor ${servers.size + 1}" }
            // Duplicates by URL are skipped; decodeStreamer returns its input on error, so a
            // failed decode still keeps the raw URL.
            if (serverUrl.isNotEmpty() && servers.none { it.id == serverUrl }) {
                servers.add(Video.Server(serverUrl, name))
            }
        }

        if (servers.isEmpty()) {
            // Only absolute gateway links are kept, deduplicated by href.
            doc.select("a[href*=imens-poort]").forEach { a ->
                val href = a.attr("href")
                if (href.startsWith("http")) {
                    val name = a.text().trim().ifEmpty { "Ver Online (Gateway)" }
                    if (servers.none { it.id == href }) {
                        servers.add(Video.Server(href, name))
                    }
                }
            }
        }

        if (servers.isEmpty()) {
            // Last resort: absolute off-site links that look like embeds, capped at the first
            // five, with no duplicate check.
            doc.select("a[href]").filter { a ->
                val href = a.attr("href")
                href.startsWith("http") &&
                    !href.contains("veronline") &&
                    (href.contains("embed") || href.contains("/e/") || href.contains("?s="))
            }.take(5).forEach { a ->
                val href = a.attr("href")
                servers.add(Video.Server(href, "Servidor ${servers.size + 1}"))
            }
        }

        return servers
    }

    /**
     * Order matters: a decoded streamer target may itself be a gateway URL, which is then resolved
     * before extraction.
     */
    override suspend fun getVideo(server: Video.Server): Video {
        var videoUrl = server.id

        if (videoUrl.contains("/streamer/")) {
            videoUrl = decodeStreamer(videoUrl)
        }

        if (videoUrl.contains("imens-poort")) {
            videoUrl = resolveImensPoort(videoUrl)
        }

        println("VerOnline getVideo: ${server.id} -> $videoUrl")
        return Extractor.extract(videoUrl, server)
    }

    // The part after "/streamer/" is the Base64-encoded target URL
    private fun decodeStreamer(url: String): String {
        // On any decoding error the input URL is returned unchanged, so callers always get a
        // non-empty string back from a non-empty input.
        return try {
            val encoded = url.substringAfter("/streamer/")
            val decoded = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
            val result = String(decoded, Charsets.UTF_8)
            println("VerOnline decoded streamer: $url -> $result")
            result
        } catch (e: Exception) {
            println("VerOnline decode error: ${e.message}")
            url
        }
    }

    // Follows the gateway page and picks the embed link it points to; falls back to the final URL
    private fun resolveImensPoort(url: String): String {
        // A new client is built per call; execute() below blocks the calling thread for up to the
        // 20-second timeouts.
        val client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        return try {
            // The mobile User-Agent and the site as Referer are sent with the gateway request.
            val response = client.newCall(
                Request.Builder().url(url)
                    .header("User-Agent", MOBILE_UA)
                    .header("Referer", baseUrl)
                    .build()
            ).execute()

            val body = response.body?.string() ?: ""
            // The URL of the last request after redirects, which tells whether the gateway page
            // was left.
            val finalUrl = response.request.url.toString()

            // Only a response still on the gateway is parsed; otherwise the redirect target is
            // returned. Fallbacks run in order: a button or known-host link, an iframe, then a
            // host-pattern regex over the raw body.
            if (finalUrl.contains("imens-poort")) {
                val doc = Jsoup.parse(body)
                val targetLink = doc.select("a.btn, a[href*=voe], a[href*=masuk], a[href*=hanerix]")
                    .firstOrNull()?.attr("href")

                if (!targetLink.isNullOrEmpty()) return targetLink

                val iframeSrc = doc.selectFirst("iframe[src]")?.attr("src")
                if (!iframeSrc.isNullOrEmpty()) {
                    return if (iframeSrc.startsWith("//")) "https:$iframeSrc" else iframeSrc
                }

                val embedMatch = Regex("""(https?://(voe\.sx|masukestin\.com|hanerix\.com|embed69\.com)/e/[a-zA-Z0-9]+)""")
                    .find(body)
                if (embedMatch != null) return embedMatch.groupValues[1]
            }

            // Reached when nothing matched; any exception instead returns the original URL.
            finalUrl
        } catch (e: Exception) {
            url
        }
    }

    /**
     * Two passes: item cards first, and only if none yield a show, bare heading links.
     */
    private fun parseSeriesFromDoc(doc: Document): List<TvShow> {
        val items = doc.select(".shortstory, .item, .post-item, .serie-item, .container-item, .entry-item")
        // The link is the card's heading link, else its first series link with visible text; cards
        // with neither are skipped.
        val list = items.mapNotNull { el ->
            val link = el.selectFirst("h4 a, .title a, .short-link a")
                ?: el.select("a[href*=/series-online/]").firstOrNull { it.text().trim().isNotEmpty() }
                ?: return@mapNotNull null

            val href = link.attr("href")
            // Only ".html" show pages are kept; season and episode pages are excluded so the list
            // holds shows alone.
            if (href.isEmpty() || !href.endsWith(".html")) return@mapNotNull null
            if (href.contains("-temporada-") || href.contains("-capitulo-")) return@mapNotNull null

            val title = link.text().trim()
            if (title.isEmpty()) return@mapNotNull null

            val poster = el.selectFirst("img")?.let {
                it.attr("data-src").ifEmpty { it.attr("src") }
            }?.takeIf { it.isNotEmpty() }
                ?: predictPoster(href)

            // A root-relative poster such as "/img/a.jpg" is prefixed with baseUrl.
            val fixedPoster = if (poster.startsWith("/")) "${baseUrl}$poster" else poster

            TvShow(
                id = href,
                title = title,
                poster = fixedPoster
            )
        }

        if (list.isNotEmpty()) return list.distinctBy { it.id }

        // Fallback entries always get a guessed poster, and their titles are not checked for
        // emptiness.
        val titleEls = doc.select("h4 > a[href*=/series-online/], h4 a[href*=/series-online/]")
        return titleEls.mapNotNull { link ->
            val href = link.attr("href")
            if (href.isEmpty() || !href.endsWith(".html")) return@mapNotNull null
            if (href.contains("-temporada-") || href.contains("-capitulo-")) return@mapNotNull null
            val title = link.text().trim()
            TvShow(
                id = href,
                title = title,
                poster = predictPoster(href)
            )
        }.distinctBy { it.id }
    }

    private fun parseEpisodesFromDoc(doc: Document, serieCover: String): List<Episode> {
        // Every link containing "-capitulo-" anywhere on the page counts as an episode.
        val capLinks = doc.select("a[href*=-capitulo-]")

        val episodes = capLinks.map { el ->
            val href = el.attr("href")
            val title = el.text().trim().ifEmpty { "Capítulo" }

            // The thumbnail is the first image inside the link's parent, else the series cover
            // passed in.
            val thumbnail = el.parent()?.selectFirst("img")?.let {
                it.attr("data-src").ifEmpty { it.attr("src") }
            }?.takeIf { it.isNotEmpty() } ?: serieCover

            // A URL without a number gives episode 1; "...-capitulo-7.html" gives 7.
            val epNumber = extractEpisodeNumber(href) ?: 1

            // Text lacking "Capítulo" is prefixed, so "Piloto" at episode 7 becomes "Capítulo 7:
            // Piloto".
            val cleanTitle = if (!title.contains("Capítulo", ignoreCase = true)) {
                "Capítulo $epNumber: $title"
            } else {
                title
            }

            Episode(
                id = href,
                number = epNumber,
                title = cleanTitle,
                poster = thumbnail
            )
        }

        // Duplicates by URL are removed before sorting by episode number.
        return episodes.distinctBy { it.id }.sortedBy { it.number }
    }

    /**
     * For ".../show-temporada-2-capitulo-5.html" the slug reduces to "show" and season 2 gives
     * "/storage/public/image/serie/show-saison-2.jpg"; without a season, "show-3.html" loses its
     * trailing number and gives "show.jpg".
     */
    private fun predictPoster(url: String): String {
        val slug = url.substringAfterLast("/").substringBefore(".html")
        val seasonNum = extractSeasonNumber(url)

        val baseSlug = slug
            .replace(Regex("-temporada-\\d+.*"), "")
            .replace(Regex("-capitulo-\\d+.*"), "")
            .replace(Regex("-\\d+$"), "")

        val poster = if (seasonNum != null) {
            "${baseUrl}/storage/public/image/serie/$baseSlug-saison-$seasonNum.jpg"
        } else {
            "${baseUrl}/storage/public/image/serie/$baseSlug.jpg"
        }

        println("VerOnline predicted poster: $url -> $poster")
        return poster
    }

    private fun extractSeasonNumber(url: String): Int? {
        // Takes the first match only; a number too large for Int yields null via toIntOrNull.
        return Regex("-temporada-(\\d+)").find(url)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun extractEpisodeNumber(url: String): Int? {
        // Same rule as extractSeasonNumber, for "-capitulo-"; "-capitulo-12" gives 12.
        return Regex("-capitulo-(\\d+)").find(url)?.groupValues?.get(1)?.toIntOrNull()
    }
}

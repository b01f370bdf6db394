/*
 * Scrapes a WordPress-style streaming site's HTML into the app's Movie, TvShow, Genre, Season and
 * Episode models through a Retrofit service that returns Jsoup documents. All listing methods
 * (home, search, catalogues, genres) pass each card element to parseItem, which picks the item
 * type from the link path. Playback takes two steps: getServers gathers player options and packs
 * the dooplay ajax parameters into a pipe-separated server id. getVideo splits that id back apart,
 * posts it to the admin-ajax endpoint with the page as Referer, and hands the resolved embed URL
 * to Extractor. One service instance, built when the object initializes, carries every request.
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
import com.privobex.tv.utils.ProviderHtmlHeaders
import com.google.gson.annotations.SerializedName
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

object PelispediaProvider : Provider {

    override val name = "Pelispedia"
    override val baseUrl = "https://pelispedia.is"
    override val logo = "https://pelispedia.is/wp-content/themes/flavor/assets/images/logo.png"
    override val language = ""

    /**
     * Built once when the object is first used; every network call in this provider reuses its
     * client, headers and timeouts.
     */
    private val service = PelispediaService.build()

    /**
     * A failed fetch is swallowed by runCatching and yields an empty list instead of an exception.
     */
    override suspend fun getHome(): List<Category> {
        val categories = mutableListOf<Category>()
        val doc = runCatching { service.getDocument(baseUrl) }.getOrNull()
        if (doc != null) {
            val tabs = listOf("Películas", "Series")
            // Each .items block becomes a category named by its position, so three blocks give
            // "Películas", "Series" and "Más Contenido"; blocks whose cards all fail to parse are
            // dropped.
            doc.select(".items").forEachIndexed { index, tab ->
                val title = tabs.getOrElse(index) { "Más Contenido" }
                val list = tab.select(".item, article").mapNotNull { parseItem(it) }
                if (list.isNotEmpty()) categories.add(Category(title, list))
            }
            // Runs only when no .items block produced anything; it scans the whole page and splits
            // the cards by the type parseItem assigned.
            if (categories.isEmpty()) {
                val allList = doc.select("article, .post").mapNotNull { parseItem(it) }
                if (allList.isNotEmpty()) {
                    val movies = allList.filterIsInstance<Movie>()
                    val tvShows = allList.filterIsInstance<TvShow>()
                    if (movies.isNotEmpty()) categories.add(Category("Películas", movies))
                    if (tvShows.isNotEmpty()) categories.add(Category("Series", tvShows))
                }
            }
        }
        return categories
    }

    /**
     * A blank query ignores page and returns the fixed genre list, which the caller can open
     * through getGenre.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isBlank()) {
            return listOf(
                Genre("$baseUrl/category/accion/", "Acción"),
                Genre("$baseUrl/category/animacion/", "Animación"),
                Genre("$baseUrl/category/aventura/", "Aventura"),
                Genre("$baseUrl/category/ciencia-ficcion/", "Ciencia ficción"),
                Genre("$baseUrl/category/comedia/", "Comedia"),
                Genre("$baseUrl/category/crimen/", "Crimen"),
                Genre("$baseUrl/category/drama/", "Drama"),
                Genre("$baseUrl/category/familia/", "Familia"),
                Genre("$baseUrl/category/fantasia/", "Fantasía"),
                Genre("$baseUrl/category/romance/", "Romance"),
                Genre("$baseUrl/category/suspense/", "Suspense"),
                Genre("$baseUrl/category/terror/", "Terror")
            )
        }
        val url = buildString {
            append(baseUrl)
            // Pages of 1 or less add no segment; page 3 adds "/page/3" right after the base URL.
            if (page > 1) { append("/page/"); append(page) }
            append(""); append(query)
        }
        // Unlike getHome, a network or parse failure here propagates to the caller.
        val doc = service.getDocument(url)
        return doc.select(".result-item, .item, article").mapNotNull { parseItem(it) }
    }

    override suspend fun getMovies(page: Int): List<Movie> {
        val url = buildString {
            append(baseUrl)
            // Page 1 or less fetches /cartelera-peliculas/, while page 2 fetches
            // /cartelera-peliculas/page/2/.
            if (page > 1) { append("/cartelera-peliculas/page/"); append(page); append("/") }
            else append("/cartelera-peliculas/")
        }
        val doc = service.getDocument(url)
        // Cards that parseItem classifies as TvShow fail the cast and are dropped.
        return doc.select(".item, article, .post").mapNotNull { parseItem(it) as? Movie }
    }

    override suspend fun getTvShows(page: Int): List<TvShow> {
        val url = buildString {
            append(baseUrl)
            if (page > 1) { append("/cartelera-series/page/"); append(page); append("/") }
            else append("/cartelera-series/")
        }
        val doc = service.getDocument(url)
        // Cards that parseItem classifies as Movie fail the cast and are dropped, mirroring
        // getMovies.
        return doc.select(".item, article, .post").mapNotNull { parseItem(it) as? TvShow }
    }

    /**
     * The id is the movie's full page URL, as produced by parseItem, so it is fetched directly.
     */
    override suspend fun getMovie(id: String): Movie {
        val doc = service.getDocument(id)
        val title = doc.selectFirst("")?.text() ?: ""
        val poster = doc.selectFirst(".poster img, .thumb img, img.wp-post-image")?.let { 
            // Uses src when it is non-empty and otherwise reads data-src, to handle lazily loaded
            // images.
            it.attr("src").takeIf { src -> src.isNotEmpty() } ?: it.attr("data-src") ?: it.attr("data-lazy-src")
        }
        val description = doc.selectFirst(".wp-content p, .description p, .sinopsis p")?.text() ?: ""
        val genres = doc.select(".sgeneros a, .genres a, .category a").map { Genre(it.attr("href"), it.text()) }
        // Falls back to the poster only when no backdrop element matches at all.
        val backdrop = doc.selectFirst(".backdrop img, .dt-backdrop img")?.attr("src") ?: poster
        return Movie(id = id, title = title, poster = poster, banner = backdrop, overview = description, genres = genres)
    }

    override suspend fun getTvShow(id: String): TvShow {
        val doc = service.getDocument(id)
        val title = doc.selectFirst("")?.text() ?: ""
        val poster = doc.selectFirst(".poster img, .thumb img, img.wp-post-image")?.let { 
            it.attr("src").takeIf { src -> src.isNotEmpty() } ?: it.attr("data-src") ?: it.attr("data-lazy-src")
        }
        val description = doc.selectFirst(".wp-content p, .description p, .sinopsis p")?.text() ?: ""
        val genres = doc.select(".sgeneros a, .genres a, .category a").map { Genre(it.attr("href"), it.text()) }

        // Each season block becomes a Season, and blocks with no episode entries still produce an
        // empty season.
        val seasonsElements = doc.select("#seasons .se-c, .seasons .se-c")
        val seasons = seasonsElements.mapIndexed { index, element ->
            val number = element.selectFirst("")?.text()?.toIntOrNull() ?: (index + 1)
            val episodes = element.select(".episodios li").mapNotNull { episodeElement ->
                val epA = episodeElement.selectFirst(".episodiotitle a, a") ?: return@mapNotNull null
                val epUrl = epA.attr("href")
                val epTitle = epA.text()
                // Takes the text after the first dash, so "2 - 7" gives 7; missing or non-numeric
                // text gives 1.
                val epNum = episodeElement.selectFirst(".numerando")?.text()?.substringAfter("-")?.trim()?.toIntOrNull() ?: 1
                Episode(id = epUrl, number = epNum, title = epTitle, poster = poster)
            }
            // getEpisodesBySeason parses this id format back into the show URL and the season
            // number.
            Season(id = "$id/season/$number", number = number, title = "Temporada $number", episodes = episodes)
        }
        return TvShow(id = id, title = title, poster = poster, overview = description, genres = genres, seasons = seasons)
    }

    /**
     * Re-fetches and re-parses the whole show page, because episodes are only listed there.
     */
    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // For "…/serie/x/season/2", the show id is "…/serie/x" and num is 2; an unparseable tail
        // defaults to season 1, and an unmatched number returns an empty list.
        val id = seasonId.substringBefore("/season/")
        val num = seasonId.substringAfterLast("/").toIntOrNull() ?: 1
        return getTvShow(id).seasons.find { it.number == num }?.episodes ?: emptyList()
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // Relative ids from the site are prefixed with baseUrl, while absolute ones such as the
        // search genre URLs are used unchanged.
        val url = if (id.startsWith("http")) id else baseUrl + id
        // Pages above 1 get a "/page/N/" suffix, and page 1 or less fetches the genre URL itself.
        val path = if (page > 1) "${url.trimEnd(*charArrayOf())}/page/$page/" else url
        val doc = service.getDocument(path)
        // Keeps both movies and series, since both are Show.
        val shows = doc.select(".item, article, .post").mapNotNull { parseItem(it) as? Show }
        // When no heading text is found, the title falls back to the text after the id's last
        // slash.
        val title = doc.selectFirst("")?.text() ?: id.substringAfterLast("/").trim(*charArrayOf())
        return Genre(id, title, shows)
    }

    override suspend fun getPeople(id: String, page: Int): People {
        // Makes no request and ignores page, returning the given id with a fixed name.
        return People(id, "Actor")
    }

    /**
     * Tries three page layouts in order, each only if the previous one found nothing; any
     * exception is printed and the servers collected so far are returned.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val servers = mutableListOf<Video.Server>()
        try {
            val document = service.getDocument(id)
            val playerOptions = document.select("#playeroptionsul li, .playeroptionsul li, .dooplay_player_option")
            
            for (option in playerOptions) {
                val name = option.selectFirst(".title, .option")?.text() ?: "Servidor"
                val dataPost = option.attr("data-post")
                val dataNume = option.attr("data-nume")
                val dataType = option.attr("data-type")
                
                // Options missing post or nume, and the trailer option, are skipped because they
                // cannot be resolved through the ajax call.
                if (dataPost.isNotEmpty() && dataNume.isNotEmpty() && dataNume != "trailer") {
                    // getVideo splits this id on "|"; post 123, nume 2 and type "tv" on page P
                    // give "123|2|tv|P".
                    val serverId = "$dataPost|$dataNume|$dataType|$id"
                    servers.add(Video.Server(serverId, name))
                }
            }

            // Fallback for tab-based structure if dooplay options are missing
            if (servers.isEmpty()) {
                val iframes = document.select("a[href*='#options-'], .tab-option, .options-list a")
                iframes.forEachIndexed { index, aElement ->
                    val optionName = aElement.text().trim().ifEmpty { "Opción ${index + 1}" }
                    // Pairs the nth tab link with the nth iframe on the page, and tabs without a
                    // matching iframe are skipped.
                    val targetSrc = document.select("iframe").getOrNull(index)?.attr("src")
                    if (!targetSrc.isNullOrEmpty()) {
                        val fullUrl = if (targetSrc.startsWith("//")) "https:$targetSrc" else targetSrc
                        servers.add(Video.Server(fullUrl, optionName))
                    }
                }
            }

            // Fallback to any iframe on the page
            if (servers.isEmpty()) {
                val iframes = document.select("iframe[src]")
                for (iframe in iframes) {
                    val src = iframe.attr("src")
                    val fullUrl = if (src.startsWith("//")) "https:$src" else src
                    // Skips empty sources and any iframe whose URL mentions googletagmanager or
                    // facebook.
                    if (fullUrl.isNotEmpty() && !fullUrl.contains("googletagmanager") && !fullUrl.contains("facebook")) {
                        servers.add(Video.Server(fullUrl, "Servidor"))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return servers
    }

    override suspend fun getVideo(server: Video.Server): Video {
        try {
            val parts = server.id.split("|")
            // Ids with at least three pipe-separated parts come from the dooplay branch of
            // getServers; any other id is handed to Extractor as a URL.
            if (parts.size >= 3) {
                val post = parts[0]
                val nume = parts[1]
                val type = parts[2]
                // The fourth part is the page the option came from, sent as Referer; older
                // three-part ids fall back to baseUrl.
                val refererUrl = if (parts.size >= 4) parts[3] else baseUrl
                
                val playerResponse = service.getPlayerAjax(
                    action = "doo_player_ajax",
                    post = post,
                    nume = nume,
                    type = type,
                    referer = refererUrl
                )
                
                // Prefers embed_url, then url, then html; the html field may hold an iframe
                // snippet instead of a bare URL.
                val embedUrl = playerResponse.embed_url ?: playerResponse.url ?: playerResponse.html
                    ?: throw Exception("No embed URL found")
                // Retrieve the direct embed server full url
                var finalEmbed = Jsoup.parse(embedUrl).select("iframe").attr("src")
                // A plain URL response contains no iframe, so attr returns an empty string and the
                // raw value is used as is.
                if (finalEmbed.isEmpty()) {
                    finalEmbed = embedUrl
                }
                if (finalEmbed.startsWith("//")) {
                    finalEmbed = "https:$finalEmbed"
                } else if (finalEmbed.startsWith("/")) {
                    finalEmbed = "$baseUrl$finalEmbed"
                }
                return Extractor.extract(finalEmbed)
            }
            
            return Extractor.extract(server.id)
        } catch (e: Exception) {
            // Errors on ajax-style ids are rethrown, while for plain URLs the URL itself is
            // returned as a direct video with the site as Referer.
            if (server.id.split("|").size >= 3) throw e
            return Video(server.id, headers = mapOf("Referer" to baseUrl), type = "direct")
        }
    }

    /**
     * Returns null when the card has no link, an empty href or no usable title, which lets callers
     * drop it with mapNotNull.
     */
    private fun parseItem(element: Element): AppAdapter.Item? {
        val link = element.selectFirst(".data h3 a, h3 a, .poster a, a") ?: return null
        val url = link.attr("href").takeIf { it.isNotEmpty() } ?: return null
        val title = element.selectFirst("")?.text()?.trim()
            ?: link.attr("title").trim().ifEmpty { null }
            ?: link.text().trim()
        // Cards whose link has neither a title attribute nor text end here.
        if (title.isEmpty()) return null
        // Lazy-loading attributes win: data-src, then data-lazy-src, and src only when both are
        // empty.
        var poster = element.selectFirst(".poster img, img")?.let {
            it.attr("data-src").ifEmpty { it.attr("data-lazy-src") }.ifEmpty { it.attr("src") }
        }
        if (poster != null && !poster.startsWith("http")) {
            poster = if (poster.startsWith("//")) "https:$poster" else if (poster.startsWith("/")) baseUrl + poster else "$baseUrl/$poster"
        }
        // Case-insensitive path checks decide the type; any URL without /serie/, /series/ or
        // /tvshows/ is treated as a movie.
        return when {
            url.contains("/serie/", true) || url.contains("/series/", true) || url.contains("/tvshows/", true) ->
                TvShow(id = url, title = title, poster = poster?.takeIf { it.isNotEmpty() })
            else ->
                Movie(id = url, title = title, poster = poster?.takeIf { it.isNotEmpty() })
        }
    }

    /**
     * Gson-mapped body of the admin-ajax reply; every field is nullable because a reply may fill
     * only one of them.
     */
    private data class PlayerResponse(
        @SerializedName("embed_url") val embed_url: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("html") val html: String?
    )

    private interface PelispediaService {
        /**
         * The absolute URL replaces the base URL, and the response body is converted into a Jsoup
         * Document.
         */
        @GET
        suspend fun getDocument(@Url url: String): Document

        /**
         * The path is resolved against the base URL; X-Requested-With defaults to the ajax marker
         * and is not overridden by getVideo.
         */
        @FormUrlEncoded
        @POST("/wp-admin/admin-ajax.php")
        suspend fun getPlayerAjax(
            @Field("action") action: String,
            @Field("post") post: String,
            @Field("nume") nume: String,
            @Field("type") type: String,
            @Header("X-Requested-With") xRequestedWith: String = "XMLHttpRequest",
            @Header("Referer") referer: String
        ): PlayerResponse

        companion object {
            fun build(): PelispediaService {
                // Retrofit requires the base URL to end with "/" and consults converter factories
                // in registration order, so Jsoup is offered each body type before Gson.
                return Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .client(
                        ProviderHtmlHeaders.withHtmlProviderHeaders(OkHttpClient.Builder(), baseUrl)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .build()
                    )
                    .addConverterFactory(JsoupConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(PelispediaService::class.java)
            }
        }
    }
}

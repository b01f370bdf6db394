/*
 * Scrapes a streaming website's HTML into the app's Movie, TvShow, Season, Episode, Genre and
 * server models. One Retrofit service with a Jsoup converter fetches each page as a parsed
 * Document. Listing pages (home blocks, search, movie and series lists, genres) pass through
 * listingArticles to find article cards, and parseItem turns each card into a Movie or TvShow.
 * getTvShow builds seasons through parseSeasonsFromDoc, and getEpisodesBySeason re-fetches the
 * show and picks a season by the number encoded in its id. getServers reads a JSON server list
 * embedded in the page, and getVideo hands the chosen server to Extractor.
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
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

/**
 * Because this is an object, its single service below is built on first access, using the baseUrl
 * value it has at that moment.
 */
object GnulaHDProvider : Provider {

    override val name = "GnulaHD"
    override val baseUrl = ""
    override val logo = "https://i3.wp.com/ww3.gnulahd.nu/wp-content/uploads/2025/07/cropped-faviconhd3-192x192.png"
    override val language = ""

    /**
     * Both methods return a Jsoup Document because build installs the Jsoup converter, so callers
     * get parsed HTML rather than raw text.
     */
    private interface GnulaHDService {
        @GET
        suspend fun getDocument(@Url url: String): Document

        /**
         * Requests the site root with the query in "s" and the page in "page", e.g. query "matrix"
         * and page 2 become "/?s=matrix&page=2".
         */
        @GET("/")
        suspend fun search(
            @Query("s") query: String,
            @Query("page") page: Int
        ): Document

        companion object {
            fun build(): GnulaHDService {
                // Provider headers are applied to the builder first, then 30-second read and
                // connect timeouts; redirects are followed, including switches between http and
                // https.
                val client = ProviderHtmlHeaders.withHtmlProviderHeaders(
                    OkHttpClient.Builder(),
                    baseUrl
                )
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build()

                // Retrofit requires its base URL to end in a slash, hence the appended "/".
                val retrofit = Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .client(client)
                    .addConverterFactory(JsoupConverterFactory.create())
                    .build()

                return retrofit.create(GnulaHDService::class.java)
            }
        }
    }

    /**
     * Built once, so every request in this provider shares the same client and its timeouts.
     */
    private val service = GnulaHDService.build()

    /**
     * Page 1 and any lower value give the bare listing path; later pages add a query parameter,
     * e.g. type "peliculas" and page 3 give the path followed by "peliculas/?page=3".
     */
    private fun buildPageUrl(type: String, page: Int): String {
        return if (page <= 1) {
            baseUrl + "" + type + "/"
        } else {
            val path = baseUrl + "" + type + "/"
            "$path?page=$page"
        }
    }

    /**
     * Tries the narrowest card containers first and returns the first non-empty match, so cards in
     * sidebars or other boxes are only used when the main listing yields nothing.
     */
    private fun listingArticles(root: Element): List<Element> {
        // Scoping to .postbody keeps sidebar cards out of the first two lookups; pages without it
        // are searched whole.
        val postBody = root.selectFirst(".postbody") ?: root
        val mainListupd = postBody.select(".listupd article.bs")
        if (mainListupd.isNotEmpty()) return mainListupd

        val boxListupd = postBody.select(".bixbox .listupd article.bs")
        if (boxListupd.isNotEmpty()) return boxListupd

        // Last resort: broad article selectors over the whole page, dropping any card whose first
        // link points into /blog/.
        val fallback = root.select("article.post, article.bs, .excstf article, .bixbox article, article")
        return fallback.filter {
            val url = it.selectFirst("a[href]")?.attr("href").orEmpty()
            url.contains("") && !url.contains("/blog/")
        }
    }

    /**
     * Makes one request for the home page, then adds the headline blocks in their fixed order
     * followed by the sidebar top lists; a block that is missing or yields no items adds no
     * category.
     */
    override suspend fun getHome(): List<Category> {
        val doc = service.getDocument(baseUrl)
        val categories = mutableListOf<Category>()

        // Sección principal - mapeada con los nombres exactos
        val blocks = listOf(
            "Novedades Peliculas" to "Novedades Películas",
            "Novedades Serie" to "Novedades Series",
            "Novedades Anime" to "Novedades Anime"
        )
        
        // Headings must equal the target exactly after trimming, and the first matching .bixbox
        // wins; the matched heading is shown under its label, e.g. "Novedades Peliculas" becomes
        // "Novedades Películas".
        blocks.forEach { (target, label) ->
            doc.select(".bixbox").firstOrNull { 
                it.selectFirst(".releases h3")?.text()?.trim() == target 
            }?.let { block ->
                val items = listingArticles(block)
                    .mapNotNull { parseItem(it) }
                    .filter { when(it) {
                        is Movie -> !it.id.contains("/blog/")
                        is TvShow -> !it.id.contains("/blog/")
                        else -> true
                    }}
                if (items.isNotEmpty()) {
                    categories.add(Category(label, items))
                }
            }
        }

        // Sidebars - listas de la derecha
        val tops = listOf("" to false, "Top Series" to true, "Top Anime" to true)
        // Sidebar sections are matched by a case-insensitive contains on their heading, and the
        // Boolean decides whether every link in that section becomes a TvShow or a Movie.
        tops.forEach { (searchName, isTv) ->
            val block = doc.select("#sidebar .section").firstOrNull { 
                it.selectFirst(".releases h3")?.text()?.contains(searchName, true) == true
            }
            if (block != null) {
                // The category keeps the site's own heading text, falling back to the search name
                // only when the heading has no text.
                val title = block.selectFirst(".releases h3")?.text() ?: searchName
                // Each a.series link becomes one item; links without an href or without a usable
                // name are dropped.
                val items = block.select("a.series").mapNotNull { a ->
                    val href = a.attr("href")
                    if (href.isEmpty()) return@mapNotNull null
                    
                    val name = a.selectFirst("")?.text() ?: a.selectFirst("img")?.attr("")
                    if (name == null) return@mapNotNull null
                    
                    // Skips flag icons so the poster is the cover image.
                    val poster = a.selectFirst("img:not(.caratula-flag-img)")?.attr("src")

                    if (isTv) {
                        TvShow(id = href, title = name, poster = poster)
                    } else {
                        Movie(id = href, title = name, poster = poster)
                    }
                }
                
                if (items.isNotEmpty()) {
                    categories.add(Category(title, items))
                }
            }
        }

        return categories
    }

    /**
     * A blank query never reaches the site: it returns a fixed list of genres whose relative paths
     * getGenre later resolves against baseUrl.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isBlank()) {
            return listOf(
                Genre("/genres/accion/", "Acción"),
                Genre("/genres/animacion/", "Animación"),
                Genre("/genres/aventuras/", "Aventuras"),
                Genre("/genres/ciencia-ficcion/", "Ciencia Ficción"),
                Genre("/genres/comedia/", "Comedia"),
                Genre("/genres/crimen/", "Crimen"),
                Genre("/genres/documentales/", "Documentales"),
                Genre("/genres/drama/", "Drama"),
                Genre("/genres/familia/", "Familia"),
                Genre("/genres/fantasia/", "Fantasía"),
                Genre("/genres/misterio/", "Misterio"),
                Genre("/genres/musica/", "Música"),
                Genre("/genres/romance/", "Romance"),
                Genre("/genres/suspenso/", "Suspenso"),
                Genre("/genres/terror/", "Terror"),
                Genre("/genres/western/", "Western")
            )
        }

        // Search results go through the same card lookup and parsing as listing pages.
        val doc = service.search(query, page)
        return listingArticles(doc)
            .mapNotNull { parseItem(it) }
            .filter { when(it) {
                is Movie -> !it.id.contains("/blog/")
                is TvShow -> !it.id.contains("/blog/")
                else -> true
            }}
    }

    override suspend fun getMovies(page: Int): List<Movie> {
        val url = buildPageUrl("peliculas", page)
        val doc = service.getDocument(url)
        // parseItem decides the type per card, so cards it classifies as series are dropped by the
        // cast and a page may return fewer items than it shows.
        return listingArticles(doc).mapNotNull { parseItem(it) as? Movie }
    }

    override suspend fun getTvShows(page: Int): List<TvShow> {
        val url = buildPageUrl("series", page)
        val doc = service.getDocument(url)
        return listingArticles(doc).mapNotNull { parseItem(it) as? TvShow }
    }

    /**
     * The id is the page URL itself; the title tries two heading selectors before falling back,
     * and the banner uses the og:image meta tag, or the poster when that tag is absent.
     */
    override suspend fun getMovie(id: String): Movie {
        val doc = service.getDocument(id)
        val title = doc.selectFirst(".gnpv-title.entry-title")?.text()
            ?: doc.selectFirst("h1.entry-title")?.text()
            ?: doc.selectFirst("")?.text().orEmpty()
        val poster = doc.selectFirst(".gnpv-poster img")?.attr("src")
        val description = doc.selectFirst(".gnpv-syn-text .mindesc")?.text()
            ?: doc.selectFirst("")?.text()
        val genres = doc.select(".gnpv-genres a").map { Genre(it.attr("href"), it.text()) }
        val background = doc.selectFirst("meta[property=og:image]")?.attr("content") ?: poster

        return Movie(
            id = id,
            title = title,
            overview = description,
            poster = poster,
            banner = background,
            genres = genres
        )
    }

    /**
     * The requested page may not be the show page itself, so a link to the show, e.g. from the
     * breadcrumb under /series/ or /ver/, is looked for first.
     */
    override suspend fun getTvShow(id: String): TvShow {
        val requestedDoc = service.getDocument(id)
        var resolvedId = requestedDoc.selectFirst("")?.attr("href")
            ?: requestedDoc.selectFirst(".breadcrumb a[href*='/series/'], .breadcrumb a[href*='/ver/']")?.attr("href")

        // A second request is made only when a different show URL was found; otherwise the first
        // document is parsed.
        val doc = if (resolvedId != null && resolvedId != id && 
            (resolvedId.contains("/series/") || resolvedId.contains(""))) {
            service.getDocument(resolvedId)
        } else requestedDoc

        // The resolved URL becomes the show id whenever one was found, so season ids are built
        // from it and getEpisodesBySeason fetches that URL later.
        val finalId = resolvedId ?: id
        val title = doc.selectFirst(".gnpv-title.entry-title")?.text()
            ?: doc.selectFirst("h1.entry-title")?.text()
            ?: doc.selectFirst("")?.text().orEmpty()
        val poster = doc.selectFirst(".gnpv-poster img")?.attr("src")
        val description = doc.selectFirst(".gnpv-syn-text .mindesc")?.text()
            ?: doc.selectFirst("")?.text()
        val genres = doc.select(".gnpv-genres a").map { Genre(it.attr("href"), it.text()) }
        val seasons = parseSeasonsFromDoc(finalId, doc, poster)

        return TvShow(
            id = finalId,
            title = title,
            overview = description,
            poster = poster,
            seasons = seasons,
            genres = genres
        )
    }

    /**
     * Uses two layouts in order: tabbed season boxes, returned as soon as they yield any season,
     * then a flat episode list grouped by season numbers read from the labels. Returns an empty
     * list when neither layout gives episodes.
     */
    private fun parseSeasonsFromDoc(showId: String, doc: Document, poster: String?): List<Season> {
        val seasons = mutableListOf<Season>()

        // 1. Temporadas en pestañas (.se-c / .season-box)
        val tabbedBoxes = doc.select(".se-c, .season-box")
        if (tabbedBoxes.isNotEmpty()) {
            tabbedBoxes.forEachIndexed { index, box ->
                val seasonName = box.selectFirst(".se-q .title, .se-q .se-t, h3.title, .season-title")?.text().orEmpty()
                // All digits in the heading are joined, e.g. "Temporada 2" gives 2; a heading with
                // no digits takes its 1-based box position.
                val seasonNumber = seasonName.replace(Regex("[^0-9]"), "").toIntOrNull() ?: (index + 1)
                
                val episodes = box.select("").mapNotNull { li ->
                    val epUrl = li.selectFirst("")?.attr("href") ?: return@mapNotNull null
                    val numerando = li.selectFirst(".numerando")?.text().orEmpty()
                    val name = li.selectFirst(".episodiotitle a, .ep-title, .epl-title")?.text()
                        ?: li.selectFirst("")?.text().orEmpty()

                    // A label such as "1 - 5" gives 5 from the part after the dash; otherwise all
                    // its digits are joined, and with none the item's position among its siblings
                    // plus one is used.
                    val episodeNumber = numerando.substringAfter("-").trim().toIntOrNull()
                        ?: numerando.replace(Regex("[^0-9]"), "").toIntOrNull()
                        ?: (li.elementSiblingIndex() + 1)

                    Episode(id = epUrl, number = episodeNumber, title = name, poster = poster)
                }
                if (episodes.isNotEmpty()) {
                    // The "/season/" form of this id is what getEpisodesBySeason splits apart;
                    // seasons with no episodes are left out.
                    seasons.add(Season(id = "$showId/season/$seasonNumber", number = seasonNumber, title = "Temporada $seasonNumber", episodes = episodes))
                }
            }
            if (seasons.isNotEmpty()) return seasons
        }

        // 2. Selector de lista plana (eplister / ul.episodelist)
        val list = doc.select(".eplister ul li, ul.episodelist li, .episodelist ul li, .episodes-list li")
        if (list.isNotEmpty()) {
            val seasonGroups = mutableMapOf<Int, MutableList<Episode>>()
            // The current season carries over, so an episode whose label has no season pattern
            // joins the last season seen, or season 1 before any.
            var currentSeason = 1

            list.forEachIndexed { idx, li ->
                val a = li.selectFirst("") ?: return@forEachIndexed
                val link = a.attr("href")
                val titleText = li.selectFirst(".epl-title, .epttitle, .ep-title")?.text()
                    ?: li.selectFirst("")?.text()
                    ?: ""
                
                val numText = li.selectFirst(".epl-num, .epnum, .numerando")?.text()?.trim().orEmpty()

                var epNum = idx + 1
                // Examples: "1x05" gives season 1, episode 5; "T2 - 3" gives 2 and 3; "Temporada 3
                // Episodio 4" gives 3 and 4.
                val seasonMatch = Regex("(?i)(?:s|t|temporada)?\\s*(\\d+)\\s*(?:x|-|e|ep|episodio)\\s*(\\d+)").find(numText)
                if (seasonMatch != null) {
                    currentSeason = seasonMatch.groupValues[1].toIntOrNull() ?: currentSeason
                    epNum = seasonMatch.groupValues[2].toIntOrNull() ?: epNum
                } else {
                    // Without a season pattern, e.g. "7", only the episode number is read, falling
                    // back to the 1-based list position.
                    epNum = numText.replace(Regex("[^0-9]"), "").toIntOrNull() ?: epNum
                }

                val episode = Episode(id = link, number = epNum, title = titleText, poster = poster)
                seasonGroups.getOrPut(currentSeason) { mutableListOf() }.add(episode)
            }

            // mutableMapOf keeps insertion order, so seasons appear as first seen and are then
            // sorted by number when there is more than one.
            seasonGroups.forEach { (num, eps) ->
                seasons.add(Season(id = "$showId/season/$num", number = num, title = "Temporada $num", episodes = eps))
            }
            if (seasons.isNotEmpty() && seasons.size > 1) {
                seasons.sortBy { it.number }
            }
        }

        return seasons
    }

    /**
     * Re-fetches and re-parses the whole show each time. "X/season/2" gives show X and season 2; a
     * suffix that is not a number falls back to season 1, and an unknown season gives an empty
     * list.
     */
    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        val showId = seasonId.substringBefore("/season/")
        val targetSeason = seasonId.substringAfterLast("/season/").toIntOrNull() ?: 1

        val tvShow = getTvShow(showId)
        return tvShow.seasons.firstOrNull { it.number == targetSeason }?.episodes ?: emptyList()
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // Relative ids are prefixed with baseUrl; later pages use a "/page/N/" path segment, not
        // the query parameter of buildPageUrl.
        val url = if (id.startsWith("http")) id else "$baseUrl$id"
        val targetUrl = if (page <= 1) url else {
            val base = url.trimEnd(*charArrayOf())
            "$base/page/$page/"
        }

        val doc = service.getDocument(targetUrl)
        val items = listingArticles(doc).mapNotNull { parseItem(it) }

        // Without a heading, the title comes from the id's last path segment, e.g.
        // "genero/ciencia-ficcion" gives "Ciencia ficcion".
        val title = doc.selectFirst(".releases h1, .releases h2, h1.page-title, h1")?.text()
            ?: id.trimEnd(*charArrayOf()).substringAfterLast("/").replace("-", " ").replaceFirstChar { it.uppercase() }

        // Only items that are Show instances are kept in the genre.
        return Genre(id, title, items.filterIsInstance<Show>())
    }

    /**
     * Makes no request; the name comes from the id's last path segment with hyphens turned into
     * spaces, e.g. "cast/some-name" gives "some name".
     */
    override suspend fun getPeople(id: String, page: Int): People {
        return People(
            id = id,
            name = id.trimEnd(*charArrayOf()).substringAfterLast("/").replace("-", " ")
        )
    }

    /**
     * Finds a JSON array in the page source through the first regex capture group; with no match,
     * the result is an empty list.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        val doc = service.getDocument(id)
        val html = doc.outerHtml()

        val configMatch = Regex("", RegexOption.DOT_MATCHES_ALL).find(html)
            ?: Regex("", RegexOption.DOT_MATCHES_ALL).find(html)

        val servers = mutableListOf<Video.Server>()
        if (configMatch != null) {
            try {
                val jsonStr = configMatch.groupValues[1]
                // Expected shape: an array of groups, each with an optional "label" and a
                // "servers" array of objects holding "title" and "src".
                val groups = JSONArray(jsonStr)

                for (i in 0 until groups.length()) {
                    val g = groups.getJSONObject(i)
                    val groupName = g.optString("label", "")
                    // Groups without a servers array are skipped, not treated as errors.
                    val srvs = g.optJSONArray("servers") ?: continue

                    for (j in 0 until srvs.length()) {
                        val srv = srvs.getJSONObject(j)
                        // Untitled servers are numbered from 1 within their group, e.g. the third
                        // becomes "Servidor 3".
                        val title = srv.optString("title", "Servidor ${j + 1}")
                        val link = srv.optString("src")

                        if (link.isNotEmpty() && !link.contains("")) {
                            // The group label is appended in parentheses, e.g. title "Opción 1" in
                            // group "Latino" gives "Opción 1 (Latino)".
                            val finalTitle = if (groupName.isNotEmpty()) "$title ($groupName)" else title
                            servers.add(Video.Server(id = link, name = finalTitle))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return servers
    }

    override suspend fun getVideo(server: Video.Server): Video {
        // The server id holds the link from the page's JSON, and the extractor resolves it into a
        // playable video.
        return Extractor.extract(server.id, server)
    }

    /**
     * Turns one listing card into a Movie or TvShow, or null when it has no usable link or title;
     * links to blog posts, genre pages or "#" are rejected so only titles become items.
     */
    private fun parseItem(element: Element): AppAdapter.Item? {
        val anchor = element.selectFirst(".title a, h3 a, a[itemprop='url'], a.tip, a[href]") ?: return null
        val url = anchor.attr("href")
        
        if (url.isEmpty() || url.contains("/blog/") || url == "#" || url.contains("/genres/") || url.contains("/genero/") || url.contains("/generos/")) return null

        // The title falls back from the link's title attribute to a heading inside the card, then
        // the image title, then the link text.
        var title = anchor.attr("title").trim()
        if (title.isEmpty()) title = element.selectFirst(".tt h2, .eggtitle, h2, h3, .entry-title, .title")?.text()?.trim().orEmpty()
        if (title.isEmpty()) title = element.selectFirst("img")?.attr("title")?.trim().orEmpty()
        if (title.isEmpty()) title = anchor.text().trim()
        if (title.isEmpty()) return null

        // Poster image: first usable img, skipping flag icons (caratula-flag)
        val imgEl = element.select("img").firstOrNull { 
            val cls = it.attr("class")
            !(cls.contains("caratula-flag") || 
              (!it.hasAttr("itemprop") && !cls.contains("ts-post-image") && !it.hasAttr("data-src") && !it.hasAttr("src")))
        }
        // Lazy-loading attributes come before src because lazily loaded images often hold a
        // placeholder in src. Jsoup returns "" for a missing attribute, so once an image is
        // chosen, the later fallbacks apply only when no image qualifies.
        val poster = imgEl?.attr("data-src")?.takeIf { it.isNotEmpty() } 
                     ?: imgEl?.attr("data-lazy-src")?.takeIf { it.isNotEmpty() }
                     ?: imgEl?.attr("src")
                     ?: element.selectFirst("img[itemprop=image]")?.attr("src")
                     ?: "https://via.placeholder.com/300x450?text=No+Poster"

        // Series detection: keywords in the type label, the URL path or the title.
        val typeText = element.selectFirst(".typez, .limit .typez, .epx, .status")?.text()?.lowercase().orEmpty()
        // A card is a series when its type label holds a series keyword or its URL has
        // "-temporada-"; every other card becomes a Movie.
        val isSeries = typeText.contains("serie") ||
                       typeText.contains("") ||
                       typeText.contains("anime") ||
                       typeText.contains("capitulo") ||
                       url.contains("-temporada-") ||
                       Regex("").containsMatchIn(title)

        return if (isSeries) {
            TvShow(id = url, title = title, poster = poster)
        } else {
            Movie(id = url, title = title, poster = poster)
        }
    }
}

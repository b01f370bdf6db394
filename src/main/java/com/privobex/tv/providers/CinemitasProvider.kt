/*
 * Scrapes a WordPress-style site's HTML pages into the app's Category, Movie, TvShow, Season,
 * Episode and Genre models, and resolves playback through the site's admin-ajax endpoint. One
 * Retrofit service, built when the object initialises, carries every request: getDocument returns
 * Jsoup Documents, while the two POST calls return raw body text or a Gson-parsed PlayerResponse.
 * Listing pages pass through parseItem, which picks movie or show from fragments of the item's URL
 * path. Playback needs getServers first: it packs post, nume, type and page URL into each server
 * id with "|" separators, and getVideo splits them back out to request the embed and pass it to
 * Extractor.
 */
package com.privobex.tv.providers

import android.util.Log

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
import com.google.gson.annotations.SerializedName
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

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

object CinemitasProvider : Provider {

    override val name = "Cinemitas"
    override val baseUrl = "https://cinemitas.org"
    override val logo = "https://cinemitas.org/favicon.ico"
    override val language = ""

    /**
     * Built once and shared by every method of the provider, so the client's timeouts and
     * converters apply to all requests.
     */
    private val service = CinemitasService.build()

    override suspend fun getHome(): List<Category> {
        val doc = service.getDocument(baseUrl)
        val categories = mutableListOf<Category>()
        
        val names = listOf(
            "peliculas" to "Películas Recientes",
            "series" to "Series Recientes",
            "estrenos" to "Estrenos"
        )

        // Names go by position: the first block gets "Películas Recientes", the second "Series
        // Recientes", the third "Estrenos", and every later block "Recomendados". A block with no
        // parseable items is dropped but still uses up its name, so an empty second block means no
        // "Series Recientes" appears while the third is still called "Estrenos".
        doc.select(".items").forEachIndexed { index, element ->
            val catName = if (index < names.size) names[index].second else "Recomendados"
            val items = element.select(".item").mapNotNull { parseItem(it) }
            if (items.isNotEmpty()) {
                categories.add(Category(catName, items))
            }
        }
        
        return categories
    }

    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        // A blank query returns the fixed genre list instead of results, so the search screen can
        // offer browse entries; page is ignored in this case.
        if (query.isBlank()) {
            val genres = listOf(
                Genre("$baseUrl/genre/accion/", "Acción"),
                Genre("$baseUrl/genre/animacion/", "Animación"),
                Genre("$baseUrl/genre/aventura/", "Aventura"),
                Genre("$baseUrl/genre/ciencia-ficcion/", "Ciencia ficción"),
                Genre("$baseUrl/genre/comedia/", "Comedia"),
                Genre("$baseUrl/genre/crimen/", "Crimen"),
                Genre("$baseUrl/genre/documental/", "Documental"),
                Genre("$baseUrl/genre/drama/", "Drama"),
                Genre("$baseUrl/genre/familia/", "Familia"),
                Genre("$baseUrl/genre/fantasia/", "Fantasía"),
                Genre("$baseUrl/genre/historia/", "Historia"),
                Genre("$baseUrl/genre/horror/", "Horror"),
                Genre("$baseUrl/genre/musica/", "Música"),
                Genre("$baseUrl/genre/misterio/", "Misterio"),
                Genre("$baseUrl/genre/romance/", "Romance"),
                Genre("$baseUrl/genre/suspenso/", "Suspenso"),
                Genre("$baseUrl/genre/terror/", "Terror"),
                Genre("$baseUrl/genre/belica/", "Bélica"),
                Genre("$baseUrl/genre/western/", "Western")
            )
            return genres
        }

        // Up to three strategies run in order, and the first one that yields items wins; any
        // exception that escapes them becomes an empty list instead of propagating to the caller.
        return try {
            Log.d("CinemitasProvider", "Iniciando búsqueda para '$query'")
            
            // 1. Intentar con acciones AJAX comunes en WP
            val ajaxActions = listOf("dt_ajax_search", "do_ajaxsearchy")
            val ajaxResults = mutableListOf<AppAdapter.Item>()
            
            for (action in ajaxActions) {
                // The second action is only sent when the first produced nothing or failed.
                if (ajaxResults.isNotEmpty()) break
                try {
                    Log.d("CinemitasProvider", "Probando acción AJAX '$action'")
                    val res = service.searchAjax(action, query)
                    val html = res.string()
                    // A body without any link attribute text is treated as no results and is not
                    // parsed.
                    if (html.contains("href=")) {
                        val doc = Jsoup.parse(html)
                        ajaxResults.addAll(doc.select("").mapNotNull { parseAjaxResult(it) })
                    }
                } catch (e: Exception) {
                    // A failure in one action is logged and swallowed so the next action is still
                    // tried.
                    Log.e("CinemitasProvider", "Error en acción $action: ${e.message}")
                }
            }
            
            if (ajaxResults.isNotEmpty()) {
                Log.d("CinemitasProvider", "Se encontraron ${ajaxResults.size} resultados vía AJAX")
                // Shows are de-duplicated by id, which is their page URL; any other item type
                // falls back to its toString.
                return ajaxResults.distinctBy { if (it is Show) it.id else it.toString() }
            }

            // 2. Fallback: Búsqueda estándar por URL
            Log.d("CinemitasProvider", "Intentando búsqueda estándar...")
            val searchUrl = if (page <= 1) "$baseUrl" + query else "$baseUrl/page/$page$query"
            val doc = service.getDocument(searchUrl)
            val standardResults = mutableListOf<AppAdapter.Item>()
            
            // A result card without a title link is skipped; the remaining cards keep page order.
            doc.select(".result-item").forEach { element ->
                val aTag = element.selectFirst(".details .title a") ?: return@forEach
                val itemUrl = aTag.attr("href")
                val itemTitle = aTag.text()
                val itemImg = element.selectFirst(".image img")?.attr("src")
                val itemType = element.selectFirst(".post-type")?.text()?.lowercase() ?: ""
                
                val show = if (itemType.contains("serie") || itemType.contains("")) {
                    TvShow(id = itemUrl, title = itemTitle, poster = itemImg)
                } else {
                    Movie(id = itemUrl, title = itemTitle, poster = itemImg)
                }
                standardResults.add(show)
            }
            
            // Only a non-empty list ends the search here; otherwise it falls through to the native
            // search path.
            if (standardResults.isNotEmpty()) return standardResults

            // 3. Último Fallback: Búsqueda nativa
            Log.d("CinemitasProvider", "Intentando búsqueda nativa...")
            val nativeDoc = service.getDocument("$baseUrl/search/${query}/")
            val nativeResults = mutableListOf<AppAdapter.Item>()
            // Every native result is typed as Movie whatever its path, and the title falls back to
            // the link's title attribute when no heading is found.
            nativeDoc.select("article, .result-item").forEach { element ->
                val aTag = element.selectFirst("") ?: return@forEach
                val itemUrl = aTag.attr("href")
                val itemTitle = element.selectFirst("h2, h3, .title")?.text() ?: aTag.attr("title")
                val itemImg = element.selectFirst("img")?.attr("src")
                nativeResults.add(Movie(id = itemUrl, title = itemTitle, poster = itemImg))
            }
            return nativeResults

        } catch (e: Exception) {
            Log.e("CinemitasProvider", "Error crítico en búsqueda: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getMovies(page: Int): List<Movie> {
        // Pages 1 and below use the bare listing path; page 3, for example, becomes
        // "$baseUrl/movies/page/3/". Items that parseItem classifies as TvShow are dropped by the
        // cast.
        val url = if (page <= 1) "$baseUrl/movies/" else "$baseUrl/movies/page/$page/"
        val doc = service.getDocument(url)
        return doc.select(".items .item").mapNotNull { parseItem(it) as? Movie }
    }

    override suspend fun getTvShows(page: Int): List<TvShow> {
        val url = if (page <= 1) "$baseUrl/tvshows/" else "$baseUrl/tvshows/page/$page/"
        val doc = service.getDocument(url)
        // Also matches article.item cards; anything parseItem classifies as Movie is filtered out
        // by the cast.
        return doc.select(".items .item, article.item").mapNotNull { parseItem(it) as? TvShow }
    }

    override suspend fun getMovie(id: String): Movie {
        // The id is the full page URL, and @Url sends it as is rather than resolving it against a
        // path. The backdrop falls back to the poster when the page has no gallery image.
        val doc = service.getDocument(id)
        val title = doc.selectFirst("")?.text() ?: ""
        val poster = doc.selectFirst(".poster img")?.attr("src")
        val overview = doc.selectFirst(".wp-content p")?.text() ?: ""
        val genres = doc.select(".sgeneros a").map {
            Genre(it.attr("href"), it.text())
        }
        val backdrop = doc.selectFirst(".images .item img")?.attr("src") ?: poster
        
        return Movie(
            id = id,
            title = title,
            overview = overview,
            poster = poster,
            banner = backdrop,
            genres = genres
        )
    }

    override suspend fun getTvShow(id: String): TvShow {
        val doc = service.getDocument(id)
        val title = doc.selectFirst("")?.text() ?: ""
        val poster = doc.selectFirst(".poster img")?.attr("src")
        val overview = doc.selectFirst(".wp-content p")?.text() ?: ""
        val genres = doc.select(".sgeneros a").map {
            Genre(it.attr("href"), it.text())
        }
        
        val seasons = mutableListOf<Season>()
        // Each "#seasons .se-c" block becomes one Season; when its number can't be parsed, the
        // 1-based position is used instead.
        val seasonElements = doc.select("#seasons .se-c")
        
        seasonElements.forEachIndexed { index, seasonEl ->
            val seasonNum = seasonEl.selectFirst("")?.text()?.toIntOrNull() ?: (index + 1)
            val episodes = mutableListOf<Episode>()
            
            seasonEl.select(".episodios li").forEach { epEl ->
                val epTag = epEl.selectFirst(".episodiotitle a") ?: return@forEach
                val epUrl = epTag.attr("href")
                val epTitle = epTag.text()
                val epNumText = epEl.selectFirst(".numerando")?.text() ?: ""
                // The number is the text after the first hyphen of the numbering label, so "2 - 7"
                // gives 7; unparseable text gives 1, so several episodes can share number 1.
                val epNum = epNumText.substringAfter("-").trim().toIntOrNull() ?: 1
                
                episodes.add(Episode(
                    id = epUrl,
                    number = epNum,
                    title = epTitle,
                    poster = poster
                ))
            }
            
            seasons.add(Season(
                id = "$id/season/$seasonNum",
                number = seasonNum,
                title = "Temporada $seasonNum",
                episodes = episodes
            ))
        }
        
        return TvShow(
            id = id,
            title = title,
            overview = overview,
            poster = poster,
            seasons = seasons,
            genres = genres
        )
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // Reverses the season id, e.g. ".../serie/a/season/2" gives show id ".../serie/a" and
        // number 2. The whole show page is fetched and parsed again on each call, and a season
        // number with no match yields an empty list.
        val showId = seasonId.substringBefore("/season/")
        val seasonNum = seasonId.substringAfterLast("/").toIntOrNull() ?: 1
        
        val tvShow = getTvShow(showId)
        return tvShow.seasons.find { it.number == seasonNum }?.episodes ?: emptyList()
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // Pages above 1 append "/page/N/" to the genre URL.
        val url = if (page <= 1) id else "${id.trimEnd(*charArrayOf())}/page/$page/"
        val doc = service.getDocument(url)
        // Only Show results are kept. When the page gives no name, the name falls back to the part
        // of the id after "/genre/".
        val shows = doc.select(".items .item, .items.normal .item, article.item").mapNotNull { parseItem(it) as? Show }
        val name = doc.selectFirst("")?.text() ?: id.substringAfter("/genre/").trim(*charArrayOf())
        
        return Genre(id, name, shows)
    }

    override suspend fun getPeople(id: String, page: Int): People {
        // Makes no request: returns the given id with the fixed name "Actor", and page is unused.
        return People(id, "Actor")
    }

    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        // A failed fetch returns an empty list instead of throwing, as does any error while
        // reading the options.
        val doc = try {
            service.getDocument(id)
        } catch (e: Exception) {
            return emptyList()
        }
        
        return try {
            val servers = mutableListOf<Video.Server>()
            val playerElements = doc.select("#playeroptionsul li.dooplay_player_option")
            
            playerElements.forEach { el ->
                val nume = el.attr("data-nume")
                // Options without a number, the trailer option, and options without a post id are
                // all skipped.
                if (nume.isEmpty() || nume == "trailer") return@forEach
                
                val post = el.attr("data-post")
                if (post.isEmpty()) return@forEach
                
                // The type defaults to "movie" when the attribute is absent or empty.
                val type = el.attr("data-type").ifEmpty { "movie" }
                
                // Falls back to "Servidor <nume>" when the title element is missing or blank.
                val serverName = el.selectFirst(".title")?.text()?.ifBlank { "Servidor $nume" } ?: "Servidor $nume"
                
                // Packs the fields in a fixed order; post 123, nume 2, type tv and page URL U give
                // "123|2|tv|U". getVideo depends on this order when it splits the id.
                servers.add(Video.Server(
                    id = "$post|$nume|$type|$id",
                    name = serverName
                ))
            }
            servers
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun getVideo(server: Video.Server): Video {
        return try {
            println("Cinemitas getVideo server.id: ${server.id}")
            // An id with at least three parts is treated as a packed server id. Part 3, the page
            // URL, becomes the Referer, and baseUrl is used when only three parts exist.
            val parts = server.id.split("|")
            if (parts.size >= 3) {
                val referer = parts.getOrElse(3) { baseUrl }
                val response = service.getPlayerAjax("doo_player_ajax", parts[0], parts[1], parts[2], referer = referer)
                
                // Takes the first non-null value of embed_url, url and html.
                val embedHtml = response.embed_url ?: response.url ?: response.html
                println("Cinemitas AJAX response: $embedHtml")
                
                if (embedHtml != null) {
                    val embedDoc = Jsoup.parse(embedHtml)
                    // When no iframe src is found, the whole response string is used as the URL,
                    // which covers a plain URL answer. A protocol-relative "//host/x" gets
                    // "https:", and a root-relative "/x" gets baseUrl in front of it.
                    val iframe = embedDoc.select("iframe").attr("src").ifEmpty { embedHtml }
                    val finalIframe = when {
                        iframe.startsWith("//") -> "https:$iframe"
                        iframe.startsWith("/") -> "$baseUrl$iframe"
                        else -> iframe
                    }
                    
                    println("Cinemitas extract: $finalIframe")
                    Extractor.extract(finalIframe)
                } else {
                    println("Cinemitas no embed found in response")
                    // A packed id whose response carries no embed is passed to Extractor
                    // unchanged.
                    Extractor.extract(server.id)
                }
            } else {
                Extractor.extract(server.id)
            }
        } catch (e: Exception) {
            println("Cinemitas video error: ${e.message}")
            // Errors on packed ids are rethrown; any other id is returned as a direct Video with
            // the site as Referer.
            if (server.id.split("|").size >= 3) throw e
            Video(server.id, headers = mapOf("Referer" to baseUrl), type = "direct")
        }
    }

    private fun parseAjaxResult(element: Element): Show? {
        val aTag = element.selectFirst("") ?: if (element.tagName() == "") element else null ?: return null
        val url = aTag.attr("href")
        // Blank links and "#" anchors are rejected.
        if (url.isBlank() || url == "#") return null
        
        val title = element.selectFirst(".title, h3, .name")?.text() ?: aTag.text().trim()
        val poster = element.selectFirst("img")?.attr("src")
        
        // The URL path alone decides the type, and the match is case-sensitive, unlike in
        // parseItem.
        return if (url.contains("/series/") || url.contains("/tvshows/") || url.contains("/serie/")) {
            TvShow(id = url, title = title, poster = poster)
        } else {
            Movie(id = url, title = title, poster = poster)
        }
    }

    private fun parseItem(element: Element): AppAdapter.Item? {
        // The first matching link supplies the URL. A card with no href or no usable title returns
        // null, so mapNotNull callers drop it.
        val aTag = element.selectFirst(".data h3 a, h3 a, .poster a, a") ?: return null
        val url = aTag.attr("href").ifEmpty { return null }
        
        val h3Tag = element.selectFirst(".data h3 a, h3 a")
        // Prefers the heading link's text and falls back to the first link's text.
        val title = (h3Tag?.text()?.trim() ?: "").ifEmpty { aTag.text().trim() }
        if (title.isEmpty()) return null
        
        val imgTag = element.selectFirst(".poster img")
        // Prefers lazy-load attributes, data-src then data-lazy-src, treating empty ones as
        // missing, then src.
        val poster = imgTag?.attr("data-src")?.ifEmpty { null } 
            ?: imgTag?.attr("data-lazy-src")?.ifEmpty { null }
            ?: imgTag?.attr("src")
            
        // The match is case-insensitive: any of the five fragments makes a TvShow, e.g.
        // ".../temporada-2/", and everything else becomes a Movie.
        return if (url.contains("/series/", true) || url.contains("/tvshows/", true) || url.contains("/serie/", true) || url.contains("/season/", true) || url.contains("/temporada", true)) {
            TvShow(id = url, title = title, poster = poster)
        } else {
            Movie(id = url, title = title, poster = poster)
        }
    }

    /**
     * getDocument results are converted to Jsoup Documents and PlayerResponse results by Gson,
     * while searchAjax returns the raw body.
     */
    private interface CinemitasService {
        @GET
        suspend fun getDocument(@Url url: String): Document

        /**
         * Posts form fields to the site's admin-ajax path, with X-Requested-With defaulting to
         * "XMLHttpRequest".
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

        @FormUrlEncoded
        @POST("/wp-admin/admin-ajax.php")
        suspend fun searchAjax(
            @Field("action") action: String,
            @Field("keyword") keyword: String,
            @Header("X-Requested-With") xRequestedWith: String = "XMLHttpRequest"
        ): ResponseBody

        companion object {
            fun build(): CinemitasService {
                // The interceptor forwards each request unchanged, and read and connect each time
                // out after 30 seconds.
                val client = OkHttpClient.Builder()
                    .addInterceptor(Interceptor { chain -> chain.proceed(chain.request()) })
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .build()

                // The base URL ends with "/" as Retrofit requires; the absolute POST paths resolve
                // against the site root.
                return Retrofit.Builder()
                    .baseUrl("$baseUrl/")
                    .client(client)
                    .addConverterFactory(JsoupConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(CinemitasService::class.java)
            }
        }
    }

    /**
     * Each field is nullable because the endpoint may omit it, and getVideo relies on that to fall
     * back from one field to the next.
     */
    private data class PlayerResponse(
        @SerializedName("embed_url") val embed_url: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("html") val html: String?,
        val type: String?
    )
}

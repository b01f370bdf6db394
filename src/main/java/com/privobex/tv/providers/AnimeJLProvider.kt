/*
 * Scrapes an anime catalogue site's HTML to implement Provider: home rows, listings, search,
 * genres, show details, episodes and playable server links. A Retrofit service with a Jsoup
 * converter returns each page as a parsed Document, and the methods map CSS selections to TvShow,
 * Movie, Genre and Episode models. Show details come from an inline script that holds an episodes
 * array and an anime_info array, which together build episode ids shaped
 * anime/<id>/<slug>/<episode>. getServers later requests those same paths to collect button and
 * iframe links, and getVideo passes the chosen one to Extractor. The listing, detail and server
 * methods catch exceptions and return empty or placeholder results instead of throwing.
 */
package com.privobex.tv.providers

import com.privobex.tv.CineMatecaApp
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
import com.privobex.tv.utils.DnsResolver
import com.tanasi.retrofit_jsoup.converter.JsoupConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.jsoup.nodes.Document
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

object AnimeJLProvider : Provider {

    override val name = "AnimeJL"
    override val baseUrl = "https://www.anime-jl.net"
    override val language = "es"
    override val logo: String = "$baseUrl/image/logo.png"

    /**
     * Built when the object is first accessed; getOkHttpClient reads
     * CineMatecaApp.instance.cacheDir, so the application instance must already exist by then.
     */
    private val client: OkHttpClient = getOkHttpClient()
    /**
     * Relative paths in the service annotations resolve against baseUrl, and every response is
     * parsed into a Jsoup Document by JsoupConverterFactory.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(JsoupConverterFactory.create())
        .client(client)
        .build()

    private val service: AnimeJLService = retrofit.create(AnimeJLService::class.java)

    /**
     * Used only to decode the anime_info array, both in getTvShow and in getServers.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private interface AnimeJLService {
        /**
         * The listing endpoints share the animes path and differ only in query parameters; page is
         * passed through unchanged.
         */
        @GET("animes")
        suspend fun getTvShows(
            @Query("order") order: String = "created",
            @Query("page") page: Int,
        ): Document

        @GET("animes")
        suspend fun getMovies(
            @Query("tipo[]") type: String = "pelicula",
            @Query("page") page: Int,
        ): Document

        /**
         * encoded = true inserts the id without percent-encoding, so an id that contains slashes
         * stays a multi-segment path.
         */
        @GET("anime/{id}")
        suspend fun getShowDetails(@Path(value = "id", encoded = true) id: String): Document

        @GET("animes")
        suspend fun search(
            @Query("q") query: String,
            @Query("page") page: Int,
        ): Document

        /**
         * Takes a full URL that overrides baseUrl; getHome and getServers build their URLs by hand
         * and go through this.
         */
        @GET
        suspend fun getPage(@Url url: String): Document

        @GET("animes")
        suspend fun getGenre(
            @Query("genre[]") genre: String,
            @Query("page") page: Int,
        ): Document
    }


    fun fixUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null

        // Corrige esquemas sin dos puntos ("https//") y completa rutas relativas
        val fixedUrl = url.replace("https//", "https://")
            .replace("http//", "http://")
            .trim()

        if (fixedUrl.startsWith("http")) {
            return fixedUrl
        } else if (fixedUrl.startsWith("//")) {
            return "https:$fixedUrl"
        } else {
            return "$baseUrl${if (fixedUrl.startsWith("/")) "" else "/"}$fixedUrl"
        }
    }


    /**
     * Sets up a 10 MB disk cache in the app cache directory, 30 second connect and read timeouts,
     * and host lookups through DnsResolver.doh.
     */
    private fun getOkHttpClient(): OkHttpClient {
        val cacheSize = 10 * 1024 * 1024 // 10 MB
        val cache = Cache(File(CineMatecaApp.instance.cacheDir, "okhttpcache"), cacheSize.toLong())

        return OkHttpClient.Builder()
            .cache(cache)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .dns(DnsResolver.doh)
            .build()
    }
    private fun getEpisodePoster(animeId: String, episodeNum: String): String {
        return "https://cdn.animeflv.net/screenshots/$animeId/$episodeNum/th_3.jpg"
    }

    override suspend fun getHome(): List<Category> {
        return try {
            coroutineScope {
                // The three pages load concurrently. Awaiting them below in a fixed order sets the
                // order of the categories: recently added, latest episodes, then on air.
                val homeJob = async { service.getPage(baseUrl) }
                val addedJob = async { service.getPage("$baseUrl/animes?order=created&page=1") }
                val emisionJob = async { service.getPage("$baseUrl/animes?status[]=1&page=1") }

                val categories = mutableListOf<Category>()

                // 1. Agregados recientemente
                try {
                    val doc = addedJob.await()
                    // Articles without an anchor are skipped. substringAfter returns the whole
                    // href when it has no /anime/ part, so such a link becomes the id unchanged.
                    val items = doc.select("ul.ListAnimes li article").mapNotNull { article ->
                        val a = article.selectFirst("a") ?: return@mapNotNull null
                        val link = a.attr("href")
                        TvShow(
                            id = link.substringAfter("/anime/"),
                            title = article.selectFirst("h3.Title")?.text() ?: "",
                            banner = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                        )
                    }
                    // A section adds a category only when it produced at least one item, so an
                    // empty page just leaves that row out.
                    if (items.isNotEmpty()) categories.add(Category("", items))
                } catch (e: Exception) {
                    // ignore
                }

                // 2. Últimos episodios
                try {
                    val doc = homeJob.await()
                    // distinctBy keeps only the first entry for each show id, so several recent
                    // episodes of the same anime produce one tile.
                    val episodes = doc.select("ul.ListEpisodios li").mapNotNull { li ->
                        val a = li.selectFirst("a") ?: return@mapNotNull null
                        val link = a.attr("href")
                        // A link like .../anime/foo/episodio-12 gives .../anime/foo here and the
                        // id foo below. A link without /episodio- is kept whole.
                        val animeLink = link.substringBefore("/episodio-")
                        if (animeLink.isBlank()) return@mapNotNull null

                        val imgSrc = li.selectFirst("span.Image img")?.attr("src")

                        TvShow(
                            id = animeLink.substringAfter("/anime/"),
                            title = li.selectFirst("strong.Title")?.text() ?: "",
                            poster = fixUrl(imgSrc)
                        )
                    }.distinctBy { it.id }

                    if (episodes.isNotEmpty()) categories.add(Category("Últimos Episodios", episodes))
                } catch (e: Exception) {
                    // ignore
                }

                // 3. En emisión
                try {
                    val doc = emisionJob.await()
                    // Uses the same article markup as the recently added row, but here the image
                    // fills poster rather than banner.
                    val onAir = doc.select("ul.ListAnimes li article").mapNotNull { article ->
                        val a = article.selectFirst("a") ?: return@mapNotNull null
                        val link = a.attr("href")
                        TvShow(
                            id = link.substringAfter("/anime/"),
                            title = article.selectFirst("h3.Title")?.text() ?: "",
                            poster = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                        )
                    }
                    if (onAir.isNotEmpty()) categories.add(Category("Animes en Emisión", onAir))
                } catch (e: Exception) {
                    // ignore
                }

                categories
            }
        } catch (e: Exception) {
            // Any exception that escapes coroutineScope gives an empty home screen instead of
            // propagating.
            emptyList()
        }
    }


    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        if (query.isBlank()) {
            // A blank query returns this fixed genre list instead of results. Each id is the value
            // that getGenre sends as genre[].
            return listOf(
                Genre("accion", "Acción"),
                Genre("artes-marciales", "Artes Marciales"),
                Genre("aventura", "Aventura"),
                Genre("carreras", "Carreras"),
                Genre("ciencia-ficcion", "Ciencia Ficción"),
                Genre("comedia", "Comedia"),
                Genre("demencia", "Demencia"),
                Genre("demonios", "Demonios"),
                Genre("deportes", "Deportes"),
                Genre("drama", "Drama"),
                Genre("ecchi", "Ecchi"),
                Genre("escolares", "Escolares"),
                Genre("espacial", "Espacial"),
                Genre("fantasia", "Fantasía"),
                Genre("harem", "Harem"),
                Genre("historico", "Histórico"),
                Genre("infantil", "Infantil"),
                Genre("josei", "Josei"),
                Genre("juegos", "Juegos"),
                Genre("magia", "Magia"),
                Genre("mecha", "Mecha"),
                Genre("militar", "Militar"),
                Genre("misterio", "Misterio"),
                Genre("musica", "Música"),
                Genre("parodia", "Parodia"),
                Genre("policia", "Policía"),
                Genre("psicologico", "Psicológico"),
                Genre("recuentos-de-la-vida", "Recuentos de la vida"),
                Genre("romance", "Romance"),
                Genre("samurai", "Samurai"),
                Genre("seinen", "Seinen"),
                Genre("shoujo", "Shojo"),
                Genre("shounen", "Shounen"),
                Genre("sobrenatural", "Sobrenatural"),
                Genre("superpoderes", "Superpoderes"),
                Genre("suspenso", "Suspenso"),
                Genre("terror", "Terror"),
                Genre("vampiros", "Vampiros"),
                Genre("yaoi", "Yaoi"),
                Genre("yuri", "Yuri"),
            )
        }
        try {
            // Solo se devuelve la primera página de resultados
            if (page > 1) return emptyList()

            val doc = service.search(query, page)

            val results = doc.select("ul.ListAnimes li article").mapNotNull { article ->
                val a = article.selectFirst("a") ?: return@mapNotNull null
                val link = a.attr("href")
                val id = link.substringAfter("/anime/")
                val title = article.selectFirst("h3.Title")?.text() ?: ""
                val poster = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                val typeStr = article.selectFirst("span.Type")?.text()

                // An article whose span.Type text contains Pelicula, in any letter case, becomes a
                // Movie. A missing span or any other text gives a TvShow.
                if (typeStr?.contains("Pelicula", ignoreCase = true) == true) {
                    Movie(id = id, title = title, poster = poster)
                } else {
                    TvShow(id = id, title = title, poster = poster)
                }
            }

            return results
        } catch (e: Exception) {
            return emptyList()
        }
    }

    /**
     * Uses the service default order=created. Every article is mapped to TvShow, whatever its type
     * label.
     */
    override suspend fun getTvShows(page: Int): List<TvShow> {
        return try {
            val doc = service.getTvShows(page = page)
            doc.select("ul.ListAnimes li article").mapNotNull { article ->
                val a = article.selectFirst("a") ?: return@mapNotNull null
                val link = a.attr("href")
                val id = link.substringAfter("/anime/")
                val title = article.selectFirst("h3.Title")?.text() ?: ""
                val poster = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                TvShow(id = id, title = title, poster = poster)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The tipo[]=pelicula filter is applied by the site, so every article is mapped to Movie
     * without checking span.Type.
     */
    override suspend fun getMovies(page: Int): List<Movie> {
        return try {
            val doc = service.getMovies(page = page)
            doc.select("ul.ListAnimes li article").mapNotNull { article ->
                val a = article.selectFirst("a") ?: return@mapNotNull null
                val link = a.attr("href")
                val id = link.substringAfter("/anime/")
                val title = article.selectFirst("h3.Title")?.text() ?: ""
                val poster = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                Movie(id = id, title = title, poster = poster)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun getTvShow(id: String): TvShow {
        return try {
            val doc = service.getShowDetails(id)

            val title = doc.selectFirst("div.Ficha.fchlt div.Container .Title")?.text() ?: ""
            // removeSurrounding strips a quote pair only when the text both starts and ends with a
            // quote.
            val overview = doc.selectFirst("div.Description")?.text()?.removeSurrounding("\"")
            val poster = doc.selectFirst("div.AnimeCover div.Image figure img")?.attr("src")
            val rating = doc.selectFirst("span.vtprmd#votes_prmd")?.text()?.toDoubleOrNull()
            // Each genre id is the last path segment of its link, so an href ending in /x/drama
            // gives drama.
            val genres = doc.select("nav.Nvgnrs a").map { Genre(it.attr("href").substringAfterLast("/"), it.text()) }

            // This is empty when no script declares the episodes array. The steps below then yield
            // an empty episode list.
            val scriptData = doc.select("script").firstOrNull { it.data().contains("var episodes =") }?.data() ?: ""

            // Extraer episodes = [[...],[...]]
            val episodesRaw = scriptData.substringAfter("var episodes = [").substringBefore("];")

            // Extraer anime_info para armar los IDs de los episodios
            val animeInfoMatch = Regex("""var\s+anime_info\s*=\s*(\[[^\]]+\])""").find(scriptData)
            // The bracketed group is decoded as a JSON list of strings, and elements 0 and 2 feed
            // the episode ids. A non-string element makes decoding throw, which sends the whole
            // call to the placeholder in the catch.
            val animeInfo = animeInfoMatch?.groupValues?.get(1)?.let { json.decodeFromString<List<String>>(it) }
            val animeId = animeInfo?.getOrNull(0) ?: ""
            val animeSlug = animeInfo?.getOrNull(2) ?: ""

            // With var episodes = [[2,"b","t2.jpg"],[1,"a","t1.jpg"]]; the raw text splits on ],[
            // into two entries. After the brackets are stripped and the entry is split on commas,
            // the first entry gives number 2, episode id b and thumbnail t2.jpg. An empty raw text
            // yields one blank entry, which the check below drops. reversed() then flips the page
            // order.
            val episodes = episodesRaw.split("],[").mapNotNull { epStr ->
                val cleanEpStr = epStr.replace("[", "").replace("]", "")
                val parts = cleanEpStr.split(",")
                val epNumber = parts.getOrNull(0) ?: ""
                val episodeNumId = parts.getOrNull(1)?.replace("\"", "") ?: ""
                val thumbnail = parts.getOrNull(2)?.replace("\"", "") ?: ""

                // Drops entries that lack a number, an episode id or animeId. The slug may be
                // empty.
                if (epNumber.isBlank() || animeId.isBlank() || episodeNumId.isBlank()) return@mapNotNull null

                // getServers appends this id to baseUrl for Video.Type.Episode. A non-numeric
                // number becomes 0, while the title keeps the raw text.
                Episode(
                    id = "anime/$animeId/$animeSlug/$episodeNumId",
                    number = epNumber.toIntOrNull() ?: 0,
                    title = "Episodio $epNumber",
                    poster = "$baseUrl/storage/$thumbnail"
                )
            }.reversed()

            // All episodes go into one season whose id is the anime id, which lets
            // getEpisodesBySeason reload them from that id.
            val seasons = listOf(
                Season(
                    id = id,
                    number = 1,
                    title = "Episodios",
                    episodes = episodes
                )
            )

            TvShow(
                id = id,
                title = title,
                overview = overview,
                poster = fixUrl(poster),
                genres = genres,
                rating = rating,
                seasons = seasons
            )
        } catch (e: Exception) {
            // On any failure the caller still gets a TvShow that keeps the requested id and has a
            // fixed error title.
            TvShow(id = id, title = "Error al cargar")
        }
    }

    override suspend fun getMovie(id: String): Movie {
        // Las películas usan la misma ficha que las series
        val tvShow = getTvShow(id)
        // getTvShow catches its own exceptions, so a failed load gives a Movie titled Error al
        // cargar. Seasons are not carried over.
        return Movie(
            id = tvShow.id,
            title = tvShow.title,
            overview = tvShow.overview,
            poster = tvShow.poster,
            genres = tvShow.genres,
            rating = tvShow.rating,
            cast = emptyList(),
            recommendations = emptyList()
        )
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        // En este caso, el seasonId es el ID del anime, obtenemos todos los episodios
        val tvShow = getTvShow(seasonId)
        // Loads the whole details page again. If that load failed or produced no seasons, the
        // result is an empty list.
        return tvShow.seasons.firstOrNull()?.episodes ?: emptyList()
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        // Derives the display name from the id, so ciencia-ficcion becomes Ciencia ficcion and
        // recuentos-de-la-vida becomes Recuentos de la vida, with accents left out.
        val genreName = id.replace("-", " ").replaceFirstChar { it.uppercase() }
        return try {
            // Uses the same Pelicula check as search. On failure the genre is still returned, with
            // its derived name and no shows.
            val doc = service.getGenre(id, page)
            val shows = doc.select("ul.ListAnimes li article").mapNotNull { article ->
                val a = article.selectFirst("a") ?: return@mapNotNull null
                val link = a.attr("href")
                val showId = link.substringAfter("/anime/")
                val title = article.selectFirst("h3.Title")?.text() ?: ""
                val poster = fixUrl(article.selectFirst("div.Image figure img")?.attr("src"))
                val typeStr = article.selectFirst("span.Type")?.text()

                if (typeStr?.contains("Pelicula", ignoreCase = true) == true) {
                    Movie(id = showId, title = title, poster = poster)
                } else {
                    TvShow(id = showId, title = title, poster = poster)
                }
            }
            Genre(id = id, name = genreName, shows = shows)
        } catch (e: Exception) {
            Genre(id = id, name = genreName, shows = emptyList())
        }
    }

    override suspend fun getPeople(id: String, page: Int): People {
        throw Exception("Not implemented for this provider")
    }

    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        return try {
            // For episodes, the id is already a site path from getTvShow, such as
            // anime/<id>/<slug>/<episode>, so it is appended to baseUrl as it is.
            val link = when (videoType) {
                is Video.Type.Episode -> "$baseUrl/$id"
                is Video.Type.Movie -> {
                    // Si la pelicula ya es un link de episodio, lo uso directo
                    if (id.contains("/episodio-")) {
                        "$baseUrl/$id"
                    } else {
                        // Si no, se usa el primer episodio del anime
                        val doc = service.getPage("$baseUrl/anime/$id")
                        // The return statements in this branch exit getServers itself with an
                        // empty list when the episodes script is missing.
                        val script = doc.selectFirst("script:containsData(var episodes =)") ?: return emptyList()
                        val scriptData = script.data()
                        val episodesRaw = scriptData.substringAfter("var episodes = [").substringBefore("];")
                        // Only the first entry of the array is used, which is the first episode in
                        // page order and the last one in getTvShow's reversed list.
                        val epStr = episodesRaw.split("],[").firstOrNull() ?: return emptyList()
                        val parts = epStr.replace("[", "").replace("]", "").split(",")
                        var episodeNumId = parts.getOrNull(1)?.replace("\"", "") ?: ""

                        // Repeats the anime_info parsing from getTvShow, so the URL built here has
                        // the same shape as an Episode id.
                        val animeInfoMatch = Regex("""var\s+anime_info\s*=\s*(\[[^\]]+\])""").find(scriptData)
                        val animeInfo = animeInfoMatch?.groupValues?.get(1)?.let { json.decodeFromString<List<String>>(it) }
                        val animeId = animeInfo?.getOrNull(0) ?: ""
                        val animeSlug = animeInfo?.getOrNull(2) ?: ""

                        "$baseUrl/anime/$animeId/$animeSlug/$episodeNumId"
                    }
                }
            }

            val doc = service.getPage(link)
            // Button servers are added before iframe servers. The final distinctBy keeps the first
            // server for each URL, so a button wins over an iframe with the same URL.
            val links = mutableListOf<Video.Server>()

            // Buscamos enlaces a servidores externos directos
            doc.select("a.Button.Sm.fa-play-circle").forEach { aTag ->
                val href = aTag.attr("href")
                // Skips hrefs that are blank or contain javascript. A button with no text gets a
                // fixed default name.
                if (href.isNotBlank() && !href.contains("javascript")) {
                    var servername = aTag.text().trim()
                    if (servername.isBlank()) servername = "OK.ru"
                    links.add(Video.Server(id = href, name = servername))
                }
            }

            // Buscamos también los iframes del script de video
            val scriptData = doc.select("script").firstOrNull { it.data().contains("var video = [];") }?.data()
            if (scriptData != null) {
                // Each match maps an array index to its iframe src, so video[2] = '<iframe src="u"
                // ...' gives 2 to u. When an index repeats, associate keeps the later match.
                val videoRegex = """video\[(\d+)]\s*=\s*['"]<iframe[^>]+src=['"]([^'"]+)['"]""".toRegex()
                val matchMap = videoRegex.findAll(scriptData).associate {
                    it.groupValues[1].toInt() to it.groupValues[2]
                }

                val platformLis = doc.select(".CapiTnv li")
                // Tabs point at iframes through data-index. Tabs with a non-numeric index, or with
                // no matching iframe, are skipped.
                platformLis.forEach { li ->
                    val vLink = li.selectFirst("a") ?: return@forEach
                    val index = vLink.attr("data-index").toIntOrNull() ?: return@forEach
                    val videoUrl = matchMap[index] ?: return@forEach

                    var serverName = li.attr("title")
                    if (serverName.isBlank()) serverName = vLink.text().trim()
                    // The name falls back from the li title, to the anchor text, to a 1-based
                    // label, so data-index 0 becomes Servidor 1.
                    if (serverName.isBlank()) serverName = "Servidor ${index + 1}"

                    links.add(Video.Server(id = videoUrl, name = serverName))
                }
            }

            // Quitar servidores repetidos
            links.distinctBy { it.id }
        } catch (e: Exception) {
            emptyList()
        }
    }



    override suspend fun getVideo(server: Video.Server): Video {
        // The server id holds the URL collected by getServers, and Extractor.extract receives that
        // id together with the server itself.
        return Extractor.extract(server.id, server)
    }
}

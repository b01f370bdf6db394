/*
 * Adapts an admin media API to the app's Provider interface, so that home, search, catalogue,
 * detail, genre and video requests are all answered from that API. Most calls switch to the IO
 * dispatcher and then either query apiService directly or delegate to package helpers that receive
 * this provider and use its internal members. Each request sends the settings code, read fresh
 * from UserPreferences. API failures become empty lists or placeholder objects rather than
 * exceptions. Media records are mapped to Movie or TvShow with type-prefixed ids and absolute
 * image URLs.
 */
package com.privobex.tv.providers

import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.api.AdminApiService
import com.privobex.tv.api.CinematecaEpisode
import com.privobex.tv.api.CinematecaMedia
import com.privobex.tv.api.CinematecaMediaResponse
import com.privobex.tv.api.CinematecaSeason
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.utils.UserPreferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import retrofit2.Response

class PrivoBexProvider : Provider, ProviderConfigUrl {
    override val name = "PrivoBex"
    override val logo = ""
    override val language = "es"
    /**
     * Root for image paths that are neither full URLs nor slash-prefixed; fixImageUrl appends
     * api/series/image/ and the path.
     */
    override val baseUrl = "http://media-host.example/public/"

    // Read on each call, so requests go to the admin API URL in force.
    internal val apiService: AdminApiService get() = AdminApiClient.service

    /** Its catalogue is the admin API's: a URL set in the settings becomes the admin API URL. */
    override suspend fun onChangeUrl(readOnly: Boolean): String {
        // With readOnly set, the stored admin URL is left unchanged and only the current client
        // URL is reported.
        if (!readOnly) UserPreferences.adminApiUrl = UserPreferences.providerUrl
        return AdminApiClient.url
    }

    private fun getCode(): String? {
        return UserPreferences.getAdminSettingsCode()
    }

    /** The code as the routes take it; empty when none is set. */
    internal val code: String get() = getCode().orEmpty()

    override suspend fun getHome(): List<Category> = withContext(Dispatchers.IO) {
        // coroutineScope makes getHome wait for every child coroutine loadHome starts, and a
        // failure in one of them cancels the others.
        coroutineScope {
            loadHome(this)
        }
    }

    /**
     * A thrown exception, a non-success status and a missing body or data field all collapse to an
     * empty list, so callers cannot tell an empty result from a failed request.
     */
    internal suspend fun tryFetch(fetcher: suspend () -> Response<CinematecaMediaResponse>): List<CinematecaMedia> {
        return try {
            val response = fetcher()
            if (response.isSuccessful) {
                response.body()?.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> = withContext(Dispatchers.IO) {
        searchItems(this@PrivoBexProvider, page, query)
    }

    override suspend fun getMovies(page: Int): List<Movie> = withContext(Dispatchers.IO) {
        try {
            // Page 0 or below is sent as null, and any positive page is passed through: page 0
            // sends null, page 2 sends 2.
            val response = apiService.getLatestMovies(code, if (page > 0) page else null)
            if (response.isSuccessful) {
                response.body()?.data?.map { it.toMovie() } ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    override suspend fun getTvShows(page: Int): List<TvShow> = withContext(Dispatchers.IO) {
        loadTvShows(this@PrivoBexProvider, page)
    }

    override suspend fun getMovie(id: String): Movie = withContext(Dispatchers.IO) {
        MovieLoad(id, this@PrivoBexProvider).load()
    }

    override suspend fun getTvShow(id: String): TvShow = withContext(Dispatchers.IO) {
        TvShowLoad(id, this@PrivoBexProvider).load()
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> = withContext(Dispatchers.IO) {
        fetchEpisodesBySeason(seasonId)
    }

    override suspend fun getGenre(id: String, page: Int): Genre = withContext(Dispatchers.IO) {
        try {
            // Unlike getMovies, the page number is passed through unchanged.
            val response = apiService.getMediaByGenre(id, code, page)
            if (response.isSuccessful) {
                val list = response.body()?.data ?: emptyList()
                Genre(id, "Género", list.map { 
                    // A record is a show when its type is "serie" or "anime" or when is_anime is
                    // 1. Any other case, including a null type, becomes a movie, so type "movie"
                    // with is_anime 1 still maps to a TvShow.
                    if (it.type == "serie" || it.type == "anime" || it.is_anime == 1) {
                        it.toTvShow()
                    } else it.toMovie()
                })
            } else {
                // Both failure paths return the same Genre built from only the id and title, with
                // no items.
                Genre(id, "Género")
            }
        } catch (e: Exception) {
            Genre(id, "Género")
        }
    }

    override suspend fun getPeople(id: String, page: Int): People {
        // Returns a stub built from the id and a fixed title, without calling the API.
        return People(id, "Persona")
    }

    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> = withContext(Dispatchers.IO) {
        ServersLoad(id, videoType, this@PrivoBexProvider).load()
    }

    override suspend fun getVideo(server: Video.Server): Video = withContext(Dispatchers.IO) {
        loadVideo(server)
    }

    /**
     * These internal wrappers let code elsewhere in the module reach the private extension
     * mappers.
     */
    internal fun toMovie(media: CinematecaMedia): Movie = media.toMovie()

    internal fun toTvShow(media: CinematecaMedia): TvShow = media.toTvShow()

    private fun CinematecaMedia.toMovie(): Movie {
        // Lógica visual: Si es VIP, añadir prefijo en calidad
        val displayQuality = if (vip == 1 || premuim == 1) "VIP - ${quality ?: "HD"}" else quality

        // Runtime keeps only the digit characters, so "1h 45m" becomes 145 and text with no digits
        // becomes null. Title falls back to name and then to "Sin título".
        return Movie(
            id = "movie:$id",
            title = title ?: name ?: "Sin título",
            overview = overview,
            released = release_date ?: first_air_date,
            runtime = runtime?.filter { it.isDigit() }?.toIntOrNull(),
            quality = displayQuality,
            rating = vote_average?.toDouble(),
            poster = poster_path.fixImageUrl(),
            banner = backdrop_path.fixImageUrl(),
            originalTitle = name
        ).apply {
            // imdbId receives the record's tmdb_id value as it is.
            imdbId = tmdb_id
        }
    }

    private fun CinematecaMedia.toTvShow(): TvShow {
        // Lógica visual: Si es VIP, añadir prefijo en calidad
        val displayQuality = if (vip == 1 || premuim == 1) "VIP - ${quality ?: "HD"}" else quality

        // This is the same anime test as in getGenre. Record 12 flagged as anime gets id
        // "anime:12"; an unflagged record gets "serie:12".
        val isAnime = type == "anime" || is_anime == 1
        val prefix = if (isAnime) "anime" else "serie"
        
        // Mapear las temporadas y sus episodios si existen
        val mappedSeasons = seasons?.map { s -> s.toSeason(isAnime) } ?: emptyList()

        return TvShow(
            id = "$prefix:$id",
            title = title ?: name ?: "Sin título",
            overview = overview,
            released = first_air_date ?: release_date,
            runtime = runtime?.filter { it.isDigit() }?.toIntOrNull(),
            quality = displayQuality,
            rating = vote_average?.toDouble(),
            poster = poster_path.fixImageUrl(),
            banner = backdrop_path.fixImageUrl(),
            originalTitle = name,
            seasons = mappedSeasons
        ).apply {
            imdbId = tmdb_id
        }
    }

    private fun CinematecaSeason.toSeason(isAnime: Boolean): Season {
        val prefix = if (isAnime) "anime" else "serie"

        // Prefixes follow the show's anime flag, giving ids such as "sea_anime:5" for a season and
        // "ep_serie:9" for an episode. A missing episode number becomes 0 and a missing episode
        // list becomes empty.
        return Season(
            id = "sea_${prefix}:$id",
            number = season_number ?: 0,
            title = name ?: "Temporada $season_number",
            episodes = episodes?.map { e: CinematecaEpisode ->
                Episode(
                    id = "ep_${prefix}:${e.id}",
                    number = e.episode_number ?: 0,
                    title = e.title ?: "Episodio ${e.episode_number}",
                    overview = e.overview,
                    poster = e.still_path.fixImageUrl()
                )
            } ?: emptyList()
        )
    }

    internal fun String?.fixImageUrl(): String? {
        if (this.isNullOrEmpty()) return null
        
        // Si ya es una URL completa de TMDB u otra fuente, la dejamos tal cual
        if (startsWith("http")) return this
        
        // Si empieza con "/", probablemente es de TMDB y necesitamos el dominio de TMDB
        if (startsWith("/")) {
            return "https://image.tmdb.org/t/p/w500$this"
        }
        
        // Si no, asumimos que es local de PrivoBex (API Admin)
        return "${baseUrl}api/series/image/$this"
    }
}

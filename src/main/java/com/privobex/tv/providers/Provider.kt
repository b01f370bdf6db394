/*
 * The contract every content source meets, and the list of sources the app offers. Screens call
 * the suspend methods for home rows, pages, details and episodes. getServers gives the choices for
 * a movie or episode, and getVideo turns one server into a playable Video.
 */
package com.privobex.tv.providers

import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video

/**
 * A source of content the app browses: its home rows, catalogue pages, details and streams.
 */
interface Provider {
    val name: String
    val baseUrl: String
    val logo: String
    val language: String

    suspend fun getHome(): List<Category>
    suspend fun search(query: String, page: Int): List<AppAdapter.Item>
    suspend fun getMovies(page: Int): List<Movie>
    suspend fun getTvShows(page: Int): List<TvShow>
    suspend fun getMovie(id: String): Movie
    suspend fun getTvShow(id: String): TvShow
    suspend fun getEpisodesBySeason(seasonId: String): List<Episode>
    suspend fun getGenre(id: String, page: Int): Genre
    suspend fun getPeople(id: String, page: Int): People
    suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server>
    suspend fun getVideo(server: Video.Server): Video

    companion object {
        /** The providers the app offers. */
        val providers: List<Provider> = listOf(
            PrivoBexProvider(),
            ImdbProvider(),
            RottenTomatoesProvider(),
            VerOnlineProvider,
            PelispediaProvider,
            CinemitasProvider,
            HenaoJaraProvider,
            JKAnimeProvider,
            AnimeJLProvider,
            PelotaLibreTvHdProvider,
            TvLibrefutbolProvider,
        )

        // VerOnline lists no movies (its getMovies is always empty), and live TV lists channels only.
        private val withoutMovies = setOf("VerOnline", "Tv Libre Futbol", "PelotaLibre TV HD")

        /**
         * Decided by name only: a provider listed in the set gets no movie section, and renaming
         * one without updating the set would bring that section back.
         */
        fun supportsMovies(provider: Provider): Boolean = provider.name !in withoutMovies

        /**
         * Every provider offers TV shows; live TV providers list their channels as shows.
         */
        fun supportsTvShows(provider: Provider): Boolean = true
    }
}

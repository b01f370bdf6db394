/*
 * A live-sports provider with no channel or agenda source. Its catalogue comes from page and home
 * helpers run in a coroutine scope, search filters a single page by title, and only two info cards
 * open as details. Movies, episodes, genres, people and streams are unsupported and throw, except
 * getServers, which returns no servers.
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
import kotlinx.coroutines.coroutineScope

/**
 * Live sports TV: a sports agenda, 24/7 channels and support cards. The code names no site for it,
 * so the agenda and channel lists stay empty and its home holds the support cards only.
 */
object PelotaLibreTvHdProvider : IptvProvider {
    override val name = "PelotaLibre TV HD"
    override val baseUrl = ""
    override val logo = ""
    override val language = ""

    /** The 24/7 channels; no site is known to list them. */
    suspend fun fetchChannels(): List<TvShow> = emptyList()

    /** The sports agenda events; no site is known to list them. */
    suspend fun fetchAgenda(): List<TvShow> = emptyList()

    /**
     * Any id other than creador-info gets the support card, and every card carries the provider's
     * name.
     */
    fun getInfoItem(id: String): TvShow {
        val isSupport = id == "creador-info"
        val title = if (isSupport) "Reportar problemas" else "Apoya el proyecto"
        val msg = if (isSupport) "Cuéntanos qué canal o evento falla." else "Apoya el proyecto."
        return TvShow(id = id, title = title, overview = msg, provider = name)
    }

    override suspend fun getHome(): List<Category> = coroutineScope { getHomeCategories(this) }

    /**
     * A case-insensitive title match within the one page asked for, so a title on another page is
     * found only when that page is searched.
     */
    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> =
        getTvShows(page).filter { it.title.contains(query, true) }

    override suspend fun getMovies(page: Int) = emptyList<Movie>()
    override suspend fun getTvShows(page: Int): List<TvShow> = coroutineScope { getTvShowsPage(this, page) }

    override suspend fun getMovie(id: String): Movie = throw Exception("Not supported")
    /**
     * Only the two info ids open as details; any other id throws.
     */
    override suspend fun getTvShow(id: String): TvShow =
        if (id == "creador-info" || id == "apoyo-info") getInfoItem(id) else throw Exception("Not supported")
    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> = throw Exception("Not supported")
    override suspend fun getGenre(id: String, page: Int): Genre = throw Exception("Not supported")
    override suspend fun getPeople(id: String, page: Int): People = throw Exception("Not supported")
    /**
     * Returns an empty list rather than throwing, so a screen asking for servers gets no choices
     * instead of an error.
     */
    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> = emptyList()
    override suspend fun getVideo(server: Video.Server): Video = throw Exception("Not supported")
}

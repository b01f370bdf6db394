/*
 * Drives PrivoBexProvider through each of its entry points against a local admin API server and
 * checks the ids, names and URLs it builds from that server's catalogue. setUp points
 * UserPreferences at the server and makes the provider current before every test, so each provider
 * call goes to the server's url. ids flattens a result list into a comma-separated string, so a
 * whole row compares as one string. Every id in the expectations carries a type prefix such as
 * movie:, serie:, anime:, sea_serie: or ep_anime:, and the tests feed those ids back into later
 * calls.
 */
package com.privobex.tv.providers

import com.privobex.tv.models.Genre
import com.privobex.tv.models.Show
import com.privobex.tv.models.Video
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AdminApiServer

/** PrivoBexProvider, picked from the provider list, against the admin API replacement and its catalogue. */
@RunWith(RobolectricTestRunner::class)
class PrivoBexProviderTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own started server,
     * which tearDown closes.
     */
    private val server = AdminApiServer().start()
    private lateinit var provider: Provider

    @Before
    fun setUp() {
        // Hands UserPreferences the Robolectric application before any of its values is written
        // below.
        UserPreferences.setup(RuntimeEnvironment.getApplication())
        // From here on, every admin API request the provider makes goes to the local server.
        UserPreferences.adminApiUrl = server.url
        UserPreferences.adminSettingsCode = "YOUR_ADMIN_SETTINGS_CODE"
        // first throws NoSuchElementException if the provider list holds no PrivoBexProvider,
        // which would fail every test at setup.
        UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        // The provider is read back from the preference, and !! throws if it reads back null.
        provider = UserPreferences.currentProvider!!
    }

    @After
    fun tearDown() = server.close()

    /**
     * A Show gives its id and any other item is cast to Genre, so an item of a third type throws
     * ClassCastException; an empty list gives the empty string.
     */
    private fun ids(items: List<Any>) = items.joinToString(",") { (it as? Show)?.id ?: (it as Genre).id }

    @Test
    fun homeRows() = runBlocking {
        // Each row prints as name=ids in the order the provider returns it, so a change in sorting
        // fails here; the first row has an empty name, and the last row holds genre ids 1 to 4
        // rather than shows.
        assertEquals(
            listOf(
                "=movie:101,serie:201",
                "Recomendados=anime:301,movie:103,serie:201,movie:101,serie:202,movie:102,movie:104",
                "Tendencias=anime:301,movie:102,serie:201,movie:101,movie:104",
                "Nuevos Episodios=anime:301,serie:201,serie:202",
                "Películas Recientes=movie:104,movie:101,movie:102",
                "Series Recientes=serie:201,serie:202",
                "Anime Reciente=anime:301",
                "Populares=anime:301,movie:102,serie:201,movie:101,movie:104,serie:202,movie:103",
                "Esta Semana=movie:104,anime:301,movie:101,serie:201",
                "Vistas Previas=movie:101",
                "Canales de TV=movie:402,movie:401",
                "Más Vistos (TV)=movie:402,movie:401",
                "Destacados (TV)=movie:401",
                "Genres=1,2,3,4",
            ),
            provider.getHome().map { "${it.name}=${ids(it.list)}" },
        )
    }

    @Test
    fun searchFindsTitlesAndABlankQueryListsGenres() = runBlocking {
        // Page 1 holds both matches for "del", and page 2 comes back empty rather than throwing.
        assertEquals("movie:103,serie:201", ids(provider.search("del", 1)))
        assertEquals("", ids(provider.search("del", 2)))
        // A query of one space returns Genre items instead of shows, in the order given here.
        assertEquals(listOf("Acción", "Drama", "Comedia", "Animación"), provider.search(" ", 1).map { (it as Genre).name })
    }

    @Test
    fun moviesPages() = runBlocking {
        // Page 1 holds three movies and page 2 the fourth.
        assertEquals("movie:104,movie:101,movie:102", ids(provider.getMovies(1)))
        assertEquals("movie:103", ids(provider.getMovies(2)))
    }

    @Test
    fun tvShowsPageMergesSeriesAndAnimesNewestFirst() = runBlocking {
        // Series and animes come back in one list, anime:301 first; with three items in all, page
        // 2 is empty.
        assertEquals("anime:301,serie:201,serie:202", ids(provider.getTvShows(1)))
        assertEquals("", ids(provider.getTvShows(2)))
    }

    @Test
    fun movieDetail() = runBlocking {
        // The movie:102 detail must carry its title, the quality label, a runtime of 95 and an
        // absolute poster URL on the media host.
        val movie = provider.getMovie("movie:102")
        assertEquals("Risas en Familia", movie.title)
        assertEquals("VIP - HD", movie.quality)
        assertEquals(95, movie.runtime)
        assertEquals("http://media-host.example/public/api/series/image/risas.jpg", movie.poster)
    }

    @Test
    fun tvShowDetailWithSeasons() = runBlocking {
        val show = provider.getTvShow("serie:201")
        assertEquals("Crónicas del Valle", show.title)
        // Seasons come back as sea_serie: ids and their episodes as ep_serie: ids, in the order
        // shown, and later calls take these prefixed ids back.
        assertEquals(
            listOf("sea_serie:11" to listOf("ep_serie:1101", "ep_serie:1102"), "sea_serie:12" to listOf("ep_serie:1201")),
            show.seasons.map { s -> s.id to s.episodes.map { it.id } },
        )
        // A wrong prefix still loads the show from the other endpoint.
        assertEquals("anime:301", provider.getTvShow("serie:301").id)
    }

    @Test
    fun seasonEpisodes() = runBlocking {
        // A sea_anime: season id gives ep_anime: episodes numbered 1 and 2, and the first
        // episode's poster is a full TMDb image URL.
        val episodes = provider.getEpisodesBySeason("sea_anime:31")
        assertEquals(listOf("ep_anime:3101" to 1, "ep_anime:3102" to 2), episodes.map { it.id to it.number })
        assertEquals("https://image.tmdb.org/t/p/w500/still3101.jpg", episodes[0].poster)
    }

    @Test
    fun genrePage() = runBlocking {
        // Genre 1 mixes movies and an anime on page 1; page 2 is empty.
        assertEquals("movie:104,anime:301,movie:101", ids(provider.getGenre("1", 1).shows))
        assertEquals("", ids(provider.getGenre("1", 2).shows))
    }

    @Test
    fun movieServersAndVideo() = runBlocking {
        // The movie's servers are named Principal and Respaldo, in that order; the first resolves
        // to an HLS source typed application/x-mpegURL, the second to a plain mp4 Video built
        // without a type.
        val servers = provider.getServers("movie:101", Video.Type.Movie("movie:101"))
        assertEquals(listOf("Principal", "Respaldo"), servers.map { it.name })
        assertEquals(
            Video("https://cdn.cinemateca.example/movies/101/master.m3u8", type = "application/x-mpegURL"),
            provider.getVideo(servers[0]),
        )
        assertEquals(Video("https://cdn.cinemateca.example/movies/101/video.mp4"), provider.getVideo(servers[1]))
    }

    @Test
    fun episodeServersAndVideo() = runBlocking {
        // An episode server call takes the episode id plus a TvShow wrapping the show id; single()
        // fails unless exactly one server comes back.
        val anime = provider.getServers("ep_anime:3102", Video.Type.Episode("ep_anime:3102", Video.Type.Episode.TvShow("anime:301")))
        assertEquals("application/x-mpegURL", provider.getVideo(anime.single()).type)
        val serie = provider.getServers("ep_serie:2101", Video.Type.Episode("ep_serie:2101", Video.Type.Episode.TvShow("serie:202")))
        assertEquals(Video("https://cdn.cinemateca.example/series/202/2101.mp4"), provider.getVideo(serie.single()))
    }
}

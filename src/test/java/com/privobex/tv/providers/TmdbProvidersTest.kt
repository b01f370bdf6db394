/*
 * Runs ImdbProvider and RottenTomatoesProvider, both built on TMDb, against a local TmdbServer. It
 * checks the home rows, searches, lists, details, episodes, genres, people and trailer servers
 * that the two providers produce. setUp waits for the test application to finish starting and then
 * points tmdbApiUrl at the server, so every TMDb request from either provider goes there. The two
 * providers give the same ids and details, so two tests loop over both; they differ in their home
 * rows, in how they list genres on an empty search and in how they order a filmography.
 */
package com.privobex.tv.providers

import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Show
import com.privobex.tv.models.Video
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TmdbServer

/** ImdbProvider and RottenTomatoesProvider, picked from the provider list, against the TMDb replacement. */
@RunWith(RobolectricTestRunner::class)
class TmdbProvidersTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own started server;
     * tearDown closes it.
     */
    private val server = TmdbServer().start()
    /**
     * A getter, so each use looks the provider up again; first throws if no provider is an
     * ImdbProvider.
     */
    private val imdb get() = Provider.providers.first { it is ImdbProvider }
    private val rotten get() = Provider.providers.first { it is RottenTomatoesProvider }

    @Before
    fun setUp() {
        (RuntimeEnvironment.getApplication() as TestCineMatecaApp).awaitStart()
        UserPreferences.tmdbApiUrl = server.url
    }

    @After
    fun tearDown() = server.close()

    /**
     * A Show gives its id and any other item is cast to Genre.
     */
    private fun ids(items: List<Any>) = items.joinToString(",") { (it as? Show)?.id ?: (it as Genre).id }

    /**
     * Each row prints as name=ids, and the first row has an empty name.
     */
    private suspend fun rows(provider: Provider) = provider.getHome().map { "${it.name}=${ids(it.list)}" }

    @Test
    fun imdbHomeSearchAndLists() = runBlocking {
        // Both providers open with the same untitled row. The 9xxx ids are movies and the 7xxx ids
        // are series, as getMovies and getTvShows show below.
        assertEquals(
            listOf(
                "=9001,9003,7001,9002,9005",
                "⭐ Mejor Valoradas=9006,9001,9003,9002,9004,9005",
                "📺 Series Aclamadas=7001,7003,7002",
                "🎬 En Cines Ahora=9001,9003,9002,9005,9004,9006",
                "📅 Próximos Estrenos=9005",
                "🔥 Tendencias de la Semana=7003,9004,7002,9006",
            ),
            rows(imdb)
        )
        // A person found by the search is left out.
        assertEquals("9003,9006", ids(imdb.search("lu", 1)))
        // With an empty query, IMDb lists movie and TV genre names together, sorted by name.
        assertEquals(
            "Acción,Action & Adventure,Animación,Aventura,Ciencia ficción,Comedia,Drama,Familia,Reality,Sci-Fi & Fantasy,Suspense,Talk",
            imdb.search("", 1).joinToString(",") { (it as Genre).name }
        )
        assertEquals("9006,9001,9003,9002,9004,9005", ids(imdb.getMovies(1)))
        // Page 2 of movies is empty, so all six movies fit on page 1.
        assertEquals("", ids(imdb.getMovies(2)))
        assertEquals("7001,7003,7002", ids(imdb.getTvShows(1)))
    }

    @Test
    fun rottenTomatoesHomeSearchAndLists() = runBlocking {
        // Empty rows such as Fresh Picks, En Cartelera and Próximamente are kept in the home
        // rather than dropped.
        assertEquals(
            listOf(
                "=9001,9003,7001,9002,9005",
                "\uD83C\uDF45 Certified Fresh=9001,9003,9002",
                "\uD83C\uDFAC Fresh Picks=",
                "\uD83D\uDC65 Favoritas del Público=7003,9004,7002,9006",
                "\uD83D\uDCFA Elección de la Crítica - Series=7001,7003,7002",
                "\uD83C\uDFA5 En Cartelera=",
                "\uD83D\uDCC5 Próximamente=",
                "\uD83D\uDCCA Series Populares=7001,7003,7002",
            ),
            rows(rotten)
        )
        // An upper-case query still finds the series titled Los guardianes del faro.
        assertEquals("7001", ids(rotten.search("GUARDIANES", 1)))
        // Unlike IMDb, an empty query here gives the genres in ascending numeric id order.
        assertEquals("12,16,18,28,35,53,878,10751,10759,10764,10765,10767", ids(rotten.search("", 1)))
        assertEquals("9001,9003,9002,9005,9004,9006", ids(rotten.getMovies(1)))
        assertEquals("7001,7003,7002", ids(rotten.getTvShows(1)))
    }

    @Test
    fun detailsEpisodesGenreAndPeople() = runBlocking {
        for (provider in listOf(imdb, rotten)) {
            // Detail checks that both providers must pass: the runtime, a YouTube watch URL built
            // from the video key, an original-size poster, the IMDb id, the genres, the cast and
            // the recommendations.
            val movie = provider.getMovie("9001")
            assertEquals(131, movie.runtime)
            assertEquals("https://www.youtube.com/watch?v=frontera-es", movie.trailer)
            assertEquals("https://image.tmdb.org/t/p/original/frontera.jpg", movie.poster)
            assertEquals("tt9000001", movie.imdbId)
            assertEquals(listOf("Aventura", "Ciencia ficción"), movie.genres.map { it.name })
            assertEquals(listOf("5001", "5002"), movie.cast.map { it.id })
            // Cast images use the w500 size, while the movie poster uses original.
            assertEquals("https://image.tmdb.org/t/p/w500/lucia.jpg", movie.cast[0].image)
            assertEquals("9003,9005", ids(movie.recommendations))

            val show = provider.getTvShow("7001")
            assertEquals("https://www.youtube.com/watch?v=faro-es", show.trailer)
            // A season id is <show id>-<season number>, and getEpisodesBySeason takes it back.
            assertEquals(listOf("7001-1" to "Temporada 1", "7001-2" to "Temporada 2"), show.seasons.map { it.id to it.title })
            assertEquals(listOf("Lucía Navarro"), show.cast.map { it.name })
            assertEquals("7003", ids(show.recommendations))

            val episodes = provider.getEpisodesBySeason(show.seasons[0].id)
            // The third episode has no name in TMDb (see TMDb3Test), so it gets an empty title and
            // a null release date.
            assertEquals(listOf("La herencia", "La linterna", ""), episodes.map { it.title })
            assertEquals("https://image.tmdb.org/t/p/w500/faro-101.jpg", episodes[0].poster)
            assertNull(episodes[2].released)

            val genre = provider.getGenre("878", 1)
            // Genre 878 lists movies 9001 and 9005.
            assertEquals("878" to "9001,9005", genre.id to ids(genre.shows))

            val person = provider.getPeople("5001", 1)
            assertEquals("Sevilla, España" to "1985-04-22", person.placeOfBirth to person.birthday)
            // Page 2 of a person's filmography is empty.
            assertEquals("", ids(provider.getPeople("5001", 2).filmography))
        }
        // IMDb lists a filmography newest first, Rotten Tomatoes best rated first.
        assertEquals("9002,9001,7001", ids(imdb.getPeople("5001", 1).filmography))
        assertEquals("7001,9001,9002", ids(rotten.getPeople("5001", 1).filmography))
    }

    @Test
    fun trailersAreServersInEnglishWhenNoneInTheLanguage() = runBlocking {
        for (provider in listOf(imdb, rotten)) {
            // Movie 9002 has no Spanish video, so its single server is the English YouTube
            // trailer; the English Vimeo video is left out.
            val servers = provider.getServers("9002", Video.Type.Movie("9002"))
            assertEquals(listOf("https://www.youtube.com/watch?v=sombras-en"), servers.map { it.src })
            assertEquals("https://www.youtube.com/watch?v=sombras-en", provider.getVideo(servers[0]).source)
            // An episode's server is the show's trailer, found through the TvShow id 7001.
            val episode = Video.Type.Episode("700101", Video.Type.Episode.TvShow("7001"))
            assertEquals("https://www.youtube.com/watch?v=faro-es", provider.getServers("700101", episode).single().src)
        }
        // Only IMDb's server name is checked: a play sign, Trailer, and the video type in
        // parentheses.
        assertEquals("▶ Trailer (TRAILER)", imdb.getServers("9002", Video.Type.Movie("9002")).single().name)
    }
}

/*
 * Calls the TMDb3 client directly against a local TmdbServer and checks the parsed results: lists
 * and paging, multi-search, genre lists, discover filters, details with appended responses, and
 * MediaIdResolver. pointAtServer sets up UserPreferences and points tmdbApiUrl at the server
 * before each test, and the server is closed after each one. ids reads the numeric id of a Movie
 * or Tv item and throws ClassCastException for any other MultiItem.
 */
package com.privobex.tv.utils

import com.privobex.tv.utils.TMDb3.Params.AppendToResponse
import com.privobex.tv.utils.TMDb3.Params.WithBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TmdbServer

@RunWith(RobolectricTestRunner::class)
class TMDb3Test {
    private val server = TmdbServer().start()

    @Before
    fun pointAtServer() {
        UserPreferences.setup(RuntimeEnvironment.getApplication())
        UserPreferences.tmdbApiUrl = server.url
    }

    @After
    fun stop() = server.close()

    private fun ids(items: List<TMDb3.MultiItem>) = items.map { if (it is TMDb3.Movie) it.id else (it as TMDb3.Tv).id }

    @Test
    fun listsSearchGenresAndDiscover() = runBlocking {
        assertEquals(listOf(9001, 9003, 9002, 9005, 9004, 9006), ids(TMDb3.MovieLists.popular("es").results))
        // Page 2 of popular is empty, because all six movies fit on page 1.
        assertTrue(TMDb3.MovieLists.popular("es", page = 2).results.isEmpty())
        assertEquals(listOf(9005), ids(TMDb3.MovieLists.upcoming("es").results))
        assertEquals(7001, TMDb3.TvSeriesLists.topRated("es").results.first().id)
        val trending = TMDb3.Trending.all(TMDb3.Params.TimeWindow.WEEK, "es").results
        assertEquals(listOf(9001, 9003, 7001, 9002), ids(trending.take(4)))

        val found = TMDb3.Search.multi(query = "GUARDIANES", language = "es", page = 1).results
        assertEquals("Los guardianes del faro", (found.single() as TMDb3.Tv).name)
        // A query without accents finds the person named Lucía, and multi-search returns Person
        // items alongside Movie and Tv.
        assertTrue(TMDb3.Search.multi("lucia", "es", 1).results.single() is TMDb3.Person)

        assertTrue(TMDb3.Genres.movieList("es").genres.any { it.id == 878 && it.name == "Ciencia ficción" })
        assertTrue(TMDb3.Genres.tvList("es").genres.any { it.id == 10764 })

        // Release date no later than 2030-01-01, a vote average of at least 7.0 from 5 or more
        // votes, and genre 878, newest first: only 9001 passes.
        val fresh = TMDb3.Discover.movie(
            releaseDateLte = "2030-01-01", voteAverageGte = 7.0, voteCountGte = 5,
            withGenre = WithBuilder("878"), sortBy = TMDb3.Params.SortBy.Movie.RELEASE_DATE_DESC,
        )
        assertEquals(listOf(9001), ids(fresh.results))
        // Excluding genre 16 leaves out 9003, the one movie that the call below finds for genres
        // 16 and 12.
        val favourites = TMDb3.Discover.movie(voteAverageGte = 7.5, withoutGenre = WithBuilder("16"),
            sortBy = TMDb3.Params.SortBy.Movie.VOTE_AVERAGE_DESC)
        assertEquals(listOf(9006, 9001, 9002), ids(favourites.results))
        assertEquals(listOf(9003), ids(TMDb3.Discover.movie(withParams = WithBuilder("16", "12")).results))
        // Leaving out TV genres 10763, 10764 and 10767 drops 7002, and the rest come newest first.
        val tv = TMDb3.Discover.tv(withoutGenre = WithBuilder("10763", "10764", "10767"),
            sortBy = TMDb3.Params.SortBy.Tv.FIRST_AIR_DATE_DESC)
        assertEquals(listOf(7003, 7001), ids(tv.results))
    }

    @Test
    fun detailsSeasonsAndPeople() = runBlocking {
        // Passing every AppendToResponse.Movie entry means credits, externalIds, recommendations
        // and videos all come back filled in this one call.
        val movie = TMDb3.Movies.details(9001, AppendToResponse.Movie.entries, "es")
        assertEquals(131, movie.runtime)
        assertEquals(listOf("Aventura", "Ciencia ficción"), movie.genres.map { it.name })
        assertEquals(listOf("Lucía Navarro", "Andrés Beltrán"), movie.credits!!.cast.map { it.name })
        assertEquals("tt9000001", movie.externalIds?.imdbId)
        // Compared as a set, so the order of the recommendations does not matter here.
        assertEquals(setOf(9005, 9003), ids(movie.recommendations!!.results).toSet())
        // The videos are sorted by type and the first YouTube one is taken; its key is what the
        // providers turn into a watch URL.
        val trailer = movie.videos!!.results.sortedBy { it.type }.first { it.site == TMDb3.Video.VideoSite.YOUTUBE }
        assertEquals("frontera-es", trailer.key)

        // No video in Spanish: the providers ask again in English.
        assertTrue(TMDb3.Movies.details(9002, listOf(AppendToResponse.Movie.VIDEOS), "es").videos!!.results.isEmpty())
        val english = TMDb3.Movies.details(9002, listOf(AppendToResponse.Movie.VIDEOS), "en").videos!!.results
        assertEquals(listOf(TMDb3.Video.VideoSite.YOUTUBE, TMDb3.Video.VideoSite.VIMEO), english.map { it.site })

        val show = TMDb3.TvSeries.details(7001, AppendToResponse.Tv.entries, "es")
        assertEquals(listOf(1, 2), show.seasons.map { it.seasonNumber })
        assertEquals(listOf("Lucía Navarro"), show.credits!!.cast.map { it.name })
        // Season 1 has three episodes, and the third comes back with a null name.
        val episodes = TMDb3.TvSeasons.details(7001, 1, language = "es").episodes!!
        assertEquals(listOf(1, 2, 3), episodes.map { it.episodeNumber })
        assertNull(episodes[2].name)

        val person = TMDb3.People.details(5001, listOf(AppendToResponse.Person.COMBINED_CREDITS), "es")
        assertEquals("Sevilla, España", person.placeOfBirth)
        assertEquals(listOf(9001, 9002, 7001), ids(person.combinedCredits!!.cast))
        // Without the COMBINED_CREDITS append, combinedCredits stays null.
        assertNull(TMDb3.People.details(5001, emptyList(), "es").combinedCredits)
    }

    @Test
    fun mediaIdResolverFindsTmdbIds() = runBlocking {
        // A movie found by its title resolves to its TMDb id, returned as a string.
        assertEquals("9002", MediaIdResolver.resolve("movie:12", "Sombras en Madrid", "movie"))
        // With year 2020 no movie is found, so the input id comes back as it was.
        assertEquals("movie:12", MediaIdResolver.resolve("movie:12", "Sombras en Madrid", "movie", year = 2020))
        // A lower-case title with type serie resolves to TV series 7003.
        assertEquals("7003", MediaIdResolver.resolve("serie:3", "código estelar", "serie", 2020))
        assertEquals("9003", MediaIdResolver.resolve("x", "El viaje de Luna", "movie", null, "es", true))
    }
}

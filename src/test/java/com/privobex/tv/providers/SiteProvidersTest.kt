/*
 * Checks the scraping providers against HTML pages that a local MockWebServer serves. Each test
 * fills pages with path-to-body entries before it calls the provider, and the dispatcher answers
 * each request with the body stored under its exact path, or with 404. The tests build every id
 * from url and follow a provider from one page to the next: show, season, episode, gateway, embed.
 * provider<T>() picks the instance of a class from Provider.providers.
 */
package com.privobex.tv.providers

import android.util.Base64
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The site providers, picked from the provider list, on pages served from 127.0.0.1. Only the entry
 * points that take an absolute URL can reach the test server; the others use each site's own host.
 */
@RunWith(RobolectricTestRunner::class)
class SiteProvidersTest {
    /**
     * The dispatcher reads this map on the server's thread, so each page is put in before the
     * provider call that fetches it.
     */
    private val pages = mutableMapOf<String, String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // request.path includes the query string, so a key such as
            // /animes?genero=accion&page=2 has to match it character for character.
            override fun dispatch(request: RecordedRequest) =
                pages[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        start()
    }
    /**
     * server.url("") ends in a slash; trimming it lets the tests write $url/path without a doubled
     * slash.
     */
    private val url = server.url("").toString().trimEnd('/')

    @After
    fun tearDown() = server.shutdown()

    /**
     * single() throws if the list holds no instance of T, or more than one.
     */
    private inline fun <reified T : Provider> provider() = Provider.providers.filterIsInstance<T>().single()

    /**
     * One DooPlay player option with data-post 7, data-nume 1 and data-type movie. Pelispedia and
     * Cinemitas both turn it into a server id that joins these three and the page URL with |, and
     * both name the server from the title span.
     */
    private val dooPlayOptions = """<ul id="playeroptionsul"><li class="dooplay_player_option" data-post="7"
        data-nume="1" data-type="movie"><span class="title">Latino</span></li></ul>"""

    @Test
    fun verOnlineShowSeasonsEpisodesServersAndVideo() = runBlocking {
        val provider = provider<VerOnlineProvider>()
        // The pages form a chain: the show links to a season, the season to episode 2, the episode
        // to a gateway, and the gateway to an external embed.
        pages["/dark.html"] = """<h1>Dark</h1><a href="$url/dark-temporada-1.html">Temporada 1</a>"""
        pages["/dark-temporada-1.html"] = """<a href="$url/dark-temporada-1-capitulo-2.html">Capítulo 2</a>"""
        pages["/dark-temporada-1-capitulo-2.html"] = """<a href="$url/imens-poort/9">Ver</a>"""
        pages["/imens-poort/9"] = """<a class="btn" href="https://voe.sx/e/abc">Ir</a>"""
        // Page 2 of a genre is fetched as <genre>/page-2.html, as the genre call at the end of
        // this test shows.
        pages["/series-online/drama/page-2.html"] = """<div class="shortstory"><h4><a href="$url/dark.html">Dark</a></h4></div>"""

        val show = provider.getTvShow("$url/dark.html")
        assertEquals("Dark", show.title)
        assertEquals(listOf("$url/dark-temporada-1.html"), show.seasons.map { it.id })
        val episodes = provider.getEpisodesBySeason(show.seasons[0].id)
        // The episode's number is 2 although it is the only episode, so the number is not its
        // position in the list.
        assertEquals(listOf(2 to "$url/dark-temporada-1-capitulo-2.html"), episodes.map { it.number to it.id })
        val servers = provider.getServers(episodes[0].id, Video.Type.Episode(episodes[0].id, Video.Type.Episode.TvShow(show.id)))
        assertEquals(listOf("$url/imens-poort/9"), servers.map { it.id })
        // The gateway resolves to the embed link; no extractor is registered for it.
        val error = runCatching { provider.getVideo(servers[0]) }.exceptionOrNull()
        assertEquals("No extractor for https://voe.sx/e/abc", error?.message)
        assertEquals(listOf("Dark"), provider.getGenre("$url/series-online/drama", 2).shows.map { (it as TvShow).title })
    }

    @Test
    fun pelispediaServers() = runBlocking {
        pages["/pelicula"] = dooPlayOptions
        val servers = provider<PelispediaProvider>().getServers("$url/pelicula", Video.Type.Movie("$url/pelicula"))
        // Server id 7|1|movie|<page URL>: post, nume and type from the option, followed by the
        // page it came from.
        assertEquals(listOf("7|1|movie|$url/pelicula" to "Latino"), servers.map { it.id to it.name })
    }

    @Test
    fun cinemitasServers() = runBlocking {
        pages["/pelicula"] = dooPlayOptions
        val servers = provider<CinemitasProvider>().getServers("$url/pelicula", Video.Type.Movie("$url/pelicula"))
        assertEquals(listOf("7|1|movie|$url/pelicula" to "Latino"), servers.map { it.id to it.name })
    }

    @Test
    fun henaoJaraGenrePageAndMovieEpisodePage() = runBlocking {
        val provider = provider<HenaoJaraProvider>()
        // The page number is appended to the genre URL as a page query parameter after genero.
        pages["/animes?genero=accion&page=2"] = """<h1>Acción</h1><a href="$url/anime/naruto" title="Naruto">Naruto</a>"""
        val genre = provider.getGenre("$url/animes?genero=accion", 2)
        assertEquals("Acción", genre.name)
        assertEquals(listOf("$url/anime/naruto"), genre.shows.map { it.id })

        // A movie's servers come from its first episode's page; reading them stops at a hidden pattern.
        pages["/ver/naruto-1"] = "<html></html>"
        // runCatching swallows the failure, so the test can still check which pages were
        // requested.
        runCatching { provider.getServers("$url/anime/naruto", Video.Type.Movie("$url/anime/naruto")) }
        // The first recorded request is discarded; the second must be /ver/naruto-1, the show's
        // slug with -1 appended.
        server.takeRequest()
        // With a timeout, takeRequest returns null if no second request arrives within a second,
        // so the assert fails instead of hanging.
        assertEquals("/ver/naruto-1", server.takeRequest(1, TimeUnit.SECONDS)?.path)
    }

    @Test
    fun jkAnimeMovieShowAndServers() = runBlocking {
        val provider = provider<JKAnimeProvider>()
        val remote = Base64.encodeToString("https://desu.test/e/1".toByteArray(), Base64.NO_WRAP)
        pages["/akira/"] = """<h1>Akira</h1><a href="/genero/accion/">Acción</a>
            <script>var servers = [{"server":"Desu","remote":"$remote"}];</script>"""
        // The genre link is relative, and the genre name comes from the link text.
        val movie = provider.getMovie("$url/akira/")
        assertEquals("Akira" to listOf("Acción"), movie.title to movie.genres.map { it.name })
        val servers = provider.getServers("$url/akira/", Video.Type.Movie("$url/akira/"))
        assertEquals(listOf("https://desu.test/e/1" to "Desu"), servers.map { it.id to it.name })
        // A show's episodes run up to the highest episode its page links to.
        pages["/naruto"] = """<h1>Naruto</h1><a href="$url/naruto/3/">Episodio 3</a>"""
        // Only episode 3 is linked, yet episodes 1, 2 and 3 all come back in a single season.
        assertEquals(listOf(1, 2, 3), provider.getTvShow("$url/naruto").seasons.single().episodes.map { it.number })
    }

    @Test
    fun tvLibrefutbolStreamBehindAnEmbedOnAnotherHost() = runBlocking {
        // localhost reaches the same server under another host name, so the embed sits on a
        // different host from the canal page.
        val embed = url.replace("127.0.0.1", "localhost")
        pages["/canal"] = """<iframe src="$embed/embed/1.php"></iframe>"""
        // A relative iframe src, resolved against embed/1.php, so the provider goes canal, then
        // embed/1.php, then embed/2.php.
        pages["/embed/1.php"] = """<iframe src="2.php"></iframe>"""
        pages["/embed/2.php"] = """<script>var player = "https://cdn.test/live.m3u8";</script>"""
        val video = provider<TvLibrefutbolProvider>().getVideo(Video.Server("$url/canal", "Canal"))
        // The Referer is the last embed page, the one whose script held the m3u8 URL.
        assertEquals("https://cdn.test/live.m3u8" to "$embed/embed/2.php", video.source to video.headers["Referer"])
    }

    @Test
    fun pelotaLibreHomeHoldsTheSupportCards() = runBlocking {
        // No provider in the list has an empty name, and none is a class named GnulaHDProvider.
        assertTrue(Provider.providers.none { it.name.isEmpty() || it.javaClass.simpleName == "GnulaHDProvider" })
        // The home holds one row of two TvShow cards with fixed ids.
        val home = provider<PelotaLibreTvHdProvider>().getHome()
        assertEquals(listOf("Soporte y Ayuda" to listOf("creador-info", "apoyo-info")),
            home.map { it.name to it.list.map { item -> (item as TvShow).id } })
        // This provider's TV list is empty.
        assertEquals(emptyList<Any>(), provider<PelotaLibreTvHdProvider>().getTvShows(1))
    }
}

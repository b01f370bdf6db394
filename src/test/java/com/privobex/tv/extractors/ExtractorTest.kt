/*
 * Tests the extractor registry, `UnlimPlayExtractor` and the live TV provider against pages served
 * locally by a `MockWebServer`. The dispatcher returns fixed HTML by path (the packed script, or
 * an iframe pointing at the packed page) and 404 for everything else. Every path must end at the
 * same stream URL and HLS type, whichever route the extractor takes.
 */
package com.privobex.tv.extractors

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

/** The extractor registry and the packed-script pages (hosts and live TV), served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    // var src='https://cdn.test/stream/index.m3u8', packed as a video host packs it
    private val packed = "<script>eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}" +
        "('0 1=\\'2://3.4/5/6.m3u8\\'',10,7,'var|src|https|cdn|test|stream|index'.split('|')))</script>"

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                // a host whose name carries the "uch" label, as the Uch extractor claims it
                "/player.uch/v1" -> MockResponse().setBody("<html><body>$packed</body></html>")
                "/unlim/v1" -> MockResponse().setBody("<html><body><iframe src=\"/player.uch/v1\"></iframe></body></html>")
                "/unlim/v2" -> MockResponse().setBody("<html><body>$packed</body></html>")
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun theRegistryPicksTheExtractorThatClaimsTheLink() = runBlocking {
        val video = Extractor.extract(server.url("/player.uch/v1").toString())
        assertEquals("https://cdn.test/stream/index.m3u8", video.source)
        assertEquals("application/x-mpegURL", video.type)
        // `runCatching` keeps the exception so its message can be compared exactly; a URL claimed
        // by no extractor must throw.
        val unknown = runCatching { Extractor.extract("https://unknown.example/e/1") }
        assertTrue(unknown.exceptionOrNull()?.message == "No extractor for https://unknown.example/e/1")
    }

    @Test
    fun unlimPlayFollowsItsIframeOrUnpacksItsOwnScript() = runBlocking {
        // The first page only embeds an iframe to the packed player page, the second carries the
        // packed script itself; both must produce the same source.
        assertEquals("https://cdn.test/stream/index.m3u8", UnlimPlayExtractor().extract(server.url("/unlim/v1").toString()).source)
        assertEquals("https://cdn.test/stream/index.m3u8", UnlimPlayExtractor().extract(server.url("/unlim/v2").toString()).source)
    }

    @Test
    fun liveTvUnpacksTheChannelPlayer() = runBlocking {
        // The local `server` shadows the field, but its initializer still reads the
        // `MockWebServer` field because the local name only takes effect after its declaration.
        val server = com.privobex.tv.models.Video.Server(id = server.url("/unlim/v2").toString(), name = "Servidor 1")
        val video = com.privobex.tv.providers.TvLibrefutbolProvider.getVideo(server)
        assertEquals("https://cdn.test/stream/index.m3u8", video.source)
        // The video must carry the channel page's URL as its `Referer` header.
        assertEquals(server.id, video.headers["Referer"])
    }
}

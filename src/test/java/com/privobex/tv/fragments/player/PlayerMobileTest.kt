/*
 * Drives the mobile player end to end under Robolectric. launch rewrites the admin API
 * replacement's data so that its CDN links point at a MockWebServer, then builds
 * MainMobileActivity. play or playFrom then navigate to the player fragment. The server answers
 * from the pages map by request path, so each test registers the bodies it needs before it plays.
 * waitForSource runs the main looper, advancing its clock, until the player's current media item
 * has the expected URI. Every test calls launch first, because navigation and the edits to the
 * data rely on it.
 */
package com.privobex.tv.fragments.player

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.ads.UnityAdsInitializer
import com.privobex.tv.models.Video
import com.privobex.tv.providers.JKAnimeProvider
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.CineMatecaConstants
import com.privobex.tv.utils.UserPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The player as the movie and TV show screens open it, in the main screen with the admin API
 * replacement; the streams and pages it loads are served from 127.0.0.1 by this test.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerMobileTest {
    private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private lateinit var controller: ActivityController<MainMobileActivity>
    private val nav: NavController
        get() = (controller.get().supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController

    /**
     * Maps a request path to a response body. A path with no entry gets a 404, which is how a test
     * makes a stream fail to load.
     */
    private val pages = mutableMapOf<String, Buffer>()
    /**
     * Started while the test instance is built, so url below already has its port; tearDown shuts
     * it down.
     */
    private val streams = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // The body is served from a clone because reading an Okio Buffer empties it. The
            // stored entry stays whole, so the same page can be fetched any number of times.
            override fun dispatch(request: RecordedRequest) =
                pages[request.path]?.let { MockResponse().setBody(it.clone()) } ?: MockResponse().setResponseCode(404)
        }
        start()
    }
    private val url = streams.url("").toString().trimEnd('/')

    @After
    fun tearDown() {
        // Only a test that called launch has a controller; the activity goes through pause, stop
        // and destroy in lifecycle order.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        streams.shutdown()
    }

    /** The main screen with PrivoBex; the replacement's stream and ad links point at this test's server. */
    private fun launch() {
        app.awaitStart()
        val data = app.server.data
        // The whole data object is serialized, its CDN base is swapped for the local server and
        // the text is parsed back. Re-adding each top-level entry replaces the old value, so links
        // nested anywhere now point here. This all runs before the activity is set up.
        JsonParser.parseString(data.toString().replace("https://cdn.cinemateca.example", url)).asJsonObject
            .entrySet().forEach { (key, value) -> data.add(key, value) }
        // Chosen before setup, so the main screen is built for PrivoBex.
        UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        controller = Robolectric.buildActivity(MainMobileActivity::class.java).setup()
    }

    /** Opens the player with what MovieMobileFragmentDirections.actionMovieToPlayer puts in the arguments. */
    private fun play(id: String, videoType: Video.Type): PlayerMobileFragment {
        nav.navigate(R.id.player, bundleOf("id" to id, "title" to "Título", "subtitle" to "Subtítulo", "videoType" to videoType))
        // Idling the looper lets the navigation and the player fragment's creation run before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The current destination's fragment; the cast fails if navigation did not reach the
        // player.
        return controller.get().supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PlayerMobileFragment
    }

    /** Opens [destination] for [id] and taps [button] on the card at [position] of its list, as a user reaches the player. */
    private fun playFrom(destination: Int, id: String, position: Int = 0, button: Int = View.NO_ID): PlayerMobileFragment {
        // One bundle carries the argument names of both the movie screen and the season screen, so
        // either destination can be opened with it.
        nav.navigate(destination, bundleOf("id" to id, "tvShowId" to id, "tvShowTitle" to "Oficina 404", "seasonId" to "sea_serie:21", "seasonNumber" to 1))
        val end = System.currentTimeMillis() + 10_000
        // The list loads asynchronously, so the loop retries for up to ten seconds. Each pass runs
        // the main looper, lays the list out at a fixed 1080 by 1920 so that view holders exist,
        // and clicks the card or its button, until the player is the current destination.
        while (nav.currentDestination?.id != R.id.player && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The season screen lists episodes in rv_shows and the movie screen uses rv_movie;
            // either is null until its fragment's view is up.
            val list = controller.get().findViewById<RecyclerView>(if (destination == R.id.season) R.id.rv_shows else R.id.rv_movie)
            list?.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list?.layout(0, 0, 1080, 1920)
            // With button left at View.NO_ID the whole card is clicked; otherwise the view with
            // that id inside the card is clicked.
            list?.findViewHolderForAdapterPosition(position)?.itemView?.let { (if (button == View.NO_ID) it else it.findViewById(button)).performClick() }
            // The real sleep gives background loading threads time between looper runs.
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get().supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!
            .childFragmentManager.primaryNavigationFragment as PlayerMobileFragment
    }

    /** Runs the main thread, with its clock, until the player has been given [expected]. */
    private fun PlayerMobileFragment.waitForSource(expected: String) {
        val end = System.currentTimeMillis() + 10_000
        // idleFor advances the looper's clock by 50 ms on each pass, so work posted with a delay
        // runs as well as work that is due now. The loop stops at the expected URI or after ten
        // seconds.
        while (source() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // On a timeout this assertion reports the last URI the player had.
        assertEquals(expected, source())
    }

    /**
     * Null while the player has no media item.
     */
    private fun PlayerMobileFragment.source() = player.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun adsPrefs() = app.getSharedPreferences("ads_config", Context.MODE_PRIVATE)

    /**
     * True when any message logged under that tag contains text.
     */
    private fun adsLog(text: String) = ShadowLog.getLogsForTag("!!!ADS!!!").any { text in it.msg }

    /**
     * Returns the live object inside the server data, so a test that edits it changes what the
     * server answers afterwards.
     */
    private fun movie101(): JsonObject = app.server.data.getAsJsonObject("catalogue").getAsJsonArray("media")
        .map { it.asJsonObject }.first { it["id"].asString == "101" }

    @Test
    fun movieAndEpisodePlayTheFirstServerThatCanPlayAndPauseWhenTheUserLeaves() {
        launch()
        // With the ads entry gone, no house ad plays before the content, so the first source set
        // is the movie's own stream. The house-ad test keeps this entry.
        app.server.data.remove("ads")
        val movie = playFrom(R.id.movie, "movie:101", button = R.id.btn_show_play)
        // Its first server is HLS.
        movie.waitForSource("$url/movies/101/master.m3u8")
        assertEquals("La Última Frontera", movie.player.currentMediaItem!!.mediaMetadata.title.toString())
        assertTrue(movie.player.playWhenReady)
        // Tells the activity that the user is leaving it, which must pause the player.
        controller.userLeaving()
        assertFalse(movie.player.playWhenReady)

        // Leaves the player before the season screen is opened.
        nav.popBackStack()
        val episode = playFrom(R.id.season, "serie:202")
        episode.waitForSource("$url/series/202/2101.mp4")
    }

    @Test
    fun aPackedPlayerPageIsResolvedThroughTheExtractorRegistry() {
        launch()
        app.server.data.remove("ads")
        // The movie's first video now links to a page on the local server instead of a stream, so
        // the player has to extract the stream from that page.
        movie101()["videos"].asJsonArray[0].asJsonObject.addProperty("link", "$url/player.uch/101")
        // var src='<url>', packed as video hosts pack it
        pages["/player.uch/101"] = Buffer().writeUtf8(
            "<script>eval(function(p,a,c,k,e,d){while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+c.toString(a)+'\\\\b','g'),k[c]);return p}" +
                "('0 1=\\'2\\'',10,3,'var|src|$url/stream/101.mp4'.split('|')))</script>"
        )
        play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/stream/101.mp4")
    }

    @Test
    fun aLinkNoExtractorKnowsFailsWithTheRegistrysMessage() {
        launch()
        // picked once the home screen is up, so that its rows are not asked of the site itself
        UserPreferences.currentProvider = JKAnimeProvider
        pages["/anime/1"] = Buffer().writeUtf8("""<iframe src="https://unknown.example/e/1"></iframe>""")
        // The episode id is the page URL, and that page embeds only an iframe for a host that no
        // extractor handles.
        val player = play("$url/anime/1", Video.Type.Episode("$url/anime/1", Video.Type.Episode.TvShow("$url/anime")))
        val end = System.currentTimeMillis() + 10_000
        // Waits up to ten seconds for the first toast.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("No se pudo reproducir: No extractor for https://unknown.example/e/1", ShadowToast.getTextOfLatestToast())
        // A link that fails to resolve leaves the player without a media item.
        assertNull(player.player.currentMediaItem)
    }

    @Test
    fun theInterstitialBeforePlayShowsOnlyWhenTheFrequencyCountReachesIt() {
        launch()
        app.server.data.remove("ads")
        // Worked count: 4 is stored, so the first play raises it to 5 and shows nothing. The
        // second play makes it 6, shows the interstitial and stores 0.
        adsPrefs().edit().putInt("ad_interstitial_click_count", 4).commit()
        play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/movies/101/master.m3u8")
        assertEquals(5, adsPrefs().getInt("ad_interstitial_click_count", -1))
        assertFalse(adsLog("[IS] Interstitial Closed"))

        nav.popBackStack()
        // The sixth play shows it; StartApp's own count (every second) is not reached, so the Unity/IronSource one shows.
        play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/movies/101/master.m3u8")
        assertEquals(0, adsPrefs().getInt("ad_interstitial_click_count", -1))
        assertTrue(adsLog("[IS] Interstitial Closed"))
    }

    @Test
    fun contentUnlockedWithAdsPlaysAfterTheRewardedAd() {
        launch()
        app.server.data.remove("ads")
        // Turns on the unlock-with-ads setting in the replacement's active settings; initialize
        // re-reads the settings so the app sees it.
        app.server.activeSettings().addProperty("wach_ads_to_unlock_player", 1)
        runBlocking { CineMatecaConstants.initialize(app) }
        adsPrefs().edit().putInt("ad_rewarded_click_count", 2).commit()
        play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/movies/101/master.m3u8")
        assertTrue(adsLog("[RV] Rewarded closed"))

        // An ad SDK that is not ready within the wait lets the content play all the same.
        nav.popBackStack()
        // Stored again so that the second play starts from the same count as the first.
        adsPrefs().edit().putInt("ad_rewarded_click_count", 2).commit()
        // initCalled is a static flag, hence null as the receiver. Clearing it by reflection makes
        // the ad SDK look uninitialised for this play, and the finally block restores true so
        // later tests in the same process find it set.
        val initCalled = UnityAdsInitializer::class.java.getDeclaredField("initCalled").apply { isAccessible = true }
        initCalled.setBoolean(null, false)
        try {
            play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/movies/101/master.m3u8")
        } finally {
            initCalled.setBoolean(null, true)
        }
    }

    @Test
    fun theHouseAdPlaysFirstAndHandsBackToTheMovieWhenItEnds() {
        launch()
        // Half a second of silent MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz, mono)
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte() }
        // Twenty frames of 417 bytes each, served at the house ad's path.
        pages["/ads/premium.mp4"] = Buffer().apply { repeat(20) { write(frame) } }
        val player = play("movie:101", Video.Type.Movie("movie:101"))
        // The ad is the first source; when it ends, the player moves on to the movie.
        player.waitForSource("$url/ads/premium.mp4")
        player.waitForSource("$url/movies/101/master.m3u8")

        // A house ad whose video cannot be loaded hands back to the movie all the same.
        nav.popBackStack()
        // The ad's path now answers 404.
        pages.remove("/ads/premium.mp4")
        play("movie:101", Video.Type.Movie("movie:101")).waitForSource("$url/movies/101/master.m3u8")
    }
}

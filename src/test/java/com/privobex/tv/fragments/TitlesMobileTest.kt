package com.privobex.tv.fragments

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.home.HomeMobileFragment
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Season
import com.privobex.tv.models.Show
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.providers.ImdbProvider
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The movie, TV show and season screens, favourites, ratings, comments and card options as the mobile graph opens them. */
@RunWith(RobolectricTestRunner::class)
class TitlesMobileTest {
    companion object {
        @BeforeClass @JvmStatic
        fun emptyDatabase() {
            TestCineMatecaApp.beforeStart = { runBlocking(Dispatchers.IO) { AppDatabase.setup(it).clearAllTables() } }
        }

        @AfterClass @JvmStatic
        fun reset() {
            TestCineMatecaApp.beforeStart = {}
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private val db get() = AppDatabase.setup(app)
    private lateinit var activity: MainMobileActivity
    private val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController
    private val args get() = nav.currentBackStackEntry!!.arguments!!

    private fun launch(provider: Provider = Provider.providers.first { it is PrivoBexProvider }) {
        app.awaitStart()
        UserPreferences.currentProvider = provider
        activity = Robolectric.buildActivity(MainMobileActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> waitFor(value: () -> T, expected: T) {
        val end = System.currentTimeMillis() + 10_000
        while (value() != expected && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertEquals(expected, value())
    }

    private fun list(id: Int): RecyclerView = activity.findViewById(id)

    /** The view at [position], laid out on a phone's screen. */
    private fun RecyclerView.at(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.row(): RecyclerView = findViewById(R.id.rv_category)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.tap(id: Int = View.NO_ID) {
        (if (id == View.NO_ID) this else findViewById(id)).performClick()
        idle()
    }

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun openScreen(id: Int, vararg arguments: Pair<String, Any?>) {
        nav.navigate(id, bundleOf(*arguments))
        idle()
        waitFor({ list(R.id.rv_movie).adapter!!.itemCount > 0 }, true)
    }

    private fun homeRows() = (activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!
        .childFragmentManager.primaryNavigationFragment as? HomeMobileFragment)?.appAdapter?.items?.map { it as Category }

    /** The ids of the home row named [name]; null when home has no such row. */
    private fun homeRow(name: String) = homeRows()?.find { it.name == name }?.list?.map { (it as? Show)?.id ?: (it as Episode).id }

    private fun homeCard(row: String, id: String): View {
        val index = homeRows()!!.indexOfFirst { it.name == row }
        return list(R.id.rv_home).at(index).row().at(homeRow(row)!!.indexOf(id))
    }

    private fun rating(mediaId: String) =
        app.server.data.getAsJsonArray("users")[0].asJsonObject["ratings"]?.asJsonObject?.get(mediaId)?.asJsonObject?.get("rating")?.asDouble

    private fun rate(stars: Float) {
        ShadowToast.reset()
        val bar = list(R.id.rv_movie).at(0).findViewById<RatingBar>(R.id.rb_show_rating)
        bar.onRatingBarChangeListener.onRatingChanged(bar, stars, true)
    }

    @Test
    fun movieScreenShowsTheMovieAndOpensItsPlayerCastAndSimilarTitles() {
        launch(Provider.providers.first { it is ImdbProvider })
        openScreen(R.id.movie, "id" to "9001")
        val header = list(R.id.rv_movie).at(0)
        assertEquals("La última frontera", header.text(R.id.tv_show_title))
        assertEquals("Una tripulación cruza el borde del sistema solar.", header.text(R.id.tv_show_overview))
        header.tap(R.id.btn_show_play)
        assertEquals(R.id.player, nav.currentDestination?.id)
        assertEquals(listOf("9001", "La última frontera", "2019-10-04"), listOf("id", "title", "subtitle").map { args.getString(it) })
        assertEquals(Video.Type.Movie("9001"), args.getSerializable("videoType"))

        nav.popBackStack()
        idle()
        list(R.id.rv_movie).at(1).row().at(0).tap()
        assertEquals(R.id.people, nav.currentDestination?.id)
        assertEquals("Lucía Navarro", args.getString("name"))

        nav.popBackStack()
        idle()
        val similar = list(R.id.rv_movie).at(2).row()
        similar.at(0).tap()
        assertEquals(R.id.movie, nav.currentDestination?.id)
        assertEquals(((similar.adapter as AppAdapter).items[0] as Show).id, args.getString("id"))
    }

    @Test
    fun tvShowScreenShowsItsSeasonsPlaysItsFirstEpisodeAndASeasonShowsItsEpisodes() {
        launch()
        activity.findViewById<View>(R.id.tv_shows).tap()
        waitFor({ list(R.id.rv_shows).adapter!!.itemCount }, 3)
        list(R.id.rv_shows).at(1).tap()
        assertEquals(listOf(R.id.tv_show, "serie:201"), listOf(nav.currentDestination?.id, args.getString("id")))
        waitFor({ list(R.id.rv_movie).adapter!!.itemCount }, 3)
        assertEquals(listOf("Crónicas del Valle", "Temporada 1", "Temporada 2"), (0..2).map { list(R.id.rv_movie).at(it).text(R.id.tv_show_title) })

        list(R.id.rv_movie).at(0).tap(R.id.btn_show_play)
        waitFor({ nav.currentDestination?.id }, R.id.player)
        assertEquals(listOf("ep_serie:1101", "Crónicas del Valle", "T1 E1"), listOf("id", "title", "subtitle").map { args.getString(it) })
        assertEquals(Video.Type.Episode("ep_serie:1101", Video.Type.Episode.TvShow("serie:201")), args.getSerializable("videoType"))

        nav.popBackStack()
        idle()
        list(R.id.rv_movie).at(1).tap()
        assertEquals(listOf(R.id.season, "sea_serie:11", 1), listOf(nav.currentDestination?.id, args.getString("seasonId"), args.getInt("seasonNumber")))
        waitFor({ list(R.id.rv_shows).adapter!!.itemCount }, 2)
        assertEquals("Crónicas del Valle · Temporada 1", activity.findViewById<TextView>(R.id.tv_shows_title).text.toString())
        assertEquals("Crónicas del Valle · T1 E2", list(R.id.rv_shows).at(1).text(R.id.tv_show_title))
    }

    @Test
    fun favouritesFromCardsAndDetailScreensAreStoredAndShownOnHome() {
        launch()
        waitFor({ homeRows()?.firstOrNull()?.name }, "")
        // A movie on from its card's options, off from its screen.
        homeCard("", "movie:101").performLongClick()
        ShadowDialog.getLatestDialog().tap(R.id.btn_option_show_favorite)
        waitFor({ homeRow("Películas favoritas") }, listOf("movie:101"))
        assertEquals("La Última Frontera", homeCard("Películas favoritas", "movie:101").text(R.id.tv_show_title))
        homeCard("Películas favoritas", "movie:101").tap()
        waitFor({ list(R.id.rv_movie).adapter!!.itemCount > 0 }, true)
        val heart = list(R.id.rv_movie).at(0).findViewById<ImageView>(R.id.iv_show_favorite)
        assertEquals(R.drawable.ic_heart_filled, shadowOf(heart.drawable).createdFromResId)
        heart.tap()
        waitFor({ shadowOf(heart.drawable).createdFromResId }, R.drawable.ic_heart_outline)
        waitFor({ runBlocking { db.movieDao().getById("movie:101")!!.isFavorite } }, false)

        // A show on from its screen, off from its card's heart.
        openScreen(R.id.tv_show, "id" to "serie:201")
        list(R.id.rv_movie).at(0).tap(R.id.iv_show_favorite)
        activity.findViewById<View>(R.id.home).tap()
        waitFor({ homeRow("Series favoritas") }, listOf("serie:201"))
        assertNull(homeRow("Películas favoritas"))
        homeCard("Series favoritas", "serie:201").tap(R.id.iv_show_favorite)
        waitFor({ homeRow("Series favoritas") }, null)
    }

    @Test
    fun ratingsReachTheServerWithTheResolvedIdAndAnEndedSessionIsSaid() {
        launch()
        runBlocking { AuthManager(app).login("ana@cinemateca.test", "secreto1") }
        openScreen(R.id.movie, "id" to "movie:101")
        rate(3.5f)
        waitFor({ ShadowToast.getTextOfLatestToast() }, "¡Calificación enviada!")
        // TMDb finds the movie by its title; the show, which TMDb lacks, keeps its own id.
        assertEquals(7.0, rating("9001"))
        openScreen(R.id.tv_show, "id" to "serie:201")
        rate(4f)
        waitFor({ ShadowToast.getTextOfLatestToast() }, "¡Calificación enviada!")
        assertEquals(8.0, rating("serie:201"))

        runBlocking { AdminApiClient.service.logout("Bearer ${AuthManager(app).getToken()}") }
        rate(5f)
        waitFor({ ShadowToast.getTextOfLatestToast() }, "Sesión expirada.")
    }

    @Test
    fun optionsMarkAnEpisodeAndTheEarlierOnesWatchedAndClearContinueWatching() {
        app.awaitStart()
        runBlocking {
            db.tvShowDao().insertAll(listOf(TvShow("serie:201", "Crónicas del Valle")))
            db.seasonDao().insertAll(listOf(Season("sea_serie:11", 1, "Temporada 1")))
            db.episodeDao().insertAll(listOf(Episode("ep_serie:1102", 2, "La tormenta", tvShow = TvShow("serie:201", ""), season = Season("sea_serie:11", 0))
                .apply { watchPosition = 60_000; updatedAt = 1 }))
            db.movieDao().insertAll(listOf(Movie("movie:102", "Risas en Familia").apply { watchPosition = 1_000; updatedAt = 2 }))
        }
        launch()
        waitFor({ homeRow("Seguir viendo") }, listOf("movie:102", "ep_serie:1102"))
        homeCard("Seguir viendo", "ep_serie:1102").performLongClick()
        val options = ShadowDialog.getLatestDialog()
        assertEquals("T1 E2 · La tormenta", options.findViewById<TextView>(R.id.tv_show_subtitle).text.toString())
        options.tap(R.id.btn_option_episode_mark_all_previous_watched)
        waitFor({ runBlocking { db.episodeDao().getById("ep_serie:1101")?.updatedAt != null } }, true)

        homeCard("Seguir viendo", "ep_serie:1102").performLongClick()
        ShadowDialog.getLatestDialog().tap(R.id.btn_option_show_watched)
        waitFor({ homeRow("Seguir viendo") }, listOf("movie:102"))
        val watched = runBlocking { db.episodeDao().getById("ep_serie:1102")!! }
        assertEquals(listOf(null, true), listOf(watched.watchPosition, watched.updatedAt != null))

        homeCard("Seguir viendo", "movie:102").performLongClick()
        ShadowDialog.getLatestDialog().tap(R.id.btn_option_program_clear)
        waitFor({ homeRow("Seguir viendo") }, null)
        val cleared = runBlocking { db.movieDao().getById("movie:102")!! }
        assertEquals(listOf(null, null), listOf(cleared.watchPosition, cleared.updatedAt))
    }

    @Test
    fun commentsSheetOpensWithItsArgumentsAndRatesTheTitle() {
        launch()
        runBlocking { AuthManager(app).login("ana@cinemateca.test", "secreto1") }
        openScreen(R.id.movie, "id" to "movie:101")
        list(R.id.rv_movie).at(0).tap(R.id.btn_show_comments)
        assertEquals(R.id.comments, nav.currentDestination?.id)
        assertEquals(listOf("movie:101", "movie", "La Última Frontera"), listOf("mediaId", "type", "movieName").map { args.getString(it) })
        ShadowDialog.getLatestDialog().tap(R.id.btn_7)
        waitFor({ ShadowToast.getTextOfLatestToast() }, "¡Gracias por calificar!")
        assertEquals(7.0, rating("9001"))
        assertEquals(R.id.movie, nav.currentDestination?.id)
    }
}

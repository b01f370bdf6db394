/*
 * Runs MainTvActivity on a device with the leanback feature against the local admin server. It
 * covers the login hand-off, provider choice, the home rows, the genre, movie and TV-show screens,
 * the player, the rating and favourite dialogs and the update dialog. Before each test the app's
 * start is awaited and the feature is set, so launch builds the TV activity. Screens are reached
 * by navigating the NavController directly, screen gives the fragment now shown, and waitUntil
 * polls until a screen's data has arrived. Some tests edit the server's data before launch to
 * shape what the screens load.
 */
package com.privobex.tv.activities.main

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.privobex.tv.NavMainGraphDirections
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.adapters.viewholders.MovieViewHolder
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.genre.GenreTvFragment
import com.privobex.tv.fragments.home.HomeTvFragment
import com.privobex.tv.fragments.movie.MovieTvFragmentArgs
import com.privobex.tv.fragments.player.PlayerMobileFragment
import com.privobex.tv.fragments.tv_show.TvShowTvFragment
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Show
import com.privobex.tv.models.Video
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.ui.RatingTvDialog
import com.privobex.tv.ui.ShowOptionsTvDialog
import com.privobex.tv.ui.UpdateAppTvDialog
import com.privobex.tv.ui.auth.LoginActivity
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Android TV side on a leanback device: MainTvActivity with its graph, screens, card options and dialogs. */
@RunWith(RobolectricTestRunner::class)
class MainTvTest {
    private val app = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private lateinit var activity: MainTvActivity
    private val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController
    /**
     * The fragment of the current destination, which the nav host's child manager marks as its
     * primary navigation fragment.
     */
    private val screen: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!.childFragmentManager.primaryNavigationFragment

    @Before
    fun leanback() {
        app.awaitStart()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
    }

    /**
     * Polls the main looper with 20 ms sleeps, and the final assertion fails the test when 10
     * seconds pass without the condition.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * By default the PrivoBex provider is stored first so that the activity opens on home. With
     * provider = false the stored choice is left alone, so a fresh app opens on the providers
     * list.
     */
    private fun launch(provider: Boolean = true) {
        if (provider) UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        activity = Robolectric.buildActivity(MainTvActivity::class.java).setup().get()
    }

    private fun genreCards(): VerticalGridView {
        // Genre 1 holds three titles, and waiting for all three makes sure the list is complete
        // before the grid is used.
        nav.navigate(R.id.genre, android.os.Bundle().apply { putString("id", "1"); putString("name", "Acción") })
        waitUntil { (screen as? GenreTvFragment)?.appAdapter?.itemCount == 3 }
        return activity.findViewById<VerticalGridView>(R.id.vgv_genre).apply {
            // An explicit 1920×1080 measure and layout makes the grid create its view holders;
            // before layout, findViewHolderForAdapterPosition returns null.
            measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1920, 1080)
        }
    }

    private fun openMovie() {
        // Opens movie:101 through its generated argument class, then waits for the title to load
        // from the server.
        nav.navigate(R.id.movie, MovieTvFragmentArgs("movie:101").toBundle())
        shadowOf(Looper.getMainLooper()).idle()
        val title = activity.findViewById<TextView>(R.id.tv_movie_title)
        waitUntil { title.text.toString() == "La Última Frontera" }
    }

    @Test
    fun loginHandsOverToTheTvScreenOnTheProvidersList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_input).setText("ana@cinemateca.test")
        login.findViewById<EditText>(R.id.password_input).setText("secreto1")
        login.findViewById<Button>(R.id.login_button).performClick()
        waitUntil { login.isFinishing }
        // On a leanback device, sign-in hands over to MainTvActivity instead of the phone screen.
        assertEquals(MainTvActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        launch(provider = false)
        assertEquals(R.id.providers, nav.currentDestination?.id)
    }

    @Test
    fun aChosenProviderOpensTheHomeRowsAndTheGlobalActionLeadsBack() {
        launch(provider = false)
        val list = activity.findViewById<ListView>(R.id.lv_providers)
        assertEquals("PrivoBex", list.adapter.getItem(0))
        // Picking the first provider moves to home, whose rows arrive from the server; the row
        // names include an empty one.
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.home, nav.currentDestination?.id)
        val rows = { (screen as HomeTvFragment).appAdapter.items.map { (it as Category).name } }
        waitUntil { "Recomendados" in rows() }
        assertTrue(rows().containsAll(listOf("", "Recomendados", "Tendencias")))
        // The global action returns to the providers list from any destination.
        nav.navigate(NavMainGraphDirections.actionGlobalProviders())
        assertEquals(R.id.providers, nav.currentDestination?.id)
    }

    @Test
    fun aMovieOpensWithItsArgumentsAndPlayOpensThePlayer() {
        // The server's ads section is dropped, and movie 101's video links are rewritten from the
        // CDN prefix to the local server's URL. A link ending in movies/101/master.m3u8 can then
        // be compared against server.url plus that path.
        app.server.data.remove("ads")
        val media = app.server.data.getAsJsonObject("catalogue").getAsJsonArray("media")
        media.map { it.asJsonObject }.first { it["id"].asString == "101" }["videos"].asJsonArray
            .forEach { it.asJsonObject.addProperty("link", it.asJsonObject["link"].asString.replace("https://cdn.cinemateca.example/", app.server.url)) }
        launch()
        openMovie()
        activity.findViewById<View>(R.id.btn_movie_play).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.player, nav.currentDestination?.id)
        val args = nav.currentBackStackEntry!!.arguments!!
        // The player destination receives the movie's id, title and subtitle as strings, and its
        // video type as a serialised Video.Type.Movie with the same id.
        assertEquals(listOf("movie:101", "La Última Frontera", "2026-11-20"), listOf("id", "title", "subtitle").map(args::getString))
        assertEquals(Video.Type.Movie("movie:101"), args.getSerializable("videoType"))
        // Each round advances the looper clock by 50 ms so the player's delayed steps run, then
        // checks the URI of the loaded item.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            (screen as PlayerMobileFragment).player.currentMediaItem?.localConfiguration?.uri.toString() == app.server.url + "movies/101/master.m3u8"
        }
    }

    @Test
    fun aGenreListsItsTitlesAndACardOpensTheMovieThroughItsAction() {
        launch()
        val grid = genreCards()
        assertEquals("Acción", activity.findViewById<TextView>(R.id.tv_genre_name).text.toString())
        // movie:104 is first in the list, so the card at position 0 opens the movie screen with
        // that id as its argument.
        assertEquals(listOf("movie:104", "anime:301", "movie:101"), (screen as GenreTvFragment).appAdapter.items.map { (it as Show).id })
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.movie, nav.currentDestination?.id)
        assertEquals("movie:104", MovieTvFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).id)
    }

    @Test
    fun aTvShowListsItsSeasonsEpisodes() {
        launch()
        nav.navigate(R.id.tv_show, android.os.Bundle().apply { putString("id", "serie:201") })
        waitUntil { (screen as? TvShowTvFragment)?.appAdapter?.items?.isNotEmpty() == true }
        assertEquals("Crónicas del Valle", activity.findViewById<TextView>(R.id.tv_movie_title).text.toString())
        val rows = (screen as TvShowTvFragment).appAdapter.items.map { it as Category }
        // The first two rows hold 2 and 1 episodes, and their first episodes belong to seasons 1
        // and 2.
        assertEquals(listOf(2, 1), rows.take(2).map { it.list.size })
        assertEquals(listOf(1, 2), rows.take(2).map { (it.list[0] as Episode).season!!.number })
    }

    @Test
    fun aRatingFromTheTvDialogReachesTheServerOnceSignedIn() {
        launch()
        openMovie()
        // Opens the rating dialog and clicks the n-th score button, counted from 1, so rate(8)
        // clicks child 7. The dialog is returned for checks.
        val rate = { n: Int ->
            activity.findViewById<View>(R.id.btn_movie_rate).performClick()
            val dialog = ShadowDialog.getLatestDialog() as RatingTvDialog
            (dialog.findViewById<android.widget.LinearLayout>(R.id.ll_rating_buttons).getChildAt(n - 1) as Button).performClick()
            dialog
        }
        // Without a session nothing is sent.
        assertFalse(rate(8).isShowing)
        assertEquals("Debes iniciar sesión para calificar", ShadowToast.getTextOfLatestToast())

        // Signs in directly through AuthManager, so the next rating goes to the server.
        runBlocking { AuthManager(app).login("ana@cinemateca.test", "secreto1") }
        rate(8)
        waitUntil { ShadowToast.getTextOfLatestToast() == "¡Gracias por calificar!" }
        // The title was resolved to its TMDb id before it was sent.
        val user = app.server.data.getAsJsonArray("users")[0].asJsonObject
        assertEquals(8.0, user.getAsJsonObject("ratings").getAsJsonObject("9001")["rating"].asDouble, 0.0)
    }

    @Test
    fun aCardsOptionsToggleItsFavouriteMark() {
        launch()
        val grid = genreCards()
        val card = { position: Int -> grid.findViewHolderForAdapterPosition(position)!! }
        // A long click opens the card's options dialog, and its favourite button toggles the mark.
        // The helper waits for the dialog to close before the next toggle.
        val toggle = { position: Int ->
            card(position).itemView.performLongClick()
            val dialog = ShadowDialog.getLatestDialog() as ShowOptionsTvDialog
            dialog.findViewById<View>(R.id.btn_option_show_favorite).performClick()
            waitUntil { !dialog.isShowing }
        }
        // The app's database, whose DAOs confirm the stored favourite flags.
        val db = AppDatabase.setup(app)
        // Cards 0 and 1 are movie:104 and anime:301, a movie and a show, so both DAOs are checked.
        toggle(0)
        toggle(1)
        assertTrue((card(0) as MovieViewHolder).movie.isFavorite)
        runBlocking {
            assertEquals("Furia Urbana", db.movieDao().getById("movie:104")!!.title)
            assertTrue(db.movieDao().getById("movie:104")!!.isFavorite)
            assertTrue(db.tvShowDao().getById("anime:301")!!.isFavorite)
        }
        // and off again (the database is the app's, which the other tests share)
        toggle(0)
        toggle(1)
        assertFalse((card(0) as MovieViewHolder).movie.isFavorite)
        runBlocking { assertFalse(db.movieDao().getById("movie:104")!!.isFavorite || db.tvShowDao().getById("anime:301")!!.isFavorite) }
    }

    @Test
    fun theTvUpdateDialogShowsAndCanBeSkipped() {
        // A newer version in the settings makes the TV start offer the update dialog.
        app.server.activeSettings().apply {
            addProperty("latestVersion", "1.8.0")
            addProperty("releaseNotes", "Mejoras de estabilidad")
        }
        launch()
        waitUntil { ShadowDialog.getLatestDialog() is UpdateAppTvDialog }
        val dialog = ShadowDialog.getLatestDialog() as UpdateAppTvDialog
        assertEquals("1.8.0", dialog.findViewById<TextView>(R.id.tv_update_new_version).text)
        // Cancelling closes the dialog and records the skip in the user_preferences file.
        dialog.findViewById<Button>(R.id.btn_update_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getBoolean("update_skipped", false))
    }
}

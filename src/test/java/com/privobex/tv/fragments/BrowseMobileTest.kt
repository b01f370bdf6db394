/*
 * Opens the mobile browsing screens through the main activity's navigation graph and checks what
 * their adapters list. `launch` waits for the application and selects the `PrivoBexProvider`
 * before the activity is built, so every screen loads from it. `nav` and `screen` are read fresh
 * from the nav host on each access, `waitFor` polls the main looper until a value matches and then
 * asserts it, and `tap` lays out a list so its view holders exist before clicking one.
 */
package com.privobex.tv.fragments

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.home.HomeMobileFragment
import com.privobex.tv.models.Category
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Show
import com.privobex.tv.models.TvShow
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mobile browsing screens as the main screen's graph opens them, with PrivoBex on the admin API replacement. */
@RunWith(RobolectricTestRunner::class)
class BrowseMobileTest {
    /**
     * The getter reads the application again on each access instead of holding it in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private lateinit var activity: MainMobileActivity
    private val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment).navController
    private val screen: Fragment?
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!.childFragmentManager.primaryNavigationFragment

    private fun launch() {
        app.awaitStart()
        // The provider must be chosen before the activity is built, since the screens load from it
        // when they are created.
        UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        activity = Robolectric.buildActivity(MainMobileActivity::class.java).setup().get()
    }

    private fun <T> waitFor(value: () -> T, expected: T) {
        val end = System.currentTimeMillis() + 10_000
        while (value() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected, value())
    }

    /**
     * Returns null while the current screen is not a `ShowsMobileFragment`; any item that is not a
     * `Show` is cast to `Genre`, so other item types throw.
     */
    private fun ids() = (screen as? ShowsMobileFragment)?.appAdapter?.items?.joinToString(",") { (it as? Show)?.id ?: (it as Genre).name }

    private fun open(tab: Int) {
        activity.findViewById<View>(tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(position: Int) {
        // Uses the genre list when the current layout has one, otherwise the shows list.
        val list = activity.findViewById(R.id.rv_genre) ?: activity.findViewById<RecyclerView>(R.id.rv_shows)
        // Without measuring and laying out at 1080×1920 the list has no view holders, so
        // `findViewHolderForAdapterPosition` returns null and `!!` throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsFavouritesAndContinueWatchingAboveTheProviderRows() {
        app.awaitStart()
        runBlocking {
            // Seeds the database before launch: a half-watched movie, a stored show, a favourite
            // movie with no row and a favourite for that show.
            val db = AppDatabase.setup(app)
            db.movieDao().insertAll(listOf(Movie("movie:9", "Vista a medias").apply { watchPosition = 1_000; updatedAt = 5 }))
            db.tvShowDao().insertAll(listOf(TvShow("serie:9", "Serie guardada")))
            db.movieDao().setFavorite("movie:101", true, 10)
            db.tvShowDao().setFavorite("serie:9", true, 20)
        }
        launch()
        assertEquals(R.id.home, nav.currentDestination?.id)
        val rows = { (screen as HomeMobileFragment).appAdapter.items.map { it as Category } }
        // Rows load asynchronously; the expected first four are the two favourites rows, continue
        // watching, then the provider's first row, whose name is empty.
        waitFor({ rows().map { it.name }.take(4) }, listOf("Películas favoritas", "Series favoritas", "Seguir viendo", ""))
        // The favourite movie appears by id even though no row was stored for it, while the show
        // row shows the stored title.
        assertEquals(listOf("movie:101"), rows()[0].list.map { (it as Show).id })
        assertEquals(listOf("Serie guardada"), rows()[1].list.map { (it as TvShow).title })
        assertEquals(listOf("movie:9"), rows()[2].list.map { (it as Show).id })
        assertEquals(listOf("Recomendados", "Tendencias"), rows().drop(4).take(2).map { it.name })
        // The provider's movie that is a stored favourite carries the mark.
        assertTrue(rows()[3].list.filterIsInstance<Movie>().single { it.id == "movie:101" }.isFavorite)
    }

    @Test
    fun moviesAndTvShowsTabsLoadEveryPage() {
        launch()
        open(R.id.movies)
        // movie:103 is on the second page
        waitFor(::ids, "movie:104,movie:101,movie:102,movie:103")
        open(R.id.tv_shows)
        // The TV shows tab is expected to list the anime and series together.
        waitFor(::ids, "anime:301,serie:201,serie:202")
    }

    @Test
    fun searchFindsByPartOfTheTitleAndNothingForNoMatch() {
        launch()
        open(R.id.search)
        val field = activity.findViewById<EditText>(R.id.et_search)
        field.setText("del")
        // A partial string ("del") matches inside titles; a string that matches nothing empties
        // the list.
        waitFor(::ids, "movie:103,serie:201")
        field.setText("zzzz")
        waitFor(::ids, "")
    }

    @Test
    fun aGenreFromSearchListsItsTitlesAndACardOpensTheMovieWithItsArguments() {
        launch()
        open(R.id.search)
        // Before anything is typed the search screen lists genres, so `ids` falls back to genre
        // names.
        waitFor(::ids, "Acción,Drama,Comedia,Animación")
        tap(0)
        assertEquals(R.id.genre, nav.currentDestination?.id)
        waitFor(::ids, "movie:104,anime:301,movie:101")
        tap(0)
        assertEquals(R.id.movie, nav.currentDestination?.id)
        val args = nav.currentBackStackEntry!!.arguments!!
        // The movie opened from the genre list gets its id and poster but a null banner in its
        // arguments.
        assertEquals(listOf("movie:104", null), listOf(args.getString("id"), args.getString("banner")))
        assertTrue(args.getString("poster")!!.endsWith("furia.jpg"))
    }

    @Test
    fun peoplePageShowsThePersonAndWhatTheProviderListsForThem() {
        launch()
        nav.navigate(R.id.people, bundleOf("id" to "7", "name" to "Ana Pérez", "image" to null))
        // The item count stays null until the people screen is current, then must settle at 0.
        waitFor({ (screen as? ShowsMobileFragment)?.appAdapter?.itemCount }, 0)
        assertEquals("Ana Pérez", activity.findViewById<TextView>(R.id.tv_shows_title).text.toString())
    }
}

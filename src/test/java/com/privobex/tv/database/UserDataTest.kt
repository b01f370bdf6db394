/*
 * Drives favourites, continue watching and backups through real Room databases, one named file per
 * call to `database`, each closed after the test. `fill` seeds a known set of rows; the favourite
 * flows are turned into channels of id lists and read with a timeout so each write shows up as one
 * new emission. `BackupRestoreManager` is checked by round trips (export, import into an empty
 * database, export again and compare) and by refusing broken input without touching the data
 * already stored.
 */
package com.privobex.tv.database

import androidx.room.Room
import com.privobex.tv.backup.BackupRestoreManager
import com.privobex.tv.fragments.home.FavoriteMoviesFlow
import com.privobex.tv.fragments.home.FavoriteTvShowsFlow
import com.privobex.tv.fragments.home.HomeItemsCombiner
import com.privobex.tv.fragments.home.HomeViewModel
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow
import com.privobex.tv.utils.UserDataCache
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user's data through the real database: favourites, continue watching, backups. */
@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val databases = mutableListOf<AppDatabase>()

    /**
     * Each database is remembered so `tearDown` can close it; a test that opens two databases gets
     * both closed.
     */
    private fun database(name: String) =
        Room.databaseBuilder(context, AppDatabase::class.java, name).build().also { databases += it }

    @After
    fun tearDown() = databases.forEach { it.close() }

    /** Two movies and an episode being watched, a favourite movie and a favourite show with no row. */
    private suspend fun fill(db: AppDatabase) {
        // Watch positions and `updatedAt` values are chosen so ordering by newest is predictable:
        // `movie:2` (300), the episode (200), `movie:1` (100).
        db.movieDao().insertAll(listOf(
            Movie("movie:1", "Uno", poster = "/uno.jpg").apply { watchPosition = 60_000; updatedAt = 100 },
            Movie("movie:2", "Dos").apply { watchPosition = 5_000; updatedAt = 300 },
        ))
        db.tvShowDao().insertAll(listOf(TvShow("serie:7", "Siete")))
        db.seasonDao().insertAll(listOf(Season("sea_serie:70", 2, "Temporada 2")))
        db.episodeDao().insertAll(listOf(
            Episode("ep_serie:701", 3, "Tres", tvShow = TvShow("serie:7", "Siete"), season = Season("sea_serie:70", 2))
                .apply { watchPosition = 1_000; updatedAt = 200 },
        ))
        db.movieDao().setFavorite("movie:1", true, 10)
        // `serie:9` has no `TvShow` row, so this favourite exists only as a flag set by id.
        db.tvShowDao().setFavorite("serie:9", true, 20)
    }

    /**
     * Wraps `receive` in a 5-second timeout, so a missing emission fails with
     * `TimeoutCancellationException` instead of hanging the test.
     */
    private suspend fun ReceiveChannel<List<String>>.next() = withTimeout(5_000) { receive() }

    /**
     * Maps each emitted list to ids and drops consecutive equal lists, so every `next()` after a
     * write sees exactly the changed list.
     */
    private fun <T> Flow<List<T>>.ids(id: (T) -> String) = map { list -> list.map(id) }.distinctUntilChanged()

    @Test
    fun favouritesAppearInTheFavouriteFlowsAndLeaveThemWhenCleared() = runBlocking {
        val db = database("favourites.db")
        // The flows are invoked with `null` instead of cached user data, and `produceIn(this)`
        // launches them in the `runBlocking` scope, so the channels are cancelled at the end or
        // `runBlocking` would never return.
        val movies = flow { FavoriteMoviesFlow(db)(this, null) }.ids { it.id }.produceIn(this)
        val shows = flow { FavoriteTvShowsFlow(db)(this, null) }.ids { it.id }.produceIn(this)
        assertEquals(emptyList<String>(), movies.next())
        assertEquals(emptyList<String>(), shows.next())
        db.movieDao().setFavorite("movie:4", true, 10)
        db.tvShowDao().setFavorite("serie:9", true, 20)
        assertEquals(listOf("movie:4"), movies.next())
        assertEquals(listOf("serie:9"), shows.next())
        // The cached user data serves the same favourites.
        assertEquals(listOf("movie:4"), flow { FavoriteMoviesFlow(db)(this, UserDataCache.read(db)) }.first().map { it.id })
        db.movieDao().setFavorite("movie:4", false, null)
        db.tvShowDao().setFavorite("serie:9", false, null)
        assertEquals(emptyList<String>(), movies.next())
        assertEquals(emptyList<String>(), shows.next())
        movies.cancel()
        shows.cancel()
    }

    @Test
    fun continueWatchingCombinesMoviesAndEpisodesWithTheirShowAndSeasonNewestFirst() = runBlocking {
        val db = database("watching.db")
        fill(db)
        // Called with the watching movies and episodes and two empty lists; by `updatedAt` the
        // result is `movie:2` (300), `ep_serie:701` (200), `movie:1` (100).
        val items = HomeItemsCombiner(db, HomeViewModel(db))(
            db.movieDao().getWatching().first(), db.episodeDao().getWatching().first(), emptyList(), emptyList(),
        )
        assertEquals(listOf("movie:2", "ep_serie:701", "movie:1"), items.map { (it as? Movie)?.id ?: (it as Episode).id })
        val episode = items[1] as Episode
        // The combined episode carries its show's title and season number from the stored rows
        // together with its own `updatedAt`.
        assertEquals(listOf("Siete", 2, 200L), listOf(episode.tvShow?.title, episode.season?.number, episode.updatedAt))
    }

    @Test
    fun userDataExportRestoresIntoAnEmptyDatabase() = runBlocking {
        val source = database("source.db").also { fill(it) }
        // `exportUserData` returns a nullable string; `!!` fails the test if the export yields
        // null.
        val json = BackupRestoreManager(context, source).exportUserData()!!
        val target = BackupRestoreManager(context, database("target.db"))
        assertTrue(target.importUserData(json))
        // Exporting again after the import must reproduce the original JSON exactly, so nothing is
        // lost or reordered.
        assertEquals(json, target.exportUserData())
    }

    @Test
    fun databaseZipExportRestores() = runBlocking {
        val source = BackupRestoreManager(context, database("source.db").also { fill(it) })
        val target = BackupRestoreManager(context, database("target.db"))
        // The zip round trip is compared through the user-data JSON of both databases.
        assertTrue(target.importDatabaseZip(source.exportDatabaseZip()))
        assertEquals(source.exportUserData(), target.exportUserData())
    }

    @Test
    fun aCorruptOrEmptyBackupIsRefused() = runBlocking {
        val db = database("kept.db").also { fill(it) }
        val manager = BackupRestoreManager(context, db)
        val before = manager.exportUserData()
        // A well-formed zip with an entry named like the database file but holding plain text, so
        // only the database check can reject it.
        val garbage = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry(AppDatabase.NAME)); it.write("no es una base".toByteArray()) }
        }.toByteArray()
        assertFalse(manager.importUserData(""))
        assertFalse(manager.importUserData("{\"favoritesMovies\": ["))
        assertFalse(manager.importUserData("{}"))
        assertFalse(manager.importDatabaseZip(ByteArray(0)))
        assertFalse(manager.importDatabaseZip(garbage))
        // After every refused import the stored data must export exactly as before, so a failed
        // import leaves the database untouched.
        assertEquals(before, manager.exportUserData())
    }
}

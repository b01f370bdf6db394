/*
 * Exercises the mobile settings screen under Robolectric. openSettings builds MainMobileActivity
 * against the admin API replacement and taps the bottom bar's settings item. click performs a
 * preference and runs the main looper, and toastAfter waits for the toast that an action ends
 * with. Screens started for a result, such as the document pickers and Google sign-in, are
 * answered through the activity's shadow. All tests share the app-wide database, so tearDown
 * empties it and favourite empties it before seeding.
 */
package com.privobex.tv.fragments.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.room.Room
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.activities.main.MainMobileActivity
import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.backup.BackupRestoreManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Movie
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.ui.auth.LoginActivity
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.UserPreferences
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AdminApiServer

/** The settings tab as the main screen's bottom bar opens it, with PrivoBex on the admin API replacement. */
@RunWith(RobolectricTestRunner::class)
class SettingsMobileTest {
    private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    /**
     * Each access calls AppDatabase.setup on the app, and the database it returns is shared by
     * every test.
     */
    private val db get() = AppDatabase.setup(app)
    private lateinit var activity: MainMobileActivity
    /**
     * The fragment of the current destination inside the main nav host.
     */
    private val screen get() =
        activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!.childFragmentManager.primaryNavigationFragment

    private fun openSettings(): SettingsMobileFragment {
        app.awaitStart()
        UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        activity = Robolectric.buildActivity(MainMobileActivity::class.java).setup().get()
        // The settings item of the bottom bar; idling the looper lets the navigation finish before
        // the cast.
        activity.findViewById<View>(R.id.settings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return screen as SettingsMobileFragment
    }

    /**
     * Polls for up to ten seconds, running the main looper and sleeping so that background threads
     * can progress. It never fails by itself, so callers assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun click(key: String) {
        (screen as SettingsMobileFragment).findPreference<Preference>(key)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun toastAfter(action: () -> Unit): String {
        // Cleared first so that a toast left by an earlier step cannot end the wait.
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /** The screen the app started for a result (a document picker, the Google sign-in) answers with [data]. */
    private fun answer(data: (Intent) -> Intent?, result: Int = Activity.RESULT_OK) {
        // The last activity started for a result; its request intent is passed to data so that the
        // answer can be built from it.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, result, data(request))
    }

    private fun answer(document: Uri) = answer({ Intent().setData(document) })

    private fun favourite(): Unit = runBlocking {
        // Room does not allow clearAllTables on the main thread, hence the IO dispatcher; the
        // favourite is then stored with time 10.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        db.movieDao().insertAll(listOf(Movie("movie:1", "Uno")))
        db.movieDao().setFavorite("movie:1", true, 10)
    }

    /**
     * Reads only the first emission of the favourites flow and keeps the ids.
     */
    private fun favourites(database: AppDatabase = db) = runBlocking { database.movieDao().getFavorites().first().map { it.id } }

    private fun clear() = runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }

    /** The app-wide database outlives the test: what a test stored there goes. */
    @After
    fun tearDown() = clear()

    @Test
    fun logoutReturnsToTheLoginScreenWithTheSessionGone() {
        app.awaitStart()
        // Signs in against the replacement server first, so that there is a session to end.
        runBlocking { AuthManager(app).login("ana@cinemateca.test", "secreto1") }
        assertTrue(UserSystemManager(app).isAuthenticated())
        openSettings()
        click("logout")
        // Logout finishes the activity and starts the login screen in a new, cleared task.
        waitFor { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertFalse(UserSystemManager(app).isAuthenticated())
        assertTrue("POST /public/api/user/logout" in app.server.requests)
    }

    @Test
    fun aBackupExportedToADocumentRestoresFavouritesAndAnEmptyFileIsRefused() {
        favourite()
        openSettings()
        val document = Uri.parse("content://documents/cinemateca_backup.json")
        val written = ByteArrayOutputStream()
        // Writes to this content URI land in written, whose bytes are later served back as the
        // input of the restore.
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        // The click opens a document picker, which is answered with the URI.
        assertEquals("Copia de seguridad exportada", toastAfter { click("backup_export"); answer(document) })

        // Emptied so that the favourite can only come back from the backup.
        clear()
        shadowOf(app.contentResolver).registerInputStream(document, written.toByteArray().inputStream())
        assertEquals("Copia de seguridad restaurada", toastAfter { click("backup_import"); answer(document) })
        assertEquals(listOf("movie:1"), favourites())

        val empty = Uri.parse("content://documents/empty.json")
        // A document with zero bytes.
        shadowOf(app.contentResolver).registerInputStream(empty, ByteArray(0).inputStream())
        assertEquals("La copia de seguridad está vacía o no existe", toastAfter { click("backup_import"); answer(empty) })
    }

    @Test
    fun theDatabaseExportIsAZipThatTheDatabaseImportTakes() {
        val settings = openSettings()
        // the app-wide database lives on from an earlier test's files: this one's own database is exported
        val source = Room.databaseBuilder(app, AppDatabase::class.java, "source.db").build()
        runBlocking {
            source.movieDao().insertAll(listOf(Movie("movie:1", "Uno")))
            source.movieDao().setFavorite("movie:1", true, 10)
        }
        // Replaces the screen's manager so that the export reads source.
        settings.backupRestoreManager = BackupRestoreManager(app, source)
        val document = Uri.parse("content://documents/cinemateca.db.zip")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        assertEquals("Copia de seguridad exportada", toastAfter { click("database_export"); answer(document) })

        val fresh = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        // The zip is imported directly through a manager on an empty in-memory database; true
        // means the zip was accepted.
        assertTrue(runBlocking { BackupRestoreManager(app, fresh).importDatabaseZip(written.toByteArray()) })
        assertEquals(listOf("movie:1"), favourites(fresh))
        source.close()
        fresh.close()
    }

    @Test
    fun aDriveExportThenImportRestoresTheDataAndRestartsTheScreen() {
        favourite()
        openSettings()
        // no account yet: Google's sign-in asks first, then the export runs
        assertEquals("Copia de seguridad exportada", toastAfter {
            click("drive_backup_export")
            // The sign-in screen started for a result is answered with an account through
            // GoogleSignIn.answer, and the export then runs without another click.
            answer({ GoogleSignIn.answer(app, it, "ana@gmail.com") })
        })

        // a second export replaces the stored backup
        runBlocking { db.movieDao().insertAll(listOf(Movie("movie:2", "Dos").apply { isFavorite = true; favoritedAt = 20 })) }
        // No answer is given, because the account from the first export is still signed in.
        assertEquals("Copia de seguridad exportada", toastAfter { click("drive_backup_export") })

        clear()
        assertEquals("Copia de seguridad restaurada", toastAfter { click("drive_backup_import") })
        // Both ids come back, so the stored backup is the one from the second export.
        assertEquals(setOf("movie:1", "movie:2"), favourites().toSet())
        // After a Drive restore, the activity finishes and starts MainMobileActivity again with
        // NEW_TASK and CLEAR_TOP.
        waitFor { activity.isFinishing }
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainMobileActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags)
    }

    @Test
    fun aDriveImportWithNothingStoredSaysSoAndACancelledSignInDoesNothing() {
        openSettings()
        assertEquals("No se pudo iniciar sesión en Google", toastAfter {
            click("drive_backup_import")
            // A cancelled sign-in returns no data.
            answer({ null }, Activity.RESULT_CANCELED)
        })
        assertEquals("La copia de seguridad está vacía o no existe", toastAfter {
            click("drive_backup_import")
            // A different account from the one in the export test, with nothing stored for it.
            answer({ GoogleSignIn.answer(app, it, "luis@gmail.com") })
        })
    }

    @Test
    fun refreshCachesReportsSuccessAndFailureApart() {
        val settings = openSettings()
        assertEquals("Cachés actualizadas", toastAfter { click("refresh_cache") })
        // A database that is closed before use, so a refresh through its manager fails.
        val closed = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build().apply { close() }
        settings.backupRestoreManager = BackupRestoreManager(app, closed)
        assertEquals("No se pudieron actualizar las cachés", toastAfter { click("refresh_cache") })
    }

    @Test
    fun changingTheProviderUrlUpdatesTheSummary() {
        val settings = openSettings()
        val preference = settings.findPreference<EditTextPreference>("provider_url")!!
        waitFor { preference.summary != null }
        // The summary starts as the replacement server's URL.
        assertEquals(app.server.url, preference.summary)
        // A second server is started for the new URL and closed when the block ends.
        AdminApiServer().start().use { moved ->
            click("provider_url")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The edit dialog's text field; confirming the dialog saves the new URL.
            dialog.findViewById<EditText>(android.R.id.edit)!!.setText(moved.url)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { preference.summary == moved.url }
            assertEquals(moved.url, preference.summary)
            // The API client now uses the new URL as well.
            assertEquals(moved.url, AdminApiClient.url)
        }
    }

    @Test
    fun aboutShowsTheAppVersion() {
        openSettings()
        click("about")
        // Clicking about navigates to a fragment of its own.
        val about = screen as SettingsAboutMobileFragment
        assertEquals("1.7.125", about.findPreference<Preference>("version")!!.summary)
    }
}

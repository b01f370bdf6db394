/*
 * Exercises the TV settings fragment under Robolectric. openSettings marks the device as leanback,
 * builds MainTvActivity, opens settings with the menu key and checks that navigation reached it.
 * toastAfter clicks a preference, answers the screen it starts for a result when given an answer,
 * and waits for the toast. The tests share the app-wide database, so tearDown empties it and the
 * tests that seed it empty it first.
 */
package com.privobex.tv.fragments.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.room.Room
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.privobex.tv.R
import com.privobex.tv.TestCineMatecaApp
import com.privobex.tv.activities.main.MainTvActivity
import com.privobex.tv.backup.BackupRestoreManager
import com.privobex.tv.backup.GoogleDriveBackupManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Movie
import com.privobex.tv.providers.PrivoBexProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The TV settings on a leanback device, opened from MainTvActivity with the remote's menu key. */
@RunWith(RobolectricTestRunner::class)
class SettingsTvTest {
    private val app get() = RuntimeEnvironment.getApplication() as TestCineMatecaApp
    private val db get() = AppDatabase.setup(app)
    private lateinit var activity: MainTvActivity

    private fun openSettings(): SettingsTvFragment {
        app.awaitStart()
        // Set before the activity is built, so it starts with the leanback feature present.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        UserPreferences.currentProvider = Provider.providers.first { it is PrivoBexProvider }
        activity = Robolectric.buildActivity(MainTvActivity::class.java).setup().get()
        // Only a key-down event is sent.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as NavHostFragment
        // Fails here if the menu key did not lead to the settings destination.
        assertEquals(R.id.settings, host.navController.currentDestination?.id)
        return host.childFragmentManager.primaryNavigationFragment as SettingsTvFragment
    }

    /** Clicks [key] and answers the screen it opens for a result with [data], if any; returns the toast that follows. */
    private fun SettingsTvFragment.toastAfter(key: String, data: ((Intent) -> Intent?)? = null): String {
        ShadowToast.reset()
        findPreference<Preference>(key)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Without data no result is delivered, which suits actions that start no other screen.
        if (data != null) {
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data(request))
        }
        // Up to ten seconds of looper runs and short sleeps.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Builds the answer a document picker gives: an intent whose data is the URI.
     */
    private fun document(uri: Uri): (Intent) -> Intent = { Intent().setData(uri) }

    /**
     * Unlike clear, this adds to whatever the database already holds, so callers empty it first.
     */
    private fun favourite(database: AppDatabase = db) = runBlocking {
        database.movieDao().insertAll(listOf(Movie("movie:1", "Uno")))
        database.movieDao().setFavorite("movie:1", true, 10)
    }

    private fun favourites(database: AppDatabase = db) = runBlocking { database.movieDao().getFavorites().first().map { it.id } }

    private fun clear() = runBlocking { withContext(Dispatchers.IO) { db.clearAllTables() } }

    @After
    fun tearDown() = clear()

    @Test
    fun aBackupExportedToADocumentRestoresFavouritesAndAnEmptyOneIsRefused() {
        clear()
        favourite()
        val settings = openSettings()
        val document = Uri.parse("content://documents/cinemateca_backup.json")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        assertEquals("Copia de seguridad exportada", settings.toastAfter("backup_export", document(document)))

        clear()
        shadowOf(app.contentResolver).registerInputStream(document, written.toByteArray().inputStream())
        assertEquals("Copia de seguridad restaurada", settings.toastAfter("backup_import", document(document)))
        assertEquals(listOf("movie:1"), favourites())

        val empty = Uri.parse("content://documents/empty.json")
        shadowOf(app.contentResolver).registerInputStream(empty, ByteArray(0).inputStream())
        assertEquals("La copia de seguridad está vacía o no existe", settings.toastAfter("backup_import", document(empty)))
    }

    @Test
    fun theDatabaseZipExportedToADocumentIsImportedBack() {
        val settings = openSettings()
        // the app-wide database lives on from an earlier test's files: a database of this test's own goes out and back
        val source = Room.databaseBuilder(app, AppDatabase::class.java, "source-tv.db").build()
        favourite(source)
        settings.backupRestoreManager = BackupRestoreManager(app, source)
        val document = Uri.parse("content://documents/cinemateca.db.zip")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        assertEquals("Copia de seguridad exportada", settings.toastAfter("database_export", document(document)))

        val fresh = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        // The import goes through the screen into an empty in-memory database.
        settings.backupRestoreManager = BackupRestoreManager(app, fresh)
        // The exported bytes come back as the document's content.
        shadowOf(app.contentResolver).registerInputStream(document, written.toByteArray().inputStream())
        assertEquals("Copia de seguridad restaurada", settings.toastAfter("database_import", document(document)))
        assertEquals(listOf("movie:1"), favourites(fresh))
        source.close()
        fresh.close()
    }

    @Test
    fun theDriveExportSignsInAndStoresTheBackupInDrive() {
        clear()
        favourite()
        val settings = openSettings()
        // The trailing lambda answers the sign-in started for a result.
        assertEquals("Copia de seguridad exportada", settings.toastAfter("drive_backup_export") { GoogleSignIn.answer(app, it, "tv@gmail.com") })
        val drive = GoogleDriveBackupManager(app)
        // Downloads with the account that stayed signed in after the export.
        val stored = runBlocking { drive.downloadBackup(drive.getSignedInAccount()!!) }
        // The cast fails unless the download succeeded; the stored JSON holds the favourite's id.
        assertTrue("movie:1" in (stored as GoogleDriveBackupManager.DownloadResult.Success).jsonContent)
    }
}

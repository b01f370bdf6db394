/*
 * Serializes the user data through UserDataCache to and from JSON, and copies the Room database
 * file to and from a single-entry zip. Both imports end in refreshCachesFromDatabase, so the
 * in-memory cache and its listeners see the restored rows. They return false on any caught
 * failure. The exports block their calling thread on the IO dispatcher, while the imports suspend.
 */
package com.privobex.tv.backup

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.ui.UserDataNotifier
import com.privobex.tv.utils.UserDataCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Local backups: the user data as JSON (also what goes to Google Drive), and the whole database as
 * a zip. An import replaces nothing unless the backup reads back whole.
 */
class BackupRestoreManager(
    private val context: Context,
    private val database: AppDatabase = AppDatabase.setup(context),
) {
    /**
     * Unknown keys are skipped, so a backup that holds extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The user data as JSON; null when it cannot be read. */
    fun exportUserData(): String? = try {
        // runBlocking holds the calling thread until the read and the encoding finish.
        runBlocking(Dispatchers.IO) { json.encodeToString(UserDataCache.UserData.serializer(), UserDataCache.read(database)) }
    } catch (e: Exception) {
        Log.e(TAG, "User data export failed", e)
        null
    }

    suspend fun importUserData(jsonData: String): Boolean = try {
        // Decoding comes first, so malformed JSON throws before anything is written.
        val userData = json.decodeFromString(UserDataCache.UserData.serializer(), jsonData)
        withContext(Dispatchers.IO) { UserDataCache.write(database, userData) }
        refreshCachesFromDatabase()
    } catch (e: Exception) {
        Log.e(TAG, "User data import failed", e)
        false
    }

    /** The database file, made whole first (its write-ahead log folded in), in a zip. */
    fun exportDatabaseZip(): ByteArray = runBlocking(Dispatchers.IO) {
        database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(AppDatabase.NAME))
            databaseFile().inputStream().use { it.copyTo(zip) }
        }
        out.toByteArray()
    }

    /** Replaces every table's rows with those of the zipped database. */
    suspend fun importDatabaseZip(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // The temporary copy lives in the cache directory and is deleted in the finally block
        // whatever happens.
        val file = File.createTempFile("restore", ".db", context.cacheDir)
        try {
            ZipInputStream(bytes.inputStream()).use { zip ->
                while (zip.nextEntry?.name?.let { it != AppDatabase.NAME } == true) Unit
                file.outputStream().use { zip.copyTo(it) }
            }
            // Every table in AppDatabase.TABLES is read into memory before the live database is
            // touched, so a failure while reading changes nothing.
            val rows = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { backup ->
                AppDatabase.TABLES.associateWith { table ->
                    backup.rawQuery("SELECT * FROM $table", null).use { cursor ->
                        generateSequence { if (cursor.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) } else null }.toList()
                    }
                }
            }
            // The deletes and inserts share one transaction, so an exception from any insert rolls
            // back all the tables. CONFLICT_REPLACE lets a later row with the same key overwrite
            // an earlier one.
            database.runInTransaction {
                val db = database.openHelper.writableDatabase
                rows.forEach { (table, values) ->
                    db.delete(table, null, null)
                    values.forEach { db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, it) }
                }
            }
            refreshCachesFromDatabase()
        } catch (e: Exception) {
            Log.e(TAG, "Database import failed", e)
            false
        } finally {
            file.delete()
        }
    }

    /** Reads the user data cache again from the database and tells its readers. */
    suspend fun refreshCachesFromDatabase(): Boolean = try {
        // The refresh runs before the notify, so notified readers see the new data.
        withContext(Dispatchers.IO) { UserDataCache.refresh(database) }
        UserDataNotifier.notifyChanged()
        true
    } catch (e: Exception) {
        Log.e(TAG, "Cache refresh failed", e)
        false
    }

    private fun databaseFile() = context.getDatabasePath(database.openHelper.databaseName!!)

    private companion object {
        const val TAG = "BackupRestoreManager"
    }
}

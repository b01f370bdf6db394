/*
 * A Room database over four entities, opened once per process through setup. BackupRestoreManager
 * relies on NAME and TABLES to find the file and the tables to restore.
 */
package com.privobex.tv.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow

/**
 * The app's local data: the titles shown, with the user's favourites and watch progress.
 */
@Database(entities = [Movie::class, TvShow::class, Season::class, Episode::class], version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun movieDao(): MovieDao
    abstract fun tvShowDao(): TvShowDao
    abstract fun seasonDao(): SeasonDao
    abstract fun episodeDao(): EpisodeDao

    /** An episode keeps only the ids of its show and season. */
    class Converters {
        @TypeConverter
        fun fromTvShow(value: TvShow?): String? = value?.id

        /**
         * This rebuilds a placeholder show with an empty title.
         * HomeViewModel.enrichContinueWatchingEpisodes looks for that empty title and swaps in the
         * stored show.
         */
        @TypeConverter
        fun toTvShow(value: String?): TvShow? = value?.let { TvShow(it, "") }

        @TypeConverter
        fun fromSeason(value: Season?): String? = value?.id

        /**
         * Likewise for seasons, only the id is real and the number is 0.
         */
        @TypeConverter
        fun toSeason(value: String?): Season? = value?.let { Season(it, 0) }
    }

    companion object {
        /**
         * The file name under the app's database directory, and the zip entry name that backups
         * write and look for.
         */
        const val NAME = "cinemateca.db"

        /** Every table, for backups. */
        val TABLES = listOf("movies", "tv_shows", "seasons", "episodes")

        /**
         * Volatile plus the second null check inside synchronized gives double-checked locking:
         * the first caller builds the database, and racing callers wait and then see the built
         * instance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** Opens the app's database once; later calls return the same instance. */
        fun setup(context: Context): AppDatabase = instance ?: synchronized(this) {
            // applicationContext keeps the singleton from holding an activity.
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, NAME).build()
                .also { instance = it }
        }
    }
}

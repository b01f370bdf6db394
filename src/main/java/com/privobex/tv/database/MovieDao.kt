/*
 * Room access to movies: lookups, live favourites and continue-watching lists, a bulk upsert, and
 * favourite toggling that notifies UserDataNotifier after writing.
 */
package com.privobex.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.privobex.tv.models.Movie
import com.privobex.tv.ui.UserDataNotifier
import kotlinx.coroutines.flow.Flow

@Dao
abstract class MovieDao {
    @Query("SELECT * FROM movies WHERE id = :id")
    abstract suspend fun getById(id: String): Movie?

    @Query("SELECT * FROM movies WHERE id IN (:ids)")
    abstract fun getByIds(ids: List<String>): Flow<List<Movie>>

    /**
     * SQLite sorts nulls lowest, so favourites without a favoritedAt come last.
     */
    @Query("SELECT * FROM movies WHERE isFavorite = 1 ORDER BY favoritedAt DESC")
    abstract fun getFavorites(): Flow<List<Movie>>

    /** The movies being watched, last watched first. */
    @Query("SELECT * FROM movies WHERE watchPosition IS NOT NULL ORDER BY updatedAt DESC")
    abstract fun getWatching(): Flow<List<Movie>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(movies: List<Movie>)

    /**
     * Returns the number of rows changed, so 0 means no movie with that id exists.
     */
    @Query("UPDATE movies SET isFavorite = :isFavorite, favoritedAt = :favoritedAt WHERE id = :id")
    protected abstract suspend fun updateFavorite(id: String, isFavorite: Boolean, favoritedAt: Long?): Int

    /** A movie with no row yet gets one, keyed by its id. */
    @Transaction
    open suspend fun setFavorite(id: String, isFavorite: Boolean, favoritedAt: Long?) {
        // The update and the fallback insert run in one transaction, so they commit together.
        if (updateFavorite(id, isFavorite, favoritedAt) == 0) {
            // The new row has an empty title plus the favourite fields. A later insertAll with the
            // same id replaces it whole.
            insertAll(listOf(Movie(id, "").also { it.isFavorite = isFavorite; it.favoritedAt = favoritedAt }))
        }
        // This runs whether a row was updated or inserted.
        UserDataNotifier.notifyChanged()
    }
}

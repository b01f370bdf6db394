/*
 * Mirrors MovieDao for shows: lookups, the live favourites list, an upsert, and favourite
 * toggling. The toggling inserts a bare row when the show is unknown, then notifies
 * UserDataNotifier.
 */
package com.privobex.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.privobex.tv.models.TvShow
import com.privobex.tv.ui.UserDataNotifier
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TvShowDao {
    @Query("SELECT * FROM tv_shows WHERE id = :id")
    abstract suspend fun getById(id: String): TvShow?

    @Query("SELECT * FROM tv_shows WHERE id IN (:ids)")
    abstract suspend fun getByIds(ids: List<String>): List<TvShow>

    @Query("SELECT * FROM tv_shows WHERE isFavorite = 1 ORDER BY favoritedAt DESC")
    abstract fun getFavorites(): Flow<List<TvShow>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(tvShows: List<TvShow>)

    /**
     * Returns the row count changed, so 0 means the show has no row yet.
     */
    @Query("UPDATE tv_shows SET isFavorite = :isFavorite, favoritedAt = :favoritedAt WHERE id = :id")
    protected abstract suspend fun updateFavorite(id: String, isFavorite: Boolean, favoritedAt: Long?): Int

    /** A show with no row yet gets one, keyed by its id. */
    @Transaction
    open suspend fun setFavorite(id: String, isFavorite: Boolean, favoritedAt: Long?) {
        // This runs inside the transaction, so no other write can slip between the update and the
        // insert of the same id.
        if (updateFavorite(id, isFavorite, favoritedAt) == 0) {
            // The bare row carries only the id, an empty title and the favourite fields.
            insertAll(listOf(TvShow(id, "").also { it.isFavorite = isFavorite; it.favoritedAt = favoritedAt }))
        }
        // This is called on both paths.
        UserDataNotifier.notifyChanged()
    }
}

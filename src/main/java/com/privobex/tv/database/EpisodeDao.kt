/*
 * Room queries for episodes: lookup by id, a live continue-watching list that re-emits whenever
 * the episodes table changes, and a bulk upsert.
 */
package com.privobex.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.privobex.tv.models.Episode
import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeDao {
    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun getById(id: String): Episode?

    /** The episodes being watched, last watched first. */
    @Query("SELECT * FROM episodes WHERE watchPosition IS NOT NULL ORDER BY updatedAt DESC")
    fun getWatching(): Flow<List<Episode>>

    /**
     * REPLACE swaps out the whole row that shares the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(episodes: List<Episode>)
}

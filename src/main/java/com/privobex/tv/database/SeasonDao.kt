/*
 * Room access to seasons: a one-shot lookup of several ids, and an upsert that replaces rows with
 * the same key.
 */
package com.privobex.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.privobex.tv.models.Season

@Dao
interface SeasonDao {
    @Query("SELECT * FROM seasons WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<Season>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(seasons: List<Season>)
}

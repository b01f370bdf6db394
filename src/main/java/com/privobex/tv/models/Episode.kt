/*
 * An episode row of the episodes table, which also travels in the adapters as a list item. Its
 * watch state lives in vars outside the constructor, so copy() and equality leave it out, and
 * merge brings it back.
 */
package com.privobex.tv.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.privobex.tv.adapters.AppAdapter

/**
 * Stored with the ids of its show and season (see AppDatabase.Converters); read back, tvShow and
 * season hold only those ids until the full rows are put in.
 */
@Entity(tableName = "episodes")
data class Episode(
    @PrimaryKey val id: String,
    val number: Int,
    val title: String? = null,
    val overview: String? = null,
    val released: String? = null,
    val poster: String? = null,
    val tvShow: TvShow? = null,
    val season: Season? = null,
) : AppAdapter.Item {
    /** Playback position (ms) while the episode is being watched; null when not started or finished. */
    var watchPosition: Long? = null

    /** When the episode was last watched (ms since the epoch). */
    var updatedAt: Long? = null

    /** Takes the watch state that a copy lost from [episode]. */
    fun merge(episode: Episode): Episode = apply {
        // Own values win: a kept position is never replaced, and only a null one is filled from
        // the other episode.
        watchPosition = watchPosition ?: episode.watchPosition
        updatedAt = updatedAt ?: episode.updatedAt
    }
}

/*
 * A movie as stored in the movies table and shown as a card. Genres, cast and recommendations are
 * not stored, so rows read back carry empty lists. Favourite and watch state sit in vars outside
 * the primary constructor, so data-class copy and equality do not carry them.
 */
package com.privobex.tv.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "movies")
data class Movie(
    @PrimaryKey override val id: String,
    val title: String,
    val overview: String? = null,
    val released: String? = null,
    val runtime: Int? = null,
    val trailer: String? = null,
    val quality: String? = null,
    override val rating: Double? = null,
    val poster: String? = null,
    val banner: String? = null,
    val originalTitle: String? = null,
    var imdbId: String? = null,
    @Ignore val genres: List<Genre> = emptyList(),
    @Ignore val cast: List<People> = emptyList(),
    @Ignore val recommendations: List<Show> = emptyList(),
) : Show {
    /** The stored columns; Room builds rows with it. */
    constructor(
        id: String, title: String, overview: String?, released: String?, runtime: Int?, trailer: String?,
        quality: String?, rating: Double?, poster: String?, banner: String?, originalTitle: String?, imdbId: String?,
    ) : this(id, title, overview, released, runtime, trailer, quality, rating, poster, banner, originalTitle, imdbId, emptyList())

    /**
     * Set together with favoritedAt: marking a favourite stores the time it was marked, and
     * unmarking clears it to null.
     */
    var isFavorite: Boolean = false
    var favoritedAt: Long? = null

    /** Playback position (ms) while the movie is being watched; null when not started or finished. */
    var watchPosition: Long? = null

    /** When the movie was last watched (ms since the epoch). */
    var updatedAt: Long? = null
}

/*
 * A TV show as stored in the tv_shows table and shown as a card. Genres, cast, recommendations and
 * seasons are not stored, so a row read back has empty lists and its seasons must come from the
 * provider. Favourite state is kept in vars outside the primary constructor, out of copy and
 * equality.
 */
package com.privobex.tv.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "tv_shows")
data class TvShow(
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
    /** Name of the provider the show comes from, when the id alone does not tell. */
    val provider: String? = null,
    @Ignore val genres: List<Genre> = emptyList(),
    @Ignore val cast: List<People> = emptyList(),
    @Ignore val recommendations: List<Show> = emptyList(),
    @Ignore val seasons: List<Season> = emptyList(),
) : Show {
    /** The stored columns; Room builds rows with it. */
    constructor(
        id: String, title: String, overview: String?, released: String?, runtime: Int?, trailer: String?,
        quality: String?, rating: Double?, poster: String?, banner: String?, originalTitle: String?, imdbId: String?,
        provider: String?,
    ) : this(id, title, overview, released, runtime, trailer, quality, rating, poster, banner, originalTitle, imdbId, provider, emptyList())

    /**
     * Toggled with favoritedAt: turning it on stores the time it was marked, and turning it off
     * clears that time to null.
     */
    var isFavorite: Boolean = false
    var favoritedAt: Long? = null
}

/*
 * Toggles a movie's favorite flag in the database, then updates the icon on the main thread.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mobileFavoriteSave(
    holder: MovieViewHolder,
    view: ImageView,
) {
    val dao = holder.database.movieDao()
    // The stored value decides the toggle, not the in-memory flag; a movie with no row counts as
    // not a favorite, so it becomes one.
    val current = dao.getById(holder.movie.id)?.isFavorite == true
    val newValue = !current
    // The timestamp is kept only while the movie is a favorite.
    dao.setFavorite(holder.movie.id, newValue, if (newValue) System.currentTimeMillis() else null)
    withContext(Dispatchers.Main) {
        mobileFavoriteImageUpdate(holder, newValue, view)
    }
}

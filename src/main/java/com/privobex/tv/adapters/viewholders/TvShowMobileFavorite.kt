/*
 * Toggles a show's stored favorite flag through the DAO, then updates the bound show and its icon
 * on the main thread.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.ImageView

import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvShowViewHolder.toggleMobileFavorite(imageView: ImageView) {
    val dao = database.tvShowDao()
    val current = dao.getById(tvShow.id)
    // A missing row counts as not favorite, so the first toggle favorites it; a timestamp is
    // stored only when favoriting, and null when cleared.
    val newValue = !(current?.isFavorite ?: false)
    dao.setFavorite(tvShow.id, newValue, if (newValue) System.currentTimeMillis() else null)
    withContext(Dispatchers.Main) {
        tvShow.isFavorite = newValue
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context, displayTvShowMobileDrawable(newValue)))
    }
}

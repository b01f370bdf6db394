/*
 * Stores the new favorite flag on the holder's movie and shows the filled or outline heart to
 * match, so it must run on the main thread.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.privobex.tv.R

internal fun tvFavoriteImageUpdate(
    holder: MovieViewHolder,
    newValue: Boolean,
    view: ImageView,
) {
    holder.movie.isFavorite = newValue
    view.setImageDrawable(
        ContextCompat.getDrawable(
            view.context,
            if (newValue) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline,
        ),
    )
}

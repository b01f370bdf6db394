/*
 * Applies a favorite value already decided by the caller to the bound show and swaps its icon,
 * with no database write.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.ImageView

import androidx.core.content.ContextCompat

internal fun TvShowViewHolder.applyTvFavoriteChange(newValue: Boolean, imageView: ImageView) {
    tvShow.isFavorite = newValue
    imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context, displayTvShowTvDrawable(newValue)))
}

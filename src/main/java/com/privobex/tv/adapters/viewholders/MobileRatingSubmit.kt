/*
 * Sends the user's rating for the holder's movie to the admin API and reports the outcome on the
 * main thread.
 */
package com.privobex.tv.adapters.viewholders

import android.widget.RatingBar

import com.privobex.tv.api.AdminApiClient
import com.privobex.tv.utils.MediaIdResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun mobileRatingSubmit(
    holder: MovieViewHolder,
    token: String,
    ratingValue: Float,
    bar: RatingBar,
) {
    try {
        // The movie's id, title and the type "movie" are turned into the media id the API takes.
        val mediaId = MediaIdResolver.resolve(holder.movie.id, holder.movie.title, "movie")
        val response =
            AdminApiClient.getService().addRating(
                token = "Bearer $token",
                mediaId = mediaId,
                rating = (ratingValue * 2.0),
                type = "movie",
                title = holder.movie.title,
                poster = holder.movie.poster,
            )
        withContext(Dispatchers.Main) {
            mobileRatingResponse(response, bar)
        }
    } catch (e: Exception) {
        // Any exception from resolving the id or from the call lands here and shows only the
        // network-error toast.
        withContext(Dispatchers.Main) {
            mobileRatingNetworkError(bar)
        }
    }
}

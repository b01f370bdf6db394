/*
 * Loads one movie's details. It requests the detail for the id's content part, fails if the
 * response is unsuccessful, and converts the body's data with the provider's toMovie.
 */
package com.privobex.tv.providers

import com.privobex.tv.models.Movie

class MovieLoad(
    private val id: String,
    private val provider: PrivoBexProvider
) {
    suspend fun load(): Movie {
        // "movie:42" yields "42"; an id with no colon is passed through whole.
        val contentId = id.substringAfter(":")

        val response = provider.apiService.getMovieDetail(contentId, provider.code)
        if (!response.isSuccessful) {
            throw Exception("Failed to load movie")
        }

        return response.body()?.data
            ?.let { provider.toMovie(it) }
            ?: throw Exception("Movie not found")
    }
}

/*
 * Loads the provider's genre list for its code and falls back to an empty list whenever fetching
 * fails.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaGenre

suspend fun PrivoBexProvider.genres(): List<CinematecaGenre> = try {
    val response = apiService.getGenresList(code)
    // A non-successful status, a null body or null genres each give an empty list.
    if (response.isSuccessful) response.body()?.genres.orEmpty() else emptyList()
} catch (_: Exception) {
    emptyList()
}

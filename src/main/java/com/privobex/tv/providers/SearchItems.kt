package com.privobex.tv.providers

import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.api.CinematecaMedia
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.TvShow

suspend fun searchItems(provider: PrivoBexProvider, page: Int, query: String): List<AppAdapter.Item> {
    // Neither request takes a page, so any page after the first is empty.
    if (page > 1) return emptyList()

    if (query.isBlank()) {
        return try {
            val genresResponse = provider.apiService.getGenresList(provider.code)
            if (genresResponse.isSuccessful) {
                genresResponse.body()?.genres?.map { Genre(it.id.toString(), it.name) } ?: emptyList()
            } else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    return try {
        val response = provider.apiService.search(query, provider.code)
        val results = if (response.isSuccessful) response.body()?.search ?: emptyList() else emptyList<CinematecaMedia>()

        results
            .map {
                // The serie and anime types become shows, and any other type becomes a show only
                // when is_anime is 1.
                when (it.type) {
                    "serie", "anime" -> provider.toTvShow(it)
                    else -> if (it.is_anime == 1) provider.toTvShow(it) else provider.toMovie(it)
                }
            }
            .distinctBy {
                // Movies and shows are keyed by id alone, so a movie and a show with the same id
                // collapse into whichever comes first.
                when (it) {
                    is Movie -> it.id
                    is TvShow -> it.id
                    else -> it
                }
            }
    } catch (_: Exception) {
        emptyList()
    }
}

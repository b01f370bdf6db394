/*
 * Loads a show's details. It tries the series endpoint first, or the anime endpoint first when the
 * id starts with "anime:". If that first response is unsuccessful, it tries the other endpoint.
 */
package com.privobex.tv.providers

import com.privobex.tv.models.TvShow

class TvShowLoad(
    private val id: String,
    private val provider: PrivoBexProvider
) {
    suspend fun load(): TvShow {
        val contentId = id.substringAfter(":")
        // "anime:7" queries anime detail first, while "series:7" or a bare "7" queries series
        // detail first.
        val isAnime = id.startsWith("anime:")

        val response = if (!isAnime) {
            provider.apiService.getSeriesDetail(contentId, provider.code)
        } else {
            provider.apiService.getAnimeDetail(contentId, provider.code)
        }

        // A successful response with no data throws "not found" at once without trying the other
        // endpoint.
        if (response.isSuccessful) {
            return response.body()?.data
                ?.let { provider.toTvShow(it) }
                ?: throw Exception("TvShow not found")
        }

        val alternateResponse = if (!isAnime) {
            provider.apiService.getAnimeDetail(contentId, provider.code)
        } else {
            provider.apiService.getSeriesDetail(contentId, provider.code)
        }

        // The load-failure exception is thrown only when both endpoints answered unsuccessfully.
        if (!alternateResponse.isSuccessful) {
            throw Exception("Failed to load tv show")
        }

        return alternateResponse.body()?.data
            ?.let { provider.toTvShow(it) }
            ?: throw Exception("TvShow not found")
    }
}

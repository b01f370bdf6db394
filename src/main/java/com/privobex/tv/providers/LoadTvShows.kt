/*
 * Fetches recent series and anime for one page, merges the successful responses, keeps the newest
 * copy of each item and maps it to a TvShow.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia
import com.privobex.tv.models.TvShow
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadTvShows(provider: PrivoBexProvider, page: Int): List<TvShow> {
    return try {
        // Page 0 or a negative page falls back to page 1.
        val targetPage = if (page <= 0) 1 else page
        val responseSeries = provider.apiService.getRecentSeries(provider.code, targetPage)
        val responseAnimes = provider.apiService.getRecentAnimes(provider.code, targetPage)

        val items = mutableListOf<CinematecaMedia>()
        if (responseSeries.isSuccessful) items.addAll(responseSeries.body()?.data ?: emptyList())
        if (responseAnimes.isSuccessful) items.addAll(responseAnimes.body()?.data ?: emptyList())

        // Because the sort runs before distinctBy, the newest copy of each type:id pair is kept,
        // and updated_at is used only when created_at is null.
        items.sortedByDescending { it.created_at ?: it.updated_at }
            .distinctBy { "${it.type}:${it.id}" }
            .map { provider.toTvShow(it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, while other errors give an empty
        // list.
        throw e
    } catch (_: Exception) {
        emptyList()
    }
}

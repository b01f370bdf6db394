/*
 * Returns one unpaged list of channels followed by agenda events, fetched concurrently, with
 * failures becoming empty lists.
 */
package com.privobex.tv.providers

import com.privobex.tv.models.TvShow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun getTvShowsPage(scope: CoroutineScope, page: Int): List<TvShow> {
    // Only page 1 has content, so any other page gives an empty list.
    if (page != 1) return emptyList()

    val agendaDeferred = scope.async {
        try { PelotaLibreTvHdProvider.fetchAgenda() } catch (e: Exception) { emptyList() }
    }
    val channelsDeferred = scope.async {
        try { PelotaLibreTvHdProvider.fetchChannels() } catch (e: Exception) { emptyList() }
    }

    val channels = channelsDeferred.await()
    val agenda = agendaDeferred.await()

    return channels + agenda
}

package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads the first two pages of the weekly trending list concurrently and merges them.
internal suspend fun CoroutineScope.audienceFavorites(provider: RottenTomatoesProvider): List<TMDb3.MultiItem> =
    listOf(
        async { TMDb3.Trending.all(TMDb3.Params.TimeWindow.WEEK, language = provider.language, page = 1) },
        async { TMDb3.Trending.all(TMDb3.Params.TimeWindow.WEEK, language = provider.language, page = 2) },
    ).awaitAll()
        .flatMap { it.results }

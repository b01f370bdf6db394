package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Loads the first two pages of top rated TV series concurrently and merges them.
internal suspend fun CoroutineScope.criticsChoiceTv(provider: RottenTomatoesProvider): List<TMDb3.Tv> =
    listOf(
        async { TMDb3.TvSeriesLists.topRated(language = provider.language, page = 1) },
        async { TMDb3.TvSeriesLists.topRated(language = provider.language, page = 2) },
    ).awaitAll().flatMap { it.results }

/*
 * Loads popular-movie pages 1 and 2 concurrently and merges them into one list.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class FetchNowPlayingMovies(private val provider: ImdbProvider) {
    suspend fun load(): List<TMDb3.Movie> = coroutineScope {
        val deferredResults = listOf(
            async { FetchNowPlayingPage1(provider).load() },
            async { FetchNowPlayingPage2(provider).load() }
        )

        // Page 1 movies precede page 2; either failure cancels the other and is rethrown.
        deferredResults.awaitAll().flatMap { it.results }
    }
}

/*
 * Loads top-rated movie pages 1 and 2 concurrently and merges them into one list.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class FetchTopRatedMovies(private val provider: ImdbProvider){
    suspend fun load(): List<TMDb3.Movie> = coroutineScope {
        val deferredResults = listOf(
            async { FetchTopRatedMoviesPage1(provider).load() },
            async { FetchTopRatedMoviesPage2(provider).load() }
        )

        // Page 1 movies come first, duplicates stay, and either failure cancels the other.
        deferredResults.awaitAll().flatMap { it.results }
    }
}

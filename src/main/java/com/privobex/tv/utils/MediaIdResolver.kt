package com.privobex.tv.utils

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

object MediaIdResolver {
    private const val TAG = "MediaIdResolver"

    /**
     * An empty currentId counts as numeric, since all() is true on an empty string, so it is
     * returned unchanged.
     */
    suspend fun resolve(
        currentId: String,
        title: String,
        type: String, // "movie", "tvshow", "tv" or "serie"
        year: Int? = null,
        language: String = "es",
        tryTmdb: Boolean = true
    ): String {
        // Si ya es numérico, no hay nada que resolver
        if (currentId.all { it.isDigit() }) return currentId
        
        if (!tryTmdb) {
            Log.d(TAG, "Skipping TMDB resolution for $title (tryTmdb=false). Returning original ID: $currentId")
            return currentId
        }

        Log.d(TAG, "Attempting to resolve numeric ID for $type: $title (currentId: $currentId)")
        
        // Stays currentId when the type matches no branch, TMDB returns no result, or the lookup
        // throws; a cancellation is passed on.
        var resolvedId = currentId
        try {
            // Matching ignores case, so "Movie" and "TV" also hit these branches.
            when (type.lowercase()) {
                "movie" -> {
                    val result = TmdbUtils.getMovie(title, year, language)
                    result?.id?.let { resolvedId = it }
                }
                "tvshow", "tv", "serie" -> {
                    val result = TmdbUtils.getTvShow(title, year, language)
                    result?.id?.let { resolvedId = it }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "Error resolving ID for $title: ${e.message}")
        }

        Log.d(TAG, "Resolved ID for $title: $resolvedId")
        return resolvedId
    }
}

/*
 * Builds the continue-watching row by merging watched movies with watched and next episodes.
 * Episodes are deduplicated and given their show from the supplied shows and their season from a
 * database lookup. The view model then enriches them, and they are mixed with movies and sorted by
 * most recent update.
 */
package com.privobex.tv.fragments.home

import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.models.TvShow

/**
 * Combines continue-watching movies and episodes into a single home list.
 */
class HomeItemsCombiner(
    private val database: AppDatabase,
    private val model: HomeViewModel
) {
    suspend operator fun invoke(
        watchingMovies: List<Movie>,
        watchingEpisodes: List<Episode>,
        nextEpisodes: List<Episode>,
        watchingTvShows: List<TvShow>,
    ): List<AppAdapter.Item> {
        // Deduplicate episodes across queries while preserving order (watching first, then next).
        val distinctEpisodes = (watchingEpisodes + nextEpisodes)
            .distinctBy { it.id }

        val seasonIds = distinctEpisodes.mapNotNull { it.season?.id }.distinct()
        val tvShowById = watchingTvShows.associateBy { it.id }
        // Skips the season query when no episode has a season id.
        val seasonById = if (seasonIds.isEmpty()) emptyMap() else database.seasonDao().getByIds(seasonIds).associateBy { it.id }
        // Each copy falls back to the episode's own show or season when the lookup misses, then
        // merge is called with the original episode.
        val episodesWithData = distinctEpisodes.map { episode ->
            episode.copy(
                tvShow = episode.tvShow?.id?.let { tvShowById[it] } ?: episode.tvShow,
                season = episode.season?.id?.let { seasonById[it] } ?: episode.season
            ).also { it.merge(episode) }
        }.let { model.enrichContinueWatchingEpisodes(it) }

        // Lookup map from the cached continue watching lists.
        // Key format: "movie:{id}" or "episode:{id}".
        buildMap {
            model._userDataCache.value?.continueWatchingMovies?.forEachIndexed { index, movie ->
                put("movie:${movie.id}", index)
            }
            model._userDataCache.value?.continueWatchingEpisodes?.forEachIndexed { index, episode ->
                put("episode:${episode.id}", index)
            }
        }

        val merged = watchingMovies + episodesWithData
        // Items are ordered newest first by updatedAt. The sort is stable, so ties keep movies
        // before episodes, and null keys go last.
        return merged.sortedByDescending { item ->
            when (item) {
                is Movie -> item.updatedAt
                is Episode -> item.updatedAt
                else -> null
            }
        }
    }
}

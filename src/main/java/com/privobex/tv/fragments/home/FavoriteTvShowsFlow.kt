package com.privobex.tv.fragments.home

import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.TvShow
import com.privobex.tv.utils.UserDataCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits favorite TV shows from the user data cache, or from the local database when the cache has none.
 */
class FavoriteTvShowsFlow(
    private val database: AppDatabase
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<TvShow>>,
        data: UserDataCache.UserData?
    ) {
        // A null cache and an empty favorites list both fall back to the database. Cached shows
        // are emitted once.
        if(data != null && data.favoritesTvShows.isNotEmpty()) {

            val tvShows = data.favoritesTvShows.map { UserDataCache.toTvShow(it) }
            collector.emit(tvShows)

        } else {

            // Keeps collecting the DAO flow until it completes.
            collector.emitAll(database.tvShowDao().getFavorites())

        }
    }
}

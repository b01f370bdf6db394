package com.privobex.tv.fragments.home

import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Movie
import com.privobex.tv.utils.UserDataCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits favorite movies from the user data cache, or from the local database when the cache has none.
 */
class FavoriteMoviesFlow(
    private val database: AppDatabase
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Movie>>,
        data: UserDataCache.UserData?
    ) {
        // A null cache and an empty favorites list both fall back to the database. Cached
        // favorites are emitted once.
        if(data != null && data.favoritesMovies.isNotEmpty()) {

            val movies = data.favoritesMovies.map { UserDataCache.toMovie(it) }
            collector.emit(movies)

        } else {

            // Keeps collecting the DAO flow until it completes.
            collector.emitAll(database.movieDao().getFavorites())

        }
    }
}

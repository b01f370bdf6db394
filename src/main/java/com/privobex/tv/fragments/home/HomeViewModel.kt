/*
 * Combines a one-time load of the provider's home with live database flows into one State stream.
 * init fetches the provider's categories into providerState. state merges that with stored movies,
 * favourites and continue-watching, and once the home has loaded it puts the user's rows above the
 * provider's. Loading and failure states pass through unchanged.
 */
package com.privobex.tv.fragments.home

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privobex.tv.R
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.utils.UserDataCache
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/** The home screen: the provider's rows, with the user's favourites and continue-watching rows above them. */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(private val database: AppDatabase, private val resources: Resources? = null) : ViewModel() {

    sealed class State {
        data object Loading : State()
        data class SuccessLoading(val categories: List<Category>) : State()
        data class FailedLoading(val error: Exception) : State()
    }

    /** The user data the home rows read. */
    val _userDataCache = UserDataCache.data

    /**
     * Starts as Loading and is set once by init.
     */
    private val providerState = MutableStateFlow<State>(State.Loading)

    /**
     * Re-runs whenever either watching query emits, and looks up the shows for the episodes'
     * distinct show ids.
     */
    private val continueWatching = combine(database.movieDao().getWatching(), database.episodeDao().getWatching()) { movies, episodes ->
        val tvShows = database.tvShowDao().getByIds(episodes.mapNotNull { it.tvShow?.id }.distinct())
        HomeItemsCombiner(database, this)(movies, episodes, emptyList(), tvShows)
    }

    /**
     * combine emits only after all five flows have emitted once, and then again on any change.
     * Each transformLatest cancels its previous transform when its source emits a new value.
     */
    val state: Flow<State> = combine(
        providerState,
        providerState.transformLatest { CategoryMoviesFlow(database)(this, it) },
        _userDataCache.transformLatest { FavoriteMoviesFlow(database)(this, it) },
        _userDataCache.transformLatest { FavoriteTvShowsFlow(database)(this, it) },
        continueWatching,
    ) { state, storedMovies, favoriteMovies, favoriteTvShows, watching ->
        if (state !is State.SuccessLoading) return@combine state
        // The provider's movies show the favourite mark stored for them.
        val stored = storedMovies.associateBy { it.id }
        // Mutates the provider's Movie objects in place, so the same instances carry the stored
        // favourite mark after every emission.
        state.categories.flatMap { it.list }.filterIsInstance<Movie>().forEach { movie ->
            stored[movie.id]?.let { movie.isFavorite = it.isFavorite }
        }
        // Empty rows are dropped. For example, two favourite movies, no favourite shows and three
        // titles in progress give two user rows before the provider's categories. Without
        // resources the row titles are empty.
        val userRows = listOf(
            R.string.home_favorite_movies to favoriteMovies,
            R.string.home_favorite_tv_shows to favoriteTvShows,
            R.string.home_continue_watching to watching,
        ).filter { it.second.isNotEmpty() }.map { Category(resources?.getString(it.first).orEmpty(), it.second) }
        State.SuccessLoading(userRows + state.categories)
    }

    init {
        viewModelScope.launch {
            providerState.value = try {
                // With no provider, checkNotNull throws IllegalStateException, which is an
                // Exception, so it also ends in FailedLoading.
                State.SuccessLoading(checkNotNull(UserPreferences.currentProvider).getHome())
            } catch (e: Exception) {
                State.FailedLoading(e)
            }
        }
    }

    /** Puts the stored show into episodes that carry only its id. */
    suspend fun enrichContinueWatchingEpisodes(episodes: List<Episode>): List<Episode> {
        // Only shows with an empty title count, as Converters.toTvShow builds them. For example,
        // episodes of shows 5, 5 and 7 where only 5 is a placeholder query just id 5.
        val ids = episodes.mapNotNull { it.tvShow?.takeIf { show -> show.title.isEmpty() }?.id }.distinct()
        // Without placeholders no query is made.
        if (ids.isEmpty()) return episodes
        val shows = database.tvShowDao().getByIds(ids).associateBy { it.id }
        // Episodes whose show is not stored keep their placeholder.
        return episodes.map { e -> e.tvShow?.id?.let { shows[it] }?.let { e.copy(tvShow = it).merge(e) } ?: e }
    }
}

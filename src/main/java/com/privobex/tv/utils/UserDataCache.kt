/*
 * read gathers the current rows from the DAOs into a UserData, refresh stores that in data, and
 * follow refreshes again on each UserDataNotifier update. write goes the other way, merging a
 * UserData back into the tables inside one Room transaction. The conversions keep only the fields
 * a Title holds: shows carry only their favourite state, while movies also carry position and
 * time.
 */
package com.privobex.tv.utils

import androidx.room.withTransaction
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow
import com.privobex.tv.ui.UserDataNotifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable

/**
 * The user's own data (favourites and continue watching) as read from the database, kept in memory
 * for the home rows. It is also the content of a user-data backup.
 */
object UserDataCache {

    @Serializable
    data class UserData(
        val favoritesMovies: List<Title>,
        val favoritesTvShows: List<Title>,
        val continueWatchingMovies: List<Title>,
        val continueWatchingEpisodes: List<WatchedEpisode>,
    )

    /** A movie or show with the user's state of it. */
    @Serializable
    data class Title(
        val id: String,
        val title: String,
        val poster: String? = null,
        val banner: String? = null,
        val isFavorite: Boolean = false,
        val favoritedAt: Long? = null,
        val watchPosition: Long? = null,
        val updatedAt: Long? = null,
    )

    /**
     * tvShow and the season fields copy what was stored with the episode, so write can rebuild
     * missing rows; seasonNumber is 0 when no season was found.
     */
    @Serializable
    data class WatchedEpisode(
        val id: String,
        val number: Int,
        val title: String? = null,
        val poster: String? = null,
        val tvShow: Title? = null,
        val seasonId: String? = null,
        val seasonNumber: Int = 0,
        val seasonTitle: String? = null,
        val watchPosition: Long? = null,
        val updatedAt: Long? = null,
    )

    /** The user data last read from the database; null until first read. */
    val data = MutableStateFlow<UserData?>(null)

    /**
     * Creates a new Movie from a Title and sets the user's four fields after construction.
     */
    fun toMovie(title: Title) = Movie(title.id, title.title, poster = title.poster, banner = title.banner).apply {
        isFavorite = title.isFavorite
        favoritedAt = title.favoritedAt
        watchPosition = title.watchPosition
        updatedAt = title.updatedAt
    }

    /**
     * Only the favourite state carries over, since Title holds no position or time for a show.
     */
    fun toTvShow(title: Title) = TvShow(title.id, title.title, poster = title.poster, banner = title.banner).apply {
        isFavorite = title.isFavorite
        favoritedAt = title.favoritedAt
    }

    private fun Movie.toTitle() = Title(id, title, poster, banner, isFavorite, favoritedAt, watchPosition, updatedAt)

    private fun TvShow.toTitle() = Title(id, title, poster, banner, isFavorite, favoritedAt)

    /**
     * Each Flow is read once with first(), so the result is a snapshot, not a live view.
     */
    suspend fun read(database: AppDatabase): UserData {
        val episodes = database.episodeDao().getWatching().first()
        // Shows and seasons are fetched with one query each for all watched episodes, then keyed
        // by id.
        val shows = database.tvShowDao().getByIds(episodes.mapNotNull { it.tvShow?.id }).associateBy { it.id }
        val seasons = database.seasonDao().getByIds(episodes.mapNotNull { it.season?.id }).associateBy { it.id }
        return UserData(
            favoritesMovies = database.movieDao().getFavorites().first().map { it.toTitle() },
            favoritesTvShows = database.tvShowDao().getFavorites().first().map { it.toTitle() },
            continueWatchingMovies = database.movieDao().getWatching().first().map { it.toTitle() },
            continueWatchingEpisodes = episodes.map { e ->
                val season = e.season?.id?.let { seasons[it] }
                // The stored show row wins over the copy held by the episode, and the copy is used
                // only when no row is found. A missing season gives number 0 and no title.
                WatchedEpisode(
                    e.id, e.number, e.title, e.poster, e.tvShow?.let { shows[it.id] ?: it }?.toTitle(),
                    e.season?.id, season?.number ?: 0, season?.title, e.watchPosition, e.updatedAt,
                )
            },
        )
    }

    /** Reads the user data again into the cache. */
    suspend fun refresh(database: AppDatabase): UserData = read(database).also { data.value = it }

    /** Keeps the cache up to date: reads it now and again after each change of the user data. */
    suspend fun follow(database: AppDatabase) {
        // The first read runs before collecting, so data is filled even if no update ever comes.
        // The call then stays in collect until updates completes or the coroutine is cancelled.
        refresh(database)
        UserDataNotifier.updates.collect { refresh(database) }
    }

    /**
     * Puts the user data into the database: the user's state goes onto the stored rows, and titles
     * with no row yet get one.
     */
    suspend fun write(database: AppDatabase, userData: UserData) = database.withTransaction {
        // Everything runs in one transaction, so a failing row rolls back all of the writes.
        val movies = database.movieDao()
        val shows = database.tvShowDao()
        // A movie in both lists is written twice; the continue-watching entry is applied last and
        // sets the final state.
        for (t in userData.favoritesMovies + userData.continueWatchingMovies) {
            // An existing row keeps its other fields and only the user's four are overwritten; a
            // new row takes them from the Title.
            movies.insertAll(listOf((movies.getById(t.id) ?: toMovie(t)).apply {
                isFavorite = t.isFavorite
                favoritedAt = t.favoritedAt
                watchPosition = t.watchPosition
                updatedAt = t.updatedAt
            }))
        }
        // Shows named by watched episodes are written too, so those episodes' shows get rows.
        // Their favourite state, applied last, is the one that stays.
        for (t in userData.favoritesTvShows + userData.continueWatchingEpisodes.mapNotNull { it.tvShow }) {
            shows.insertAll(listOf((shows.getById(t.id) ?: toTvShow(t)).apply {
                isFavorite = t.isFavorite
                favoritedAt = t.favoritedAt
            }))
        }
        for (e in userData.continueWatchingEpisodes) {
            val season = e.seasonId?.let { Season(it, e.seasonNumber, e.seasonTitle) }
            // A season is added only when no row has its id, so a stored season keeps its number
            // and title.
            if (season != null && database.seasonDao().getByIds(listOf(season.id)).isEmpty()) {
                database.seasonDao().insertAll(listOf(season))
            }
            // A new episode takes the backup's show and season. A stored episode keeps its own and
            // gets only the position and time.
            val stored = database.episodeDao().getById(e.id)
            database.episodeDao().insertAll(listOf(
                (stored ?: Episode(e.id, e.number, e.title, poster = e.poster, tvShow = e.tvShow?.let(::toTvShow), season = season)).apply {
                    watchPosition = e.watchPosition
                    updatedAt = e.updatedAt
                }
            ))
        }
    }
}

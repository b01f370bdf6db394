package com.privobex.tv.fragments.home

import androidx.lifecycle.ViewModel
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.utils.UserDataCache

class HomeViewModel(private val database: AppDatabase) : ViewModel() {

    sealed class State {
        data class SuccessLoading(val categories: List<Category>) : State()
    }

    /** The user data the home rows read. */
    val _userDataCache = UserDataCache.data

    /** Puts the stored show into episodes that carry only its id. */
    suspend fun enrichContinueWatchingEpisodes(episodes: List<Episode>): List<Episode> {
        val ids = episodes.mapNotNull { it.tvShow?.takeIf { show -> show.title.isEmpty() }?.id }.distinct()
        if (ids.isEmpty()) return episodes
        val shows = database.tvShowDao().getByIds(ids).associateBy { it.id }
        return episodes.map { e -> e.tvShow?.id?.let { shows[it] }?.let { e.copy(tvShow = it).merge(e) } ?: e }
    }
}

/*
 * Builds a card's options from whichever movie, TV show or episode holder it was opened on,
 * showing only the buttons that fit. Favourite is handed back to the holder. Watched, clear and
 * mark-previous write through save, which stores the rows, tells UserDataNotifier and then closes
 * the dialog.
 */
package com.privobex.tv.ui

import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.privobex.tv.R
import com.privobex.tv.adapters.viewholders.EpisodeViewHolder
import com.privobex.tv.adapters.viewholders.MovieViewHolder
import com.privobex.tv.adapters.viewholders.TvShowViewHolder
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.databinding.DialogShowOptionsMobileBinding
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Movie
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The options of a card, opened by a long press: favourite (movies and shows), watched (movies and
 * episodes), the episode's show and the earlier episodes of its season, and leaving "continue
 * watching". As the models keep it, a watched title has no playback position and the time it was
 * watched; one left out of "continue watching" has neither.
 */
class ShowOptionsMobileDialog(holder: RecyclerView.ViewHolder) : BottomSheetDialog(holder.itemView.context) {
    private val binding = DialogShowOptionsMobileBinding.inflate(LayoutInflater.from(context))
    private val database = AppDatabase.setup(context)
    /**
     * A main-thread scope for the writes, so the notice and dismiss run on the UI thread after the
     * database calls return.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        setContentView(binding.root)
        val movie = (holder as? MovieViewHolder)?.movie
        val tvShow = (holder as? TvShowViewHolder)?.tvShow
        val episode = (holder as? EpisodeViewHolder)?.episode
        // For an episode card the heading is its show's title, and the episode's own number and
        // title go in the subtitle.
        binding.tvOptionsShowTitle.text = movie?.title ?: tvShow?.title ?: episode?.tvShow?.title
        // An episode of season 2, number 5, titled Pilot shows "T2 E5 · Pilot"; with no season it
        // shows T0. A show card gets no subtitle.
        binding.tvShowSubtitle.text = episode?.let { "T${it.season?.number ?: 0} E${it.number} · ${it.title.orEmpty()}" } ?: movie?.released
        binding.btnOptionShowFavorite.isVisible = episode == null
        if (movie?.isFavorite == true || tvShow?.isFavorite == true) binding.btnOptionShowFavorite.setText(R.string.btn_option_show_unfavorite)
        binding.btnOptionShowWatched.isVisible = tvShow == null
        binding.btnOptionEpisodeOpenTvShow.isVisible = episode?.tvShow != null
        binding.btnOptionEpisodeMarkAllPreviousWatched.isVisible = episode?.season != null
        // Offered only while a movie or episode has a playback position, that is, while it is in
        // progress.
        binding.btnOptionProgramClear.isVisible = (movie?.watchPosition ?: episode?.watchPosition) != null

        binding.btnOptionCancel.setOnClickListener { dismiss() }
        binding.btnOptionShowFavorite.setOnClickListener {
            (holder as? MovieViewHolder)?.toggleFavorite()
            (holder as? TvShowViewHolder)?.toggleFavorite()
            dismiss()
        }
        binding.btnOptionShowWatched.setOnClickListener {
            // This button is hidden for shows, so the card is a movie or an episode; it is marked
            // watched now and its position is dropped.
            save { movie?.let { saveMovie(it, System.currentTimeMillis()) } ?: saveEpisodes(listOf(episode!!), System.currentTimeMillis()) }
        }
        binding.btnOptionProgramClear.setOnClickListener {
            // Both the position and the time go to null, which takes the title out of continue
            // watching.
            save { movie?.let { saveMovie(it, null) } ?: saveEpisodes(listOf(episode!!), null) }
        }
        binding.btnOptionEpisodeMarkAllPreviousWatched.setOnClickListener {
            save {
                // Asks the current provider for the whole season and keeps the episodes numbered
                // below this one; episode 5 marks episodes 1 to 4.
                val previous = checkNotNull(UserPreferences.currentProvider).getEpisodesBySeason(episode!!.season!!.id)
                    .filter { it.number < episode.number }
                // Each is given this episode's show and season, which the stored row needs as its
                // ids.
                saveEpisodes(previous.map { it.copy(tvShow = episode.tvShow, season = episode.season) }, System.currentTimeMillis())
            }
        }
        binding.btnOptionEpisodeOpenTvShow.setOnClickListener {
            val show = episode!!.tvShow!!
            holder.itemView.findNavController().navigate(R.id.tv_show, bundleOf("id" to show.id, "poster" to show.poster, "banner" to show.banner))
            dismiss()
        }
    }

    /** Runs [write], tells the user data's followers, and closes the options. */
    private fun save(write: suspend () -> Unit) {
        scope.launch {
            write()
            UserDataNotifier.notifyChanged()
            dismiss()
        }
    }

    private suspend fun saveMovie(movie: Movie, watchedAt: Long?) {
        val dao = database.movieDao()
        // Starting from the stored row, when there is one, keeps its favourite state and other
        // stored fields; only the watch state changes.
        dao.insertAll(listOf((dao.getById(movie.id) ?: movie).apply { watchPosition = null; updatedAt = watchedAt }))
    }

    private suspend fun saveEpisodes(episodes: List<Episode>, watchedAt: Long?) {
        val dao = database.episodeDao()
        dao.insertAll(episodes.map { (dao.getById(it.id) ?: it).apply { watchPosition = null; updatedAt = watchedAt } })
    }
}

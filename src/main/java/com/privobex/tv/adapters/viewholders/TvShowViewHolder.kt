package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.genre.GenreMobileFragmentDirections
import com.privobex.tv.fragments.movie.MovieMobileFragmentDirections
import com.privobex.tv.fragments.tv_show.TvShowMobileFragmentDirections
import com.privobex.tv.models.TvShow
import com.privobex.tv.models.Video
import com.privobex.tv.ui.ShowOptionsMobileDialog
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A TV show card: poster placeholder, favourite mark and title; a tap opens the show, a long press
 * its options. At the top of the show's own screen it is shown in full, with play (its first
 * episode), favourite, rating and comments.
 */
class TvShowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val database: AppDatabase = AppDatabase.setup(itemView.context)
    lateinit var tvShow: TvShow
    private val scope = CoroutineScope(Dispatchers.Main)
    private val heart: ImageView = itemView.findViewById(R.id.iv_show_favorite)

    init {
        heart.setOnClickListener { toggleFavorite() }
        val play = itemView.findViewById<View>(R.id.btn_show_play)
        if (play == null) {
            itemView.setOnClickListener {
                val navController = itemView.findNavController()
                // From a genre or a title through its action, elsewhere to the destination.
                val directions = when (navController.currentDestination?.id) {
                    R.id.genre -> GenreMobileFragmentDirections.actionGenreToTvShow(tvShow.id, tvShow.poster, tvShow.banner)
                    R.id.movie -> MovieMobileFragmentDirections.actionMovieToTvShow(tvShow.id, tvShow.poster, tvShow.banner)
                    R.id.tv_show -> TvShowMobileFragmentDirections.actionTvShowToTvShow(tvShow.id, tvShow.poster, tvShow.banner)
                    else -> null
                }
                if (directions != null) {
                    navController.navigate(directions)
                } else {
                    navController.navigate(R.id.tv_show, bundleOf("id" to tvShow.id, "poster" to tvShow.poster, "banner" to tvShow.banner))
                }
            }
            itemView.setOnLongClickListener { ShowOptionsMobileDialog(this).show(); true }
        } else {
            play.setOnClickListener { view ->
                scope.launch {
                    val season = tvShow.seasons.firstOrNull() ?: return@launch
                    val episode = season.episodes.firstOrNull()
                        ?: checkNotNull(UserPreferences.currentProvider).getEpisodesBySeason(season.id).firstOrNull()
                        ?: return@launch
                    view.findNavController().navigate(
                        TvShowMobileFragmentDirections.actionTvShowToPlayer(
                            episode.id, tvShow.title, "T${season.number} E${episode.number}",
                            Video.Type.Episode(episode.id, Video.Type.Episode.TvShow(tvShow.id)),
                        )
                    )
                }
            }
            itemView.findViewById<View>(R.id.btn_show_comments).setOnClickListener {
                it.findNavController().navigate(TvShowMobileFragmentDirections.actionTvShowToComments(tvShow.id, "serie", tvShow.title))
            }
            itemView.findViewById<RatingBar>(R.id.rb_show_rating).onRated(scope) { token, value, bar ->
                submitRating(token, value, bar)
            }
        }
    }

    fun bind(tvShow: TvShow) {
        this.tvShow = tvShow
        itemView.findViewById<TextView>(R.id.tv_show_title).text = tvShow.title
        itemView.findViewById<TextView>(R.id.tv_show_overview)?.text = tvShow.overview
        heart.isVisible = true
        heart.setImageResource(displayTvShowMobileDrawable(tvShow.isFavorite))
    }

    /** Flips the favourite mark; a show with no stored row is stored first, so that home shows it with its title. */
    fun toggleFavorite() {
        scope.launch {
            if (database.tvShowDao().getById(tvShow.id) == null) database.tvShowDao().insertAll(listOf(tvShow))
            toggleMobileFavorite(heart)
        }
    }

    fun displayTvShowMobileDrawable(isFavorite: Boolean) =
        if (isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline

    fun displayTvShowTvDrawable(isFavorite: Boolean) = displayTvShowMobileDrawable(isFavorite)
}

/*
 * Shows a movie or TV show card's title and release date, hides every option except favourite and
 * cancel, and toggles favourite in the holder's database. The heart on the card is shown at once.
 * The row write and the heart update run on the main scope before the dialog closes.
 */
package com.privobex.tv.ui

import android.app.Dialog
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.adapters.viewholders.MovieViewHolder
import com.privobex.tv.adapters.viewholders.TvShowViewHolder
import com.privobex.tv.adapters.viewholders.applyTvFavoriteChange
import com.privobex.tv.adapters.viewholders.tvFavoriteImageUpdate
import com.privobex.tv.databinding.DialogShowOptionsTvBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A movie or TV show card's options on TV, opened by a long press: its title, and favourite on or
 * off (stored, then shown on the card's heart). The layout's episode and watched options are not
 * offered on TV.
 */
class ShowOptionsTvDialog(holder: RecyclerView.ViewHolder) : Dialog(holder.itemView.context) {
    private val binding = DialogShowOptionsTvBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)
        val movie = (holder as? MovieViewHolder)?.movie
        val tvShow = (holder as? TvShowViewHolder)?.tvShow
        binding.tvOptionsShowTitle.text = movie?.title ?: tvShow?.title
        // Shows the release date for either kind of card; a card of any other kind gets neither
        // the title nor this line.
        binding.tvShowSubtitle.text = movie?.released ?: tvShow?.released
        listOf(
            binding.btnOptionEpisodeMarkAllPreviousWatched, binding.btnOptionEpisodeOpenTvShow,
            binding.btnOptionProgramClear, binding.btnOptionShowWatched,
        ).forEach { it.isVisible = false }
        binding.btnOptionCancel.setOnClickListener { dismiss() }
        binding.btnOptionShowFavorite.setOnClickListener {
            // Found on the card and shown before the write, so the heart is visible while the
            // toggle runs.
            val heart = holder.itemView.findViewById<ImageView>(R.id.iv_show_favorite).apply { isVisible = true }
            CoroutineScope(Dispatchers.Main).launch {
                // A title with no stored row is stored first, so that home lists it with its title.
                if (holder is MovieViewHolder) {
                    val dao = holder.database.movieDao()
                    val stored = dao.getById(holder.movie.id)
                    if (stored == null) dao.insertAll(listOf(holder.movie))
                    // No stored row, or a row not marked favourite, makes the title a favourite;
                    // only a stored favourite is turned off. The stored value decides, not the
                    // card's copy.
                    val newValue = stored?.isFavorite != true
                    // Marking stores the current time, and unmarking clears it to null.
                    dao.setFavorite(holder.movie.id, newValue, if (newValue) System.currentTimeMillis() else null)
                    tvFavoriteImageUpdate(holder, newValue, heart)
                } else if (holder is TvShowViewHolder) {
                    val dao = holder.database.tvShowDao()
                    val stored = dao.getById(holder.tvShow.id)
                    if (stored == null) dao.insertAll(listOf(holder.tvShow))
                    // The same rule as for movies: the stored row, not the card, decides the new
                    // value.
                    val newValue = stored?.isFavorite != true
                    dao.setFavorite(holder.tvShow.id, newValue, if (newValue) System.currentTimeMillis() else null)
                    holder.applyTvFavoriteChange(newValue, heart)
                }
                dismiss()
            }
        }
    }
}

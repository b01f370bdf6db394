/*
 * Shows a TV show on TV using the movie layout. The play button is hidden, and the show is loaded
 * from the current provider. Its title, overview and rate button are then set, and every season
 * becomes a row of episodes ahead of the genre and similar rows.
 */
package com.privobex.tv.fragments.tv_show

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.databinding.FragmentMovieTvBinding
import com.privobex.tv.models.Category
import com.privobex.tv.ui.RatingTvDialog
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.launch

/**
 * A TV show on TV, on the movie screen's layout: its title and overview, rating, and rows of each
 * season's episodes, its genres and similar titles.
 */
class TvShowTvFragment : Fragment(R.layout.fragment_movie_tv) {
    val appAdapter = AppAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentMovieTvBinding.bind(view)
        binding.vgvMovie.adapter = appAdapter
        // The button is hidden before loading, and this screen never sets a play action for it.
        view.findViewById<View>(R.id.btn_movie_play).isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            val rows = try {
                val provider = checkNotNull(UserPreferences.currentProvider)
                val show = provider.getTvShow(requireArguments().getString("id")!!)
                // The views are filled inside the try. A later failure, such as one season's
                // episodes failing to load, leaves them set but submits no rows.
                view.findViewById<TextView>(R.id.tv_movie_title).text = show.title
                view.findViewById<TextView>(R.id.tv_movie_overview).text = show.overview
                view.findViewById<View>(R.id.btn_movie_rate).setOnClickListener {
                    RatingTvDialog(requireContext(), show.id, "serie", show.title, show.poster).show()
                }
                // Episodes already in the season are used as they are. Otherwise they are fetched,
                // one season after another.
                show.seasons.map { season ->
                    val episodes = season.episodes.ifEmpty { provider.getEpisodesBySeason(season.id) }
                    // A season without a title is named from its number, for example "T3". Each
                    // episode is copied with its show and season attached.
                    Category(season.title ?: "T${season.number}", episodes.map { it.copy(tvShow = show, season = season) })
                } + Category(getString(R.string.details_genres_tv), show.genres) + Category(getString(R.string.details_similar_tv), show.recommendations)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message.orEmpty(), Toast.LENGTH_SHORT).show()
                // On failure, the loading view stays shown.
                return@launch
            }
            binding.isLoading.root.isVisible = false
            // Empty categories are dropped, for example a season whose episodes came back empty.
            appAdapter.submitList(rows.filter { it.list.isNotEmpty() })
        }
    }
}

/*
 * Shows a movie on TV. Once the view exists, it loads the movie from the current provider, then
 * fills in the title and overview, wires the play and rate buttons, and submits the genre and
 * similar rows to the grid. The click listeners all capture the same movie instance that was
 * loaded.
 */
package com.privobex.tv.fragments.movie

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.databinding.FragmentMovieTvBinding
import com.privobex.tv.models.Category
import com.privobex.tv.models.Video
import com.privobex.tv.ui.RatingTvDialog
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.launch

/** A movie on TV: its title and overview, play and rating, and rows of its genres and similar titles. */
class MovieTvFragment : Fragment(R.layout.fragment_movie_tv) {
    private val args by navArgs<MovieTvFragmentArgs>()
    val appAdapter = AppAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentMovieTvBinding.bind(view)
        binding.vgvMovie.adapter = appAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            val movie = try {
                // args.id comes from the navigation arguments. With no current provider,
                // checkNotNull throws into the catch.
                checkNotNull(UserPreferences.currentProvider).getMovie(args.id)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message.orEmpty(), Toast.LENGTH_SHORT).show()
                // Leaving the coroutine here skips everything below, so on failure the loading
                // view stays and neither button gets a listener.
                return@launch
            }
            binding.isLoading.root.isVisible = false
            view.findViewById<TextView>(R.id.tv_movie_title).text = movie.title
            view.findViewById<TextView>(R.id.tv_movie_overview).text = movie.overview
            view.findViewById<View>(R.id.btn_movie_play).setOnClickListener {
                // The player reads these keys. The subtitle falls back to an empty string when
                // there is no release date.
                findNavController().navigate(
                    R.id.action_movie_to_player,
                    bundleOf("id" to movie.id, "title" to movie.title, "subtitle" to movie.released.orEmpty(), "videoType" to Video.Type.Movie(movie.id)),
                )
            }
            view.findViewById<View>(R.id.btn_movie_rate).setOnClickListener {
                // The movie's own poster is used first; the poster from the arguments is used only
                // when that is null.
                RatingTvDialog(requireContext(), movie.id, "movie", movie.title, movie.poster ?: args.poster).show()
            }
            // Categories with no cards are dropped. For example, a movie without genres shows only
            // the similar row.
            appAdapter.submitList(
                listOf(Category(getString(R.string.details_genres_tv), movie.genres), Category(getString(R.string.details_similar_tv), movie.recommendations))
                    .filter { it.list.isNotEmpty() },
            )
        }
    }
}

/*
 * Shows a movie on phones as one vertical list, using two helpers that TvShowMobileFragment
 * shares. showDetails binds the list, runs a load lambda in the view's lifecycle scope and submits
 * the items it returns. rows builds the cast and similar-title categories. The movie's load lambda
 * fetches the movie from the current provider, takes its favorite flag from the local database and
 * returns the movie ahead of those rows.
 */
package com.privobex.tv.fragments.movie

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.databinding.FragmentMovieMobileBinding
import com.privobex.tv.models.Category
import com.privobex.tv.models.People
import com.privobex.tv.models.Show
import com.privobex.tv.providers.Provider
import com.privobex.tv.utils.UserPreferences
import kotlinx.coroutines.launch

/** A movie's screen: the movie in full, then its cast and similar titles. */
class MovieMobileFragment : Fragment(R.layout.fragment_movie_mobile) {
    val appAdapter = AppAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showDetails(view, appAdapter) { provider, database ->
        val movie = provider.getMovie(requireArguments().getString("id")!!)
        // The favorite flag is kept locally, not by the provider. A movie with no stored row gets
        // false from the == true test.
        movie.isFavorite = database.movieDao().getById(movie.id)?.isFavorite == true
        // For example, no cast and three similar titles give [movie, Similar], because rows drops
        // empty categories.
        listOf(movie) + rows(movie.cast, movie.recommendations)
    }
}

/**
 * Fills a title's screen: [load] gives the current provider's title, which heads the list in full,
 * and what follows it; a failed load shows its message.
 */
internal fun Fragment.showDetails(view: View, appAdapter: AppAdapter, load: suspend (Provider, AppDatabase) -> List<AppAdapter.Item>) {
    val binding = FragmentMovieMobileBinding.bind(view)
    binding.rvMovie.layoutManager = LinearLayoutManager(requireContext())
    binding.rvMovie.adapter = appAdapter
    viewLifecycleOwner.lifecycleScope.launch {
        try {
            // With no current provider, checkNotNull throws, and the catch below turns that into a
            // toast.
            val items = load(checkNotNull(UserPreferences.currentProvider), AppDatabase.setup(requireContext()))
            appAdapter.header = items.first()
            appAdapter.submitList(items)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), e.message.orEmpty(), Toast.LENGTH_SHORT).show()
        }
        // This runs after either branch, so the loading view is hidden whether the load succeeded
        // or failed.
        binding.isLoading.root.isVisible = false
    }
}

/** The cast and similar titles rows, those that have cards. */
internal fun Fragment.rows(cast: List<People>, similar: List<Show>) =
    listOf(Category(getString(R.string.details_cast), cast), Category(getString(R.string.details_similar), similar))
        .filter { it.list.isNotEmpty() }

/*
 * Shows a TV show on phones through showDetails, reusing the movie screen's helper and layout.
 */
package com.privobex.tv.fragments.tv_show

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.fragments.movie.rows
import com.privobex.tv.fragments.movie.showDetails

/** A TV show's screen: the show in full, its seasons, then its cast and similar titles. */
class TvShowMobileFragment : Fragment(R.layout.fragment_movie_mobile) {
    val appAdapter = AppAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showDetails(view, appAdapter) { provider, database ->
        val tvShow = provider.getTvShow(TvShowMobileFragmentArgs.fromBundle(requireArguments()).id)
        // Favorite state comes from the local database; a show with no stored row is not a
        // favorite.
        tvShow.isFavorite = database.tvShowDao().getById(tvShow.id)?.isFavorite == true
        // For example, two seasons and a cast but no similar titles give [show, season 1, season
        // 2, Cast].
        listOf(tvShow) + tvShow.seasons + rows(tvShow.cast, tvShow.recommendations)
    }
}

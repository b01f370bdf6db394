/*
 * Lists a season's episodes through ShowsMobileFragment's paging. The show and season are built
 * from the navigation arguments alone, and the screen is titled with both names.
 */
package com.privobex.tv.fragments.season

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.privobex.tv.R
import com.privobex.tv.fragments.ShowsMobileFragment
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow

/** A season's episodes (one page), under the show's and the season's titles. */
class SeasonMobileFragment : ShowsMobileFragment() {
    override suspend fun loadPage(page: Int): List<Episode> {
        // All episodes come with the first page; every later page is empty.
        if (page > 1) return emptyList()
        val args = requireArguments()
        // tvShowId, tvShowTitle and seasonId must be present, or !! throws. Poster and banner may
        // be null.
        val tvShow = TvShow(args.getString("tvShowId")!!, args.getString("tvShowTitle")!!,
            poster = args.getString("tvShowPoster"), banner = args.getString("tvShowBanner"))
        val season = Season(args.getString("seasonId")!!, args.getInt("seasonNumber"), args.getString("seasonTitle"))
        // The episodes carry their show and season, as the options and continue watching need them.
        return provider.getEpisodesBySeason(season.id).map { it.copy(tvShow = tvShow, season = season) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.tv_shows_title).apply {
            isVisible = true
            // With no season title, the number is used instead: show "X" with number 2 reads "X ·
            // Temporada 2". A missing number reads 0, which is getInt's default.
            text = "${args.getString("tvShowTitle")} · ${args.getString("seasonTitle") ?: "Temporada ${args.getInt("seasonNumber")}"}"
        }
    }
}

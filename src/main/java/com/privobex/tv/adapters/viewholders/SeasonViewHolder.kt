/*
 * Shows a season's title, or a fallback built from its number, and on tap opens the season through
 * the show screen's action.
 */
package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.adapters.AppAdapter
import com.privobex.tv.fragments.tv_show.TvShowMobileFragmentDirections
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow

/** A season on its show's screen (the list's header): its title; a tap opens its episodes. */
class SeasonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(season: Season) {
        // A season numbered 2 with no title reads "Temporada 2".
        itemView.findViewById<TextView>(R.id.tv_show_title).text = season.title ?: "Temporada ${season.number}"
        itemView.setOnClickListener {
            // The show comes from the adapter's header at click time, so this holder needs an
            // AppAdapter whose header is a TvShow; otherwise the cast throws.
            val show = (bindingAdapter as AppAdapter).header as TvShow
            it.findNavController().navigate(
                TvShowMobileFragmentDirections.actionTvShowToSeason(
                    show.id, show.title, show.poster, show.banner, season.id, season.number, season.title,
                )
            )
        }
    }
}

/*
 * Keeps the bound episode in a field that the click listeners, set once in init, read at click
 * time. A tap navigates to the player, using the card's displayed text as the title.
 */
package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Video
import com.privobex.tv.ui.ShowOptionsMobileDialog

/** An episode card: its show's title and the episode's number; a tap plays it, a long press opens its options. */
class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var episode: Episode

    init {
        itemView.setOnClickListener {
            val title = itemView.findViewById<TextView>(R.id.tv_show_title).text.toString()
            // A missing show gives an empty show id.
            val type = Video.Type.Episode(episode.id, Video.Type.Episode.TvShow(episode.tvShow?.id.orEmpty()))
            it.findNavController().navigate(R.id.player, bundleOf("id" to episode.id, "title" to title, "subtitle" to "", "videoType" to type))
        }
        itemView.setOnLongClickListener { ShowOptionsMobileDialog(this).show(); true }
    }

    fun bind(episode: Episode) {
        this.episode = episode
        // For show "Alpha", season 2, episode 5 this reads "Alpha · T2 E5"; without a show it is
        // only "T2 E5", and without a season the season number is 0.
        itemView.findViewById<TextView>(R.id.tv_show_title).text =
            listOfNotNull(episode.tvShow?.title, "T${episode.season?.number ?: 0} E${episode.number}").joinToString(" · ")
    }
}

package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.models.Episode

/** An episode card of the continue-watching row: its show's title and the episode's number. */
class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(episode: Episode) {
        itemView.findViewById<TextView>(R.id.tv_show_title).text =
            listOfNotNull(episode.tvShow?.title, "T${episode.season?.number ?: 0} E${episode.number}").joinToString(" · ")
    }
}

/*
 * Reuses the card layout for a genre and hides the poster. On each bind it sets a click listener
 * that opens the genre destination with that genre's id and name.
 */
package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.models.Genre

/** A genre card: its name; a tap opens the genre's titles. */
class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(genre: Genre) {
        itemView.findViewById<View>(R.id.iv_show_poster).isVisible = false
        itemView.findViewById<TextView>(R.id.tv_show_title).text = genre.name
        itemView.setOnClickListener {
            it.findNavController().navigate(R.id.genre, bundleOf("id" to genre.id, "name" to genre.name))
        }
    }
}

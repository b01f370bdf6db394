/*
 * Binds a cast member's name and, on each bind, a click listener that opens the person through the
 * current screen's action.
 */
package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.fragments.movie.MovieMobileFragmentDirections
import com.privobex.tv.fragments.tv_show.TvShowMobileFragmentDirections
import com.privobex.tv.models.People

/** A person of a title's cast: their name; a tap opens their page. */
class PeopleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(people: People) {
        itemView.findViewById<TextView>(R.id.tv_show_title).text = people.name
        itemView.setOnClickListener {
            val navController = it.findNavController()
            navController.navigate(
                if (navController.currentDestination?.id == R.id.tv_show) {
                    TvShowMobileFragmentDirections.actionTvShowToPeople(people.id, people.name, people.image)
                } else {
                    MovieMobileFragmentDirections.actionMovieToPeople(people.id, people.name, people.image)
                }
            )
        }
    }
}

package com.privobex.tv.adapters.viewholders

import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.genre.GenreMobileFragmentDirections
import com.privobex.tv.fragments.genre.GenreTvFragmentDirections
import com.privobex.tv.models.Movie
import com.privobex.tv.ui.ShowOptionsTvDialog

/** A movie card: poster placeholder and title; a tap opens the movie. */
class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val database: AppDatabase = AppDatabase.setup(itemView.context)
    lateinit var movie: Movie

    init {
        itemView.setOnClickListener {
            val navController = itemView.findNavController()
            // From a genre through its action, elsewhere to the destination.
            if (navController.currentDestination?.id == R.id.genre) {
                navController.navigate(
                    if (navController.graph.id == R.id.nav_main_graph) GenreTvFragmentDirections.actionGenreToMovie(movie.id, movie.poster, movie.banner)
                    else GenreMobileFragmentDirections.actionGenreToMovie(movie.id, movie.poster, movie.banner),
                )
            } else {
                navController.navigate(R.id.movie, bundleOf("id" to movie.id, "poster" to movie.poster, "banner" to movie.banner))
            }
        }
        // On TV a long press opens the card's options.
        if (itemView.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            itemView.setOnLongClickListener { ShowOptionsTvDialog(this).show(); true }
        }
    }

    fun bind(movie: Movie) {
        this.movie = movie
        itemView.findViewById<TextView>(R.id.tv_show_title).text = movie.title
    }
}

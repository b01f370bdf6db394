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
import com.privobex.tv.models.TvShow
import com.privobex.tv.ui.ShowOptionsTvDialog

/** A TV show card: poster placeholder and title; a tap opens the show. */
class TvShowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val database: AppDatabase = AppDatabase.setup(itemView.context)
    lateinit var tvShow: TvShow

    init {
        itemView.setOnClickListener {
            val navController = itemView.findNavController()
            // From a genre through its action, elsewhere to the destination.
            if (navController.currentDestination?.id == R.id.genre) {
                navController.navigate(
                    if (navController.graph.id == R.id.nav_main_graph) GenreTvFragmentDirections.actionGenreToTvShow(tvShow.id, tvShow.poster, tvShow.banner)
                    else GenreMobileFragmentDirections.actionGenreToTvShow(tvShow.id, tvShow.poster, tvShow.banner),
                )
            } else {
                navController.navigate(R.id.tv_show, bundleOf("id" to tvShow.id, "poster" to tvShow.poster, "banner" to tvShow.banner))
            }
        }
        // On TV a long press opens the card's options.
        if (itemView.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            itemView.setOnLongClickListener { ShowOptionsTvDialog(this).show(); true }
        }
    }

    fun bind(tvShow: TvShow) {
        this.tvShow = tvShow
        itemView.findViewById<TextView>(R.id.tv_show_title).text = tvShow.title
    }

    fun displayTvShowMobileDrawable(isFavorite: Boolean) =
        if (isFavorite) R.drawable.ic_heart_filled else R.drawable.ic_heart_outline

    fun displayTvShowTvDrawable(isFavorite: Boolean) = displayTvShowMobileDrawable(isFavorite)
}

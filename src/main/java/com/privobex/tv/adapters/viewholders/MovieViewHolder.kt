package com.privobex.tv.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.auth.AuthManager
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.fragments.genre.GenreMobileFragmentDirections
import com.privobex.tv.fragments.movie.MovieMobileFragmentDirections
import com.privobex.tv.fragments.tv_show.TvShowMobileFragmentDirections
import com.privobex.tv.models.Movie
import com.privobex.tv.models.Video
import com.privobex.tv.ui.ShowOptionsMobileDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A movie card: poster placeholder, favourite mark and title; a tap opens the movie, a long press
 * its options. At the top of the movie's own screen it is shown in full, with play, favourite,
 * rating and comments.
 */
class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val database: AppDatabase = AppDatabase.setup(itemView.context)
    lateinit var movie: Movie
    private val scope = CoroutineScope(Dispatchers.Main)
    private val heart: ImageView = itemView.findViewById(R.id.iv_show_favorite)

    init {
        heart.setOnClickListener { toggleFavorite() }
        val play = itemView.findViewById<View>(R.id.btn_show_play)
        if (play == null) {
            itemView.setOnClickListener {
                val navController = itemView.findNavController()
                // From a genre or a title through its action, elsewhere to the destination.
                val directions = when (navController.currentDestination?.id) {
                    R.id.genre -> GenreMobileFragmentDirections.actionGenreToMovie(movie.id, movie.poster, movie.banner)
                    R.id.movie -> MovieMobileFragmentDirections.actionMovieToMovie(movie.id, movie.poster, movie.banner)
                    R.id.tv_show -> TvShowMobileFragmentDirections.actionTvShowToMovie(movie.id, movie.poster, movie.banner)
                    else -> null
                }
                if (directions != null) {
                    navController.navigate(directions)
                } else {
                    navController.navigate(R.id.movie, bundleOf("id" to movie.id, "poster" to movie.poster, "banner" to movie.banner))
                }
            }
            itemView.setOnLongClickListener { ShowOptionsMobileDialog(this).show(); true }
        } else {
            play.setOnClickListener {
                it.findNavController().navigate(
                    MovieMobileFragmentDirections.actionMovieToPlayer(movie.id, movie.title, movie.released.orEmpty(), Video.Type.Movie(movie.id))
                )
            }
            itemView.findViewById<View>(R.id.btn_show_comments).setOnClickListener {
                it.findNavController().navigate(MovieMobileFragmentDirections.actionMovieToComments(movie.id, "movie", movie.title))
            }
            itemView.findViewById<RatingBar>(R.id.rb_show_rating).onRated(scope) { token, value, bar ->
                mobileRatingSubmit(this, token, value, bar)
            }
        }
    }

    fun bind(movie: Movie) {
        this.movie = movie
        itemView.findViewById<TextView>(R.id.tv_show_title).text = movie.title
        itemView.findViewById<TextView>(R.id.tv_show_overview)?.text = movie.overview
        heart.isVisible = true
        mobileFavoriteImageUpdate(this, movie.isFavorite, heart)
    }

    /** Flips the favourite mark; a movie with no stored row is stored first, so that home shows it with its title. */
    fun toggleFavorite() {
        scope.launch {
            if (database.movieDao().getById(movie.id) == null) database.movieDao().insertAll(listOf(movie))
            mobileFavoriteSave(this@MovieViewHolder, heart)
        }
    }
}

/** A rating the user gives on a title's rating bar goes out with the session's token; without a session, a toast says so. */
internal fun RatingBar.onRated(scope: CoroutineScope, submit: suspend (token: String, value: Float, bar: RatingBar) -> Unit) {
    setOnRatingBarChangeListener { bar, value, fromUser ->
        if (!fromUser) return@setOnRatingBarChangeListener
        val token = AuthManager(context).getToken()
        if (token == null) {
            Toast.makeText(context, "Debes iniciar sesión para calificar", Toast.LENGTH_SHORT).show()
        } else {
            scope.launch { submit(token, value, bar) }
        }
    }
}

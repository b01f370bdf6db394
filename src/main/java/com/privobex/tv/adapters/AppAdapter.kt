/*
 * Holds a mutable list of items and picks each row's view type from the item's class, or from its
 * being the header, which selects the full details layout. onCreateViewHolder inflates the row or
 * card layout for that type, and onBindViewHolder casts the item to the holder's model. Binding
 * the last position fires onLastItemShown, so a caller can append a page with addItems. Home rows
 * nest a second AppAdapter holding their own cards.
 */
package com.privobex.tv.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.privobex.tv.R
import com.privobex.tv.adapters.viewholders.CategoryViewHolder
import com.privobex.tv.adapters.viewholders.EpisodeViewHolder
import com.privobex.tv.adapters.viewholders.GenreViewHolder
import com.privobex.tv.adapters.viewholders.MovieViewHolder
import com.privobex.tv.adapters.viewholders.PeopleViewHolder
import com.privobex.tv.adapters.viewholders.SeasonViewHolder
import com.privobex.tv.adapters.viewholders.TvShowViewHolder
import com.privobex.tv.models.Category
import com.privobex.tv.models.Episode
import com.privobex.tv.models.Genre
import com.privobex.tv.models.Movie
import com.privobex.tv.models.People
import com.privobex.tv.models.Season
import com.privobex.tv.models.TvShow

/**
 * The app's list adapter: cards for movies, TV shows, episodes, genres, people and seasons, and home
 * rows (categories) that hold their own list of cards. On a title's screen, the title itself
 * ([header]) is shown in full.
 */
class AppAdapter(items: List<Item> = emptyList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every item must be one of the seven model types bound below; any other class is typed as a
     * genre.
     */
    interface Item

    /**
     * A copy of the given list, so later changes here do not touch the caller's list.
     */
    val items = items.toMutableList()

    /** The title a movie or TV show screen shows in full above its rows. */
    var header: Item? = null

    /** Called when the last item is shown, so that a paged list loads its next page. */
    var onLastItemShown: (() -> Unit)? = null

    fun submitList(list: List<Item>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Only the new range is announced: with 20 items and 10 added, rows 20 to 29 are inserted.
     */
    fun addItems(list: List<Item>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = when (val item = items[position]) {
        // Checked first and by equals, so the header movie or show gets its details layout rather
        // than a card. With header null no item matches, since items are non-null. A header that
        // is not a Movie is typed as a TV show.
        header -> if (item is Movie) MOVIE_DETAILS else TV_SHOW_DETAILS
        is Category -> CATEGORY
        is Movie -> MOVIE
        is TvShow -> TV_SHOW
        is Episode -> EPISODE
        is People -> PEOPLE
        is Season -> SEASON
        else -> GENRE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == CATEGORY) return CategoryViewHolder(inflater.inflate(R.layout.item_category_mobile, parent, false))
        val layout = if (viewType == MOVIE_DETAILS || viewType == TV_SHOW_DETAILS) R.layout.item_show_details_mobile else R.layout.item_show_mobile
        val card = inflater.inflate(layout, parent, false)
        // Cards and details share one holder class per model; the holder tells the two apart by
        // whether the layout has a play button.
        return when (viewType) {
            MOVIE, MOVIE_DETAILS -> MovieViewHolder(card)
            TV_SHOW, TV_SHOW_DETAILS -> TvShowViewHolder(card)
            EPISODE -> EpisodeViewHolder(card)
            PEOPLE -> PeopleViewHolder(card)
            SEASON -> SeasonViewHolder(card)
            else -> GenreViewHolder(card)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryViewHolder -> holder.bind(items[position] as Category)
            is MovieViewHolder -> holder.bind(items[position] as Movie)
            is TvShowViewHolder -> holder.bind(items[position] as TvShow)
            is EpisodeViewHolder -> holder.bind(items[position] as Episode)
            is GenreViewHolder -> holder.bind(items[position] as Genre)
            is PeopleViewHolder -> holder.bind(items[position] as People)
            is SeasonViewHolder -> holder.bind(items[position] as Season)
        }
        // Fires every time the last position is bound, including when the user scrolls back to it,
        // so a caller can see repeat calls for the same page; with 20 items this is position 19.
        if (position == items.size - 1) onLastItemShown?.invoke()
    }

    private companion object {
        const val CATEGORY = 0
        const val MOVIE = 1
        const val TV_SHOW = 2
        const val EPISODE = 3
        const val GENRE = 4
        const val PEOPLE = 5
        const val SEASON = 6
        const val MOVIE_DETAILS = 7
        const val TV_SHOW_DETAILS = 8
    }
}

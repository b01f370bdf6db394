/*
 * Feeds the shared paging of ShowsMobileFragment from the provider's genre listing, using the
 * layout's own grid.
 */
package com.privobex.tv.fragments.genre

import android.view.View
import com.privobex.tv.R
import com.privobex.tv.databinding.FragmentGenreMobileBinding
import com.privobex.tv.fragments.ShowsMobileFragment

/** The titles of one genre of the current provider, page after page. */
class GenreMobileFragment : ShowsMobileFragment(R.layout.fragment_genre_mobile) {
    override fun listView(view: View) = FragmentGenreMobileBinding.bind(view).rvGenre

    /**
     * Throws when the id argument is missing; the page number is passed through unchanged.
     */
    override suspend fun loadPage(page: Int) = provider.getGenre(requireArguments().getString("id")!!, page).shows
}

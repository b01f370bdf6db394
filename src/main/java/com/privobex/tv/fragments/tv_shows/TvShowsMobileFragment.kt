/*
 * Fills the shared shows list with TV shows, asking the current provider for each page it needs.
 */
package com.privobex.tv.fragments.tv_shows

import com.privobex.tv.fragments.ShowsMobileFragment

/** The current provider's TV shows, page after page. */
class TvShowsMobileFragment : ShowsMobileFragment() {
    override suspend fun loadPage(page: Int) = provider.getTvShows(page)
}

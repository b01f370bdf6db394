/*
 * Feeds ShowsMobileFragment's paging with the current provider's movies, making one provider call
 * per page.
 */
package com.privobex.tv.fragments.movies

import com.privobex.tv.fragments.ShowsMobileFragment

/** The current provider's movies, page after page. */
class MoviesMobileFragment : ShowsMobileFragment() {
    override suspend fun loadPage(page: Int) = provider.getMovies(page)
}

/*
 * Requests page 2 of the top-rated movie list in the provider's language.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

class FetchTopRatedMoviesPage2(private val provider: ImdbProvider) {
    suspend fun load(): TMDb3.PageResult<TMDb3.Movie> =
        TMDb3.MovieLists.topRated(language = provider.language, page = 2)
}

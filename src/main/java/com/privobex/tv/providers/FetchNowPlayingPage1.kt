/*
 * Requests page 1 of the popular movie list in the provider's language.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

class FetchNowPlayingPage1(private val provider: ImdbProvider) {
    suspend fun load(): TMDb3.PageResult<TMDb3.Movie> =
        TMDb3.MovieLists.popular(language = provider.language, page = 1)
}

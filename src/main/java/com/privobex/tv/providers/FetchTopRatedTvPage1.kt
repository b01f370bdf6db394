/*
 * Requests page 1 of the top-rated TV series list in the provider's language.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

class FetchTopRatedTvPage1(private val provider: ImdbProvider) {
    suspend fun load(): TMDb3.PageResult<TMDb3.Tv> =
        TMDb3.TvSeriesLists.topRated(language = provider.language, page = 1)
}

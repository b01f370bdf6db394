/*
 * Fetches one page of discovered movies, highest vote average first, limited by a range whose
 * minimum is 1000.
 */
package com.privobex.tv.providers

import com.privobex.tv.utils.TMDb3

internal suspend fun RottenTomatoesProvider.certifiedFresh(): List<TMDb3.Movie> =
    TMDb3.Discover.movie(
        language = language,
        page = 1,
        sortBy = TMDb3.Params.SortBy.Movie.VOTE_AVERAGE_DESC,
        range = TMDb3.Params.Range(min = 1000)
    ).results

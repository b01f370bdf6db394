/*
 * Both lookups run one search, reading only page 1, then narrow the results with best.
 */
package com.privobex.tv.utils

/**
 * Finds a title's TMDb id by a search on its title: among the results of the right kind (and of
 * the given year, when there is one) an exact title wins, else TMDb's first; null when none fits.
 */
object TmdbUtils {

    class Match(val id: String)

    suspend fun getMovie(title: String, year: Int?, language: String?): Match? =
        TMDb3.Search.multi(title, language).results.filterIsInstance<TMDb3.Movie>()
            .best(title, year, { it.title }, { it.releaseDate })?.let { Match(it.id.toString()) }

    suspend fun getTvShow(title: String, year: Int?, language: String?): Match? =
        TMDb3.Search.multi(title, language).results.filterIsInstance<TMDb3.Tv>()
            .best(title, year, { it.name }, { it.firstAirDate })?.let { Match(it.id.toString()) }

    private fun <T> List<T>.best(title: String, year: Int?, name: (T) -> String, date: (T) -> String?): T? {
        // A year keeps only results whose date starts with it, so results with no date drop out:
        // for "Dune" and 2021, a 1984 entry is removed.
        val candidates = if (year == null) this else filter { date(it)?.startsWith("$year") == true }
        // An exact title match, ignoring case, beats TMDb's ranking; otherwise the top remaining
        // result wins.
        return candidates.firstOrNull { name(it).equals(title, ignoreCase = true) } ?: candidates.firstOrNull()
    }
}

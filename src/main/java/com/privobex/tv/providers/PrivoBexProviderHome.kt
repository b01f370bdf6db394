/*
 * Builds the home screen's category list for PrivoBexProvider. It starts fourteen fetches at once
 * in the given scope, then awaits them in a fixed order. Each non-empty media list becomes a named
 * category of shows or movies, and genres are appended last as their own category.
 */
package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia
import com.privobex.tv.models.Category
import com.privobex.tv.models.Genre

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun PrivoBexProvider.loadHome(scope: CoroutineScope): List<Category> {
    // Every fetch is started before any await, so they run concurrently; the awaits below fix only
    // the order of categories. An exception from a fetch surfaces at its await and ends loadHome
    // there.
    val featuredDeferred = scope.async { fetchHomeFeatured() }
    val recommendedDeferred = scope.async { recommendedHomeFetch() }
    val trendingDeferred = scope.async { TrendingContentLoad(this@loadHome).load() }
    val episodesDeferred = scope.async { fetchHomeEpisodes() }
    val moviesDeferred = scope.async { movies() }
    val seriesDeferred = scope.async { seriesHomeFetch() }
    val animesDeferred = scope.async { fetchHomeAnimes() }
    val popularDeferred = scope.async { popular() }
    val thisWeekDeferred = scope.async { thisWeekHomeFetch() }
    val previewsDeferred = scope.async { previewsHomeFetch() }
    val latestTvDeferred = scope.async { latestTv() }
    val mostWatchedTvDeferred = scope.async { mostWatchedTv() }
    val featuredTvDeferred = scope.async { featuredTv() }
    val genresDeferred = scope.async { genres() }

    val categories = mutableListOf<Category>()

    fun addIfNotEmpty(name: String, items: List<CinematecaMedia>) {
        if (items.isNotEmpty()) {
            // An item becomes a TV show when its type is "serie" or "anime" or its is_anime is 1;
            // anything else, such as type "movie" with is_anime 0, becomes a movie.
            categories.add(Category(name = name, list = items.map { item ->
                if (item.type == "serie" || item.type == "anime") toTvShow(item) else if (item.is_anime == 1) toTvShow(item) else toMovie(item)
            }))
        }
    }

    // Featured items go first, under an empty category name.
    addIfNotEmpty("", featuredDeferred.await())
    addIfNotEmpty("Recomendados", recommendedDeferred.await())
    addIfNotEmpty("Tendencias", trendingDeferred.await())
    addIfNotEmpty("Nuevos Episodios", episodesDeferred.await())
    addIfNotEmpty("Películas Recientes", moviesDeferred.await())
    addIfNotEmpty("Series Recientes", seriesDeferred.await())
    addIfNotEmpty("Anime Reciente", animesDeferred.await())
    addIfNotEmpty("Populares", popularDeferred.await())
    addIfNotEmpty("Esta Semana", thisWeekDeferred.await())
    addIfNotEmpty("Vistas Previas", previewsDeferred.await())
    addIfNotEmpty("Canales de TV", latestTvDeferred.await())
    addIfNotEmpty("Más Vistos (TV)", mostWatchedTvDeferred.await())
    addIfNotEmpty("Destacados (TV)", featuredTvDeferred.await())

    val genres = genresDeferred.await()
    if (genres.isNotEmpty()) {
        // Genre ids become strings, and the genre category is added only when the list is
        // non-empty.
        val genreList = genres.map { g -> Genre(id = g.id.toString(), name = g.name) }
        categories.add(Category(name = "Genres", list = genreList))
    }
    return categories
}

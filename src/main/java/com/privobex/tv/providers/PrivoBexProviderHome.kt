package com.privobex.tv.providers

import com.privobex.tv.api.CinematecaMedia
import com.privobex.tv.models.Category
import com.privobex.tv.models.Genre

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun PrivoBexProvider.loadHome(scope: CoroutineScope): List<Category> {
    // All fourteen requests start here before any await, so they run concurrently.
    val featuredDeferred = scope.async { featured(this@loadHome) }
    val recommendedDeferred = scope.async { recommended(this@loadHome) }
    val trendingDeferred = scope.async { trending(this@loadHome) }
    val episodesDeferred = scope.async { episodes(this@loadHome) }
    val moviesDeferred = scope.async { movies(this@loadHome) }
    val seriesDeferred = scope.async { series(this@loadHome) }
    val animesDeferred = scope.async { animes(this@loadHome) }
    val popularDeferred = scope.async { popular(this@loadHome) }
    val thisWeekDeferred = scope.async { thisWeek(this@loadHome) }
    val previewsDeferred = scope.async { previews(this@loadHome) }
    val latestTvDeferred = scope.async { latestTv(this@loadHome) }
    val mostWatchedTvDeferred = scope.async { mostWatchedTv(this@loadHome) }
    val featuredTvDeferred = scope.async { featuredTv(this@loadHome) }
    val genresDeferred = scope.async { genres(this@loadHome) }

    val categories = mutableListOf<Category>()

    // Empty results add no row, so the returned list is empty when every source returns nothing.
    fun addIfNotEmpty(name: String, items: List<CinematecaMedia>) {
        if (items.isNotEmpty()) {
            // Items with type "serie" or "anime", or with is_anime equal to 1, become TV shows;
            // all others become movies.
            categories.add(Category(name = name, list = items.map { item ->
                if (item.type == "serie" || item.type == "anime") toTvShow(item) else if (item.is_anime == 1) toTvShow(item) else toMovie(item)
            }))
        }
    }

    // Rows follow this await order, not completion order. A failed request rethrows at its await
    // and ends loadHome.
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

    // The genre row, when present, is always last, with ids converted to strings.
    val genres = genresDeferred.await()
    if (genres.isNotEmpty()) {
        val genreList = genres.map { g -> Genre(id = g.id.toString(), name = g.name) }
        categories.add(Category(name = "Genres", list = genreList))
    }
    return categories
}
